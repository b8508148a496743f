/*
 * Exercises the local playlist, favourite and history screens in Robolectric. A test adds a
 * fragment to the activity, opens row menus and dialogs, and picks dialog items by index through
 * ShadowAlertDialog, then reads the list adapters to check the outcome. Loads run on other
 * threads, so waitForRows idles the main looper and sleeps until a list shows an exact count. The
 * servers StandInRule runs answer the playlists that name a YouTube playlist, and
 * TestDatabase.reset runs after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInRule;

/**
 * The local lists: local playlists (a stored one, or one that names a YouTube playlist, which the
 * stand-in servers answer), favourites and history, through the screens' fragments, their row
 * menus and the dialogs those open.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalListsTest {

	@Rule
	public StandInRule server = new StandInRule();

	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		TestDatabase.reset();
	}

	@Test
	public void localPlaylistCreateAddRenameRemoveDelete() throws Exception {
		PlaylistFragment fragment = show(PlaylistFragment.newInstance());
		ListView lists = (ListView) fragment.getView().findViewById(R.id.listview_local_playlist);

		fragment.getView().findViewById(R.id.bt_new_playlist).performClick();
		// The new-playlist button opens a dialog with a text field; enterText types the name and
		// presses the positive button.
		enterText("Road trip");
		MyPlaylistAdapter playlists = (MyPlaylistAdapter) lists.getAdapter();
		assertEquals(1, playlists.getCount());
		assertEquals("Road trip", playlists.getPlaylists().get(0).getName());

		PlaylistDialogs.showAddToPlaylistDialog(activity, video("v1", "First song"));
		// Road trip is the only playlist, so dialog item 0 picks it and its count goes to 1.
		clickItem(0);
		assertEquals(1, playlists.getPlaylists().get(0).getCount());

		// Tapping a playlist row loads its videos into the details list.
		lists.performItemClick(row(lists, 0), 0, 0);
		ListView details = (ListView) fragment.getView().findViewById(R.id.listview_details);
		waitForRows(details, 1);
		assertEquals("v1", ((VideoListAdapter3) details.getAdapter()).getVideos().get(0).getVideoId());

		row(lists, 0).findViewById(R.id.bt_bookmark).performClick();
		// In the playlist row menu, item 2 renames the playlist through a text dialog and item 1
		// deletes it after a confirmation.
		clickItem(2);
		enterText("Night drive");
		assertEquals("Night drive", playlists.getPlaylists().get(0).getName());

		row(details, 0).findViewById(R.id.layout_right).performClick();
		// Item 4 of a video row's menu removes the video from the playlist, so both the details
		// rows and the playlist's count fall to 0.
		clickItem(4);
		assertEquals(0, details.getAdapter().getCount());
		assertEquals(0, playlists.getPlaylists().get(0).getCount());

		row(lists, 0).findViewById(R.id.bt_bookmark).performClick();
		clickItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, playlists.getCount());
	}

	@Test
	public void playlistsNamingYouTubeOnesShowAndPlayTheirOwnVideos() throws Exception {
		new AppPreferences(activity).setYoutubeApiKey("standin-key-1");
		PlaylistDao store = new PlaylistDao(DatabaseHelper.getInstance(activity));
		// Rows with a url name YouTube playlists that the servers answer; the third has an empty
		// url and holds only stored entries.
		store.insert(new PlaylistEntity(1, "Pop Hits", "", "PLpop_hits_standin", 5));
		store.insert(new PlaylistEntity(2, "New Pop", "", "PLpop_new_standin", 3));
		store.insert(new PlaylistEntity(3, "Road trip", "", "", 0));
		PlaylistFragment fragment = show(PlaylistFragment.newInstance());
		ListView lists = (ListView) fragment.getView().findViewById(R.id.listview_local_playlist);
		ListView details = (ListView) fragment.getView().findViewById(R.id.listview_details);

		lists.performItemClick(row(lists, 0), 0, 0);
		waitForRows(details, 5);
		// Pop Hits' loader is kept so it can be run again after another playlist has been picked.
		PlaylistFragment.PlaylistLoader popLoad = fragment.playlistLoader;
		// A video added to the stored list refreshes the lists while Pop Hits is open.
		PlaylistDialogs.showAddToPlaylistDialog(activity, video("v1", "First song"));
		clickItem(0);
		// Even after the lists refresh, tapping a row must hand the player the five videos of Pop
		// Hits.
		assertEquals("[noraVale001, noraVale002, noraVale005, noraVale003, noraVale008]", played(details, 1));

		// The stored list scrolled to its end pages nothing in.
		lists.performItemClick(row(lists, 2), 2, 2);
		waitForRows(details, 1);
		// First 0, 1 visible, 1 in total reaches the end; for the stored list the idle state must
		// not append anything.
		fragment.onScroll(details, 0, 1, 1);
		fragment.onScrollStateChanged(details, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Twenty-five rounds of 20 ms give any page load time to show up before the count is
		// checked.
		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(1, details.getAdapter().getCount());

		// Pop Hits' load ending only after New Pop was picked.
		lists.performItemClick(row(lists, 1), 1, 1);
		waitForRows(details, 3);
		// Runs the old Pop Hits loader to its end while New Pop is shown; the player must still
		// get New Pop's three videos, so the late result is dropped.
		Thread late = new Thread(popLoad);
		late.start();
		late.join();
		ShadowLooper.idleMainLooper();
		assertEquals("[noraVale008, noraVale006, noraVale004]", played(details, 0));
	}

	@Test
	public void favouriteAddedFromRowMenuIsListedAndRemoved() throws Exception {
		FavoriteFragment fragment = show(FavoriteFragment.newInstance());
		ListView list = (ListView) fragment.getView().findViewById(R.id.listview);
		waitForRows(list, 0);

		ArrayList<VideoEntity> results = new ArrayList<VideoEntity>();
		results.add(video("f1", "Liked song"));
		results.get(0).setDuration(303);
		// A separate adapter builds a row as a search result would; item 3 of its menu adds f1 to
		// favourites, and the same item on the favourites row removes it.
		VideoPlayAdapter searchRows = new VideoPlayAdapter(activity, results);
		row(searchRows, list, 0).findViewById(R.id.layout_right).performClick();
		clickItem(3);
		waitForRows(list, 1);
		assertEquals("f1", ((FavoriteVideoAdapter) list.getAdapter()).getVideos().get(0).getVideoId());
		// 303 seconds is shown as 05:03 (5 × 60 + 3).
		assertEquals("05:03", ((TextView) row(list, 0).findViewById(R.id.tv_duration)).getText().toString());

		row(list, 0).findViewById(R.id.layout_right).performClick();
		clickItem(3);
		waitForRows(list, 0);
	}

	@Test
	public void historyIsListedAndRemoved() throws Exception {
		VideoEntity watched = video("h1", "Played song");
		// Key 1 puts the stored video in the history list.
		watched.setKeyHistory(1);
		// Cached earlier; caching is off now (the default).
		watched.setCachePath("/sdcard/VideosCacher/h1.mp4");
		watched.setCacheState(1);
		new FavoriteStore(activity).insertVideo(watched);

		HistoryFragment fragment = show(HistoryFragment.newInstance());
		ListView list = (ListView) fragment.getView().findViewById(R.id.listview);
		waitForRows(list, 1);
		assertEquals("h1", ((HistoryVideoAdapter) list.getAdapter()).getVideos().get(0).getVideoId());

		row(list, 0).findViewById(R.id.layout_right).performClick();
		clickItem(4);
		waitForRows(list, 0);
		// Removing the video from history keeps its record, with cache state still 1.
		assertEquals(1, new FavoriteStore(activity).getVideo("h1").getCacheState());
	}

	private <F extends BaseFragment> F show(F fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	/**
	 * Taps the row and gives the ids of the list that the tap hands to the player.
	 */
	private String played(ListView details, int position) {
		details.performItemClick(row(details, position), position, position);
		// The last broadcast intent is the one the tap sent; its "ListPlay" extra holds the videos
		// handed to the player.
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		ArrayList<String> ids = new ArrayList<String>();
		for (VideoEntity video : sent.get(sent.size() - 1).<VideoEntity>getParcelableArrayListExtra("ListPlay")) {
			ids.add(video.getVideoId());
		}
		return ids.toString();
	}

	private static VideoEntity video(String id, String title) {
		VideoEntity video = new VideoEntity();
		video.setVideoId(id);
		video.setTitle(title);
		return video;
	}

	private static View row(ListView list, int position) {
		return row((android.widget.Adapter) list.getAdapter(), list, position);
	}

	private static View row(android.widget.Adapter adapter, ListView list, int position) {
		// Builds the row with no view to reuse; the three-argument form lets a row come from an
		// adapter that is not set on the list.
		return adapter.getView(position, null, list);
	}

	private static void clickItem(int index) {
		// Clicks that item in the most recent dialog, then runs what the click posted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static void enterText(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The screens load on their own threads and post the result to the main thread.
	 */
	private static void waitForRows(ListView list, int count) throws InterruptedException {
		// Up to 200 rounds; once the count matches, it waits 20 ms and checks again, so a count
		// that only passes through the target while loading fails.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (list.getAdapter() != null && list.getAdapter().getCount() == count) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
				assertEquals(count, list.getAdapter().getCount());
				return;
			}
			Thread.sleep(20);
		}
		// Fails with this message when the count never matched.
		assertTrue("the list did not reach " + count + " rows", false);
	}
}
