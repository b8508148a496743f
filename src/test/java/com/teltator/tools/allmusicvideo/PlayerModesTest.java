package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.utils.ytube.LightServiceMusicPlayer;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServicePlayerFloating2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import standin.StandInRule;
import unnamed.AppPreferences;
import unnamed.FavoriteFragment;
import unnamed.FavoriteStore;
import unnamed.TestDatabase;

/**
 * Player modes 1 and 2: the activity opens with its layout and a tapped list plays through its
 * service, with stream links from the stand-in, in Robolectric's MediaPlayer (every source a
 * one-second video, prepared 10 ms after prepareAsync).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerModesTest {

	private static final String STREAM = "https://r1---sn-standin.googlevideo.com/videoplayback?id=noraVale001&";

	@Rule
	public StandInRule server = new StandInRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private LightServiceMusicPlayer service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 10);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				synchronized (players) {
					players.add(player);
				}
			}
		});
		favourite("ironLant002", "The Iron Lanterns - Coal Town Hearts", 1);
		favourite("noraVale001", "Nora Vale - Glass Harbor", 2);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.onDestroy();
		}
		TestDatabase.reset();
	}

	@Test
	public void mode1PlaysATappedFavouriteThroughItsService() throws Exception {
		new AppPreferences(app).setEnablePlayer(1);
		service = Robolectric.buildService(LightServiceMusicPlayer.class).create().get();
		MainActivityNo2 main = Screens.startMode1(service);
		tapFirstFavourite(main);

		MediaPlayer player = waitForSource();
		assertTrue(source(player), source(player).startsWith(STREAM));
		ready(player);
		waitForState(player, ShadowMediaPlayer.State.STARTED);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals("Nora Vale - Glass Harbor", ((TextView) main.findViewById(R.id.tv_title_play)).getText().toString());
	}

	@Test
	public void mode2PlaysATappedFavouriteInTheFloatingWindow() throws Exception {
		new AppPreferences(app).setEnablePlayer(2);
		FloatMainActivity main = Robolectric.buildActivity(FloatMainActivity.class).setup().get();
		final List<Intent> started = new ArrayList<Intent>();
		Screens.waitFor("the floating player started", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
					started.add(next);
				}
				return !started.isEmpty()
						&& started.get(started.size() - 1).getComponent().getClassName().equals(LightServicePlayerFloating2.class.getName());
			}
		});
		service = Robolectric.buildService(LightServicePlayerFloating2.class, started.get(started.size() - 1))
				.create().startCommand(0, 1).get();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		int shown = windows.getViews().size();
		tapFirstFavourite(main);

		MediaPlayer player = waitForSource();
		assertTrue(source(player), source(player).startsWith(STREAM));
		ready(player);
		waitForState(player, ShadowMediaPlayer.State.STARTED);
		// The player's window is open, big.
		assertEquals(shown + 1, windows.getViews().size());
		assertEquals(1, new AppPreferences(app).getFloatStatus());
	}

	private void favourite(String id, String title, int key) {
		VideoEntity video = new VideoEntity();
		video.setVideoId(id);
		video.setTitle(title);
		video.setKeyBookmark(key);
		new FavoriteStore(app).insertVideo(video);
	}

	private static void tapFirstFavourite(android.support.v4.app.FragmentActivity main) throws Exception {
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

	private MediaPlayer waitForSource() throws Exception {
		final MediaPlayer[] found = new MediaPlayer[1];
		Screens.waitFor("a player with a stream", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (players) {
					for (MediaPlayer player : players) {
						if (shadowOf(player).getDataSource() != null) {
							found[0] = player;
						}
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Prepared (10 ms on the player's clock), the player reports the video's size, as a device's does; Robolectric's does not. */
	private void ready(MediaPlayer player) throws Exception {
		Screens.waitFor("the player prepared", new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				return service.getState() == LightServiceMusicPlayer.PlayerState.PREPARED;
			}
		});
		service.onVideoSizeChanged(player, 640, 360);
	}

	private static void waitForState(final MediaPlayer player, final ShadowMediaPlayer.State state) throws Exception {
		Screens.waitFor("the player " + state, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(player).getState() == state;
			}
		});
	}

	private static String source(MediaPlayer player) {
		return String.valueOf(shadowOf(player).getSourceUri());
	}
}
