/*
 * Stand-in for the YouTube Data API v3 (https://www.googleapis.com/youtube/v3/), the part that
 * YouTubeHelper and YouTubeRepository call: search, videos (list, rate, getRating), channels,
 * channelSections, playlists, playlistItems, subscriptions, commentThreads, videoCategories and
 * activities. It answers from the catalogue that StandInServer loads, in the JSON shapes that the
 * Google client parses (counts as strings where the API has them so, items always present, Google's
 * error format). The signed-in account's changes last until the server stops.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YouTubeApi {

	/** An answer in Google's error format. */
	public static class ApiError extends RuntimeException {
		final int code;
		final String reason;

		public ApiError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}

		public JsonObject toJson() {
			JsonObject item = new JsonObject();
			item.addProperty("domain", "global");
			item.addProperty("reason", reason);
			item.addProperty("message", getMessage());
			JsonArray errors = new JsonArray();
			errors.add(item);
			JsonObject error = new JsonObject();
			error.add("errors", errors);
			error.addProperty("code", code);
			error.addProperty("message", getMessage());
			JsonObject root = new JsonObject();
			root.add("error", error);
			return root;
		}
	}

	private final String imageBase;
	private final JsonObject account;
	private final String accountChannel;
	private final Map<String, JsonObject> videos = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> channels = new LinkedHashMap<String, JsonObject>();
	private final Map<String, String> categories = new LinkedHashMap<String, String>();
	private final List<JsonObject> playlists = new ArrayList<JsonObject>();
	private final List<JsonObject> comments = new ArrayList<JsonObject>();
	private final List<JsonObject> subscriptions = new ArrayList<JsonObject>();
	private final Map<String, String> ratings = new LinkedHashMap<String, String>();
	private int seq = 0;
	/** The channel of the account whose token came with the request being answered, else null. */
	private String viewer;

	public YouTubeApi(JsonObject catalogue) {
		imageBase = s(catalogue, "imageBase");
		account = catalogue.getAsJsonObject("account");
		accountChannel = s(account, "channelId");
		for (JsonElement e : catalogue.getAsJsonArray("videos")) {
			videos.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		}
		for (JsonElement e : catalogue.getAsJsonArray("channels")) {
			channels.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		}
		for (JsonElement e : catalogue.getAsJsonArray("categories")) {
			categories.put(s(e.getAsJsonObject(), "id"), s(e.getAsJsonObject(), "title"));
		}
		for (JsonElement e : catalogue.getAsJsonArray("playlists")) {
			JsonObject p = e.getAsJsonObject();
			JsonArray items = new JsonArray();
			for (JsonElement v : p.getAsJsonArray("items")) {
				items.add(newItem(v.getAsString(), s(p, "publishedAt")));
			}
			p.add("items", items);
			playlists.add(p);
		}
		for (JsonElement e : catalogue.getAsJsonArray("comments")) {
			JsonObject c = e.getAsJsonObject();
			c.addProperty("id", "Ugstandin" + (++seq));
			comments.add(c);
		}
		for (JsonElement e : account.getAsJsonArray("subscriptions")) {
			subscriptions.add(newSubscription(e.getAsString(), "2015-01-01T00:00:00.000Z"));
		}
		for (Map.Entry<String, JsonElement> e : account.getAsJsonObject("ratings").entrySet()) {
			ratings.put(e.getKey(), e.getValue().getAsString());
		}
	}

	/** The catalogue's entry of a public video, else null. */
	public synchronized JsonObject publicVideo(String id) {
		JsonObject v = videos.get(id);
		return v != null && "public".equals(privacy(v)) ? v : null;
	}

	/** Search suggestions: the public videos' and channels' titles, bracketed parts left out, that begin with the text, then those with a word that does. */
	public synchronized List<String> suggest(String text) {
		List<String> titles = new ArrayList<String>();
		for (JsonObject v : videos.values()) {
			if ("public".equals(privacy(v))) titles.add(s(v, "title"));
		}
		for (JsonObject c : channels.values()) {
			titles.add(s(c, "title"));
		}
		List<String> first = new ArrayList<String>();
		List<String> then = new ArrayList<String>();
		for (String title : titles) {
			String phrase = title.replaceAll("\\(.*?\\)", " ").replaceAll("[^\\p{L}\\p{N}']+", " ").trim().toLowerCase();
			if (text.length() == 0 || first.contains(phrase) || then.contains(phrase)) {
				continue;
			}
			if (phrase.startsWith(text)) {
				first.add(phrase);
			} else if (phrase.contains(" " + text)) {
				then.add(phrase);
			}
		}
		first.addAll(then);
		return first.subList(0, Math.min(10, first.size()));
	}

	public boolean hasChannel(String id) {
		return channels.containsKey(id);
	}

	/**
	 * Answers one request: path is what follows /youtube/v3/, params holds the query (and form)
	 * parameters, body the JSON sent, signedIn whether a valid access token came with it. Returns
	 * null for 204 No Content.
	 */
	public synchronized JsonObject handle(String method, String path, Map<String, String> params,
			JsonObject body, boolean signedIn, boolean hasKey) {
		if (!signedIn && !hasKey) {
			throw new ApiError(403, "dailyLimitExceededUnreg",
					"Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.");
		}
		viewer = signedIn ? accountChannel : null;
		String route = method + " " + path;
		if (!route.startsWith("DELETE") && !route.equals("POST videos/rate") && !route.equals("GET videos/getRating")
				&& empty(params.get("part"))) {
			throw new ApiError(400, "required", "Required parameter: part");
		}
		String part = params.get("part");
		if (route.equals("GET search")) return search(params);
		if (route.equals("GET videos")) return videoList(params);
		if (route.equals("POST videos/rate")) return rate(params);
		if (route.equals("GET videos/getRating")) return getRating(params);
		if (route.equals("GET channels")) return channelList(params);
		if (route.equals("GET channelSections")) return sectionList(params);
		if (route.equals("GET playlists")) return playlistList(params);
		if (route.equals("POST playlists")) return parts(playlist(insertPlaylist(body)), part);
		if (route.equals("PUT playlists")) return parts(playlist(updatePlaylist(body)), part);
		if (route.equals("DELETE playlists")) return deletePlaylist(params.get("id"));
		if (route.equals("GET playlistItems")) return itemList(params);
		if (route.equals("POST playlistItems")) return parts(insertItem(body), part);
		if (route.equals("DELETE playlistItems")) return deleteItem(params.get("id"));
		if (route.equals("GET subscriptions")) return subscriptionList(params);
		if (route.equals("POST subscriptions")) return parts(subscription(insertSubscription(body)), part);
		if (route.equals("DELETE subscriptions")) return deleteSubscription(params.get("id"));
		if (route.equals("GET commentThreads")) return commentList(params);
		if (route.equals("POST commentThreads")) return parts(thread(insertComment(body), false), part);
		if (route.equals("GET videoCategories")) return categoryList(params);
		if (route.equals("GET activities")) return activityList(params);
		throw new ApiError(404, "notFound", "Not Found");
	}

	// ---- search

	private JsonObject search(Map<String, String> q) {
		List<String> types = Arrays.asList("video", "channel", "playlist");
		if (!empty(q.get("type"))) {
			types = Arrays.asList(q.get("type").split(","));
			for (String t : types) {
				if (!Arrays.asList("video", "channel", "playlist").contains(t)) {
					throw new ApiError(400, "invalidSearchFilter", "Invalid value for type: " + t);
				}
			}
		}
		final String order = empty(q.get("order")) ? "relevance" : q.get("order");
		if (!Arrays.asList("date", "rating", "relevance", "title", "videoCount", "viewCount").contains(order)) {
			throw new ApiError(400, "invalidParameter", "Invalid value for order: " + order);
		}
		String[] terms = (q.get("q") == null ? "" : q.get("q")).toLowerCase().trim().split("\\s+");
		List<Hit> hits = new ArrayList<Hit>();
		if (types.contains("video")) {
			for (JsonObject v : videos.values()) {
				if ("public".equals(privacy(v))) {
					Hit hit = new Hit("youtube#video", "videoId", video(v), terms,
							s(v, "description") + " " + s(channels.get(s(v, "channelId")), "title"));
					hit.views = n(v, "views");
					hit.likes = likes(v);
					addIfMatching(hits, hit);
				}
			}
		}
		if (types.contains("channel")) {
			for (JsonObject c : channels.values()) {
				Hit hit = new Hit("youtube#channel", "channelId", channel(c), terms, s(c, "description"));
				for (JsonObject v : uploads(s(c, "id"))) {
					hit.views += n(v, "views");
					hit.likes += likes(v);
					hit.videoCount++;
				}
				addIfMatching(hits, hit);
			}
		}
		if (types.contains("playlist")) {
			for (JsonObject p : playlists) {
				if ("public".equals(privacy(p)) && !isSpecial(p)) {
					addIfMatching(hits, new Hit("youtube#playlist", "playlistId", playlist(p), terms, s(p, "description")));
				}
			}
		}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				if (order.equals("date")) return b.date.compareTo(a.date);
				if (order.equals("rating")) return Long.compare(b.likes, a.likes);
				if (order.equals("title")) return a.title.compareToIgnoreCase(b.title);
				if (order.equals("videoCount")) return Long.compare(b.videoCount, a.videoCount);
				if (order.equals("viewCount")) return Long.compare(b.views, a.views);
				return a.score != b.score ? b.score - a.score : Long.compare(b.views, a.views);
			}
		});
		List<JsonObject> results = new ArrayList<JsonObject>();
		for (Hit hit : hits) {
			JsonObject id = new JsonObject();
			id.addProperty("kind", hit.kind);
			id.addProperty(hit.idName, s(hit.resource, "id"));
			JsonObject r = new JsonObject();
			r.addProperty("kind", "youtube#searchResult");
			r.add("id", id);
			r.add("snippet", hit.resource.get("snippet"));
			results.add(r);
		}
		return page("youtube#searchListResponse", results, q, 5, 50);
	}

	private static class Hit {
		final String kind, idName, title, date;
		final JsonObject resource;
		long views, likes, videoCount;
		int score = 0;
		boolean matches = true;

		Hit(String kind, String idName, JsonObject resource, String[] terms, String text) {
			this.kind = kind;
			this.idName = idName;
			this.resource = resource;
			JsonObject snippet = resource.getAsJsonObject("snippet");
			title = s(snippet, "title");
			date = s(snippet, "publishedAt");
			String lowTitle = title.toLowerCase();
			String lowText = text.toLowerCase();
			for (String term : terms) {
				if (lowTitle.contains(term)) {
					score += 2;
				} else if (lowText.contains(term)) {
					score += 1;
				} else {
					matches = false;
				}
			}
		}
	}

	private static void addIfMatching(List<Hit> hits, Hit hit) {
		if (hit.matches) {
			hits.add(hit);
		}
	}

	// ---- videos

	private JsonObject videoList(Map<String, String> q) {
		// Only look-up by id is served in this stub, and a call without id gets 400, whereas the
		// YouTube Data API's videos.list also selects videos by chart (most popular) or by
		// myRating.
		if (q.get("id") == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id");
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : ids(q.get("id"))) {
			if (visible(videos.get(id))) {
				items.add(parts(video(videos.get(id)), q.get("part")));
			}
		}
		return all("youtube#videoListResponse", items);
	}

	private JsonObject video(JsonObject v) {
		String id = s(v, "id");
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", s(v, "publishedAt"));
		snippet.addProperty("channelId", s(v, "channelId"));
		snippet.addProperty("title", s(v, "title"));
		snippet.addProperty("description", s(v, "description"));
		snippet.add("thumbnails", thumbnails("/vi/" + id + "/", "default", 120, 90, "mqdefault", 320, 180, "hqdefault", 480, 360));
		snippet.addProperty("channelTitle", s(channels.get(s(v, "channelId")), "title"));
		snippet.addProperty("categoryId", s(v, "categoryId"));
		snippet.addProperty("liveBroadcastContent", "none");
		JsonObject details = new JsonObject();
		details.addProperty("duration", s(v, "duration"));
		// Dimension, definition, caption and licensedContent take the same fixed values for every
		// video in this stub, whereas the API reports each video's own values.
		details.addProperty("dimension", "2d");
		details.addProperty("definition", "hd");
		details.addProperty("caption", "false");
		details.addProperty("licensedContent", true);
		JsonObject stats = new JsonObject();
		stats.addProperty("viewCount", String.valueOf(n(v, "views")));
		stats.addProperty("likeCount", String.valueOf(likes(v)));
		stats.addProperty("dislikeCount", String.valueOf(n(v, "dislikes") + ("dislike".equals(ratings.get(id)) ? 1 : 0)));
		stats.addProperty("favoriteCount", "0");
		stats.addProperty("commentCount", String.valueOf(commentsOf(id).size()));
		JsonObject status = new JsonObject();
		status.addProperty("uploadStatus", "processed");
		status.addProperty("privacyStatus", privacy(v));
		status.addProperty("license", "youtube");
		status.addProperty("embeddable", true);
		status.addProperty("publicStatsViewable", true);
		JsonObject o = resource("youtube#video", id);
		o.add("snippet", snippet);
		o.add("contentDetails", details);
		o.add("statistics", stats);
		o.add("status", status);
		return o;
	}

	private long likes(JsonObject v) {
		return n(v, "likes") + ("like".equals(ratings.get(s(v, "id"))) ? 1 : 0);
	}

	private JsonObject rate(Map<String, String> q) {
		requireAccount();
		String rating = q.get("rating");
		if (!Arrays.asList("like", "dislike", "none").contains(rating)) {
			throw new ApiError(400, "invalidRating", "The request contained an unexpected value for the rating parameter.");
		}
		JsonObject v = videos.get(q.get("id"));
		if (v == null || !visible(v)) {
			throw new ApiError(404, "videoNotFound", "The video that you are trying to rate cannot be found.");
		}
		ratings.remove(s(v, "id"));
		if (!rating.equals("none")) {
			ratings.put(s(v, "id"), rating);
		}
		return null;
	}

	private JsonObject getRating(Map<String, String> q) {
		requireAccount();
		JsonArray items = new JsonArray();
		for (String id : ids(q.get("id"))) {
			if (videos.containsKey(id)) {
				JsonObject r = new JsonObject();
				r.addProperty("videoId", id);
				r.addProperty("rating", ratings.containsKey(id) ? ratings.get(id) : "none");
				items.add(r);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("kind", "youtube#videoGetRatingResponse");
		o.add("items", items);
		return o;
	}

	// ---- channels and their sections

	private JsonObject channelList(Map<String, String> q) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		if ("true".equals(q.get("mine"))) {
			requireAccount();
			items.add(parts(channel(channels.get(accountChannel)), q.get("part")));
		} else if (q.get("id") != null) {
			for (String id : ids(q.get("id"))) {
				if (channels.containsKey(id)) {
					items.add(parts(channel(channels.get(id)), q.get("part")));
				}
			}
		} else {
			// Only mine and id are accepted as filters in this stub; the API's channels.list also
			// selects channels by other parameters such as forUsername, which here fall through to
			// this 400.
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: mine, id");
		}
		return all("youtube#channelListResponse", items);
	}

	private JsonObject channel(JsonObject c) {
		String id = s(c, "id");
		JsonObject thumbnails = thumbnails("/ch/" + id + "/", "s88", 88, 88, "s240", 240, 240, "s800", 800, 800);
		JsonObject snippet = new JsonObject();
		snippet.addProperty("title", s(c, "title"));
		snippet.addProperty("description", s(c, "description"));
		snippet.addProperty("publishedAt", s(c, "publishedAt"));
		snippet.add("thumbnails", thumbnails);
		JsonObject related = new JsonObject();
		related.addProperty("uploads", "UU" + id.substring(2));
		if (id.equals(accountChannel)) {
			related.addProperty("likes", "LL" + id.substring(2));
			for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("related").entrySet()) {
				related.add(e.getKey(), e.getValue());
			}
		}
		JsonObject details = new JsonObject();
		details.add("relatedPlaylists", related);
		long views = 0;
		List<JsonObject> uploads = uploads(id);
		for (JsonObject v : uploads) {
			views += n(v, "views");
		}
		boolean subscribed = findSubscriptionTo(id) != null;
		JsonObject stats = new JsonObject();
		stats.addProperty("viewCount", String.valueOf(views));
		stats.addProperty("commentCount", "0");
		stats.addProperty("subscriberCount", String.valueOf(n(c, "subscribers") + (subscribed ? 1 : 0)));
		stats.addProperty("hiddenSubscriberCount", false);
		stats.addProperty("videoCount", String.valueOf(uploads.size()));
		JsonObject image = new JsonObject();
		image.addProperty("bannerImageUrl", imageBase + "/ch/" + id + "/banner.png");
		image.addProperty("bannerMobileImageUrl", imageBase + "/ch/" + id + "/banner.png");
		JsonObject brandingChannel = new JsonObject();
		brandingChannel.addProperty("title", s(c, "title"));
		brandingChannel.addProperty("description", s(c, "description"));
		JsonObject branding = new JsonObject();
		branding.add("channel", brandingChannel);
		branding.add("image", image);
		JsonObject o = resource("youtube#channel", id);
		o.add("snippet", snippet);
		o.add("contentDetails", details);
		o.add("statistics", stats);
		o.add("brandingSettings", branding);
		return o;
	}

	/** The channel's videos that the viewer may see, newest first. */
	private List<JsonObject> uploads(String channelId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject v : videos.values()) {
			if (s(v, "channelId").equals(channelId) && visible(v)) {
				list.add(v);
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return s(b, "publishedAt").compareTo(s(a, "publishedAt"));
			}
		});
		return list;
	}

	private JsonObject sectionList(Map<String, String> q) {
		List<String> wanted = q.get("id") == null ? null : ids(q.get("id"));
		String channelId = q.get("channelId");
		if (wanted == null && channelId == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: channelId, id");
		}
		if (channelId != null && !channels.containsKey(channelId)) {
			throw new ApiError(404, "channelNotFound", "The channel specified in the channelId parameter cannot be found.");
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject c : channels.values()) {
			if (!c.has("sections") || (channelId != null && !channelId.equals(s(c, "id")))) {
				continue;
			}
			int position = 0;
			for (JsonElement e : c.getAsJsonArray("sections")) {
				JsonObject section = e.getAsJsonObject();
				if (wanted == null || wanted.contains(s(section, "id"))) {
					JsonObject snippet = new JsonObject();
					snippet.addProperty("type", s(section, "type"));
					snippet.addProperty("style", "horizontalRow");
					snippet.addProperty("channelId", s(c, "id"));
					if (section.has("title")) {
						snippet.addProperty("title", s(section, "title"));
					}
					snippet.addProperty("position", position);
					JsonObject details = new JsonObject();
					if (section.has("channels")) details.add("channels", section.get("channels"));
					if (section.has("playlists")) details.add("playlists", section.get("playlists"));
					JsonObject o = resource("youtube#channelSection", s(section, "id"));
					o.add("snippet", snippet);
					o.add("contentDetails", details);
					items.add(parts(o, q.get("part")));
				}
				position++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("kind", "youtube#channelSectionListResponse");
		o.add("items", array(items));
		return o;
	}

	// ---- playlists

	private JsonObject playlistList(Map<String, String> q) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (q.get("id") != null) {
			for (String id : ids(q.get("id"))) {
				JsonObject p = findPlaylist(id);
				if (p != null && visible(p)) {
					items.add(parts(playlist(p), q.get("part")));
				}
			}
			return all("youtube#playlistListResponse", items);
		}
		String owner = "true".equals(q.get("mine")) ? requireAccount() : q.get("channelId");
		if (owner == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: channelId, id, mine");
		}
		if (!channels.containsKey(owner)) {
			throw new ApiError(404, "channelNotFound", "The channel specified in the channelId parameter cannot be found.");
		}
		for (JsonObject p : playlists) {
			if (s(p, "channelId").equals(owner) && visible(p) && !isSpecial(p)) {
				items.add(parts(playlist(p), q.get("part")));
			}
		}
		return page("youtube#playlistListResponse", items, q, 5, 50);
	}

	private JsonObject playlist(JsonObject p) {
		JsonObject thumbnails = null;
		for (JsonObject item : itemsOf(s(p, "id"))) {
			JsonObject v = videos.get(s(item, "videoId"));
			if (visible(v)) {
				thumbnails = video(v).getAsJsonObject("snippet").getAsJsonObject("thumbnails");
				break;
			}
		}
		if (thumbnails == null) {
			thumbnails = new JsonObject();
			for (String size : new String[] { "default", "medium", "high" }) {
				JsonObject t = new JsonObject();
				t.addProperty("url", imageBase + "/img/no_thumbnail.png");
				t.addProperty("width", 120);
				t.addProperty("height", 90);
				thumbnails.add(size, t);
			}
		}
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", s(p, "publishedAt"));
		snippet.addProperty("channelId", s(p, "channelId"));
		snippet.addProperty("title", s(p, "title"));
		snippet.addProperty("description", s(p, "description"));
		snippet.add("thumbnails", thumbnails);
		snippet.addProperty("channelTitle", s(channels.get(s(p, "channelId")), "title"));
		JsonObject status = new JsonObject();
		status.addProperty("privacyStatus", privacy(p));
		JsonObject details = new JsonObject();
		details.addProperty("itemCount", p.getAsJsonArray("items").size());
		JsonObject o = resource("youtube#playlist", s(p, "id"));
		o.add("snippet", snippet);
		o.add("status", status);
		o.add("contentDetails", details);
		return o;
	}

	private JsonObject insertPlaylist(JsonObject body) {
		requireAccount();
		JsonObject p = new JsonObject();
		p.addProperty("id", "PLstandin" + (++seq));
		p.addProperty("channelId", accountChannel);
		p.addProperty("publishedAt", now());
		p.add("items", new JsonArray());
		setPlaylistFields(p, body);
		playlists.add(0, p);
		return p;
	}

	private JsonObject updatePlaylist(JsonObject body) {
		requireAccount();
		JsonObject p = ownPlaylist(body == null ? null : s(body, "id"));
		setPlaylistFields(p, body);
		return p;
	}

	private void setPlaylistFields(JsonObject p, JsonObject body) {
		JsonObject snippet = body == null ? null : body.getAsJsonObject("snippet");
		if (snippet == null || empty(s(snippet, "title"))) {
			throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");
		}
		p.addProperty("title", s(snippet, "title"));
		p.addProperty("description", s(snippet, "description"));
		JsonObject status = body.getAsJsonObject("status");
		if (status != null && !empty(s(status, "privacyStatus"))) {
			if (!Arrays.asList("public", "private", "unlisted").contains(s(status, "privacyStatus"))) {
				throw new ApiError(400, "invalidPlaylistSnippet", "Invalid privacy status.");
			}
			p.addProperty("privacy", s(status, "privacyStatus"));
		}
	}

	private JsonObject deletePlaylist(String id) {
		requireAccount();
		playlists.remove(ownPlaylist(id));
		return null;
	}

	private JsonObject ownPlaylist(String id) {
		JsonObject p = findPlaylist(id);
		if (p == null || !visible(p)) {
			throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's id parameter cannot be found.");
		}
		if (!s(p, "channelId").equals(accountChannel) || isSpecial(p)) {
			throw new ApiError(403, "playlistForbidden", "The request is not properly authorized to change this playlist.");
		}
		return p;
	}

	private JsonObject findPlaylist(String id) {
		for (JsonObject p : playlists) {
			if (s(p, "id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** Favourites, history and watch-later lists: reached through the channel, not listed as playlists. */
	private boolean isSpecial(JsonObject p) {
		JsonObject c = channels.get(s(p, "channelId"));
		if (c == null || !c.has("related")) {
			return false;
		}
		for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("related").entrySet()) {
			if (e.getValue().getAsString().equals(s(p, "id"))) {
				return true;
			}
		}
		return false;
	}

	// ---- playlist items

	/**
	 * The items of a playlist, each {id, videoId, addedAt}: stored lists as kept, a channel's uploads
	 * ("UU…") and the account's liked videos ("LL…") made from the videos and ratings.
	 */
	private List<JsonObject> itemsOf(String playlistId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		String rest = playlistId == null || playlistId.length() < 2 ? "" : playlistId.substring(2);
		if (playlistId != null && playlistId.startsWith("UU") && channels.containsKey("UC" + rest)) {
			for (JsonObject v : uploads("UC" + rest)) {
				list.add(virtualItem(playlistId, s(v, "id"), s(v, "publishedAt")));
			}
			return list;
		}
		if (playlistId != null && playlistId.startsWith("LL") && ("UC" + rest).equals(viewer)) {
			List<String> liked = new ArrayList<String>(ratings.keySet());
			Collections.reverse(liked);
			for (String id : liked) {
				if (ratings.get(id).equals("like")) {
					list.add(virtualItem(playlistId, id, s(videos.get(id), "publishedAt")));
				}
			}
			return list;
		}
		JsonObject p = findPlaylist(playlistId);
		if (p == null || !visible(p)) {
			throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
		}
		for (JsonElement e : p.getAsJsonArray("items")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private JsonObject virtualItem(String playlistId, String videoId, String addedAt) {
		JsonObject item = new JsonObject();
		item.addProperty("id", playlistId + "." + videoId);
		item.addProperty("videoId", videoId);
		item.addProperty("addedAt", addedAt);
		return item;
	}

	private JsonObject newItem(String videoId, String addedAt) {
		JsonObject item = new JsonObject();
		item.addProperty("id", "PIstandin" + (++seq));
		item.addProperty("videoId", videoId);
		item.addProperty("addedAt", addedAt);
		return item;
	}

	private JsonObject itemList(Map<String, String> q) {
		String playlistId = q.get("playlistId");
		// Only playlistId selects items in this stub, while the API's playlistItems.list also
		// takes an id filter.
		if (playlistId == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: playlistId");
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		List<JsonObject> list = itemsOf(playlistId);
		for (int i = 0; i < list.size(); i++) {
			if (q.get("videoId") == null || q.get("videoId").equals(s(list.get(i), "videoId"))) {
				items.add(parts(item(playlistId, list.get(i), i), q.get("part")));
			}
		}
		return page("youtube#playlistItemListResponse", items, q, 5, 50);
	}

	private JsonObject item(String playlistId, JsonObject item, int position) {
		String owner = "UC" + playlistId.substring(2);
		JsonObject p = findPlaylist(playlistId);
		if (p != null) {
			owner = s(p, "channelId");
		}
		JsonObject v = videos.get(s(item, "videoId"));
		boolean shown = visible(v);
		JsonObject resourceId = new JsonObject();
		resourceId.addProperty("kind", "youtube#video");
		resourceId.addProperty("videoId", s(v, "id"));
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", s(item, "addedAt"));
		snippet.addProperty("channelId", owner);
		snippet.addProperty("title", shown ? s(v, "title") : "Private video");
		snippet.addProperty("description", shown ? s(v, "description") : "This video is private.");
		if (shown) {
			snippet.add("thumbnails", video(v).getAsJsonObject("snippet").get("thumbnails"));
		}
		snippet.addProperty("channelTitle", s(channels.get(owner), "title"));
		snippet.addProperty("playlistId", playlistId);
		snippet.addProperty("position", position);
		snippet.add("resourceId", resourceId);
		JsonObject details = new JsonObject();
		details.addProperty("videoId", s(v, "id"));
		if (shown) {
			details.addProperty("videoPublishedAt", s(v, "publishedAt"));
		}
		JsonObject status = new JsonObject();
		status.addProperty("privacyStatus", privacy(v));
		JsonObject o = resource("youtube#playlistItem", s(item, "id"));
		o.add("snippet", snippet);
		o.add("contentDetails", details);
		o.add("status", status);
		return o;
	}

	private JsonObject insertItem(JsonObject body) {
		requireAccount();
		JsonObject snippet = body == null ? null : body.getAsJsonObject("snippet");
		if (snippet == null || empty(s(snippet, "playlistId"))) {
			throw new ApiError(400, "playlistIdRequired", "The request does not specify a playlist.");
		}
		String playlistId = s(snippet, "playlistId");
		JsonObject p = findPlaylist(playlistId);
		if (p == null) {
			// 404 for an unknown list; a channel's uploads and the likes list exist but are not edited here
			itemsOf(playlistId);
			throw new ApiError(403, "playlistOperationUnsupported", "This playlist cannot be changed.");
		}
		if (!visible(p) || !s(p, "channelId").equals(accountChannel)) {
			throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to insert the playlist item.");
		}
		JsonObject resourceId = snippet.getAsJsonObject("resourceId");
		String videoId = resourceId == null ? "" : s(resourceId, "videoId");
		if (!visible(videos.get(videoId))) {
			throw new ApiError(404, "videoNotFound", "Video not found.");
		}
		JsonObject item = newItem(videoId, now());
		p.getAsJsonArray("items").add(item);
		return item(playlistId, item, p.getAsJsonArray("items").size() - 1);
	}

	private JsonObject deleteItem(String id) {
		requireAccount();
		for (JsonObject p : playlists) {
			JsonArray items = p.getAsJsonArray("items");
			for (int i = 0; i < items.size(); i++) {
				if (s(items.get(i).getAsJsonObject(), "id").equals(id)) {
					if (!s(p, "channelId").equals(accountChannel)) {
						throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to delete the playlist item.");
					}
					JsonArray kept = new JsonArray();
					for (int j = 0; j < items.size(); j++) {
						if (j != i) kept.add(items.get(j));
					}
					p.add("items", kept);
					return null;
				}
			}
		}
		throw new ApiError(404, "playlistItemNotFound", "Playlist item not found.");
	}

	// ---- subscriptions

	private JsonObject newSubscription(String channelId, String publishedAt) {
		JsonObject sub = new JsonObject();
		sub.addProperty("id", "SUBstandin" + (++seq));
		sub.addProperty("channelId", channelId);
		sub.addProperty("publishedAt", publishedAt);
		return sub;
	}

	private JsonObject findSubscriptionTo(String channelId) {
		for (JsonObject sub : subscriptions) {
			if (s(sub, "channelId").equals(channelId)) {
				return sub;
			}
		}
		return null;
	}

	private JsonObject subscriptionList(Map<String, String> q) {
		// The stub lists only the signed-in account's own subscriptions, while the API's
		// subscriptions.list also takes the id, channelId, mySubscribers and myRecentSubscribers
		// filters, all of which are refused here.
		if (!"true".equals(q.get("mine"))) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: mine");
		}
		requireAccount();
		List<String> forChannels = q.get("forChannelId") == null ? null : ids(q.get("forChannelId"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject sub : subscriptions) {
			if (forChannels == null || forChannels.contains(s(sub, "channelId"))) {
				items.add(parts(subscription(sub), q.get("part")));
			}
		}
		return page("youtube#subscriptionListResponse", items, q, 5, 50);
	}

	private JsonObject subscription(JsonObject sub) {
		JsonObject c = channels.get(s(sub, "channelId"));
		JsonObject resourceId = new JsonObject();
		resourceId.addProperty("kind", "youtube#channel");
		resourceId.addProperty("channelId", s(c, "id"));
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", s(sub, "publishedAt"));
		snippet.addProperty("title", s(c, "title"));
		snippet.addProperty("description", s(c, "description"));
		snippet.add("resourceId", resourceId);
		snippet.addProperty("channelId", accountChannel);
		snippet.add("thumbnails", channel(c).getAsJsonObject("snippet").get("thumbnails"));
		JsonObject details = new JsonObject();
		details.addProperty("totalItemCount", uploads(s(c, "id")).size());
		details.addProperty("newItemCount", 0);
		details.addProperty("activityType", "all");
		JsonObject o = resource("youtube#subscription", s(sub, "id"));
		o.add("snippet", snippet);
		o.add("contentDetails", details);
		return o;
	}

	private JsonObject insertSubscription(JsonObject body) {
		requireAccount();
		JsonObject snippet = body == null ? null : body.getAsJsonObject("snippet");
		JsonObject resourceId = snippet == null ? null : snippet.getAsJsonObject("resourceId");
		String channelId = resourceId == null ? "" : s(resourceId, "channelId");
		if (empty(channelId)) {
			throw new ApiError(400, "subscriptionForbidden", "The subscription resource specified no channel.");
		}
		if (!channels.containsKey(channelId)) {
			throw new ApiError(404, "publisherNotFound", "The resource specified by the request's resourceId.channelId property cannot be found.");
		}
		if (channelId.equals(accountChannel)) {
			throw new ApiError(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
		}
		if (findSubscriptionTo(channelId) != null) {
			throw new ApiError(400, "subscriptionDuplicate", "The subscription that you are trying to create already exists.");
		}
		JsonObject sub = newSubscription(channelId, now());
		subscriptions.add(sub);
		return sub;
	}

	private JsonObject deleteSubscription(String id) {
		requireAccount();
		for (JsonObject sub : subscriptions) {
			if (s(sub, "id").equals(id)) {
				subscriptions.remove(sub);
				return null;
			}
		}
		throw new ApiError(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found.");
	}

	// ---- comments

	private List<JsonObject> commentsOf(String videoId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : comments) {
			if (s(c, "videoId").equals(videoId)) {
				list.add(c);
			}
		}
		return list;
	}

	private JsonObject commentList(Map<String, String> q) {
		// Only videoId selects threads in this stub, whereas the API's commentThreads.list also
		// takes id, channelId and allThreadsRelatedToChannelId.
		if (q.get("videoId") == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: videoId");
		}
		if (!visible(videos.get(q.get("videoId")))) {
			throw new ApiError(404, "videoNotFound", "The video identified by the videoId parameter could not be found.");
		}
		// The API also accepts order=relevance, which this stub refuses with 400, so time is the
		// only order served here.
		if (q.get("order") != null && !q.get("order").equals("time")) {
			throw new ApiError(400, "invalidParameter", "Unsupported value for order: " + q.get("order"));
		}
		List<JsonObject> list = commentsOf(q.get("videoId"));
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return s(b, "publishedAt").compareTo(s(a, "publishedAt"));
			}
		});
		boolean plain = "plainText".equals(q.get("textFormat"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject c : list) {
			items.add(parts(thread(c, !plain), q.get("part")));
		}
		return page("youtube#commentThreadListResponse", items, q, 20, 100);
	}

	private JsonObject thread(JsonObject c, boolean html) {
		String text = s(c, "text");
		JsonObject authorChannel = new JsonObject();
		authorChannel.addProperty("value", "UCauthor" + Integer.toHexString(s(c, "author").hashCode()));
		JsonObject snippet = new JsonObject();
		snippet.addProperty("authorDisplayName", s(c, "author"));
		snippet.addProperty("authorProfileImageUrl", imageBase + "/user/" + s(authorChannel, "value") + "/photo.png");
		snippet.add("authorChannelId", authorChannel);
		snippet.addProperty("videoId", s(c, "videoId"));
		snippet.addProperty("textDisplay", html ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : text);
		snippet.addProperty("textOriginal", text);
		snippet.addProperty("canRate", true);
		// canRate is always true and viewerRating always none in this stub, whereas the API sets
		// viewerRating from the signed-in viewer's own rating of the comment.
		snippet.addProperty("viewerRating", "none");
		snippet.addProperty("likeCount", n(c, "likes"));
		snippet.addProperty("publishedAt", s(c, "publishedAt"));
		snippet.addProperty("updatedAt", s(c, "publishedAt"));
		JsonObject comment = resource("youtube#comment", s(c, "id"));
		comment.add("snippet", snippet);
		JsonObject threadSnippet = new JsonObject();
		threadSnippet.addProperty("videoId", s(c, "videoId"));
		threadSnippet.add("topLevelComment", comment);
		threadSnippet.addProperty("canReply", true);
		// Threads never carry replies in this stub: totalReplyCount is always 0 and no replies
		// part is built, whereas the API returns a thread's replies when part includes replies.
		threadSnippet.addProperty("totalReplyCount", 0);
		threadSnippet.addProperty("isPublic", true);
		JsonObject o = resource("youtube#commentThread", s(c, "id"));
		o.add("snippet", threadSnippet);
		return o;
	}

	private JsonObject insertComment(JsonObject body) {
		requireAccount();
		JsonObject snippet = body == null ? null : body.getAsJsonObject("snippet");
		String videoId = snippet == null ? "" : s(snippet, "videoId");
		if (!visible(videos.get(videoId))) {
			throw new ApiError(404, "videoNotFound", "The video identified by the videoId parameter could not be found.");
		}
		JsonObject top = snippet.getAsJsonObject("topLevelComment");
		JsonObject topSnippet = top == null ? null : top.getAsJsonObject("snippet");
		String text = topSnippet == null ? "" : s(topSnippet, "textOriginal");
		if (empty(text.trim())) {
			throw new ApiError(400, "commentTextRequired", "The comment resource must contain a textOriginal.");
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", "Ugstandin" + (++seq));
		c.addProperty("videoId", videoId);
		c.addProperty("author", s(account, "name"));
		c.addProperty("text", text);
		c.addProperty("publishedAt", now());
		c.addProperty("likes", 0);
		comments.add(c);
		return c;
	}

	// ---- categories and activities

	private JsonObject categoryList(Map<String, String> q) {
		if (q.get("id") == null && q.get("regionCode") == null) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, regionCode");
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		// regionCode is only checked for presence in this stub, and every catalogue category comes
		// back whatever region is asked for, whereas the API answers with the categories of that
		// region.
		for (Map.Entry<String, String> e : categories.entrySet()) {
			if (q.get("id") == null || ids(q.get("id")).contains(e.getKey())) {
				JsonObject snippet = new JsonObject();
				snippet.addProperty("title", e.getValue());
				snippet.addProperty("assignable", true);
				JsonObject o = resource("youtube#videoCategory", e.getKey());
				o.add("snippet", snippet);
				items.add(parts(o, q.get("part")));
			}
		}
		return all("youtube#videoCategoryListResponse", items);
	}

	/** The home feed: the uploads of the subscribed channels, newest first. */
	private JsonObject activityList(Map<String, String> q) {
		if (!"true".equals(q.get("home"))) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: home");
		}
		requireAccount();
		List<String> from = new ArrayList<String>();
		for (JsonObject sub : subscriptions) {
			from.add(s(sub, "channelId"));
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject v : videos.values()) {
			if (from.contains(s(v, "channelId")) && "public".equals(privacy(v))) {
				list.add(v);
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return s(b, "publishedAt").compareTo(s(a, "publishedAt"));
			}
		});
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject v : list) {
			JsonObject snippet = video(v).getAsJsonObject("snippet");
			snippet.remove("categoryId");
			snippet.remove("liveBroadcastContent");
			snippet.addProperty("type", "upload");
			JsonObject upload = new JsonObject();
			upload.addProperty("videoId", s(v, "id"));
			JsonObject details = new JsonObject();
			details.add("upload", upload);
			JsonObject o = resource("youtube#activity", "ACTstandin" + s(v, "id"));
			o.add("snippet", snippet);
			o.add("contentDetails", details);
			items.add(parts(o, q.get("part")));
		}
		return page("youtube#activityListResponse", items, q, 5, 50);
	}

	// ---- helpers

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	private String requireAccount() {
		if (viewer == null) {
			throw new ApiError(401, "required", "Login Required.");
		}
		return viewer;
	}

	private boolean visible(JsonObject o) {
		return o != null && ("public".equals(privacy(o)) || "unlisted".equals(privacy(o)) || accountChannel.equals(viewer)
				&& accountChannel.equals(s(o, "channelId")));
	}

	private static String privacy(JsonObject o) {
		return o.has("privacy") ? s(o, "privacy") : "public";
	}

	private JsonObject thumbnails(String path, Object... sizes) {
		JsonObject o = new JsonObject();
		String[] names = { "default", "medium", "high" };
		for (int i = 0; i < 3; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("url", imageBase + path + sizes[i * 3] + ".png");
			t.addProperty("width", (Integer) sizes[i * 3 + 1]);
			t.addProperty("height", (Integer) sizes[i * 3 + 2]);
			o.add(names[i], t);
		}
		return o;
	}

	private static JsonObject resource(String kind, String id) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", kind);
		o.addProperty("etag", "\"standin-" + Integer.toHexString((kind + id).hashCode()) + "\"");
		o.addProperty("id", id);
		return o;
	}

	/** The resource with only the parts asked for (kind, etag and id always). */
	private static JsonObject parts(JsonObject full, String part) {
		JsonObject o = new JsonObject();
		List<String> wanted = Arrays.asList(part.replace(" ", "").split(","));
		for (Map.Entry<String, JsonElement> e : full.entrySet()) {
			if (e.getKey().equals("kind") || e.getKey().equals("etag") || e.getKey().equals("id") || wanted.contains(e.getKey())) {
				o.add(e.getKey(), e.getValue());
			}
		}
		return o;
	}

	/** A list answer holding every item (look-ups by id, which the API does not page). */
	private static JsonObject all(String kind, List<JsonObject> items) {
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", items.size());
		pageInfo.addProperty("resultsPerPage", items.size());
		JsonObject o = new JsonObject();
		o.addProperty("kind", kind);
		o.add("pageInfo", pageInfo);
		o.add("items", array(items));
		return o;
	}

	/** One page of a list answer, after maxResults and pageToken ("CP" + offset). */
	private static JsonObject page(String kind, List<JsonObject> items, Map<String, String> q, int perPage, int most) {
		int per;
		int from = 0;
		try {
			per = q.get("maxResults") == null ? perPage : Integer.parseInt(q.get("maxResults"));
		} catch (NumberFormatException e) {
			per = -1;
		}
		if (per < 0 || per > most) {
			throw new ApiError(400, "invalidParameter", "Invalid value '" + q.get("maxResults")
					+ "'. Values must be within the range: [0, " + most + "]");
		}
		String token = q.get("pageToken");
		if (!empty(token)) {
			try {
				from = Integer.parseInt(token.substring(2));
			} catch (RuntimeException e) {
				from = -1;
			}
			if (!token.startsWith("CP") || from < 0 || from > items.size()) {
				throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
			}
		}
		int to = Math.min(items.size(), from + per);
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", items.size());
		pageInfo.addProperty("resultsPerPage", per);
		JsonObject o = new JsonObject();
		o.addProperty("kind", kind);
		if (to < items.size()) {
			// Page tokens here are "CP" followed by the item offset, for example CP5 after a first
			// page of five, whereas the API's page tokens are opaque strings that carry no
			// readable offset.
			o.addProperty("nextPageToken", "CP" + to);
		}
		if (from > 0) {
			o.addProperty("prevPageToken", "CP" + Math.max(0, from - per));
		}
		o.add("pageInfo", pageInfo);
		o.add("items", array(items.subList(from, to)));
		return o;
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return a;
	}

	/** The ids of a comma-separated list, empty ones dropped. */
	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String id : list.split(",")) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static long n(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static boolean empty(String text) {
		return text == null || text.length() == 0;
	}
}
