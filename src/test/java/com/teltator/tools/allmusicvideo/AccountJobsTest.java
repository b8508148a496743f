/*
 * Robolectric tests that drive the signed-in account screens of MainActivityNo2, and single
 * fragments hosted in a bare FragmentActivity, through taps and dialog choices. Each step clicks a
 * view or an item of the latest AlertDialog, then polls with Screens.waitFor until an adapter,
 * toast or button state matches, because the loads finish off the test thread. The database is
 * reset after every test. The helpers at the end open an account row, fill the YouTube playlist
 * form, and read titles, video ids and button states from the shown views.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;
import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.ChannelAdapter2;
import unnamed.ChannelDetailFragment;
import unnamed.ChannelDetailsFragment;
import unnamed.ChannelEntity;
import unnamed.PlaylistAdapter2;
import unnamed.PlaylistDetailFragment;
import unnamed.PlaylistsFragment;
import unnamed.SubscriptionListFragment;
import unnamed.TestDatabase;
import unnamed.TimeFormat;
import unnamed.VideoInfoFragment;
import unnamed.VideoListAdapter;
import unnamed.YouTubeHelper;
import unnamed.YouTubeRepository;

/**
 * The signed-in account's jobs, from the screens that offer them: my playlists and their videos,
 * subscriptions, subscribing from a channel, liking and disliking a video.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * A JUnit rule, so it is set up before and torn down after every test method.
	 */
	@Rule
	public StandInRule server = new StandInRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Runs after every test so that stored rows and counters written by one test do not leak
		// into the next.
		TestDatabase.reset();
	}

	@Test
	public void myPlaylistsAreCreatedEditedAndDeleted() throws Exception {
		// Index 3 of the account list opens the playlists screen, as the cast on the next line
		// requires.
		MainActivityNo2 main = accountRow(3);
		PlaylistsFragment screen = (PlaylistsFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		ListView lists = (ListView) screen.getView().findViewById(R.id.listview);
		// waitForTitles compares the whole ordered list of titles, so an extra, missing or
		// reordered playlist keeps it waiting.
		waitForTitles(lists, "Road trip", "Late night");

		// The new-playlist form starts with its private box checked; fillForm(…, null) leaves it
		// so, and the new list is expected first and private.
		screen.getView().findViewById(R.id.bt_new).performClick();
		fillForm("Gym mix", null);
		waitForTitles(lists, "Gym mix", "Road trip", "Late night");
		assertTrue(playlists(lists).get(0).isPrivatePlaylist());

		Screens.row(lists, 0).findViewById(R.id.layout_right).performClick();
		// The row menu is read by position: item 2 opens the edit form and item 3 the delete
		// confirmation.
		clickItem(2);
		fillForm("Gym mix 2", false);
		waitForTitles(lists, "Gym mix 2", "Road trip", "Late night");
		assertFalse(playlists(lists).get(0).isPrivatePlaylist());

		Screens.row(lists, 0).findViewById(R.id.layout_right).performClick();
		clickItem(3);
		// Confirms the delete; the reload then shows the two original playlists again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTitles(lists, "Road trip", "Late night");
	}

	@Test
	public void aVideoIsAddedToAPlaylistFromItsRowMenuAndRemoved() throws Exception {
		MainActivityNo2 main = accountRow(3);
		PlaylistsFragment screen = (PlaylistsFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		final ListView lists = (ListView) screen.getView().findViewById(R.id.listview);
		waitForTitles(lists, "Road trip", "Late night");
		// Tapping a playlist swaps the detail fragment into rootAccountFragment; idling the main
		// looper lets that transaction run.
		lists.performItemClick(Screens.row(lists, 0), 0, 0);
		ShadowLooper.idleMainLooper();
		PlaylistDetailFragment detail = (PlaylistDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		final ListView videos = (ListView) detail.getView().findViewById(R.id.listview);
		waitForVideos(videos, "noraVale001", "ironLant001", "blueHour003");

		// Add to the account's "Late night": the row menu asks the activity, which offers the account's lists.
		Screens.row(videos, 0).findViewById(R.id.layout_right).performClick();
		// Item 2 of the video row menu opens the account playlist chooser, whose item 0 is "New
		// Playlist", so account playlist i sits at index i + 1 and index 2 is the second list.
		clickItem(2);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Late night", chooser.getItems()[2].toString());
		chooser.clickOnItem(2);
		// The playlists screen's adapter is still read here; its count for the second list rising
		// to 3 shows the add reached the account and the list was reloaded.
		Screens.waitFor("Late night holds three videos", new Callable<Boolean>() {
			public Boolean call() {
				return playlists(lists).size() == 2 && playlists(lists).get(1).getVideoCount() == 3;
			}
		});
		// The expected toast text is the app's own, character for character.
		assertEquals("Add video successed", ShadowToast.getTextOfLatestToast());

		// The same video again is refused, once the activity has reloaded the account's lists.
		Screens.waitFor("the chooser offers Late night again", new Callable<Boolean>() {
			public Boolean call() {
				Screens.row(videos, 0).findViewById(R.id.layout_right).performClick();
				clickItem(2);
				AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
				if (shadowOf(offered).getItems().length == 3) {
					return true;
				}
				offered.dismiss();
				return false;
			}
		});
		// Picks the second account list again with the video it already holds.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Screens.waitFor("the video is refused", new Callable<Boolean>() {
			public Boolean call() {
				return "This video exitsted in Playlist".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// Item 3 removes the video; after the confirmation the first row disappears and the other
		// two keep their order.
		Screens.row(videos, 0).findViewById(R.id.layout_right).performClick();
		clickItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForVideos(videos, "ironLant001", "blueHour003");
	}

	@Test
	public void aPlaylistReloadedWhileShownKeepsItsRowsUntilTheReloadEnds() throws Exception {
		MainActivityNo2 main = accountRow(3);
		PlaylistsFragment screen = (PlaylistsFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		ListView lists = (ListView) screen.getView().findViewById(R.id.listview);
		waitForTitles(lists, "Road trip", "Late night");
		// 26 videos: a first page of 25 and one more.
		List<String> more = new ArrayList<String>();
		for (String artist : new String[] { "noraVale", "ironLant", "blueHour" }) {
			for (int i = 1; i <= 8; i++) {
				// Three ids times eight numbers give 24; removing the three the playlist already
				// holds leaves 21, plus two more gives 23, and with the existing three the
				// playlist holds 26.
				more.add(artist + "00" + i);
			}
		}
		more.removeAll(java.util.Arrays.asList("noraVale001", "ironLant001", "blueHour003"));
		more.add("samListn001");
		more.add("samListn002");
		addToPlaylist("PLsam_road_trip_standin", more);
		lists.performItemClick(Screens.row(lists, 0), 0, 0);
		ShadowLooper.idleMainLooper();
		final PlaylistDetailFragment detail = (PlaylistDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		final ListView videos = (ListView) detail.getView().findViewById(R.id.listview);
		// The detail screen first shows 25 rows, one page.
		Screens.waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				return videos.getAdapter().getCount() == 25;
			}
		});

		// The reload that follows a removal; meanwhile a row is tapped and the list stops at its end.
		main.sendBroadcast(new Intent("action.fixbug.reload.video.account"));
		// Runs the reload the broadcast asks for, so the tap below lands while it is in progress.
		ShadowLooper.idleMainLooper();
		videos.performItemClick(Screens.row(videos, 1), 1, 1);
		// The tap sends a broadcast whose "ListPlay" extra still carries all 25 shown videos, so
		// the reload has not emptied the rows.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(25, sent.get(sent.size() - 1).getParcelableArrayListExtra("ListPlay").size());
		// First visible 15 plus 10 visible rows equals the 25 total, putting the last row in view;
		// the idle scroll state then ends the scroll at the list's end.
		detail.onScroll(videos, 15, 10, 25);
		detail.onScrollStateChanged(videos, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The wait passes only with the progress bar hidden and exactly 25 rows, so the reload
		// ends with one page.
		Screens.waitFor("the reload ends with the first page", new Callable<Boolean>() {
			public Boolean call() {
				return detail.getView().findViewById(R.id.progressBar_details).getVisibility() == View.GONE
						&& videos.getAdapter().getCount() == 25;
			}
		});
	}

	@Test
	public void subscriptionsAreListedOpenedAndCancelled() throws Exception {
		// Index 4 of the account list opens the subscriptions screen.
		MainActivityNo2 main = accountRow(4);
		SubscriptionListFragment screen = (SubscriptionListFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		final ListView channels = (ListView) screen.getView().findViewById(R.id.listview);
		Screens.waitFor("two subscriptions", new Callable<Boolean>() {
			public Boolean call() {
				return channels.getAdapter().getCount() == 2;
			}
		});
		// Subscriptions are expected in a fixed order; index 1 is checked by title.
		assertEquals("Blue Hour Trio", channel(channels, 1).getTitle());

		channels.performItemClick(Screens.row(channels, 0), 0, 0);
		ShadowLooper.idleMainLooper();
		ChannelDetailFragment opened = (ChannelDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		assertEquals("Nora Vale", ((TextView) opened.getView().findViewById(R.id.tvChannel)).getText().toString());
		// The opened channel must show the subscribed button image before going back.
		waitForSubscribed(opened, true);
		opened.getView().findViewById(R.id.bt_back_playlist).performClick();
		ShadowLooper.idleMainLooper();

		Screens.row(channels, 1).findViewById(R.id.layout_right).performClick();
		// Item 2 of a subscription's row menu unsubscribes; the list drops to one row.
		clickItem(2);
		Screens.waitFor("one subscription left", new Callable<Boolean>() {
			public Boolean call() {
				return channels.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Nora Vale", channel(channels, 0).getTitle());
		assertEquals("Unsubsctiption Blue Hour Trio successed", ShadowToast.getTextOfLatestToast());

		// The reload that the unsubscribe asks for comes a while later, without holding up the screen.
		final Object shown = ((ChannelAdapter2) channels.getAdapter()).getChannels();
		long start = System.currentTimeMillis();
		main.sendBroadcast(new Intent("action.fixbug.reload.subscription.account"));
		ShadowLooper.idleMainLooper();
		// Sending the broadcast and idling must take under two seconds of wall time, so the delay
		// before the reload does not block the main thread.
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Moves the main looper's clock 3.5 seconds ahead so the delayed reload runs.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		Screens.waitFor("the subscriptions reloaded", new Callable<Boolean>() {
			public Boolean call() {
				return ((ChannelAdapter2) channels.getAdapter()).getChannels() != shown;
			}
		});
	}

	@Test
	public void signedOutTheSubscribeWaitsForTheSignInThenSubscribes() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The first channel of the search made with the stored API key is shown in its own details
		// fragment.
		ChannelEntity found = new YouTubeHelper(host).searchChannels("iron lanterns", new AppPreferences(host).getYoutubeApiKey(), 0).get(0);
		ChannelDetailsFragment channel = show(host, new ChannelDetailsFragment(found));
		assertEquals("The Iron Lanterns", ((TextView) channel.getView().findViewById(R.id.tvChannel)).getText().toString());
		// Signed out, the button starts with the not-subscribed image.
		waitForSubscribed(channel, false);

		channel.getView().findViewById(R.id.btSubscribe).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please signin google account!", shadowOf(ask).getMessage().toString());
		// Accepting the sign-in prompt sends the sign-in broadcast, which must be the most recent
		// one sent.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("action.fixbug.signin.account", sent.get(sent.size() - 1).getAction());

		// After signing in, no second tap is made: the pending subscribe completes on its own.
		Screens.signIn(app);
		waitForSubscribed(channel, true);
		assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
		List<String> subscribed = new ArrayList<String>();
		// Reads the account's subscriptions through the repository to check the subscribe reached
		// the account, not only the button.
		for (ChannelEntity each : new YouTubeRepository(host).loadSubscriptions()) {
			subscribed.add(each.getTitle());
		}
		assertTrue(subscribed.toString(), subscribed.contains("The Iron Lanterns"));
	}

	@Test
	public void aVideoIsLikedAndDislikedFromItsInfoTab() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final VideoInfoFragment info = show(host, new VideoInfoFragment());
		VideoEntity playing = new VideoEntity();
		playing.setVideoId("noraVale001");
		info.setVideo(playing);
		// The account's like is counted in.
		Screens.waitFor("the video's statistics", new Callable<Boolean>() {
			public Boolean call() {
				// 120345 likes already count the account's own like.
				return text(info, R.id.tvLikes).equals(TimeFormat.formatCount(120345));
			}
		});

		// Signed out, a like asks for the sign-in; the account's rating shows once signed in.
		info.getView().findViewById(R.id.layoutLike).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please signin google account!", shadowOf(ask).getMessage().toString());
		// Cancelling the prompt leaves the fragment usable; once signed in, the account's existing
		// like selects the like button.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.signIn(app);
		waitForRating(info, R.id.btLike);

		info.getView().findViewById(R.id.layoutDislike).performClick();
		waitForRating(info, R.id.btDislike);
		// Switching to dislike moves one vote: likes 120345 to 120344 and dislikes 2301 to 2302;
		// the like below moves it back.
		assertEquals(TimeFormat.formatCount(120344), text(info, R.id.tvLikes));
		assertEquals(TimeFormat.formatCount(2302), text(info, R.id.tvDislikes));

		info.getView().findViewById(R.id.layoutLike).performClick();
		waitForRating(info, R.id.btLike);
		assertEquals(TimeFormat.formatCount(120345), text(info, R.id.tvLikes));
		assertEquals(TimeFormat.formatCount(2301), text(info, R.id.tvDislikes));
	}

	@Test
	public void aDeclinedUnsubscribeLeavesTheSubscribeButtonWorking() throws Exception {
		Screens.signIn(app);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		VideoInfoFragment info = show(host, new VideoInfoFragment());
		VideoEntity playing = new VideoEntity();
		playing.setVideoId("noraVale001");
		info.setVideo(playing);
		waitForSubscribed(info, true);
		// Two rounds: the second click must still open a fresh, showing unsubscribe prompt after
		// the first was declined.
		for (int i = 0; i < 2; i++) {
			info.getView().findViewById(R.id.btSubscribe).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(ask.isShowing());
			assertEquals("You want Unsubscribe this channel?", shadowOf(ask).getMessage().toString());
			ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Signed in, mode 1 open on the account tab, the account row tapped. */
	private MainActivityNo2 accountRow(int row) throws Exception {
		MainActivityNo2 main = Screens.signedInMode1();
		main.findViewById(R.id.layout_tab_account).performClick();
		ListView rows = (ListView) main.findViewById(R.id.listviewAccount);
		// Position, view and id all take the row index when the row is tapped.
		rows.performItemClick(Screens.row(rows, row), row, row);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Adds the videos to the account's playlist, as the app's add does. */
	private void addToPlaylist(String playlistId, List<String> ids) throws Exception {
		for (String id : ids) {
			// Each id is posted on its own with the stored access token, and every post must
			// answer 200.
			HttpURLConnection post = (HttpURLConnection) new URL("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet").openConnection();
			post.setRequestMethod("POST");
			post.setRequestProperty("Authorization", "Bearer " + new AppPreferences(app).getAccessToken());
			post.setRequestProperty("Content-Type", "application/json");
			post.setDoOutput(true);
			post.getOutputStream().write(("{\"snippet\":{\"playlistId\":\"" + playlistId
					+ "\",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"}}}").getBytes("UTF-8"));
			assertEquals(200, post.getResponseCode());
			post.disconnect();
		}
	}

	private static <F extends BaseFragment> F show(FragmentActivity host, F fragment) {
		// executePendingTransactions runs the add at once, so the fragment's view exists when it
		// is returned.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	private static ArrayList<ChannelEntity> playlists(ListView list) {
		return ((PlaylistAdapter2) list.getAdapter()).getPlaylists();
	}

	private static ChannelEntity channel(ListView list, int position) {
		return (ChannelEntity) list.getAdapter().getItem(position);
	}

	private static String text(BaseFragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static void waitForTitles(final ListView list, final String... titles) throws Exception {
		Screens.waitFor("the playlists " + java.util.Arrays.toString(titles), new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				// The adapter's list is null until the first load, which counts as no titles.
				for (int i = 0; playlists(list) != null && i < playlists(list).size(); i++) {
					shown.add(playlists(list).get(i).getTitle());
				}
				return shown.equals(java.util.Arrays.asList(titles));
			}
		});
	}

	private static void waitForVideos(final ListView list, final String... ids) throws Exception {
		Screens.waitFor("the videos " + java.util.Arrays.toString(ids), new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					shown.add(((VideoListAdapter) list.getAdapter()).getVideos().get(i).getVideoId());
				}
				return shown.equals(java.util.Arrays.asList(ids));
			}
		});
	}

	private static void waitForSubscribed(final BaseFragment channel, final boolean subscribed) throws Exception {
		Screens.waitFor("the subscribe button shows " + subscribed, new Callable<Boolean>() {
			public Boolean call() {
				View button = channel.getView().findViewById(R.id.btSubscribe);
				// Tells the two states apart by the drawable resource the button background was
				// created from.
				return shadowOf(button.getBackground()).getCreatedFromResId() == (subscribed
						? R.drawable.selector_ic_subscribe_ok : R.drawable.selector_ic_subscribe_normal);
			}
		});
	}

	private static void waitForRating(final BaseFragment info, final int selected) throws Exception {
		Screens.waitFor("the rating button selected", new Callable<Boolean>() {
			public Boolean call() {
				View like = info.getView().findViewById(R.id.btLike);
				View dislike = info.getView().findViewById(R.id.btDislike);
				// Exactly the given rating button is selected and the other is not.
				return like.isSelected() == (selected == R.id.btLike) && dislike.isSelected() == (selected == R.id.btDislike);
			}
		});
	}

	private static void clickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Idling runs the work the item click posted before the caller looks at the result.
		ShadowLooper.idleMainLooper();
	}

	/** The YouTube playlist form: a name, and a private box (left as it is when null). */
	private static void fillForm(String name, Boolean isPrivate) {
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// Child 0 is the name field and child 1 the private box, the order in which
		// showPlaylistForm builds the form.
		LinearLayout fields = (LinearLayout) shadowOf(form).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		if (isPrivate != null) {
			((CheckBox) fields.getChildAt(1)).setChecked(isPrivate);
		}
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
