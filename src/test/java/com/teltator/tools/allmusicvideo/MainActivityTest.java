/*
 * Exercises MainActivity (player mode 0) under Robolectric against the servers of StandInRule. It
 * covers browsing from genres to playlists to videos into the embedded player, the queue
 * highlight, the info and paged comment tabs, sharing, adding to an account playlist after
 * sign-in, the offline path and the banner. Loading happens on other threads, so each step goes
 * through idle(), and the wait helpers repeat idle() up to 400 times until a view has data.
 * TestDatabase.reset() after each test keeps stored data from one test out of the next.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CommentAdapter;
import unnamed.CommentFragment;
import unnamed.TestDatabase;
import unnamed.YouTubeRepository;

/**
 * Player mode 0: the main screen with the embedded YouTube player (the stand-in player) and its
 * queue, info and comments tabs, fed by the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit applies this rule around every test in the class; the genres, counts, comments and
	 * playlists the assertions expect are what its servers answer.
	 */
	@Rule
	public StandInRule server = new StandInRule();

	/**
	 * Set at the start of each test; play, player, chooseFromPlayerMenu, genreTop and postComments
	 * all read it.
	 */
	private MainActivity activity;

	@After
	public void tearDown() throws Exception {
		// Runs after every test, so each test starts from the same stored state.
		TestDatabase.reset();
	}

	@Test
	public void aTappedVideoPlaysItsListWithQueueInfoAndComments() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The 27 comments posted here, together with the ones already on the video, make the 30
		// checked below: 25 on the first page and 5 after scrolling.
		postComments("noraVale001", 27);

		// Genres, then the genre's playlists, then the playlist's videos.
		tapRow(waitForRows((AdapterView<?>) activity.findViewById(R.id.gridView)), 0);
		// genreTop() idles before looking the list up, so the fragment that the last tap put in
		// place already has its view.
		tapRow(waitForRows(genreTop()), 0);
		ListView videos = waitForRows(genreTop());
		// The tapped list is kept: the queue tab is compared against its row count below.
		tapRow(videos, 0);

		// The embedded player is expected to hold the first video of the tapped playlist.
		StandInPlayer player = player();
		assertEquals("noraVale001", player.getVideoId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_include_player).getVisibility());
		View tabs = activity.findViewById(R.id.player_pager);
		ListView queue = (ListView) tabs.findViewById(R.id.listview);
		// The queue tab holds the whole list that the tapped video came from, so its size equals
		// the videos list's.
		assertEquals(videos.getAdapter().getCount(), queue.getAdapter().getCount());
		// Row 0 was tapped, so only row 0's name may carry color_selected.
		assertHighlighted(queue, 0);

		TextView views = (TextView) tabs.findViewById(R.id.tvViews);
		// Polls until the info tab has text; it stops after 400 rounds, so a missing answer fails
		// at the assertion below instead of hanging.
		for (int i = 0; i < 400 && views.getText().length() == 0; i++) {
			idle();
		}
		assertEquals("Views : 18,432,001", views.getText().toString());
		assertEquals("Music", ((TextView) tabs.findViewById(R.id.tvCategory)).getText().toString());
		assertEquals("Nora Vale", ((TextView) tabs.findViewById(R.id.tvChannel)).getText().toString());

		// 30 comments: a page of 25, then the rest once the list is scrolled to its end.
		ListView comments = (ListView) tabs.findViewById(R.id.lvComment);
		// Screens.find also searches child fragment managers, so the comment tab is found wherever
		// it is nested.
		CommentFragment commentTab = Screens.find(activity.getSupportFragmentManager(), CommentFragment.class);
		// The ListView's adapter is a HeaderViewListAdapter; waitForComments unwraps it to reach
		// the CommentAdapter and count its rows.
		assertEquals(25, waitForComments(comments, 25).getCount());
		int rows = comments.getAdapter().getCount();
		// Reports the last five rows as visible and then an idle scroll state, the two calls a
		// scroll to the end of the list makes; after them the tab is expected to load the
		// remaining five comments.
		commentTab.onScroll(comments, rows - 5, 5, rows);
		commentTab.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		CommentAdapter all = waitForComments(comments, 30);
		// Index 29 is the last of the 30; its text is not one of the "Comment n" texts posted
		// here.
		assertEquals("This song got me through the winter.", all.getComments().get(29).getComment());

		// endVideo reports the end of playback; the activity is expected to go on to queue entry 1
		// and move the highlight there.
		player.endVideo();
		idle();
		assertEquals("noraVale002", player.getVideoId());
		assertHighlighted(queue, 1);
	}

	@Test
	public void shareSendsTheLinkOfThePlayingVideo() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// play(1) queues two videos and starts the second, so the shared link must carry the
		// second id.
		play(1);

		chooseFromPlayerMenu(R.id.actionShare);
		// The share goes through a chooser; the ACTION_SEND intent itself travels in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://www.youtube.com/watch?v=noraVale002", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void addToAccountFromThePlayerMenuAddsThePlayingVideoToTheChosenPlaylist() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		play(1);

		// Not signed in: the sign-in screen opens; it ends by keeping the tokens and the profile and reporting success.
		chooseFromPlayerMenu(R.id.actionAddAccount);
		// Signing in through Screens.signIn, rather than through the screen that was opened,
		// stores the same tokens and profile; the app is then expected to go on to its playlist
		// picker.
		assertEquals(OAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Screens.signIn(activity);
		// Polls for up to 400 rounds of idle() until the playlist picker dialog appears.
		for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle();
		}
		assertEquals("Road trip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Waiting for the success toast means the add request has finished before the playlist is
		// read back.
		for (int i = 0; i < 400 && !"Add video successed".equals(ShadowToast.getTextOfLatestToast()); i++) {
			idle();
		}
		ArrayList<String> ids = new ArrayList<String>();
		// Reads the playlist back through the app's repository, so the check covers what the
		// server kept and not what the screen shows.
		for (VideoEntity video : new YouTubeRepository(activity).loadPlaylistVideos("PLsam_road_trip_standin")) {
			ids.add(video.getVideoId());
		}
		// The id list is the failure message, so a failure shows which ids were present.
		assertTrue(ids.toString(), ids.contains("noraVale002"));
	}

	@Test
	public void withoutNetworkTheScreenSaysSoAndATappedVideoStillPlays() throws Exception {
		// When the jdk.net.hosts.file property is set, the JDK resolves host names from that file
		// alone; deleting it makes every lookup fail for the rest of the test.
		new File(System.getProperty("jdk.net.hosts.file")).delete();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Also marks the default network inactive, so the activity's own connectivity check at
		// start-up reports no network.
		shadowOf(connectivity).setDefaultNetworkActive(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("No Network Available. Please check your internet", ShadowToast.getTextOfLatestToast());

		// Even offline, the tapped video is handed to the player; the comments tab shows its
		// no-result text instead.
		StandInPlayer player = play(0);
		assertEquals("noraVale001", player.getVideoId());
		TextView noComments = (TextView) activity.findViewById(R.id.player_pager).findViewById(R.id.tvNodata);
		for (int i = 0; i < 400 && noComments.getText().length() == 0; i++) {
			idle();
		}
		assertEquals("No result", noComments.getText().toString());

		// Offline, the add-to-account item is expected to show a toast and not open the sign-in
		// screen.
		chooseFromPlayerMenu(R.id.actionAddAccount);
		assertEquals("No connection. Please check your internet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefreshedBannerIsShownOnce() throws Exception {
		// Set before the activity is built, so the value is in place while the activity starts.
		new AppPreferences(RuntimeEnvironment.getApplication()).setBanShow(1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The banner reloads itself now and then; each load reports to its listener.
		Field field = MainActivity.class.getDeclaredField("bannerAd");
		field.setAccessible(true);
		AdView banner = (AdView) field.get(activity);
		field = AdView.class.getDeclaredField("adListener");
		field.setAccessible(true);
		AdListener listener = (AdListener) field.get(banner);
		// Two loads in a row must still leave one child in the container, so a reload may not add
		// the banner a second time.
		listener.onAdLoaded(banner);
		listener.onAdLoaded(banner);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
	}

	/** Taps a video in a list of two, as the lists do, and gives the player. */
	private StandInPlayer play(int position) {
		// Each entry carries only a video id; the other fields stay unset.
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		for (String id : new String[] { "noraVale001", "noraVale002" }) {
			VideoEntity video = new VideoEntity();
			video.setVideoId(id);
			list.add(video);
		}
		AppUtils.sendPlaylist(activity, list, position);
		idle();
		return player();
	}

	private StandInPlayer player() {
		// Mode 0's player fragment is looked up in the platform FragmentManager, not in the
		// support manager used for the tab fragments.
		return ((YouTubePlayerFragment) activity.getFragmentManager().findFragmentById(R.id.youtube_fragment)).getPlayer();
	}

	private void chooseFromPlayerMenu(int item) {
		// The settings button opens a PopupMenu; the menu's listener is then called directly with
		// the chosen item, as a tap on it would, and idle() runs the work that follows.
		activity.findViewById(R.id.bt_setting).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		idle();
	}

	private ListView genreTop() {
		idle();
		// rootGenreFragment is a single container whose content changes with each level, so the
		// lookup is repeated after every tap.
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.rootGenreFragment)
				.getView().findViewById(R.id.listview);
	}

	private static void tapRow(AdapterView<?> list, int position) {
		// Builds a fresh row view for the click, and passes the position as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void assertHighlighted(ListView queue, int position) {
		Context context = queue.getContext();
		for (int i = 0; i < queue.getAdapter().getCount(); i++) {
			TextView name = (TextView) queue.getAdapter().getView(i, null, queue).findViewById(R.id.tv_name);
			// Every row is compared: the chosen row must use color_selected and every other row
			// color_text, so a highlight left on an old row also fails.
			int colour = context.getResources().getColor(i == position ? R.color.color_selected : R.color.color_text);
			assertEquals("row " + i, colour, name.getCurrentTextColor());
		}
	}

	private static <L extends AdapterView<?>> L waitForRows(L list) {
		// Each round of idle() sleeps 50 ms, so with no rows the loop gives up after about 20
		// seconds (400 × 50 ms).
		for (int i = 0; i < 400 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			idle();
		}
		// One more round runs any work that the last load queued.
		idle();
		assertTrue(list.getAdapter().getCount() > 0);
		return list;
	}

	private static CommentAdapter waitForComments(ListView list, int count) throws InterruptedException {
		CommentAdapter adapter = null;
		// Re-reads the adapter on every round, because the list may get its HeaderViewListAdapter
		// only after the first load; the loop ends once count rows are in, or after 400 rounds.
		for (int i = 0; i < 400 && (adapter == null || adapter.getCount() < count); i++) {
			idle();
			if (list.getAdapter() != null) {
				adapter = (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			}
		}
		// The count must match exactly, so extra rows fail as well.
		assertEquals(count, adapter.getCount());
		return adapter;
	}

	private static void idle() {
		// Drains the main looper, gives background threads 50 ms to post their results, then
		// drains it again to run what they posted.
		ShadowLooper.idleMainLooper();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Posts comments on the video as the app's YouTubeRepository does, all at once (each post waits
	 * two seconds), signed in for the while.
	 */
	private void postComments(final String videoId, int count) throws Exception {
		// Signs in so the posts are made with an account; clearAll at the end signs out again
		// before the screens are used.
		Screens.signIn(activity);
		List<Thread> posts = new ArrayList<Thread>();
		// Every post runs on its own thread, and all are started before any is joined, so 27 posts
		// take about two seconds in all, not about 54 (27 × 2).
		for (int i = 1; i <= count; i++) {
			final String text = "Comment " + i;
			posts.add(new Thread() {
				@Override
				public void run() {
					new YouTubeRepository(activity).postComment(videoId, text);
				}
			});
			// i counts from 1, so the thread just added is at index i - 1.
			posts.get(i - 1).start();
		}
		// Joining every thread ensures all comments exist before clearAll and before the test
		// looks for them.
		for (Thread post : posts) {
			post.join();
		}
		new AppPreferences(activity).clearAll();
	}
}
