/*
 * Tests LightServicePlayerFloating2, the mode 2 service, through one scenario. A playlist is
 * broadcast, and the service adds one overlay window through WindowManager and starts playing
 * without any activity. A back broadcast then shrinks the window, and destroying the service
 * through its controller must remove the window and release the player. lastIsScreen reads the
 * broadcasts the service sent to learn which window size it last announced. tearDown clears
 * VideoCacher's singleton and resets the database.
 */
package com.teltator.tools.allmusicvideo.utils.ytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInRule;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.TestDatabase;

/**
 * Player mode 2: the floating player that FloatMainActivity starts plays the tapped list in a window
 * over other apps, and answers FloatMainActivity's back key.
 */
@RunWith(RobolectricTestRunner.class)
public class LightServicePlayerFloating2Test {

	@Rule
	public StandInRule server = new StandInRule();

	@After
	public void tearDown() throws Exception {
		Players.resetCacher();
		TestDatabase.reset();
	}

	/**
	 * Scans all sent broadcasts in order and keeps the extra of the last is.screen one; it returns
	 * false if none was sent.
	 */
	private static boolean lastIsScreen(Application context) {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		boolean isScreen = false;
		for (Intent intent : sent) {
			if ("intent.intentfilter.is.screen".equals(intent.getAction())) {
				isScreen = intent.getBooleanExtra("isScreen", false);
			}
		}
		return isScreen;
	}

	@Test
	public void playsTheTappedListInAWindowThatBackMakesSmallAndStoppingCloses() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		AppPreferences prefs = new AppPreferences(context);
		prefs.setEnablePlayer(2);
		Players players = new Players();
		ServiceController<LightServicePlayerFloating2> controller = Robolectric
				.buildService(LightServicePlayerFloating2.class).create().startCommand(0, 1);
		LightServicePlayerFloating2 service = controller.get();
		// The shadow lists the views added to the window manager, which here is the player's
		// window.
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		list.add(Players.video("noraVale003"));
		list.add(Players.video("blueHour001"));
		AppUtils.sendPlaylist(context, list, 0);

		MediaPlayer first = players.waitForSource(1);
		assertEquals(1, windows.getViews().size());
		View window = windows.getViews().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
		// Full width, a floating status of 1 and an isScreen broadcast of true together mean the
		// window opened in its large form.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(1, prefs.getFloatStatus());
		assertTrue(lastIsScreen(context));
		assertTrue(Players.source(first), Players.source(first).contains("id=noraVale003&itag=22&"));

		// No activity starts it: it plays once ready, and moves on at the end.
		service.onVideoSizeChanged(first, 640, 360);
		Players.waitForState(first, ShadowMediaPlayer.State.STARTED);
		assertEquals(LightServiceMusicPlayer.PlayerState.STARTED, service.getState());
		// One second of looper time ends the one-second video, so the service moves on and
		// prepares the next one.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		MediaPlayer second = players.waitForSource(2);
		assertTrue(Players.source(second), Players.source(second).contains("id=blueHour001&itag=22&"));

		// Back in FloatMainActivity asks for the small window.
		Intent back = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
		// Sends the current status, 1, as FloatMainActivity's back key does; the service answers
		// by switching to the small window and storing 0.
		back.putExtra("showFloat", prefs.getFloatStatus());
		context.sendBroadcast(back);
		ShadowLooper.idleMainLooper();
		// A positive width replaces MATCH_PARENT, which is negative.
		assertTrue(window.getLayoutParams().width > 0);
		assertEquals(0, prefs.getFloatStatus());
		assertFalse(lastIsScreen(context));

		controller.destroy();
		assertEquals(0, windows.getViews().size());
		// END is the shadow's state after release, so the playing player was released on destroy.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
