// Stand-in for Facebook Audience Network's AdView: the ad network is not rebuilt, so the banner is
// an empty view and each load reports on the main thread that no ad came.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener adListener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onError(AdView.this, new AdError("No fill"));
				}
			}
		});
	}

	public void destroy() {
		adListener = null;
	}
}
