/*
 * Covers signing in and out against the servers of StandInRule. From the account tab of
 * MainActivityNo2, OAuthActivity is started; its WebView's redirect is handed to the WebViewClient
 * directly, and the stored tokens and account row are then polled through Screens.waitFor. Other
 * tests check that a bad code or a stopped server stores nothing, that a token answer without a
 * refresh token still signs in, that a connectivity broadcast refreshes the access token, that
 * OAuthTokenClient keeps no state between requests, and that signing out revokes the grant.
 * userInfoStatus tells an accepted token (200) from a revoked one (401).
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;
import standin.StandInServer;
import unnamed.ApiKeys;
import unnamed.AppPreferences;
import unnamed.OAuthTokenClient;
import unnamed.TestDatabase;

/**
 * Signing in from the account tab (OAuthActivity turns the sign-in code into tokens and the
 * profile), the token refresh when the network comes back, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public StandInRule server = new StandInRule();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, so one test's stored data is not seen by the next.
		TestDatabase.reset();
	}

	@Test
	public void signInFromTheAccountTabStoresTheTokensAndShowsTheUser() throws Exception {
		MainActivityNo2 main = Screens.startMode1();
		final AppPreferences prefs = new AppPreferences(main);
		main.findViewById(R.id.layout_tab_account).performClick();
		final ListView rows = (ListView) main.findViewById(R.id.listviewAccount);
		// Row 5 of the account list is the sign-in row; its title changes to "Logout" once an
		// account is signed in.
		assertEquals("Login with Youtube", text(rows, 5, R.id.tvTitle));
		// performItemClick needs a row view, so one is built from the adapter for position 5.
		rows.performItemClick(Screens.row(rows, 5), 5, 5);
		ShadowLooper.idleMainLooper();

		// The tab starts OAuthActivity for a result; that intent is used to build the sign-in
		// activity itself.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(OAuthActivity.class.getName(), started.getComponent().getClassName());
		OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class, started).setup().get();
		WebView page = (WebView) signIn.findViewById(R.id.webview);
		// Robolectric's WebView loads nothing, so the test requests the sign-in address itself and
		// takes the redirect from its Location header.
		String redirect = Screens.redirectOf(shadowOf(page).getLastLoadedUrl());
		// Calling onPageFinished with the redirect acts as the page reaching it; the activity
		// finishes at once, and the tokens and profile arrive later, hence the wait below.
		shadowOf(page).getWebViewClient().onPageFinished(page, redirect);
		assertTrue(signIn.isFinishing());

		Screens.waitFor("the account row shows the user", new Callable<Boolean>() {
			public Boolean call() {
				return prefs.isConnected() && "Logout".equals(text(rows, 5, R.id.tvTitle));
			}
		});
		assertEquals("sam.listener@example.com", text(rows, 5, R.id.tvEmail));
		// Only the start of each token is compared.
		assertTrue(prefs.getAccessToken().startsWith("ya29.standin-access-"));
		assertTrue(prefs.getRefreshAccessToken().startsWith("1/standin-refresh-"));
	}

	@Test
	public void withAWrongCodeOrNoNetworkNothingIsStored() throws Exception {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		// An unknown code: the token exchange is refused, and neither a refresh token nor a
		// connected state is kept.
		finishSignIn("http://localhost/?code=4/expired");
		assertEquals("", prefs.getRefreshAccessToken());
		assertFalse(prefs.isConnected());

		// With the server stopped, the same exchange cannot connect; the activity shows "Network
		// Error" and again keeps no refresh token.
		StandInServer.stop();
		finishSignIn("http://localhost/?code=4/standin-code-1");
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getRefreshAccessToken());
	}

	@Test
	public void aSignInAfterAnEarlierConsentStillSignsIn() throws Exception {
		// The account was signed in before and its data cleared since; the grant still stands, so the
		// token answer brings no refresh token.
		final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		// The first sign-in gives the grant; clearAll then removes the stored tokens and profile,
		// so the next sign-in starts from nothing.
		Screens.signIn(RuntimeEnvironment.getApplication());
		prefs.clearAll();
		// Built without an intent, unlike the tab path; the page's loaded address is followed the
		// same way.
		OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class).setup().get();
		WebView page = (WebView) signIn.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, Screens.redirectOf(shadowOf(page).getLastLoadedUrl()));
		Screens.waitFor("signed in", new Callable<Boolean>() {
			public Boolean call() {
				return prefs.isConnected();
			}
		});
		// A 200 from the userinfo endpoint shows that the access token from the second sign-in is
		// accepted.
		assertEquals(200, userInfoStatus(prefs.getAccessToken()));
	}

	@Test
	public void aReconnectRefreshesTheAccessToken() throws Exception {
		// signedInMode1 returns only after the start-up refresh has changed the token, so a later
		// change can come only from the broadcast.
		MainActivityNo2 main = Screens.signedInMode1();
		final AppPreferences prefs = new AppPreferences(main);
		final String before = prefs.getAccessToken();
		// A connected Wi-Fi NetworkInfo goes in the EXTRA_NETWORK_INFO extra of the
		// CONNECTIVITY_ACTION broadcast.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		Screens.waitFor("a new access token", new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getAccessToken().equals(before);
			}
		});
		assertTrue(prefs.isConnected());
		assertEquals(200, userInfoStatus(prefs.getAccessToken()));
	}

	@Test
	public void eachTokenRequestIsAnsweredOnItsOwn() throws Exception {
		Screens.signIn(RuntimeEnvironment.getApplication());
		String refresh = new AppPreferences(RuntimeEnvironment.getApplication()).getRefreshAccessToken();
		OAuthTokenClient client = new OAuthTokenClient();
		// An unknown refresh token is refused with invalid_grant, and the reply is still returned
		// as a JSON object.
		JSONObject refused = client.refreshAccessToken(ApiKeys.tokenUrl, ApiKeys.clientId, ApiKeys.clientSecret, "1/unknown");
		assertEquals("invalid_grant", refused.getString("error"));
		// The same client asks again with its own fields only.
		JSONObject tokens = client.refreshAccessToken(ApiKeys.tokenUrl, ApiKeys.clientId, ApiKeys.clientSecret, refresh);
		// The refusal before leaves nothing behind in the client, so this request gets a token of
		// its own.
		assertTrue(tokens.getString("access_token").startsWith("ya29.standin-access-"));
		// A reply that is not JSON gives null, not the token of the request before.
		assertNull(client.refreshAccessToken("http://localhost/", ApiKeys.clientId, ApiKeys.clientSecret, refresh));
	}

	@Test
	public void signOutRevokesTheGrantAndClearsTheAccount() throws Exception {
		MainActivityNo2 main = Screens.signedInMode1();
		AppPreferences prefs = new AppPreferences(main);
		final String token = prefs.getAccessToken();
		main.findViewById(R.id.layout_tab_account).performClick();
		ListView rows = (ListView) main.findViewById(R.id.listviewAccount);
		assertEquals("Logout", text(rows, 5, R.id.tvTitle));
		rows.performItemClick(Screens.row(rows, 5), 5, 5);
		// The positive button confirms the sign-out; the stored values are checked right after
		// idling, while the revoke reaches the server later, hence the wait below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(prefs.isConnected());
		assertEquals("", prefs.getAccessToken());
		assertEquals("", prefs.getRefreshAccessToken());
		assertEquals("Login with Youtube", text(rows, 5, R.id.tvTitle));
		// The token was read before sign-out; a 401 for it shows the server has dropped the grant.
		Screens.waitFor("the grant is revoked", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return userInfoStatus(token) == 401;
			}
		});

		// Signed out, the account's lists ask for a sign-in first.
		rows.performItemClick(Screens.row(rows, 3), 3, 3);
		// Row 3 is one of the account's lists; signed out, it asks for a sign-in, and the positive
		// button starts OAuthActivity for a result.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please sign in google account!", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(OAuthActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private static int userInfoStatus(String token) throws Exception {
		// Calls the userinfo endpoint directly with the token as a Bearer header; only the status
		// code is used.
		HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/oauth2/v2/userinfo")
				.openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + token);
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}

	/** OAuthActivity's page reaches the redirect; its token task runs on AsyncTask's serial executor. */
	private static void finishSignIn(String redirect) throws Exception {
		OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class).setup().get();
		WebView page = (WebView) signIn.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, redirect);
		// An empty task queued on SERIAL_EXECUTOR runs only after the tasks queued before it, so
		// waiting up to 20 seconds for it means the sign-in task has finished.
		FutureTask<Void> after = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(20, TimeUnit.SECONDS);
		// Runs what the finished task posted to the main thread, such as its toast.
		ShadowLooper.idleMainLooper();
	}

	private static String text(ListView list, int position, int id) {
		// The row is built fresh from the adapter, so the text reflects the adapter's current
		// data.
		View row = Screens.row(list, position);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
