// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the stand-in player
// always initialises, so no result is ever made; the members are there for the app's failure path.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class YouTubeInitializationResult {

	private YouTubeInitializationResult() {
	}

	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		// The message is Object.toString(), the class name and a hash; the real dialog explains
		// the failure.
		return new AlertDialog.Builder(activity).setMessage(toString()).create();
	}
}
