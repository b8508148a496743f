/*
 * Stand-in, on this machine, for the servers that the app talks to: the YouTube Data API (through
 * YouTubeApi), Google's OAuth sign-in, token, user-info and revoke endpoints, search suggestions,
 * the video page and video info of www.youtube.com, the app's remote settings and stream-link
 * services (the ServiceUrls addresses), and the thumbnails and streams that they point to. It
 * answers from catalogue.json on ports 80 (HttpServer) and 443 (HttpsServer, with
 * the keystore that javax.net.ssl.trustStore names) of the first free loopback address from
 * 127.0.0.1 on, and writes the hosts file that
 * -Djdk.net.hosts.file names, so that those host names reach it. The sign-in page is not shown:
 * /o/oauth2/auth hands out a code at once, as the sign-in service does once the user agrees.
 * start() brings it up with a fresh catalogue, stop() takes it down.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.ServiceUrls;

public class StandInServer implements HttpHandler {

	/** The names that the code shows in plain sight; the ServiceUrls hosts and the catalogue's are added. */
	private static final String[] HOSTS = { "localhost", "www.googleapis.com", "accounts.google.com",
			"suggestqueries.google.com", "www.youtube.com" };
	private static final String JSON = "application/json; charset=UTF-8";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static StandInServer running;

	private final JsonObject catalogue;
	private final YouTubeApi api;
	private final String imageBase;
	private final String streamBase;
	/** Access token → the refresh token of its grant. */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	private final Set<String> codes = new HashSet<String>();
	private int seq = 0;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	/** Loads the catalogue, writes the hosts file and listens on ports 80 and 443; does nothing if it runs already. */
	public static synchronized void start() throws IOException {
		if (running == null) {
			InputStream in = StandInServer.class.getResourceAsStream("catalogue.json");
			JsonObject catalogue = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
			in.close();
			StandInServer server = new StandInServer(catalogue);
			server.listen();
			server.writeHostsFile();
			running = server;
		}
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.https.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	private StandInServer(JsonObject catalogue) {
		this.catalogue = catalogue;
		api = new YouTubeApi(catalogue);
		imageBase = catalogue.get("imageBase").getAsString();
		streamBase = catalogue.get("streamBase").getAsString();
	}

	private void writeHostsFile() throws IOException {
		String file = System.getProperty("jdk.net.hosts.file");
		if (file == null) {
			throw new IOException("No hosts file: run with -Djdk.net.hosts.file=<file>");
		}
		Set<String> names = new LinkedHashSet<String>(Arrays.asList(HOSTS));
		names.add(new URL(imageBase).getHost());
		names.add(new URL(streamBase).getHost());
		for (String url : new String[] { ServiceUrls.firstServiceUrl, ServiceUrls.secondServiceUrl, ServiceUrls.settingsUrl,
				ServiceUrls.pageStreamLinksUrl, ServiceUrls.infoStreamLinksUrl }) {
			names.add(new URL(url).getHost());
		}
		StringBuilder line = new StringBuilder(http.getAddress().getAddress().getHostAddress());
		for (String name : names) {
			line.append(' ').append(name);
		}
		Files.write(Paths.get(file), (line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void listen() throws IOException {
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			}
		});
		String keystore = System.getProperty("javax.net.ssl.trustStore");
		if (keystore == null) {
			throw new IOException("No keystore: run with -Djavax.net.ssl.trustStore=<file>");
		}
		SSLContext ssl;
		try {
			String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
			KeyStore store = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keystore);
			store.load(in, password.toCharArray());
			in.close();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException("The keystore " + keystore + " does not load", e);
		}
		// Another checkout's tests on this machine may hold the ports: take the next loopback address.
		for (int host = 1; https == null; host++) {
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0." + host, 80), 50);
				https = HttpsServer.create(new InetSocketAddress("127.0.0." + host, 443), 50);
			} catch (BindException e) {
				if (http != null) {
					http.stop(0);
					http = null;
				}
				if (host == 254) {
					throw e;
				}
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this);
			server.setExecutor(pool);
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;) {
				body.write(buffer, 0, count);
			}
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				for (Map.Entry<String, String> e : parse(body.toString("UTF-8")).entrySet()) {
					if (!params.containsKey(e.getKey())) {
						params.put(e.getKey(), e.getValue());
					}
				}
			}
			route(ex, params, body.toString("UTF-8"));
		} catch (YouTubeApi.ApiError e) {
			send(ex, e.code, JSON, GSON.toJson(e.toJson()));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "Internal error: " + e);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, Map<String, String> q, String body) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String address = host + ex.getRequestURI().getRawPath()
				+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		if (host.equals("www.googleapis.com") && path.startsWith("/youtube/v3/")) {
			JsonObject json = body.trim().startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : null;
			JsonObject answer = api.handle(method, path.substring(12), q, json, isAccessToken(bearer(ex)),
					!YouTubeApi.empty(q.get("key")));
			send(ex, answer == null ? 204 : 200, JSON, answer == null ? "" : GSON.toJson(answer));
		} else if (host.equals("www.googleapis.com") && path.equals("/oauth2/v2/userinfo")) {
			userInfo(ex);
		} else if (host.equals("accounts.google.com") && path.equals("/o/oauth2/auth")) {
			signIn(ex, q);
		} else if (host.equals("accounts.google.com") && path.equals("/o/oauth2/token")) {
			token(ex, q);
		} else if (host.equals("accounts.google.com") && path.equals("/o/oauth2/revoke")) {
			revoke(ex, q.get("token"));
		} else if (host.equals("suggestqueries.google.com") && path.equals("/complete/search")) {
			String text = q.get("q") == null ? "" : q.get("q").toLowerCase().trim();
			JsonArray list = new JsonArray();
			for (String suggestion : api.suggest(text)) {
				JsonArray entry = new JsonArray();
				entry.add(new JsonPrimitive(suggestion));
				entry.add(new JsonPrimitive(0));
				list.add(entry);
			}
			JsonArray answer = new JsonArray();
			answer.add(new JsonPrimitive(text));
			answer.add(list);
			answer.add(new JsonObject());
			send(ex, 200, "text/javascript; charset=UTF-8", GSON.toJson(answer));
		} else if (host.equals("www.youtube.com") && path.equals("/get_video_info")) {
			videoInfo(ex, q.get("video_id"));
		} else if (host.equals("www.youtube.com")) {
			watchPage(ex);
		} else if (host.equals(new URL(imageBase).getHost())) {
			image(ex, path);
		} else if (host.equals(new URL(streamBase).getHost()) && path.equals("/videoplayback")) {
			stream(ex, q);
		} else if (host.equals("localhost")) {
			send(ex, 200, "text/html; charset=UTF-8", "<html><body>Signed in. You may close this window.</body></html>");
		} else if (address.startsWith(withoutScheme(ServiceUrls.settingsUrl))) {
			// The app's remote settings: the address ends with the package name.
			String pkg = URLDecoder.decode(address.substring(withoutScheme(ServiceUrls.settingsUrl).length()), "UTF-8");
			JsonObject settings = catalogue.getAsJsonObject("settings").getAsJsonObject(pkg);
			send(ex, settings == null ? 404 : 200, JSON, settings == null ? "{}" : GSON.toJson(settings));
		} else if (method.equals("POST") && (address.equals(withoutScheme(ServiceUrls.pageStreamLinksUrl))
				|| address.equals(withoutScheme(ServiceUrls.infoStreamLinksUrl)))) {
			streamLinks(ex, q.get("content"), address.equals(withoutScheme(ServiceUrls.infoStreamLinksUrl)));
		} else if (host.equals("www.googleapis.com")) {
			throw new YouTubeApi.ApiError(404, "notFound", "Not Found");
		} else {
			send(ex, 404, "text/plain", "Not Found");
		}
	}

	// ---- sign-in

	private void signIn(HttpExchange ex, Map<String, String> q) throws IOException {
		String redirect = q.get("redirect_uri");
		// Any non-empty client_id is accepted here; Google's endpoint rejects client ids it does
		// not know.
		if (YouTubeApi.empty(redirect) || YouTubeApi.empty(q.get("client_id"))) {
			send(ex, 400, "text/html; charset=UTF-8", "<html><body>Error: invalid_request</body></html>");
			return;
		}
		String answer = "error=unsupported_response_type";
		if ("code".equals(q.get("response_type"))) {
			String code;
			synchronized (this) {
				code = "4/standin-code-" + (++seq);
				codes.add(code);
			}
			answer = "code=" + URLEncoder.encode(code, "UTF-8");
		}
		// A state parameter from the request is not echoed into the redirect, whereas Google's
		// sign-in returns it alongside the code.
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
		send(ex, 302, null, "");
	}

	private synchronized void token(HttpExchange ex, Map<String, String> q) throws IOException {
		String grant = q.get("grant_type");
		JsonObject answer = new JsonObject();
		String refresh = null;
		if (YouTubeApi.empty(q.get("client_id"))) {
			answer.addProperty("error", "invalid_client");
			answer.addProperty("error_description", "The OAuth client was not found.");
		} else if ("authorization_code".equals(grant) && !YouTubeApi.empty(q.get("redirect_uri")) && codes.remove(q.get("code"))) {
			// Offline access: only the first consent, or one after the grant was revoked, brings a
			// refresh token; a sign-in while the grant stands gets an access token alone.
			if (refreshTokens.isEmpty()) {
				refresh = "1/standin-refresh-" + (++seq);
				refreshTokens.add(refresh);
				answer.addProperty("refresh_token", refresh);
			} else {
				// One set of refresh tokens serves every client_id, so any standing grant is
				// reused whichever client asks; Google keeps grants apart per client and account.
				refresh = refreshTokens.iterator().next();
			}
		} else if ("refresh_token".equals(grant) && refreshTokens.contains(q.get("refresh_token"))) {
			refresh = q.get("refresh_token");
		} else if ("authorization_code".equals(grant) || "refresh_token".equals(grant)) {
			answer.addProperty("error", "invalid_grant");
			answer.addProperty("error_description", "Bad Request");
		} else {
			answer.addProperty("error", "unsupported_grant_type");
			answer.addProperty("error_description", "Invalid grant_type: " + grant);
		}
		if (refresh != null) {
			String access = "ya29.standin-access-" + (++seq);
			accessTokens.put(access, refresh);
			answer.addProperty("access_token", access);
			// The lifetime is only reported: isAccessToken never checks age, so a token stays
			// valid until its grant is revoked or the server stops, while Google's access tokens
			// stop working once that lifetime runs out.
			answer.addProperty("expires_in", 3599);
			answer.addProperty("token_type", "Bearer");
		}
		send(ex, refresh != null ? 200 : answer.get("error").getAsString().equals("invalid_client") ? 401 : 400, JSON,
				GSON.toJson(answer));
	}

	/** Revoking either token of a grant revokes the whole grant. */
	private synchronized void revoke(HttpExchange ex, String token) throws IOException {
		String refresh = accessTokens.containsKey(token) ? accessTokens.get(token) : token;
		if (!refreshTokens.remove(refresh)) {
			send(ex, 400, JSON, "{\"error\":\"invalid_token\",\"error_description\":\"Token expired or revoked\"}");
			return;
		}
		accessTokens.values().removeAll(Arrays.asList(refresh));
		send(ex, 200, JSON, "{}");
	}

	private synchronized boolean isAccessToken(String token) {
		// Any issued token passes for every request, whatever scopes were asked for; Google's API
		// also checks that the token's scopes cover the call.
		if (token != null && !accessTokens.containsKey(token)) {
			throw new YouTubeApi.ApiError(401, "authError", "Invalid Credentials");
		}
		return token != null;
	}

	private static String bearer(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth == null ? null : auth.replaceFirst("^Bearer ", "");
	}

	private void userInfo(HttpExchange ex) throws IOException {
		if (!isAccessToken(bearer(ex))) {
			throw new YouTubeApi.ApiError(401, "required", "Request is missing required authentication credential.");
		}
		JsonObject account = catalogue.getAsJsonObject("account");
		JsonObject info = new JsonObject();
		info.add("id", account.get("id"));
		info.add("email", account.get("email"));
		info.addProperty("verified_email", true);
		info.add("name", account.get("name"));
		info.add("given_name", account.get("givenName"));
		info.add("family_name", account.get("familyName"));
		info.addProperty("picture", imageBase + "/user/" + account.get("id").getAsString() + "/photo.png");
		info.addProperty("locale", "en");
		send(ex, 200, JSON, GSON.toJson(info));
	}

	// ---- video page, video info, stream links and streams

	/** The page of the video whose id the address holds (as a query value or the last path part). */
	private void watchPage(HttpExchange ex) throws IOException {
		JsonObject v = null;
		List<String> candidates = new ArrayList<String>(parse(ex.getRequestURI().getRawQuery()).values());
		candidates.add(ex.getRequestURI().getPath().replaceAll(".*/", ""));
		for (String candidate : candidates) {
			if (v == null) {
				v = api.publicVideo(candidate);
			}
		}
		if (v == null) {
			send(ex, 404, "text/html; charset=UTF-8", "<html><body>This video is unavailable.</body></html>");
			return;
		}
		JsonObject args = videoArgs(v);
		if (v.has("pageStreams") && !v.get("pageStreams").getAsBoolean()) {
			args.remove("url_encoded_fmt_stream_map");
		}
		JsonObject config = new JsonObject();
		config.add("args", args);
		String title = YouTubeApi.s(v, "title").replace("&", "&amp;").replace("<", "&lt;");
		send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>" + title
				+ " - YouTube</title></head><body><div id=\"player\"></div>\n<script>var ytplayer = ytplayer || {};"
				+ "ytplayer.config = " + GSON.toJson(config).replace("&", "\\u0026") + ";ytplayer.load();</script>\n</body></html>");
	}

	private void videoInfo(HttpExchange ex, String id) throws IOException {
		JsonObject v = api.publicVideo(id);
		StringBuilder text = new StringBuilder();
		if (v == null) {
			text.append("status=fail&errorcode=2&reason=Invalid+parameters.");
		} else {
			text.append("status=ok");
			for (Map.Entry<String, JsonElement> e : videoArgs(v).entrySet()) {
				text.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue().getAsString(), "UTF-8"));
			}
		}
		send(ex, 200, "application/x-www-form-urlencoded", text.toString());
	}

	/** The player's arguments: the stream map lists each format as itag, quality, type and url. */
	private JsonObject videoArgs(JsonObject v) throws IOException {
		String id = YouTubeApi.s(v, "id");
		StringBuilder map = new StringBuilder();
		for (JsonElement e : catalogue.getAsJsonArray("formats")) {
			JsonObject f = e.getAsJsonObject();
			String itag = YouTubeApi.s(f, "itag");
			map.append(map.length() == 0 ? "" : ",").append("itag=").append(itag)
					.append("&quality=").append(YouTubeApi.s(f, "quality"))
					.append("&type=").append(URLEncoder.encode(YouTubeApi.s(f, "type"), "UTF-8"))
					.append("&url=").append(URLEncoder.encode(streamBase + "/videoplayback?id=" + id + "&itag=" + itag
							+ "&signature=" + signature(id, itag), "UTF-8"));
		}
		JsonObject args = new JsonObject();
		args.addProperty("video_id", id);
		args.addProperty("title", YouTubeApi.s(v, "title"));
		args.addProperty("url_encoded_fmt_stream_map", map.toString());
		args.addProperty("thumbnail_url", imageBase + "/vi/" + id + "/default.png");
		return args;
	}

	/**
	 * The stream-link service: finds the hd and sd links in the stream map text that the app cut out of
	 * a video page (fromInfo false) or out of the video info (fromInfo true, still URL-encoded).
	 */
	private void streamLinks(HttpExchange ex, String content, boolean fromInfo) throws IOException {
		if (content == null) {
			send(ex, 400, JSON, "{\"error\":\"content is required\"}");
			return;
		}
		if (fromInfo) {
			content = URLDecoder.decode(content.replaceAll("&.*", ""), "UTF-8");
		}
		String hd = "";
		String sd = "";
		boolean medium = false;
		for (String entry : content.replace("\\u0026", "&").split(",")) {
			Map<String, String> fields = parse(entry);
			String quality = fields.get("quality");
			String url = fields.get("url");
			if (quality == null || url == null) {
				continue;
			}
			if (quality.startsWith("hd") && hd.length() == 0) {
				hd = url;
			} else if (quality.equals("medium") && !medium) {
				sd = url;
				medium = true;
			} else if (quality.equals("small") && sd.length() == 0) {
				sd = url;
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("hd", hd);
		answer.addProperty("sd", sd);
		send(ex, 200, JSON, GSON.toJson(answer));
	}

	private void stream(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject format = null;
		for (JsonElement e : catalogue.getAsJsonArray("formats")) {
			if (YouTubeApi.s(e.getAsJsonObject(), "itag").equals(q.get("itag"))) {
				format = e.getAsJsonObject();
			}
		}
		String id = q.get("id");
		if (format == null || api.publicVideo(id) == null || !signature(id, q.get("itag")).equals(q.get("signature"))) {
			send(ex, 403, "text/plain", "Forbidden");
			return;
		}
		// The body is this text line repeated up to the catalogue's byte count, not media data,
		// though the Content-Type still names the format's type.
		byte[] line = ("standin stream " + id + " itag " + q.get("itag") + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[(int) YouTubeApi.n(format, "bytes")];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = line[i % line.length];
		}
		// A Range header is ignored and the whole body always comes back with status 200, unlike
		// YouTube's stream servers, which answer ranges.
		send(ex, 200, YouTubeApi.s(format, "type").replaceAll(";.*", ""), bytes);
	}

	private static String signature(String id, String itag) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest((id + "/" + itag).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// ---- images

	/** A plain PNG of one colour per video, channel or user: /vi/<video>/, /ch/<channel>/, /user/<id>/, /img/no_thumbnail.png. */
	private void image(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		Map<String, int[]> sizes = new HashMap<String, int[]>();
		sizes.put("default", new int[] { 120, 90 });
		sizes.put("mqdefault", new int[] { 320, 180 });
		sizes.put("hqdefault", new int[] { 480, 360 });
		sizes.put("s88", new int[] { 88, 88 });
		sizes.put("s240", new int[] { 240, 240 });
		sizes.put("s800", new int[] { 800, 800 });
		sizes.put("banner", new int[] { 640, 175 });
		sizes.put("photo", new int[] { 96, 96 });
		boolean known = path.equals("/img/no_thumbnail.png");
		String name = parts[parts.length - 1].replaceAll("\\.png$", "");
		if (parts.length == 4 && sizes.containsKey(name)) {
			known = parts[1].equals("vi") && api.publicVideo(parts[2]) != null
					|| parts[1].equals("ch") && api.hasChannel(parts[2]) || parts[1].equals("user");
		}
		if (!known) {
			send(ex, 404, "text/plain", "Not Found");
			return;
		}
		int[] size = parts.length == 4 ? sizes.get(name) : sizes.get("default");
		// Each image is one flat colour whose hue comes from the id's hash (its low 16 bits
		// divided by 65536, giving a hue from 0 up to just under 1), not a picture of the video,
		// channel or user.
		int rgb = parts.length == 4 ? Color.HSBtoRGB((parts[2].hashCode() & 0xffff) / 65536f, 0.45f, 0.85f) : 0x9e9e9e;
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	// ---- helpers

	private static String withoutScheme(String url) {
		return url.replaceFirst("^https?://", "");
	}

	/** The pairs of a query or form, decoded; the first value of a name wins. */
	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (name.length() > 0 && !pairs.containsKey(name)) {
					pairs.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return pairs;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
