package com.teltator.tools.allmusicvideo.utils.ytube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.VideoCacher;

/**
 * The players that the services make, through Robolectric's MediaPlayer shadow: every source is a
 * one-second video that is ready 10 ms after prepareAsync. Waits run the main looper while the
 * services' threads fetch stream links from the stand-in server.
 */
class Players {

	final List<MediaPlayer> made = new ArrayList<MediaPlayer>();

	Players() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				// Every source is 1000 ms long and ready 10 ms after prepareAsync.
				return new ShadowMediaPlayer.MediaInfo(1000, 10);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// The list is read under the same lock in waitForSource, while the services'
				// threads run.
				synchronized (made) {
					made.add(player);
				}
			}
		});
	}

	/** The newest player once it has a source and the main looper has run, the source being given count players in. */
	MediaPlayer waitForSource(int count) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			synchronized (made) {
				// Only the newest player is checked. count keeps an older player with a source
				// from being returned.
				if (made.size() >= count && shadowOf(made.get(made.size() - 1)).getDataSource() != null) {
					MediaPlayer player = made.get(made.size() - 1);
					// 50 ms of looper time passes the 10 ms prepare, so onPrepared has run before
					// the caller checks the state.
					ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
					return player;
				}
			}
			Thread.sleep(50);
		}
		fail("no player got a source");
		return null;
	}

	/** Runs the main looper until the player reaches the state (start and pause run on threads of their own). */
	static void waitForState(MediaPlayer player, ShadowMediaPlayer.State state) throws InterruptedException {
		// Returns quietly after about 2 s; callers assert the state themselves.
		for (int i = 0; i < 100 && shadowOf(player).getState() != state; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	static String source(MediaPlayer player) {
		return shadowOf(player).getSourceUri() == null ? null : shadowOf(player).getSourceUri().toString();
	}

	static VideoEntity video(String id) {
		VideoEntity video = new VideoEntity();
		video.setVideoId(id);
		video.setTitle("Video " + id);
		return video;
	}

	/** VideoCacher keeps its job for the process; each Robolectric test has a new application. */
	static void resetCacher() throws Exception {
		// The static field's name must match VideoCacher's. Caching is stopped before the instance
		// is dropped, so the old job ends.
		Field field = VideoCacher.class.getDeclaredField("instance");
		field.setAccessible(true);
		if (field.get(null) != null) {
			((VideoCacher) field.get(null)).setCaching(false);
			field.set(null, null);
		}
	}
}
