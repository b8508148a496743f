/*
 * Fetches text over HTTP with the Apache HttpClient API in three ways. getWithQuery sends a GET
 * with a built query string and 20-second timeouts, fetchText sends a plain GET that takes its
 * charset from the response, and postForm sends a form POST. Each response is read line by line
 * into a String. execute and postForm end every line with "\n", while fetchText joins lines with
 * nothing between them. Only getWithQuery passes I/O errors to the caller; fetchText and postForm
 * return "" on any failure.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {


	/**
	 * A "?" query is appended to the URL as given, so the URL should not already carry a query; a
	 * null list sends the URL unchanged.
	 */
	public static String getWithQuery(String url, List<NameValuePair> nameValuePairs) throws IOException {
		if (nameValuePairs != null) {
			url += buildQuery(nameValuePairs);
		}
		return execute(new HttpGet(url));
	}
	

	/**
	 * Builds "?name=value&..." with values URL-encoded as UTF-8 and names left as they are; an
	 * empty list gives "". For example, [q="a b", n="2"] gives "?q=a+b&n=2". The length check
	 * separates the first pair, which follows only "?", from later pairs, which need "&".
	 */
	public static String buildQuery(List<NameValuePair> nameValuePairs) {
		String text = "";
		if (!nameValuePairs.isEmpty()) {
			text += "?";
			for (NameValuePair nameValuePair : nameValuePairs) {
				String param = "";
				try {
					param = nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (text.length() > 1) {
					text += "&" + param;
				} else {
					text += param;
				}
			}
		}
		return text;
	}

	/**
	 * Creates a new client for every request, with 20-second connect and read timeouts. readStream
	 * already closes the stream before the close call here.
	 */
	private static String execute(HttpRequestBase httpRequest) throws IOException {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse response = client.execute(httpRequest);
		InputStream inputStream = response.getEntity().getContent();
		String result = readStream(inputStream);
		inputStream.close();
		return result;
	}

	/**
	 * Always decodes as UTF-8 and appends "\n" after every line, including the last. A read error
	 * is printed and the text read so far is returned.
	 */
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Uses HTTP/1.1 with expect-continue off and no timeouts. Any exception, including one from a
	 * malformed URL, is swallowed and "" is returned. The body is returned as raw text, unparsed.
	 */
	public static String fetchText(String urlString) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpClient client = new DefaultHttpClient(params);
		HttpGet request = new HttpGet(urlString);
		String json = "";
		try {
			HttpResponse response = client.execute(request);
			json = readResponse(response);
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * Decodes with the charset from getCharset and drops line breaks, so a body of "a\nb" comes
	 * back as "ab".
	 */
	private static final String readResponse(HttpResponse response) throws Exception {

		String cs = getCharset(response.getEntity());
		InputStream is = response.getEntity().getContent();
		BufferedReader in = new BufferedReader(new InputStreamReader(is, cs));
		StringBuilder sb = new StringBuilder();
		String line = "";
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		is.close();

		return sb.toString();
	}

	/**
	 * Reads the charset parameter of the first Content-Type element: "text/html;
	 * charset=ISO-8859-1" gives "ISO-8859-1". A missing header or parameter gives UTF-8, and a
	 * null entity throws IllegalArgumentException.
	 */
	private static String getCharset(HttpEntity entity) throws ParseException {
		String charset = null;
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		if (TextUtils.isEmpty(charset)) {
			charset = "UTF-8";
		}
		return charset;
	}

	/**
	 * Has no timeouts set, unlike execute. Any failure yields "". The form entity is attached
	 * only when there is at least one pair.
	 */
	public static String postForm(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String result = "";
		try {
			if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}

			HttpResponse response = httpClient.execute(httpPost);
			InputStream inputStream = response.getEntity().getContent();

			// The body is decoded as UTF-8 through readStream, with "\n" after every line.
			result = readStream(inputStream);

			inputStream.close();
		} catch (Exception e) {
		}
		return result;
	}
}
