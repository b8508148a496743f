package com.teltator.tools.allmusicvideo;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import unnamed.ApiKeyProvider;

/**
 * Base of a screen with an embedded YouTube player that the subclass initializes with this
 * activity as the listener. A failed initialization shows the recovery dialog when the user can
 * mend the error, else a toast; the dialog's result retries the initialization.
 */
public abstract class YouTubeFailureRecoveryActivity extends ActionBarActivity implements YouTubePlayer.OnInitializedListener {
	/**
	 * Request code of the recovery dialog. onActivityResult retries the initialization only for
	 * this code.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		if (result.isUserRecoverableError())
			result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		else
			Toast.makeText(this, String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString()), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The retry runs whatever the result code is. If it fails again, onInitializationFailure
		// runs again.
		if (requestCode == RECOVERY_DIALOG_REQUEST)
			getYouTubePlayerProvider().initialize(ApiKeyProvider.getApiKey(this), this);
	}

	/**
	 * Return the provider the subclass initialized, a player view or fragment, so the retry
	 * reaches the same player.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
