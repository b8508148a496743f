/*
 * Plays one YouTube video with no title bar. onCreate reads the video id from the launching intent
 * and starts the player fragment with the API key kept in AppPreferences. The YouTube library then
 * calls either onInitializationSuccess or onInitializationFailure. A recoverable failure shows the
 * library's error dialog under requestCode, and when that dialog returns, onActivityResult starts
 * initialization again.
 */
package com.teltator.tools.allmusicvideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

import unnamed.AppPreferences;

public class DemoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	YouTubePlayerFragment playerFragment;
	/**
	 * Request code for the error dialog; initialization is retried only when the returned code
	 * matches it.
	 */
	private int requestCode = 1;
	/**
	 * Stays empty when the intent has no extras; otherwise holds the "youtubeId" extra.
	 */
	private String videoId = "";
	private AppPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.youtube_player_activity);
		settings = new AppPreferences(this);
		Bundle bundle = getIntent().getExtras();
		if( bundle != null)
		{
			videoId = bundle.getString("youtubeId");
		}
		playerFragment = (YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtubeplayerfragment);
		playerFragment.initialize(settings.getYoutubeApiKey(), this);
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,YouTubeInitializationResult result) {
		if (result.isUserRecoverableError())
			result.getErrorDialog(this, requestCode).show();
		else
			Toast.makeText(this,String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString()),Toast.LENGTH_LONG).show();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,YouTubePlayer player, boolean wasRestored) {
		// A restored player keeps its own video and position, so the video is loaded only on a
		// fresh start.
		if (!wasRestored) {
			player.loadVideo(videoId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int errorCode, Intent intent) {
		if (requestCode == (this.requestCode))
			getPlayerView().initialize(settings.getYoutubeApiKey(), this);
	}

	protected YouTubePlayer.Provider getPlayerView() {
		return (YouTubePlayerView) findViewById(R.id.youtubeplayerfragment);
	}
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
}
