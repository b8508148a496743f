// Stand-in for the YouTube Android Player API's YouTubePlayerView: an empty black view whose
// initialize hands the listener a StandInPlayer (getPlayer() gives it to tests).
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private final StandInPlayer player = new StandInPlayer();

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		player.initialize(this, listener);
	}

	public StandInPlayer getPlayer() {
		return player;
	}
}
