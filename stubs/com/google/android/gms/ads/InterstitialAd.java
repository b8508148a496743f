// Stand-in for Google Mobile Ads' InterstitialAd: the ad network is not rebuilt, so each load
// reports on the main thread that no ad came, isLoaded() stays false and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	/** The error code that reports that no ad came. */
	private static final int NO_FILL = 3;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored here; the real ad loads from this unit.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
