// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a platform fragment showing a
// YouTubePlayerView, whose initialize hands the listener a StandInPlayer (getPlayer() gives it to
// tests).
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	private final StandInPlayer player = new StandInPlayer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new YouTubePlayerView(inflater.getContext());
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		player.initialize(this, listener);
	}

	public StandInPlayer getPlayer() {
		return player;
	}
}
