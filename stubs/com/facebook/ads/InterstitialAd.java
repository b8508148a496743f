// Stand-in for Facebook Audience Network's InterstitialAd: the ad network is not rebuilt, so each
// load reports on the main thread that no ad came, and there is never an ad to show.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener adListener;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onError(InterstitialAd.this, new AdError("No fill"));
				}
			}
		});
	}

	public void show() {
	}

	public void destroy() {
		adListener = null;
	}
}
