/*
 * Checks under Robolectric that DemoActivity, started with a video id in its "youtubeId" extra,
 * puts that id into the player of its embedded YouTubePlayerFragment and starts playing it.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * DemoActivity plays the video whose id it is given in its embedded player.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

	@Test
	public void playsTheGivenVideo() {
		Intent intent = new Intent().putExtra("youtubeId", "noraVale003");
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
		// Runs the work that setup() left queued on the main looper, so the player's state is read
		// only after that work has run.
		ShadowLooper.idleMainLooper();

		StandInPlayer player = ((YouTubePlayerFragment) activity.getFragmentManager()
				.findFragmentById(R.id.youtubeplayerfragment)).getPlayer();
		assertEquals("noraVale003", player.getVideoId());
		assertTrue(player.isPlaying());
	}
}
