// Stand-in for the player that the YouTube Android Player API hands over: it plays nothing, but
// reports to the app's listeners what a real player would. Loading a video records its id and
// reports loading, loaded, playing and started; a pause reports paused; endVideo(), which a test
// calls where a real player would reach the end, reports ended. Reports come on the main thread.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

public class StandInPlayer implements YouTubePlayer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnFullscreenListener fullscreenListener;
	private PlayerStateChangeListener stateListener;
	private PlaybackEventListener playbackListener;
	private String videoId;
	private boolean playing;
	private boolean fullscreen;

	/** Hands this player to the listener on the main thread, as a provider's initialize does. */
	void initialize(final Provider provider, final OnInitializedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(provider, StandInPlayer.this, false);
			}
		});
	}

	/** The id of the video loaded last, or null. */
	public String getVideoId() {
		return videoId;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Ends the playing video, as a real player does when it reaches the end. */
	public void endVideo() {
		if (!playing) {
			return;
		}
		playing = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null) {
					stateListener.onVideoEnded();
				}
			}
		});
	}

	@Override
	public void setFullscreenControlFlags(int controlFlags) {
	}

	@Override
	public void loadVideo(final String videoId) {
		this.videoId = videoId;
		playing = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null) {
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
				}
				if (playbackListener != null) {
					playbackListener.onPlaying();
				}
				if (stateListener != null) {
					stateListener.onVideoStarted();
				}
			}
		});
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		if (this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreen(fullscreen);
			}
		}
	}

	@Override
	public void pause() {
		if (!playing) {
			return;
		}
		playing = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (playbackListener != null) {
					playbackListener.onPaused();
				}
			}
		});
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		fullscreenListener = listener;
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		playbackListener = listener;
	}

	@Override
	public void setPlayerStyle(PlayerStyle style) {
	}
}
