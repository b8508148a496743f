package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;

import com.teltator.tools.allmusicvideo.utils.ytube.LightServiceMusicPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import unnamed.ApiKeys;
import unnamed.AppPreferences;
import unnamed.OAuthTokenClient;
import unnamed.UserInfoFetcher;

/**
 * What the activity tests share: waiting for the screens' threads, the player mode 1 activity with
 * its service bound, and a signed-in account (the stand-in's sign-in answer through the app's own
 * token and profile classes, as OAuthActivity joins them).
 */
public class Screens {

	/** Runs the main looper until the condition holds (the screens load on threads of their own). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// 1500 rounds with 20 ms sleeps, so about 30 s before the test fails with the given
		// description.
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue(what, false);
	}

	/** The first fragment of the type in the manager or under its fragments. */
	public static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
		// A manager that has had no fragments gives null here.
		if (manager.getFragments() == null) {
			return null;
		}
		for (Fragment fragment : manager.getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
			// Null entries are skipped. Child managers are searched only for fragments that have a
			// view, depth first, so the first match in list order wins.
			F child = fragment == null || fragment.getView() == null ? null : find(fragment.getChildFragmentManager(), type);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * MainActivityNo2 binds LightServiceMusicPlayer in onStart; Robolectric hands it the binder of the
	 * service given. A device's SurfaceView holder always has a Surface, Robolectric's has none: the
	 * activity gets a holder with one. The intent is the one that opens the screen, or null.
	 */
	public static MainActivityNo2 startMode1(LightServiceMusicPlayer service, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Registered before setup(), because the bind happens in onStart.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LightServiceMusicPlayer.class),
				service.onBind(null));
		ActivityController<MainActivityNo2> controller = Robolectric.buildActivity(MainActivityNo2.class, intent);
		// Assigned before setup(), so the lifecycle callbacks already see this holder.
		controller.get().surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};
		MainActivityNo2 activity = controller.setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	public static MainActivityNo2 startMode1(LightServiceMusicPlayer service) {
		return startMode1(service, null);
	}

	public static MainActivityNo2 startMode1() {
		return startMode1(Robolectric.buildService(LightServiceMusicPlayer.class).create().get());
	}

	/** Signed in, mode 1 started, and its refresh of the access token at the start done. */
	public static MainActivityNo2 signedInMode1() throws Exception {
		signIn(RuntimeEnvironment.getApplication());
		final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		// The token from before the start. Once the stored token differs from it, the refresh at
		// the start has happened.
		final String first = prefs.getAccessToken();
		MainActivityNo2 main = startMode1();
		waitFor("the access token refreshed at the start", new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getAccessToken().equals(first);
			}
		});
		return main;
	}

	/** The address that the stand-in's sign-in page sends the browser to (with ?code= or ?error=). */
	public static String redirectOf(String authUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
		// The Location header is read rather than loading the page the redirect points to.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	public static void signIn(Context context) throws Exception {
		String location = redirectOf(ApiKeys.authUrl + "?redirect_uri=" + ApiKeys.redirectUri
				+ "&response_type=code&access_type=offline&client_id=" + ApiKeys.clientId + "&scope=" + ApiKeys.userInfoScopes);
		// If the redirect carries ?error= instead, the code is null.
		String code = Uri.parse(location).getQueryParameter("code");
		JSONObject tokens = new OAuthTokenClient().exchangeCode(ApiKeys.tokenUrl, code, ApiKeys.clientId,
				ApiKeys.clientSecret, ApiKeys.redirectUri, ApiKeys.grantType);
		// Only the refresh token is stored here; the access token goes to UserInfoFetcher with the
		// profile request.
		new AppPreferences(context).setRefreshAccessToken(tokens.getString("refresh_token"));
		UserInfoFetcher.fetchUserInfo(context, tokens.getString("access_token"));
	}
}
