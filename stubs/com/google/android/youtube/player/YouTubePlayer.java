// Stand-in for the YouTube Android Player API's YouTubePlayer, with the members the app calls;
// StandInPlayer is the player that the stand-in providers hand over.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Fullscreen control flag: the app lays out the player itself when fullscreen. */
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	/** Sets the fullscreen control flags. */
	void setFullscreenControlFlags(int controlFlags);

	/** Loads and plays the video with this id. */
	void loadVideo(String videoId);

	/** Enters or leaves fullscreen. */
	void setFullscreen(boolean fullscreen);

	/** Pauses the video. */
	void pause();

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStyle(PlayerStyle style);

	interface Provider {

		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {

		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {

		void onFullscreen(boolean isFullscreen);
	}

	interface PlayerStateChangeListener {

		/** The video is loading. */
		void onLoading();

		void onLoaded(String videoId);

		/** An ad started. */
		void onAdStarted();

		/** The video started. */
		void onVideoStarted();

		/** The video ended. */
		void onVideoEnded();

		void onError(ErrorReason errorReason);
	}

	interface PlaybackEventListener {

		/** Playing. */
		void onPlaying();

		/** Paused. */
		void onPaused();

		/** Stopped. */
		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	enum PlayerStyle {
		DEFAULT, MINIMAL
	}

	/** The stand-in player reports no errors. */
	enum ErrorReason {
	}
}
