/*
 * Exercises favourites, play history and cache bookkeeping against DatabaseHelper's process-wide
 * database, each test starting with a new Robolectric application and a new FavoriteStore and
 * AppPreferences. Rows go in through FavoriteStore or through a VideoDao opened on
 * DatabaseHelper.getInstance, and are read back through FavoriteStore's lists, so both paths must
 * see the same rows. tearDown drops the shared helper so the next test opens its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites, history and the cache bookkeeping, through FavoriteStore and VideoDao as the screens
 * use them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStoreTest {

	private Context context;
	private FavoriteStore store;
	private AppPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		store = new FavoriteStore(context);
		prefs = new AppPreferences(context);
	}

	@After
	public void tearDown() throws Exception {
		// Closes the shared helper and sets it to null; without this the next test's new
		// application would be handed a helper opened under this one.
		TestDatabase.reset();
	}

	/**
	 * Only id, title, channel and a 215-second duration are set here; each test sets the bookmark,
	 * history and cache fields it needs.
	 */
	private static VideoEntity video(String id, String title) {
		VideoEntity video = new VideoEntity();
		video.setVideoId(id);
		video.setTitle(title);
		video.setChannelTitle("Channel");
		video.setDuration(215);
		return video;
	}

	@Test
	public void favouriteIsStoredListedAndRemoved() {
		VideoEntity video = video("dQw4w9WgXcQ", "Song");
		// Takes the current counter as this favourite's key and then advances it, so a later
		// favourite gets a higher key; a key of 0 is what the removal below writes to mean not
		// bookmarked.
		video.setKeyBookmark(prefs.getBookmarkCount());
		prefs.setBookmarkCount(prefs.getBookmarkCount() + 1);
		store.insertVideo(video);

		// the favourites tab and the menu label
		ArrayList<VideoEntity> favourites = store.getBookmarkedVideos();
		assertEquals(1, favourites.size());
		assertEquals("Song", favourites.get(0).getTitle());
		assertEquals(215, favourites.get(0).getDuration());
		assertTrue(store.isBookmarked("dQw4w9WgXcQ"));

		// FavoriteVideoAdapter's "remove"
		VideoEntity listed = favourites.get(0);
		// Removal is a zero key written back through updateBookmark, not a delete, and the test
		// expects the favourites list and isBookmarked to both stop showing it.
		listed.setKeyBookmark(0);
		store.updateBookmark(listed);
		assertTrue(store.getBookmarkedVideos().isEmpty());
		assertFalse(store.isBookmarked("dQw4w9WgXcQ"));
	}

	/** As MainActivityNo2.saveToHistory records a play, and HistoryVideoAdapter removes it. */
	private void recordPlay(VideoDao dao, VideoEntity played) {
		// The test expects findVideo to give an entity with an empty id, not null, when there is
		// no row; that empty id is what picks insert over update below.
		VideoEntity stored = dao.findVideo(played.getVideoId());
		// Both copies get the same key before the counter moves on, so whichever one is written
		// carries it; plays of a, b, a take counter values n, n+1, n+2, and a's row ends with n+2
		// above b's n+1.
		played.setKeyHistory(prefs.getHistoryCount());
		stored.setKeyHistory(prefs.getHistoryCount());
		prefs.setHistoryCount(prefs.getHistoryCount() + 1);
		if (!stored.getVideoId().isEmpty()) {
			dao.updateHistory(stored);
		} else {
			dao.insertVideo(played);
		}
	}

	@Test
	public void playedVideoLandsInHistoryAndCanBeRemoved() {
		VideoDao dao = new VideoDao(DatabaseHelper.getInstance(context), context);
		recordPlay(dao, video("aaaaaaaaaaa", "First"));

		ArrayList<VideoEntity> history = store.getHistoryVideos();
		assertEquals(1, history.size());
		assertEquals("First", history.get(0).getTitle());
		assertTrue(store.getBookmarkedVideos().isEmpty());

		VideoEntity item = history.get(0);
		item.setKeyHistory(0);
		store.updateVideo(item);
		assertTrue(store.getHistoryVideos().isEmpty());
	}

	@Test
	public void playingAgainMovesTheVideoToTheTopOfHistory() {
		VideoDao dao = new VideoDao(DatabaseHelper.getInstance(context), context);
		recordPlay(dao, video("aaaaaaaaaaa", "First"));
		recordPlay(dao, video("bbbbbbbbbbb", "Second"));
		// The replay updates a's existing row rather than adding one, so history still holds two
		// rows, with a first.
		recordPlay(dao, video("aaaaaaaaaaa", "First"));

		ArrayList<VideoEntity> history = store.getHistoryVideos();
		assertEquals(2, history.size());
		assertEquals("aaaaaaaaaaa", history.get(0).getVideoId());
		assertEquals("bbbbbbbbbbb", history.get(1).getVideoId());
	}

	@Test
	public void staleCacheRowIsResetAsTouchAAMainDoes() throws Exception {
		// Only keptkeptkep gets a real file here, so gonegonegon's recorded cache path points at
		// nothing.
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/");
		folder.mkdirs();
		File kept = new File(folder, "keptkeptkep.mp4");
		assertTrue(kept.createNewFile());
		for (String id : new String[]{"keptkeptkep", "gonegonegon"}) {
			VideoEntity video = video(id, id);
			// A non-zero bookmark key puts both rows into getBookmarkedVideos, which is the list
			// the reset loop walks.
			video.setKeyBookmark(1);
			video.setCacheState(1);
			video.setCachePath(folder.getPath() + "/" + id + ".mp4");
			store.insertVideo(video);
		}

		// TouchAAMain.resetStaleEntries
		for (VideoEntity entity : store.getBookmarkedVideos()) {
			// A row whose cached file is missing gets an empty path and cache state 0, which
			// should drop it from getCachedVideos.
			if (!AppUtils.hasCachedVideo(entity)) {
				entity.setCachePath("");
				entity.setCacheState(0);
				store.updateVideo(entity);
			}
		}

		ArrayList<VideoEntity> cached = store.getCachedVideos();
		assertEquals(1, cached.size());
		assertEquals("keptkeptkep", cached.get(0).getVideoId());
		assertEquals(0, store.getVideo("gonegonegon").getCacheState());
		assertTrue(store.isVideoCached("keptkeptkep"));
	}

	@Test
	public void storedRowKeepsItsCountsAndStaysUsableAfterABatch() {
		// a screen's DAO, opened before FavoriteStore closes its batch
		VideoDao screenDao = new VideoDao(DatabaseHelper.getInstance(context), context);
		VideoEntity video = video("ccccccccccc", "Big");
		// Counts above Integer.MAX_VALUE (2147483647) check that they are stored and read back as
		// longs without being cut down.
		video.setViewCount(9000000000L);
		video.setLikeCount(3000000000L);
		video.setDislikeCount(2500000000L);
		ArrayList<VideoEntity> batch = new ArrayList<VideoEntity>();
		batch.add(video);
		store.insertVideos(batch);

		VideoEntity stored = screenDao.findVideo("ccccccccccc");
		assertEquals(9000000000L, stored.getViewCount());
		assertEquals(3000000000L, stored.getLikeCount());
		assertEquals(2500000000L, stored.getDislikeCount());

		// the first insert wins: a second insert of the same id leaves the row as it was
		video.setTitle("Changed");
		store.insertVideo(video);
		assertEquals("Big", screenDao.findVideo("ccccccccccc").getTitle());
	}
}
