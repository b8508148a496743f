/*
 * Fetches the signed-in user's profile from Google's OAuth2 userinfo endpoint with the given
 * access token. On success it stores the token, id, email, name and picture in AppPreferences and
 * marks the account connected; any failure marks it disconnected. Either way it then broadcasts
 * the login-success action, so listeners must check the connected flag. The call does blocking
 * network I/O, so it must run off the Android main thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UserInfoFetcher {
	
	public static void fetchUserInfo(Context context, String accessToken){
		AppPreferences prefs = new AppPreferences(context);
		try {
			URL url = new URL("https://www.googleapis.com/oauth2/v2/userinfo");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			// A non-200 status throws, and the catch below then marks the account disconnected.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
			}

			BufferedReader responseBuffer = new BufferedReader(
					new InputStreamReader((conn.getInputStream())));

			String output;

			StringBuilder builder = new StringBuilder();
			while ((output = responseBuffer.readLine()) != null) {
				builder.append(output + "\n");
			}
			conn.disconnect();
			String jsonResponse = builder.toString();
			
			if(jsonResponse != null)
			{
				// getString throws if a key is missing, after the earlier setters have run. For
				// example, a reply without "picture" saves the token, id, email and name and then
				// marks the account disconnected.
				JSONObject jsonObj = new JSONObject(jsonResponse);
				
				prefs.setAccessToken(accessToken);
				prefs.setId(jsonObj.getString("id"));
				prefs.setEmail(jsonObj.getString("email"));
				prefs.setName(jsonObj.getString("name"));	
				prefs.setPicture(jsonObj.getString("picture"));	
				prefs.setConnected(true);
			}
			

		} catch (MalformedURLException e) {
			prefs.setConnected(false);
			e.printStackTrace();
		} catch (Exception e) {
			prefs.setConnected(false);
			e.printStackTrace();
		}

		
		// The broadcast is sent on failure as well, since it comes after the try block.
		context.sendBroadcast(new Intent("action.fixbug.login.success"));	

	}
}
