/*
 * Sends a form-encoded POST to a token endpoint, either to trade an authorization code
 * (exchangeCode) or a refresh token (refreshAccessToken) for tokens. It reads the whole reply as
 * text and parses it as one JSON object. Both methods reset and reuse the same response fields and
 * parameter list, so calls on one instance must not overlap. Failures are caught and printed
 * rather than thrown, and the result is null whenever no JSON object could be built from the
 * reply.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts OAuth form requests and parses the reply as JSON. Each instance keeps its own response
 * state.
 */
public class OAuthTokenClient {
	
	/**
	 * These hold the last call's client, request, reply stream, text and parsed object, and each
	 * call overwrites them.
	 */
	DefaultHttpClient httpClient;
	HttpPost httpPost;
	InputStream responseStream = null;
	JSONObject responseJson = null;
	String responseText = "";

	/**
	 * Cleared at the start of each call, so a request sends only its own fields.
	 */
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	public JSONObject exchangeCode(String url, String code, String client_id, 
			String client_secret, String redirectUri, String grantType) {
		
		try {
			// Resetting first keeps a failed request from returning the previous call's reply.
			responseStream = null; responseText = ""; responseJson = null;
			params.clear();
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(url);
		
			// Five form fields for the code grant; grantType is left to the caller rather than
			// fixed.
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("client_id", client_id));
			params.add(new BasicNameValuePair("client_secret", client_secret));
			params.add(new BasicNameValuePair("redirect_uri", redirectUri));
			params.add(new BasicNameValuePair("grant_type", grantType));
            
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// The entity encodes the pairs as key=value joined by '&'; an encoding failure is
			// caught below.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			// On a request failure the stream stays null; the read below then fails silently.
			responseStream = httpEntity.getContent();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// The reply is decoded as ISO-8859-1 through an 8-character buffer. A newline is
			// appended after each line, which JSON parsing treats as whitespace.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseStream, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			responseStream.close();
			responseText = sb.toString();
		} catch (Exception e) {
			// Read failures are swallowed, leaving responseText as it was reset at the top.
			e.getMessage();
		}
	
		// A request or parse failure leaves responseJson null.
		try {
			responseJson = new JSONObject(responseText);
		} catch (JSONException e) {
		}
		return responseJson;
	}

	//REFRESH ACCESS TOKEN 
	public JSONObject refreshAccessToken(String url, String client_id,
			String client_secret, String refresh_token) {
		// Unlike exchangeCode, any request failure here returns null at once without trying to
		// read.
		try {
			responseStream = null; responseText = ""; responseJson = null;
			params.clear();
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(url);
		
			params.add(new BasicNameValuePair("client_id", client_id));
			params.add(new BasicNameValuePair("client_secret", client_secret));
			params.add(new BasicNameValuePair("refresh_token", refresh_token));
			// The grant type is fixed to refresh_token, so callers pass only the token.
			params.add(new BasicNameValuePair("grant_type", "refresh_token"));
			
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			responseStream = httpEntity.getContent();
			
			
		} catch (Exception e) {
			e.printStackTrace();
			responseJson = null;
			return responseJson; 
		}
	
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseStream, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			responseStream.close();
			responseText = sb.toString();
		} catch (Exception e) {
			e.getMessage();
		}
	
		try {
			// A reply that is not a JSON object leaves responseJson null.
			responseJson = new JSONObject(responseText);
		} catch (JSONException e) {
		}
		return responseJson;
	}
	

}
