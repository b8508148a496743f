// Stand-in for StartApp's StartAppAd: the ad network is not rebuilt, so a load reports on the main
// thread that no ad came, isReady() stays false and there is nothing to show.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

	public static void init(Context context, String publisherId, String appId) {
	}

	public StartAppAd(Context context) {
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Does nothing here, with no report; StartApp's fetches an ad.
	 */
	public void loadAd() {
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFailedToReceiveAd(StartAppAd.this);
			}
		});
	}

	public void showAd() {
	}
}
