/*
 * Registers the device with a remote service once per install. register opens a private
 * preferences file and, if no status is stored, starts a thread that posts form fields. If the
 * JSON reply has a StatusCode of 1, it saves the registration id as the status, so later calls
 * skip the request. prefs is static and set only in register, so getRegStatus and saveRegStatus
 * need register to have run first. Any failure is printed and leaves the status empty, so the next
 * register call tries again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceRegistrar {

	/**
	 * This is the value both sent and saved as the status; nothing in this class reassigns it, so
	 * the isEmpty check in register's thread passes.
	 */
	private static String registrationId = "isregied";

	private static SharedPreferences prefs;

	public static void register(final Context context) {
		prefs = context.getSharedPreferences("StDevice",
				Context.MODE_PRIVATE);
		String regStatus = getRegStatus(context);
		if (TextUtils.isEmpty(regStatus)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!TextUtils.isEmpty(registrationId)) {
							if (postRegistration(registrationId, context)) {
								saveRegStatus(registrationId, context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}

	}

	private static boolean postRegistration(String registrationId,
			Context context) throws Exception {
		boolean result = false;
		HttpClient httpClient = new DefaultHttpClient();
		// The endpoint comes from decodeValue, which returns an empty string instead of throwing
		// when decoding fails.
		HttpPost httpPost = new HttpPost(
				decodeValue("aHR0cDovL2djbW1vYmkuY29tL3M4LWa8S2FwaS9TZXJ2aWNlcy9HQ00vanNvbi9HQ01Qb3N0"));
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("deviceId", "myid"));
		params.add(new BasicNameValuePair("registrationGcmId",
				registrationId));
		params.add(new BasicNameValuePair("packageName",
				context.getPackageName()));
		params.add(new BasicNameValuePair("gMail", "a@b.com"));
		httpPost.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = httpClient.execute(httpPost);
		// An empty body leaves result false; a body without an integer StatusCode makes getInt
		// throw, and register's catch prints that.
		String json = readResponse(response);
		if (!TextUtils.isEmpty(json)) {
			JSONObject jsonObj = new JSONObject(json);
			int statusCode  = jsonObj.getInt("StatusCode");
			if(statusCode == 1){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reads the whole body with the platform default charset and joins lines without separators,
	 * so "a\nb" becomes "ab".
	 */
	private static final String readResponse(HttpResponse response)
			throws Exception {
		InputStream content = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				content));
		StringBuilder result = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		content.close();
		return result.toString();
	}
	/**
	 * Any exception from stripping or decoding is printed and the initial "" is returned.
	 */
	public static String decodeValue(String valueStr) {
		String result = "";
		try {
			String r = stripMarker(valueStr);
			result = new String(Base64.decode(r, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	// Removes the filler marker inserted into the Base64 text.
	public static String stripMarker(String url) {
		String newURL = url;
		// replaceAll takes a regex, but this pattern has no metacharacters, so every literal
		// occurrence is removed.
		newURL = newURL.replaceAll("Wa8S", "");
		return newURL;
	}

	
	/**
	 * Returns "" rather than null when nothing is stored, which register treats as not yet
	 * registered.
	 */
	public static String getRegStatus(Context context) {
		String result = prefs.getString("RegStatus",
				"");
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
	public static void saveRegStatus(String status,
			Context context) {
		// commit writes synchronously; register calls this from its worker thread, not the UI
		// thread.
		prefs.edit()
				.putString("RegStatus",
						status).commit();
	}

}
