/*
 * Tests PlaylistDao on the database that DatabaseHelper.getInstance gives for the Robolectric
 * application, with TestDatabase.reset after each test. The tests cover the quick-list insert
 * guarded by an empty check, finding a saved playlist by its url, and deleting a playlist along
 * with its VPJoiner rows. Videos are stored and read through VideoDao, and the join rows are
 * inserted with raw SQL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local playlists: the Quick list, YouTube playlists saved by url, and their video entries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDaoTest {

	private Context context;
	private SQLiteDatabase db;
	private PlaylistDao playlists;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(context);
		playlists = new PlaylistDao(db);
	}

	@After
	public void tearDown() throws Exception {
		TestDatabase.reset();
	}

	private static ChannelEntity remote(String url) {
		ChannelEntity item = new ChannelEntity();
		item.setUrl(url);
		item.setTitle("Mix " + url);
		return item;
	}

	@Test
	public void quickListIsCreatedOnceAndListedFirst() {
		// the main activities on start
		for (int i = 0; i < 2; i++) {
			// Run twice, as on two starts: only the first round sees an empty table and inserts,
			// so one quick list exists.
			if (playlists.getAll().size() <= 0) {
				playlists.insert(new PlaylistEntity(0, "Quick list", "", "", 0));
			}
		}
		playlists.insert(new PlaylistEntity(5, "Saved", "", "PL5", 12));

		ArrayList<PlaylistEntity> all = playlists.getAll();
		assertEquals(2, all.size());
		// getAll returns id 0 before id 5, the order this test asserts.
		assertEquals("Quick list", all.get(0).getName());
		assertEquals("", all.get(0).getSubtitle());
		assertEquals(5, all.get(1).getId());
		assertEquals(12, all.get(1).getCount());
	}

	@Test
	public void savedYouTubePlaylistIsFoundByItsExactUrl() {
		playlists.insert(new PlaylistEntity(0, "Quick list", "", "", 0));
		playlists.insert(new PlaylistEntity(3, "Mix", "img", "PLabc", 7));

		PlaylistEntity found = new PlaylistEntity();
		assertTrue(playlists.find("PLabc", found));
		assertEquals(3, found.getId());
		assertEquals("Mix", found.getName());
		assertTrue(playlists.contains(remote("PLabc")));
		// Repeated lookups return the same answer.
		assertTrue(playlists.contains(remote("PLabc")));
		assertTrue(playlists.contains(remote("PLabc")));

		// Only an exact url matches: the prefix "PLab" and the longer "PLabcd" miss, and "PL%"
		// does not act as a wildcard.
		assertFalse(playlists.find("PLab", new PlaylistEntity()));
		assertFalse(playlists.contains(remote("PLabcd")));
		assertFalse(playlists.contains(remote("PL%")));
	}

	@Test
	public void deletingAPlaylistRemovesItsVideoEntriesOnly() {
		playlists.insert(new PlaylistEntity(1, "Mine", "", "", 0));
		playlists.insert(new PlaylistEntity(2, "Other", "", "", 0));
		VideoDao videos = new VideoDao(db, context);
		VideoEntity video = new VideoEntity();
		video.setVideoId("eeeeeeeeeee");
		videos.insertVideo(video);
		// The same video is joined to playlists 1 and 2.
		db.execSQL("INSERT INTO VPJoiner(videoId, playlistId) VALUES (?, ?)", new Object[]{"eeeeeeeeeee", 1});
		db.execSQL("INSERT INTO VPJoiner(videoId, playlistId) VALUES (?, ?)", new Object[]{"eeeeeeeeeee", 2});

		ArrayList<VideoEntity> inList = videos.getPlaylistVideos(1);
		assertEquals(1, inList.size());
		// The playlist item id reads back as the playlist id in text form, "1".
		assertEquals("1", inList.get(0).getPlaylistItemId());

		playlists.delete(1);

		assertEquals(1, playlists.getAll().size());
		assertTrue(videos.getPlaylistVideos(1).isEmpty());
		assertEquals(1, videos.getPlaylistVideos(2).size());
		// The video row itself remains after its playlist is deleted.
		assertEquals("eeeeeeeeeee", videos.findVideo("eeeeeeeeeee").getVideoId());
	}
}
