/*
 * Signs the user in with OAuth inside a WebView and shows an interstitial ad alongside. The
 * WebViewClient waits for a page URL holding "?code=", saves the code under "Code" in the default
 * SharedPreferences, starts TokenTask and closes the activity. TokenTask reads the saved code
 * back, exchanges it off the main thread, stores the refresh token and passes the access token to
 * fetchUserInfo. A FlyMob interstitial is tried first; only its failure makes callAdMob show the
 * AdMob interstitial that onCreate also loads.
 */
package com.teltator.tools.allmusicvideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flymob.sdk.common.ads.FailResponse;
import com.flymob.sdk.common.ads.interstitial.FlyMobInterstitial;
import com.flymob.sdk.common.ads.interstitial.IFlyMobInterstitialListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiKeys;
import unnamed.AppPreferences;
import unnamed.OAuthTokenClient;
import unnamed.UserInfoFetcher;

/**
 * OAuth:Login Activity: 1. A Web View is opened with the Authentication URL 2. The user enters the Username and password and submits it 3. The response is returned a authcode 4. Send the authcode to get a token 5. Then fetch the user
 * information based on the token
 * 
 */
public class OAuthActivity extends ActionBarActivity {
	SharedPreferences prefs;
	AppPreferences settings;
	private ActionBar actionBar;
	InterstitialAd interstitial;
	FlyMobInterstitial mFlyMobInterstitial;
	/**
	 * Built in initInterstitial from the three zone parts; because it is static, it is shared by
	 * every instance of this activity.
	 */
	private static int ZONE_ID;
	private String flyMobZonePart1, flyMobZonePart2, flyMobZonePart3,
			flyMobZoneSum;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth);
		System.out.println(" ");
		// initInterstitial must run before load(), since it creates mFlyMobInterstitial and
		// attaches the listener that shows the ad.
		initInterstitial();
		mFlyMobInterstitial.load();
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		interstitial.loadAd(adRequest);
		// Result code 0 is set here and again in each WebView branch, so the caller always gets 0
		// and tells outcomes apart only by the "code" extra.
		setResult(0);
		configureActionBar();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		settings = new AppPreferences(getApplicationContext());
		final WebView webView = (WebView) findViewById(R.id.webview);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The query asks for an authorization code (response_type=code) with offline access, which
		// is what lets the token endpoint also return a refresh token.
		webView.loadUrl(ApiKeys.authUrl + "?redirect_uri="
				+ ApiKeys.redirectUri + "&response_type=code&"
				+ "access_type=offline&" + "client_id=" + ApiKeys.clientId
				+ "&scope=" + ApiKeys.userInfoScopes);
		webView.setWebViewClient(new WebViewClient() {
			// Keeps a second TokenTask from starting if a page whose URL holds the code finishes
			// loading more than once.
			boolean codeSent = false;
			Intent resultIntent = new Intent();
			String codeValue;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url.contains("?code=") && !codeSent) {
					Uri uri = Uri.parse(url);
					codeValue = uri.getQueryParameter("code");
					codeSent = true;
					resultIntent.putExtra("code", codeValue);
					setResult(0, resultIntent);
					// The code reaches TokenTask only through this preference, and it is written
					// before execute() runs onPreExecute, which reads it back.
					prefs.edit().putString("Code", codeValue).commit();
					new TokenTask().execute(new String[0]);
					// The activity finishes at once; TokenTask and the user-info thread keep
					// running and use the application context.
					finish();
				} else if (url.contains("error=access_denied")) {
					resultIntent.putExtra("code", codeValue);
					codeSent = true;
					setResult(0, resultIntent);
					Toast.makeText(getApplicationContext(), "Error Occured",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		});
		Toast.makeText(this, "Loading .. just wait", Toast.LENGTH_LONG).show();
	}

	private void configureActionBar() {
		this.setTitle(this.getResources().getString(R.string.app_name));
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.main_background));
	}

	/**
	 * Shows the ad loaded in onCreate now if it is loaded already, else when its load completes.
	 */
	public void callAdMob() {
		// The listener covers an ad that is still loading, and the direct call below covers one
		// that has already loaded.
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				displayInterstitial();
			};
		});
		displayInterstitial();
	}

	/**
	 * Show the Interstitial ad when load complete
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Init FlyMob Interstitial Ad
	 */
	private void initInterstitial() {
		flyMobZonePart1 = "00";
		flyMobZonePart2 = "00";
		flyMobZonePart3 = "00";
		// The parts are joined as text and parsed as an int, so leading zeros drop out; a
		// non-numeric part would make parseInt throw inside onCreate.
		flyMobZoneSum = flyMobZonePart1 + flyMobZonePart2 + flyMobZonePart3;
		System.out.println(" " + flyMobZoneSum);
		ZONE_ID = Integer.parseInt(flyMobZoneSum);
		mFlyMobInterstitial = new FlyMobInterstitial(OAuthActivity.this,
				ZONE_ID);
		System.out.println(" " + ZONE_ID);
		mFlyMobInterstitial
				.addListener(new IFlyMobInterstitialListener() {
					@Override
					public void shown(FlyMobInterstitial ad) {
					}

					@Override
					public void loaded(FlyMobInterstitial ad) {
						if (mFlyMobInterstitial.isLoaded()) {
							mFlyMobInterstitial.show();
						}
					}

					@Override
					public void failed(FlyMobInterstitial ad,
							FailResponse response) {
						// AdMob is the fallback and is shown only after FlyMob reports a failure.
						callAdMob();
					}

					@Override
					public void expired(FlyMobInterstitial ad) {
					}

					@Override
					public void closed(FlyMobInterstitial ad) {
					}

					@Override
					public void clicked(FlyMobInterstitial ad) {
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (mFlyMobInterstitial != null) {
			mFlyMobInterstitial.onDestroy();
			mFlyMobInterstitial = null;
		}
		super.onDestroy();
	}

	/**
	 * Fetches the user information with the access token
	 */
	public void fetchUserInfo(final String accessToken) {
		// These are done in a background thread
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				UserInfoFetcher.fetchUserInfo(getApplicationContext(),
						accessToken);
			}
		});
		t.start();
	}

	@Override
	public void setTitle(CharSequence title) {

		// Wraps the title in a black font tag and renders it with Html.fromHtml;
		// configureActionBar reaches this through setTitle, so the support action bar must exist
		// by then.
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#000000'>" + title + "</font>"));
	}

	/**
	 * Async Task for fetch the access and refresh token 1st: Using the authcode we get the access token 2nd: And using the access token, get the user information
	 * 
	 */
	class TokenTask extends AsyncTask<Object, Object, Object> {
		String authCode;

		private TokenTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the main thread before doInBackground starts; if nothing was saved, the code
			// is empty.
			authCode = prefs.getString("Code", "");
		}

		protected JSONObject requestToken(String... params) {
			OAuthTokenClient client = new OAuthTokenClient();
			return client.exchangeCode(ApiKeys.tokenUrl, authCode,
					ApiKeys.clientId, ApiKeys.clientSecret,
					ApiKeys.redirectUri, ApiKeys.grantType);
		}

		protected void handleTokenResponse(JSONObject json) {
			// Get the access token from the response
			if (json != null) {
				try {
					// getString throws if "access_token" is absent, so an error response ends in
					// the catch below and nothing is saved.
					String accesstoken = json.getString("access_token");
					// A sign-in after an earlier consent brings no "refresh_token"; the stored one
					// is kept then.
					String refreshToken = json.optString("refresh_token", settings.getRefreshAccessToken());
					// Save the refresh token
					settings.setRefreshAccessToken(refreshToken);
					fetchUserInfo(accesstoken);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null result from exchangeCode is reported as a network error.
				Toast.makeText(getApplicationContext(), "Network Error",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because execute() received a String[] directly, which becomes params
			// itself; requestToken ignores the array anyway.
			return requestToken((String[]) params);
		}

		@Override
		protected void onPostExecute(Object json) {
			handleTokenResponse((JSONObject) json);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back and the home arrow both broadcast the same action before finishing.
		sendBroadcast(new Intent("action.fixbug.canceel.signin.account"));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			sendBroadcast(new Intent(
					"action.fixbug.canceel.signin.account"));
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
