/*
 * Tests LightServiceMusicPlayer, the mode 1 service, by sending playlists with
 * AppUtils.sendPlaylist and watching the MediaPlayers that Players records. Each test stores mode
 * 1 and starts the service with one start command. StandInRule brings up StandInServer, which
 * serves the video pages that stream links are resolved from, unless a test stops it.
 * Robolectric's player reports no video size, so ready plays the activity's part. tearDown
 * destroys the service, clears VideoCacher's singleton and resets the database, so no caching job
 * or row carries into the next test.
 */
package com.teltator.tools.allmusicvideo.utils.ytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.util.DataSource;

import standin.StandInRule;
import standin.StandInServer;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.FavoriteStore;
import unnamed.TestDatabase;
import unnamed.VideoCacher;

/**
 * Player mode 1: LightServiceMusicPlayer plays the list that the user taps, with the stream links
 * that it resolves from the video page (the stand-in server), and caches what it streams.
 */
@RunWith(RobolectricTestRunner.class)
public class LightServiceMusicPlayerTest {

	/**
	 * Prefix of every stream link these tests expect; each test appends the video id and the itag
	 * parameter.
	 */
	private static final String STREAMS = "https://r1---sn-standin.googlevideo.com/videoplayback?id=";

	@Rule
	public StandInRule server = new StandInRule();

	private Application context;
	private Players players;
	private LightServiceMusicPlayer service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		new AppPreferences(context).setEnablePlayer(1);
		players = new Players();
		// Creates the service and delivers one start command (flags 0, start id 1), so it is
		// running before any playlist is broadcast.
		service = Robolectric.buildService(LightServiceMusicPlayer.class).create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() throws Exception {
		service.onDestroy();
		Players.resetCacher();
		TestDatabase.reset();
	}

	/** What MainActivityNo2 does at media.ready, once the player knows the size of the video. */
	private void ready(MediaPlayer player) throws InterruptedException {
		service.onVideoSizeChanged(player, 640, 360);
		service.play();
		Players.waitForState(player, ShadowMediaPlayer.State.STARTED);
	}

	/**
	 * Waits up to about 5 seconds for a notification, inflates the first one's content view into a
	 * throwaway FrameLayout, and clicks its play area.
	 */
	private void clickNotificationPlay(NotificationManager manager) throws InterruptedException {
		for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(50);
		}
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		View view = notification.contentView.apply(context, new FrameLayout(context));
		view.findViewById(R.id.layoutPlay).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playsTheTappedListPausesFromTheNotificationAndMovesOnAtTheEnd() throws Exception {
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		list.add(Players.video("noraVale001"));
		list.add(Players.video("ironLant002"));
		AppUtils.sendPlaylist(context, list, 0);

		MediaPlayer first = players.waitForSource(1);
		// The assertion message is the actual source, so a failure shows the link that was
		// resolved.
		assertTrue(Players.source(first), Players.source(first).startsWith(STREAMS + "noraVale001&itag=22&"));
		// The player is prepared but not yet started; the service waits for ready before playing.
		assertEquals(LightServiceMusicPlayer.PlayerState.PREPARED, service.getState());
		ready(first);
		assertEquals(LightServiceMusicPlayer.PlayerState.STARTED, service.getState());

		// In the background the notification's play area pauses and resumes.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Marks the service as in the background, so updateNotification posts a notification that
		// can be clicked.
		service.setNotificationActive(true);
		service.updateNotification();
		clickNotificationPlay(manager);
		Players.waitForState(first, ShadowMediaPlayer.State.PAUSED);
		assertEquals(LightServiceMusicPlayer.PlayerState.PAUSED, service.getState());
		clickNotificationPlay(manager);
		Players.waitForState(first, ShadowMediaPlayer.State.STARTED);
		assertEquals(LightServiceMusicPlayer.PlayerState.STARTED, service.getState());

		// The video plays to its end: the next one is resolved and prepared.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		MediaPlayer second = players.waitForSource(2);
		assertTrue(Players.source(second), Players.source(second).startsWith(STREAMS + "ironLant002&itag=22&"));
	}

	@Test
	public void aQueueTapAfterTheServiceWasRecreatedPlaysNothing() throws Exception {
		// A new service has an empty list, while the screen's queue still shows the old one.
		context.sendBroadcast(new Intent("intent.intentfilter.play.this.position").putExtra("position", 0));
		context.sendBroadcast(new Intent("intent.intentfilter.play.first.position"));
		ShadowLooper.idleMainLooper();
		assertEquals(LightServiceMusicPlayer.PlayerState.END, service.getState());
	}

	@Test
	public void aSeekWhilePausedStaysPaused() throws Exception {
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		list.add(Players.video("noraVale001"));
		AppUtils.sendPlaylist(context, list, 0);
		MediaPlayer player = players.waitForSource(1);
		ready(player);
		service.pause();
		Players.waitForState(player, ShadowMediaPlayer.State.PAUSED);

		// A 500 ms seek falls inside the one-second video.
		service.seekTo(500);
		// The seek is applied off the calling thread, so this polls for up to about a second.
		for (int i = 0; i < 50 && player.getCurrentPosition() != 500; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(500, player.getCurrentPosition());
		assertEquals(LightServiceMusicPlayer.PlayerState.PAUSED, service.getState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
	}

	@Test
	public void aVideoWhoseLinksDoNotLoadIsReportedAndTheNextOneTried() throws Exception {
		// With the server down, the link fetch fails for every video.
		StandInServer.stop();
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		list.add(Players.video("noraVale001"));
		list.add(Players.video("ironLant002"));
		AppUtils.sendPlaylist(context, list, 0);
		ShadowLooper.idleMainLooper();

		// The load and its reload fail; five seconds on, the failure is reported and the next video tried.
		for (int i = 0; i < 100 && !"ironLant002".equals(service.getCurrentVideo().getVideoId()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
		assertEquals("ironLant002", service.getCurrentVideo().getVideoId());
		boolean reported = false;
		// Any broadcast with the failure action counts, wherever it falls in the sent order.
		for (Intent sent : shadowOf(context).getBroadcastIntents()) {
			reported |= "intent.intentfilter.send.internet.fail".equals(sent.getAction());
		}
		assertTrue(reported);
	}

	@Test
	public void cachesWhatItStreamsAndThenPlaysTheFile() throws Exception {
		// Turns caching on before the playlist is sent.
		new AppPreferences(context).setIsDown(1);
		// TouchAAMain makes the folder at launch; the video is in the history, as MainActivityNo2 records it.
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/");
		folder.mkdirs();
		FavoriteStore store = new FavoriteStore(context);
		// The history row must exist for the cacher to record the cache path and state checked
		// below.
		store.insertVideo(Players.video("blueHour002"));
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		list.add(Players.video("blueHour002"));
		AppUtils.sendPlaylist(context, list, 0);

		// It streams at once and caches meanwhile; once cached it plays on from the file.
		File file = new File(folder, "blueHour002.mp4");
		DataSource cached = DataSource.toDataSource(file.getAbsolutePath());
		MediaPlayer player = players.waitForSource(1);
		assertTrue(Players.source(player), Players.source(player).startsWith(STREAMS + "blueHour002&itag=22&"));
		// Switching to the file makes a new player, so waitForSource is called again each round
		// and the newest player is checked.
		for (int i = 0; i < 100 && !cached.equals(shadowOf(player).getDataSource()); i++) {
			Thread.sleep(50);
			player = players.waitForSource(1);
		}
		assertEquals(cached, shadowOf(player).getDataSource());
		// The SD stream (itag 18) is the one kept.
		assertEquals(3072, file.length());
		VideoEntity row = store.getVideo("blueHour002");
		assertEquals(1, row.getCacheState());
		assertEquals(file.getAbsolutePath(), row.getCachePath());

		// Tapped again, with no server, it plays from the file.
		StandInServer.stop();
		// Counts the players so far, so the wait below needs a player made after the new tap.
		int made = players.made.size();
		AppUtils.sendPlaylist(context, list, 0);
		assertEquals(cached, shadowOf(players.waitForSource(made + 1)).getDataSource());
	}

	@Test
	public void aCachingThatKeepsFailingWaitsBetweenTries() throws Exception {
		// An AtomicInteger is used because the HttpServer handler runs on the server's own thread.
		final AtomicInteger requests = new AtomicInteger();
		// Binds port 0 so the system picks a free port, which is read back below to build the
		// link.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				// Answers 503 with no body (length -1), so every attempt to fetch fails.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		failing.start();
		VideoEntity video = Players.video("blueHour002");
		video.setSdUrl("http://127.0.0.1:" + failing.getAddress().getPort() + "/videoplayback");
		VideoCacher.getInstance(context).startCaching(video);
		// Gives the cacher 1.5 seconds to retry; resetCacher then stops it before the count is
		// read.
		Thread.sleep(1500);
		Players.resetCacher();
		failing.stop(0);
		// One try opens the link twice.
		assertTrue(requests.get() + " requests", requests.get() <= 2);
	}
}
