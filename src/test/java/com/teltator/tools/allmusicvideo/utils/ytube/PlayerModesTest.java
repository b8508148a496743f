/*
 * Starts the mode 1 and mode 2 activities and plays a favourite from each, covering the path from
 * a tap in FavoriteFragment's list to a started MediaPlayer in the mode's service. setUp stores
 * two favourites with bookmark keys 1 and 2. The tap picks row 0, and playerWhenReady expects
 * noraVale001's stream, so that row must be listed first. Players records each MediaPlayer, and
 * playerWhenReady reports a video size itself. Each test sets the service field so that tearDown
 * can destroy it.
 */
package com.teltator.tools.allmusicvideo.utils.ytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.FloatMainActivity;
import com.teltator.tools.allmusicvideo.MainActivityNo2;
import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.Screens;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInRule;
import unnamed.AppPreferences;
import unnamed.FavoriteFragment;
import unnamed.FavoriteStore;
import unnamed.TestDatabase;

/**
 * Player modes 1 and 2 from their activities: the screen opens with its layout, and a tapped list
 * plays through the mode's service, with stream links from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerModesTest {

	/**
	 * Stream prefix for noraVale001, the favourite stored with key 2, which the tap on row 0 must
	 * play.
	 */
	private static final String STREAM = "https://r1---sn-standin.googlevideo.com/videoplayback?id=noraVale001&";

	@Rule
	public StandInRule server = new StandInRule();

	/**
	 * The field initializer runs for each test instance, after Robolectric has created that test's
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Players players;
	private LightServiceMusicPlayer service;

	@Before
	public void setUp() {
		players = new Players();
		favourite("ironLant002", 1);
		favourite("noraVale001", 2);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.onDestroy();
		}
		Players.resetCacher();
		TestDatabase.reset();
	}

	@Test
	public void mode1PlaysATappedFavouriteThroughItsService() throws Exception {
		new AppPreferences(app).setEnablePlayer(1);
		service = Robolectric.buildService(LightServiceMusicPlayer.class).create().get();
		// Screens.startMode1 hands the already created service to the activity's bind, since
		// Robolectric does not create a started service itself.
		MainActivityNo2 main = Screens.startMode1(service);
		// The screen opens on the genres: back leaves a genre's playlists for the grid.
		final GridView genres = (GridView) main.findViewById(R.id.gridView);
		Screens.waitFor("the genres listed", new Callable<Boolean>() {
			public Boolean call() {
				return genres.getAdapter().getCount() > 0;
			}
		});
		// Opening genre 0 adds the root genre fragment; the back press below must remove it again.
		genres.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.rootGenreFragment));
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.rootGenreFragment));
		tapFirstFavourite(main);

		// The activity's media.ready handler starts the player.
		MediaPlayer player = playerWhenReady();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals("Video noraVale001", ((TextView) main.findViewById(R.id.tv_title_play)).getText().toString());

		// The player menu's favourite item takes the playing video out of the favourites, and back in
		// although its row stays (in history); on another tab, the Favorite tab counts the one add once.
		main.findViewById(R.id.layout_tab_genre).performClick();
		main.toggleFavorite();
		assertFalse(new FavoriteStore(app).isBookmarked("noraVale001"));
		main.toggleFavorite();
		assertTrue(new FavoriteStore(app).isBookmarked("noraVale001"));
		ShadowLooper.idleMainLooper();
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_tab_favorite_count)).getText().toString());
	}

	@Test
	public void mode1BackAndCloseWorkAfterItsServiceDisconnected() throws Exception {
		new AppPreferences(app).setEnablePlayer(1);
		service = Robolectric.buildService(LightServiceMusicPlayer.class).create().get();
		MainActivityNo2 main = Screens.startMode1(service);
		// Tells the first bound connection that its service disconnected, so back and close are
		// then clicked with no service behind the screen.
		shadowOf(app).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(app, LightServiceMusicPlayer.class));
		main.findViewById(R.id.buton_back).performClick();
		main.findViewById(R.id.img_closes).performClick();
		ShadowLooper.idleMainLooper();
		// Close must still hide the player area without a service.
		assertEquals(View.GONE, main.findViewById(R.id.layout_include_player).getVisibility());
	}

	@Test
	public void mode2PlaysATappedFavouriteInTheFloatingWindow() throws Exception {
		new AppPreferences(app).setEnablePlayer(2);
		FloatMainActivity main = Robolectric.buildActivity(FloatMainActivity.class).setup().get();
		final List<Intent> started = new ArrayList<Intent>();
		Screens.waitFor("the floating player started", new Callable<Boolean>() {
			public Boolean call() {
				// Drains every service start made so far into the list and succeeds once the
				// newest is the floating player.
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
					started.add(next);
				}
				return !started.isEmpty()
						&& started.get(started.size() - 1).getComponent().getClassName().equals(LightServicePlayerFloating2.class.getName());
			}
		});
		// Robolectric does not run the started service, so it is built here from the activity's
		// own intent and given one start command.
		service = Robolectric.buildService(LightServicePlayerFloating2.class, started.get(started.size() - 1))
				.create().startCommand(0, 1).get();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		// Counts the windows already shown before the tap, so the check below counts only the
		// player's window.
		int shown = windows.getViews().size();
		tapFirstFavourite(main);

		MediaPlayer player = playerWhenReady();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// The player's window is open, big.
		assertEquals(shown + 1, windows.getViews().size());
		assertEquals(1, new AppPreferences(app).getFloatStatus());
	}

	private void favourite(String id, int key) {
		VideoEntity video = Players.video(id);
		video.setKeyBookmark(key);
		new FavoriteStore(app).insertVideo(video);
	}

	/**
	 * Opens the Favorite tab, waits for both favourites to load, then clicks row 0 with its row
	 * view from Screens.row.
	 */
	private static void tapFirstFavourite(FragmentActivity main) throws Exception {
		main.findViewById(R.id.layout_tab_favorite).performClick();
		final ListView list = (ListView) Screens.find(main.getSupportFragmentManager(), FavoriteFragment.class).getView()
				.findViewById(R.id.listview);
		Screens.waitFor("the favourites listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		list.performItemClick(Screens.row(list, 0), 0, 0);
	}

	/**
	 * The player of the first favourite, prepared; it then reports the video's size, as a device's
	 * does (Robolectric's does not), and the screen or service that waits for media.ready starts it.
	 */
	private MediaPlayer playerWhenReady() throws Exception {
		// The first player made must carry the tapped video's stream and still be only prepared
		// before the size is reported.
		MediaPlayer player = players.waitForSource(1);
		assertTrue(Players.source(player), Players.source(player).startsWith(STREAM));
		assertEquals(LightServiceMusicPlayer.PlayerState.PREPARED, service.getState());
		service.onVideoSizeChanged(player, 640, 360);
		Players.waitForState(player, ShadowMediaPlayer.State.STARTED);
		return player;
	}
}
