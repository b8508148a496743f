// Stand-in for the YouTube Android Player API's YouTubePlayer, with the members as the app calls
// them (short names included); StandInPlayer is the player that the stand-in providers hand over.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Sets the fullscreen control flags. */
	void a(int controlFlags);

	/** Loads and plays the video with this id. */
	void a(String videoId);

	/** Enters or leaves fullscreen. */
	void a(boolean fullscreen);

	/** Pauses the video. */
	void a();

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
		void a();

		void onLoaded(String videoId);

		/** An ad started. */
		void b();

		/** The video started. */
		void c();

		/** The video ended. */
		void d();

		void onError(ErrorReason errorReason);
	}

	interface PlaybackEventListener {

		/** Playing. */
		void a();

		/** Paused. */
		void b();

		/** Stopped. */
		void c();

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
