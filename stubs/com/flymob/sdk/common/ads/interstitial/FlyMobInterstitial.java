// Stand-in for FlyMob's FlyMobInterstitial: the ad network is not rebuilt, so each load reports on
// the main thread that no ad came, isLoaded() stays false and there is nothing to show.
package com.flymob.sdk.common.ads.interstitial;

import java.util.ArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flymob.sdk.common.ads.FailResponse;

public class FlyMobInterstitial {
	private final ArrayList<IFlyMobInterstitialListener> listeners = new ArrayList<IFlyMobInterstitialListener>();

	public FlyMobInterstitial(Context context, int zoneId) {
	}

	public void addListener(IFlyMobInterstitialListener listener) {
		listeners.add(listener);
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (IFlyMobInterstitialListener listener : new ArrayList<IFlyMobInterstitialListener>(listeners)) {
					listener.failed(FlyMobInterstitial.this, new FailResponse("No fill"));
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	public void onDestroy() {
		listeners.clear();
	}
}
