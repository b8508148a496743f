/*
 * Wraps the YouTube Data API client for one Android Activity. It loads the signed-in user's
 * channel lists, own playlists, subscriptions and home feed a page at a time. It also creates,
 * edits and deletes playlists and their items, and handles subscriptions, comments and ratings.
 * Each first-page load rebuilds the client, keeps its request object in a field and records
 * nextPageToken and totalResults. The matching next-page method reuses that request with the saved
 * token, so it must follow its own load with no other load in between. Playlist writes run in a
 * BackgroundTask and report through broadcast Intents and toasts; failures in API calls are caught
 * and printed, giving an empty or partial list or false.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One client and one set of paging fields serve every list, so an instance pages only one list at
 * a time. The Activity is kept for the preferences, the API key lookup, broadcasts, toasts and
 * background tasks.
 */
public class YouTubeRepository {

	/**
	 * Replaced on every initYouTubeService call; request objects already stored in the fields
	 * below keep the client they were built with.
	 */
	private YouTube youTube;    
	/**
	 * The transport and JSON factory are created once per repository and reused by every client
	 * rebuild.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	/**
	 * Each of these four holds the request from the last first-page load of its kind. The
	 * next-page methods call setPageToken on it and execute it again, so none of them can run
	 * before the matching load has stored a request.
	 */
	private YouTube.Playlists.List playlistsRequest;
	private YouTube.Subscriptions.List subscriptionsRequest;
	private YouTube.Activities.List activitiesRequest;
	private YouTube.PlaylistItems.List playlistItemsRequest;
	/**
	 * A single token for every list kind, overwritten by each load and next-page call with the
	 * token of the response it just read. Example: loadLikes, then loadSubscriptions, then
	 * loadNextLikes sends the subscription token with the likes request.
	 */
	private String nextPageToken = "";
	/**
	 * Set from pageInfo of the first page only; next-page calls leave it unchanged.
	 */
	private int totalResults = 0;    
	/**
	 * Holds the number of items the API returned on the last video page, counted before any
	 * filtering, so it can be larger than the list returned. The playlist and subscription loaders
	 * do not set it, so it keeps the value from the last video list.
	 */
	public int pageSize = 0; 
	private Activity activity;

	/**
	 * Source of the connected flag and access token read by initYouTubeService.
	 */
	AppPreferences accountPrefs;

	/**
	 * Builds the client once here. Methods that start a request rebuild it again, apart from most
	 * next-page methods.
	 */
	public YouTubeRepository(Activity activity) {
		this.activity = activity;
		accountPrefs = new AppPreferences(activity);
		initYouTubeService();
	}


	public int getTotalResults() {
		return totalResults;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * When the preferences report a connected account, wraps the stored access token in a
	 * Credential that sends it as a Bearer Authorization header. Otherwise the client uses an
	 * initializer that adds nothing, so requests go out with no access token. The token is read
	 * fresh on each call, so a token saved after construction takes effect on the next rebuild.
	 */
	public void initYouTubeService() {
		if (accountPrefs.isConnected()) {
			Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
					.setAccessToken(accountPrefs.getAccessToken());
			youTube = new YouTube.Builder(httpTransport, jsonFactory, credential)
					.setApplicationName("MusicVideoTube")
					.build();
		}
		else
			youTube = new YouTube.Builder(httpTransport, jsonFactory, 
					new HttpRequestInitializer() {
				// No-op: each request is sent exactly as the client built it.
				public void initialize (HttpRequest request)throws IOException{}
					}).setApplicationName("MusicTube").build();
	}


	/**
	 * Loads the first page of the signed-in channel's uploads. It reads channels.list with
	 * mine=true for contentDetails and takes the uploads playlist ID from relatedPlaylists. It
	 * then lists up to 25 items with status. Only items whose privacy status is "public" become
	 * VideoEntity objects, each holding the video ID and the playlist item ID.
	 */
	public ArrayList<VideoEntity> loadUploads() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try {
			//ContentDetails of Channel contain Uploads/Watched Playlist Id/Favorites .v.v....
			ChannelListResponse channelResult = youTube.channels().list("contentDetails")
					.setMine(true).execute();
			// Takes the first channel of the account; a null item list or an empty one throws and
			// is caught below, returning an empty list.
			Channel channel = channelResult.getItems().get(0);

			String channelUploadId = channel.getContentDetails().getRelatedPlaylists()
					.getUploads();
			// Stored in the shared field, so loadNextUploads can request the following pages with
			// the same parts, playlist and page size.
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails,status")
					.setPlaylistId(channelUploadId).setMaxResults(25L);
			//Execute and get response
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			// The API leaves this token out on the last page, which stores null here.
			nextPageToken = playlistItemsResponse.getNextPageToken();
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			// status is named in the parts above only so this filter can read it; the favorites,
			// likes and other playlist loaders do not request it.
			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				//only get public video 
				if ("public".equals(item.getStatus().getPrivacyStatus())) {
					VideoEntity video = new VideoEntity();
					video.setVideoId(item.getContentDetails().getVideoId());
					video.setPlaylistItemId(item.getId());//Id of item on playlist
					resultList.add(video);
				}
			}
			// Passes the ID-only entities and the key from ApiKeyProvider to YouTubeHelper, and
			// keeps the list it returns in place of the one built here.
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			// Counts every returned item, private ones included: with 25 items of which 3 are
			// private, pageSize is 25 while the list before fillVideoDetails holds 22.
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			// A failure in the loop or inside fillVideoDetails returns the local list built so
			// far, whose entities carry only their IDs.
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Fetches the page after the last one read by reusing playlistItemsRequest with its parts,
	 * playlist and page size. It neither rebuilds the client nor updates totalResults. Call it
	 * only right after loadUploads or an earlier loadNextUploads, because the request and token
	 * are shared with the other playlist lists.
	 */
	public ArrayList<VideoEntity> loadNextUploads() {  
		ArrayList<VideoEntity> resultList = new ArrayList<>(); 
		// This line sits outside the try, so with no earlier load the null request throws
		// NullPointerException to the caller.
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				if ("public".equals(item.getStatus().getPrivacyStatus())) {
					VideoEntity video = new VideoEntity();
					video.setVideoId(item.getContentDetails().getVideoId());
					video.setPlaylistItemId(item.getId());//Id of item on playlist
					resultList.add(video);
				}
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			// As in loadUploads, this is the raw item count of the page, not the size of the
			// filtered list.
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Same steps as loadUploads for the favorites playlist, except that the request leaves out
	 * status. Every item is kept whatever its privacy.
	 */
	public ArrayList<VideoEntity> loadFavorites() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try {
			ChannelListResponse channelResult = youTube.channels().list("contentDetails")
					.setMine(true).execute();
			Channel channel = channelResult.getItems().get(0);
			// Get FavoriteId
			String myFavoriteId = channel.getContentDetails().getRelatedPlaylists()
					.getFavorites();
			// Replaces the shared request, so from here on the next-page methods that reuse
			// playlistItemsRequest page the favorites playlist.
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails")
					.setPlaylistId(myFavoriteId).setMaxResults(25L);
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();
			// Only this first page sets the total; loadNextFavorites leaves it as is.
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList,  
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Reuses the favorites request and the shared token without rebuilding the client;
	 * totalResults keeps the first page's value.
	 */
	public ArrayList<VideoEntity> loadNextFavorites() {
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		// Outside the try, like loadNextUploads: a missing request throws to the caller.
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}   
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Same flow for the watch-history playlist.
	 */
	public ArrayList<VideoEntity> loadWatchHistory() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();

		try {
			ChannelListResponse channelResult = youTube.channels().list("contentDetails")
					.setMine(true).execute();
			Channel channel = channelResult.getItems().get(0);
			// Read from the same relatedPlaylists object that supplies the uploads, favorites,
			// likes and watch-later IDs.
			String watchHistoryId = channel.getContentDetails().getRelatedPlaylists()
					.getWatchHistory();
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails")
					.setPlaylistId(watchHistoryId).setMaxResults(25L);
			// Stored in playlistItemsRequest before executing, so loadNextWatchHistory pages this
			// list even if this first call fails.
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Unlike the other playlist next-page methods this one calls initYouTubeService. That only
	 * replaces the youTube field; the stored playlistItemsRequest still executes through the
	 * client it was built with.
	 */
	public ArrayList<VideoEntity> loadNextWatchHistory() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Same flow as loadFavorites for the liked-videos playlist. Each entry keeps playlistItemId,
	 * the value deleteVideoFromPlaylist deletes by.
	 */
	public ArrayList<VideoEntity> loadLikes() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try { 
			ChannelListResponse channelResult = youTube.channels().list("contentDetails")
					.setMine(true).execute();            
			Channel channel = channelResult.getItems().get(0);
			String likesId = channel.getContentDetails().getRelatedPlaylists()
					.getLikes();
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails")
					.setPlaylistId(likesId).setMaxResults(25L);
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			// Overwrites any token left by an earlier list, so loadNextLikes starts from this
			// list's second page.
			nextPageToken = playlistItemsResponse.getNextPageToken();
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Next page of whatever list last set playlistItemsRequest and nextPageToken; it does not
	 * rebuild the client.
	 */
	public ArrayList<VideoEntity> loadNextLikes() { 
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Same flow for the watch-later playlist: 25 items per request, no privacy filter, details
	 * filled in by YouTubeHelper.
	 */
	public ArrayList<VideoEntity> loadWatchLater() { 
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try { 
			ChannelListResponse channelResult = youTube.channels().list("contentDetails")
					.setMine(true).execute();
			Channel channel = channelResult.getItems().get(0);
			String watchLaterId = channel.getContentDetails().getRelatedPlaylists().
					getWatchLater();
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails")
					.setPlaylistId(watchLaterId).setMaxResults(25L);
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Reuses the watch-later request and shared token; totalResults and the client are left
	 * unchanged.
	 */
	public ArrayList<VideoEntity> loadNextWatchLater() { 
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList,  
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}



	//=======================================From Playlist===============================================
	public ArrayList<ChannelEntity> loadPlaylists() {
		// Lists the user's own playlists 25 at a time and maps each to a ChannelEntity of type 2.
		// The entity holds the playlist ID in url, the formatted publish date in description, the
		// item count and a private flag. The request is kept in playlistsRequest for
		// loadNextPlaylists; pageSize is not set here.
		initYouTubeService();
		ArrayList<ChannelEntity> resultList = new ArrayList<>(); 
		try { 
			playlistsRequest = youTube
					.playlists()
					.list("id,snippet,status,contentDetails")
					.setMaxResults(25L)
					.setMine(true);
			PlaylistListResponse playlistsResponse = playlistsRequest.execute(); 
			nextPageToken = playlistsResponse.getNextPageToken();
			totalResults = playlistsResponse.getPageInfo().getTotalResults(); 
			List<Playlist> playlists = playlistsResponse.getItems();
			// A null item list gives an empty result, with nextPageToken and totalResults already
			// taken from the response.
			if (playlists != null) {
				for (Playlist item : playlists) {
					String id = item.getId();
					String title = item.getSnippet().getTitle();
					// This runs outside the inner try blocks. A playlist with no medium thumbnail
					// throws to the outer catch, which returns the entries built before it.
					String thumbnail = item.getSnippet().getThumbnails().getMedium().getUrl();

					ChannelEntity playlistEntry = new ChannelEntity();
					playlistEntry.setThumbnail(thumbnail);
					playlistEntry.setTitle(title);
					// updatePlaylist and deletePlaylist read url back as the playlist ID.
					playlistEntry.setUrl(id);
					playlistEntry.setAuthor(item.getSnippet().getChannelTitle());
					playlistEntry.setDescription(TimeFormat.formatDate(item.getSnippet()
							.getPublishedAt().toString()));
					// Type 2 marks playlist rows, and 3 marks subscription rows.
					playlistEntry.setType(2);

					// Overrides the author set just above: an empty or null channel title falls
					// back to the playlist title.
					try {
						if(!TextUtils.isEmpty(item.getSnippet().getChannelTitle()))
							playlistEntry.setAuthor(item.getSnippet().getChannelTitle());
						else
							playlistEntry.setAuthor(item.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					} 

					// itemCount is parsed through its string form; if it is missing, the exception
					// is printed and the video count keeps the entity's default.
					try {
						playlistEntry.setVideoCount(
								Integer.parseInt(item.getContentDetails().getItemCount().toString()));
					}catch(Exception e){
						e.printStackTrace();
					}

					// The create and update methods below turn the flag back into "private" or
					// "public".
					if (item.getStatus().getPrivacyStatus().equals("private")) {
						playlistEntry.setPrivatePlaylist(true);
					}
					else {
						// Reached for any status other than "private", "unlisted" included, so
						// such playlists are flagged as not private.
						playlistEntry.setPrivatePlaylist(false);
					}
					resultList.add(playlistEntry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Repeats the mapping of loadPlaylists for the next page of the stored playlistsRequest. Here
	 * setPageToken sits inside the try, so calling this before loadPlaylists prints a
	 * NullPointerException and returns an empty list.
	 */
	public ArrayList<ChannelEntity> loadNextPlaylists() {
		ArrayList<ChannelEntity> resultList = new ArrayList<>();
		try {
			playlistsRequest.setPageToken(nextPageToken);
			PlaylistListResponse playlistsResponse = playlistsRequest.execute();
			nextPageToken = playlistsResponse.getNextPageToken();
			List<Playlist> playlists = playlistsResponse.getItems();
			if (playlists != null) {
				for (Playlist item : playlists) {
					String id = item.getId();
					String title = item.getSnippet().getTitle();
					String thumbnail = item.getSnippet().getThumbnails().getMedium().getUrl();

					ChannelEntity playlistEntry = new ChannelEntity();
					playlistEntry.setThumbnail(thumbnail);
					playlistEntry.setTitle(title);
					playlistEntry.setUrl(id);
					playlistEntry.setAuthor(item.getSnippet().getChannelTitle());
					playlistEntry.setDescription(TimeFormat.formatDate(item.getSnippet()
							.getPublishedAt().toString()));
					playlistEntry.setType(2);

					try {
						if(!TextUtils.isEmpty(item.getSnippet().getChannelTitle()))
							playlistEntry.setAuthor(item.getSnippet().getChannelTitle());
						else
							playlistEntry.setAuthor(item.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					} 

					try {
						playlistEntry.setVideoCount(Integer
								.parseInt(item.getContentDetails().getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (item.getStatus().getPrivacyStatus().equals("private")) {
						playlistEntry.setPrivatePlaylist(true);
					}
					else {
						playlistEntry.setPrivatePlaylist(false);
					}
					resultList.add(playlistEntry);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Broadcasts the progress Intent at once. A BackgroundTask then inserts a playlist whose title
	 * and description are both the entity's title and whose privacy follows isPrivatePlaylist. The
	 * entity's url is neither read nor set; the new playlist shows up only when the list is
	 * reloaded after the broadcast in onPostExecute.
	 */
	public void createPlaylist(final ChannelEntity playlistEntry) { 
		initYouTubeService();
		Intent showProgress = new Intent("action.fixbug.enable.youtube.progress");
		activity.sendBroadcast(showProgress);
		new BackgroundTask(activity){
			@Override
			protected void doInBackground() {
				try {
					// Add the data to the snippet object.
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistEntry.getTitle());
					playlistSnippet.setDescription(playlistEntry.getTitle());
					// Add the status to the snippet object.
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistEntry.isPrivatePlaylist()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist playlist = new Playlist();
					playlist.setSnippet(playlistSnippet);
					playlist.setStatus(playlistStatus);

					YouTube.Playlists.Insert playlistInsertCommand = youTube
							.playlists().insert("snippet,status", playlist);
					Playlist playlistInserted = playlistInsertCommand.execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The one-second wait runs after both success and failure of the insert, before
				// onPostExecute.
				try{Thread.sleep(1000);}
				catch(InterruptedException e){e.printStackTrace();}
			}

			// Sends the reload broadcast whether or not the insert succeeded; failures are only
			// printed.
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.reload.youtube.playlist");
				activity.sendBroadcast(reloadProgress);
			}
		}.start();
	}

	/**
	 * Inserts the playlist as createPlaylist does, but without the progress broadcast or the wait.
	 * It then passes the new playlist's ID to addVideoToPlaylist, which starts its own
	 * BackgroundTask with its own broadcasts and toast. If the insert throws, no video is added,
	 * but this task's reload broadcast still goes out.
	 */
	public void createPlaylistWithVideo(final ChannelEntity playlistEntry, final VideoEntity video) { 
		initYouTubeService();	
		new BackgroundTask(activity){
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistEntry.getTitle());
					playlistSnippet.setDescription(playlistEntry.getTitle());

					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistEntry.isPrivatePlaylist()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist playlist = new Playlist();
					playlist.setSnippet(playlistSnippet);
					playlist.setStatus(playlistStatus);

					YouTube.Playlists.Insert playlistInsert = youTube.playlists().insert("snippet,status", playlist);
					Playlist playlistResult = playlistInsert.execute();
					// The ID the API assigned to the new playlist is the target for the video.
					addVideoToPlaylist(playlistResult.getId(),video); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.reload.youtube.playlist");
				activity.sendBroadcast(reloadProgress);
			}
		}.start();
	}


	/**
	 * Sends snippet and status for the playlist whose ID is in the entity's url. Both title and
	 * description become the entity's title, and privacy becomes "private" or "public" from the
	 * flag. Here the progress broadcast comes before initYouTubeService, the reverse of
	 * createPlaylist; neither step depends on the other.
	 */
	public void updatePlaylist(final ChannelEntity playlistEntry) {
		Intent showProgress = new Intent("action.fixbug.enable.youtube.progress");
		activity.sendBroadcast(showProgress);
		initYouTubeService();
		new BackgroundTask(activity){

			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistEntry.getTitle());
					playlistSnippet.setDescription(playlistEntry.getTitle());

					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistEntry.isPrivatePlaylist()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist playlist = new Playlist();
					// This ID picks the playlist to update; loadPlaylists stores it in url.
					playlist.setId(playlistEntry.getUrl());
					playlist.setSnippet(playlistSnippet);
					playlist.setStatus(playlistStatus);

					YouTube.Playlists.Update playlistUpdate = youTube.playlists().update("snippet,status", playlist);
					playlistUpdate.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try{Thread.sleep(1000);}catch(InterruptedException e){ e.printStackTrace();}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.reload.youtube.playlist");
				activity.sendBroadcast(reloadProgress);
			}
		}.start();
	} 

	/**
	 * Deletes the playlist whose ID is in the entity's url, waits one second and broadcasts the
	 * playlist reload; a failed delete is only printed.
	 */
	public void deletePlaylist(final ChannelEntity playlistEntry) {
		initYouTubeService();
		Intent showProgress = new Intent("action.fixbug.enable.youtube.progress");
		activity.sendBroadcast(showProgress);
		new BackgroundTask(activity){
			@Override
			protected void doInBackground() {
				try {  
					youTube.playlists().delete(playlistEntry.getUrl()).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try{Thread.sleep(1000);}catch (InterruptedException e) {e.printStackTrace();}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.reload.youtube.playlist");
				activity.sendBroadcast(reloadProgress);
			}
		}.start();
	} 

	/**
	 * Lists items filtered by playlist and video ID to see whether the playlist already holds the
	 * video, and inserts a playlist item pointing at it only when none come back. The anonymous
	 * task keeps insertResult and isExisted as fields so onPostExecute can choose the toast. Its
	 * progress broadcasts use the start and end video-account actions, not the playlist progress
	 * action.
	 */
	public void addVideoToPlaylist(final String playlistId, final VideoEntity songEntity) {
		initYouTubeService();
		Intent showProgress = new Intent("action.fixbug.start.video.account");
		activity.sendBroadcast(showProgress);	
		new BackgroundTask(activity){
			// Starts as an empty PlaylistItem, so getId() is null when the insert is skipped or
			// throws, which selects the failure toast.
			PlaylistItem insertResult = new PlaylistItem();
			boolean isExisted=false;
			@Override
			protected void doInBackground() {
				try {
					Log.e("HelperGetData.insertPlaylistItem(...).new MyAsyncTask() {...}"
							,"doInBackground()----> playlistId: "+playlistId+"----------songEntity.getVideoId(): "+songEntity.getVideoId());

					// A request of its own, so the shared playlistItemsRequest keeps paging the list shown.
					YouTube.PlaylistItems.List lookupRequest = youTube.playlistItems().list("snippet").setPlaylistId(playlistId).setVideoId(songEntity.getVideoId());
					PlaylistItemListResponse playlistItemListResponse = lookupRequest.execute();
					Log.e("HelperGetData.insertPlaylistItem(...).new MyAsyncTask() {...}"
							,"doInBackground()----> playlistItemListResponse: "+playlistItemListResponse.toPrettyString());
					// Any existing item for this video sets isExisted and skips the insert, so
					// this method does not add the same video twice.
					if(playlistItemListResponse == null || (playlistItemListResponse!=null && playlistItemListResponse.getItems().size() == 0)){
						ResourceId resourceId = new ResourceId();
						// The kind and video ID together tell the API which resource the new
						// playlist item points to.
						resourceId.setKind("youtube#video");
						resourceId.setVideoId(songEntity.getVideoId());

						PlaylistItemSnippet playlistItemSnippet = new PlaylistItemSnippet();
						playlistItemSnippet.setTitle(songEntity.getTitle());
						playlistItemSnippet.setPlaylistId(playlistId);
						playlistItemSnippet.setResourceId(resourceId);

						PlaylistItem playlistItem = new PlaylistItem();
						playlistItem.setSnippet(playlistItemSnippet);

						YouTube.PlaylistItems.Insert playlistItemsInsertCommand = youTube
								.playlistItems().insert("snippet,contentDetails", playlistItem);
						insertResult = playlistItemsInsertCommand.execute();
					}else{
						isExisted=true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				// Always ends the progress first. Traces: an existing item gives only the
				// "existed" toast with no reload. A lookup that throws leaves isExisted false and
				// the ID null, giving the reload broadcast and the failure toast. A successful
				// insert gives the reload and the success toast.
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.end.video.account");
				activity.sendBroadcast(reloadProgress);

				if(isExisted){
					AppUtils.showToast(activity, "This video exitsted in Playlist");
				}else{
					Intent reloadProgress2 = new Intent("action.fixbug.reload.youtube.playlist");
					activity.sendBroadcast(reloadProgress2);
					if(!TextUtils.isEmpty(insertResult.getId())){
						AppUtils.showToast(activity, "Add video successed");
					}else{
						AppUtils.showToast(activity, "Add video failed");
					}
				}

			}
		}.start();	
	} 

	/**
	 * Deletes by playlistItemId, the item's ID within its playlist as set by the playlist-item
	 * loaders, not by video ID. It then waits two seconds and broadcasts the video-account reload
	 * whether or not the delete succeeded.
	 */
	public void deleteVideoFromPlaylist(final VideoEntity videoEntity) {
		Log.e("HelperGetData", "deleteVideoOnPlaylistAccount()----> : "+videoEntity.getPlaylistItemId());
		initYouTubeService(); 
		Intent showProgress = new Intent("action.fixbug.start.video.account");
		activity.sendBroadcast(showProgress);
		new BackgroundTask(activity){
			@Override
			protected void doInBackground() {
				try {   
					youTube.playlistItems().delete(videoEntity.getPlaylistItemId()).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try{
					Thread.sleep(2000);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent reloadProgress = new Intent("action.fixbug.reload.video.account");
				activity.sendBroadcast(reloadProgress);
			}
		}.start(); 
	}
	//=============================================Subscriptions===========================================

	public ArrayList<ChannelEntity> loadSubscriptions() { 
		// Lists the user's subscriptions 25 at a time and maps each to a type-3 ChannelEntity. The
		// entity's url is the subscribed channel's ID and its subscriptionId is the subscription's
		// own ID, which unsubscribe needs. Each field is copied in its own try, so a missing part
		// leaves only that field unset. The list goes through YouTubeHelper.fillChannelDetails
		// before it is returned.
		initYouTubeService();
		ArrayList<ChannelEntity> resultList = new ArrayList<>();
		try{	
			subscriptionsRequest = youTube.subscriptions().list("snippet,contentDetails").setMaxResults(25L).setMine(true);
			// The fields mask keeps only the paging data and the item parts read below; a new
			// field read in the loop must also be named here.
			subscriptionsRequest.setFields("nextPageToken,pageInfo,items(id,snippet,contentDetails)");
			SubscriptionListResponse subResponse = subscriptionsRequest.execute();

			nextPageToken = subResponse.getNextPageToken(); 
			totalResults = subResponse.getPageInfo().getTotalResults();

			List<Subscription> subs = subResponse.getItems();
			if (subs == null) {
				// A null item list returns the empty list without calling the helper; the paging
				// fields are already updated.
				return resultList;
			}
			for (Subscription subItem : subs) {
				ChannelEntity channelEntity = new ChannelEntity();

				try{channelEntity.setTitle(subItem.getSnippet().getTitle());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setThumbnail(subItem.getSnippet().getThumbnails().getMedium().getUrl());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setUrl(subItem.getSnippet().getResourceId().getChannelId());}catch(Exception e){e.printStackTrace();} 
				try{channelEntity.setSubscriptionId(subItem.getId());}catch(Exception e){e.printStackTrace();}
				// Unlike the playlists, the description holds the raw publishedAt text, not
				// TimeFormat.formatDate output.
				try{channelEntity.setDescription(subItem.getSnippet().getPublishedAt().toString());}catch(Exception e){e.printStackTrace();} 
				channelEntity.setType(3); 
				resultList.add(channelEntity);
			}
			//to check this channel exist in localCache
			return YouTubeHelper.fillChannelDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
		}
		catch (Exception e) {e.printStackTrace();}
		// Reached only when the request, the loop or the helper throws; the list then holds
		// whatever was built before the failure.
		return resultList;
	}

	/**
	 * Pages with the stored subscriptionsRequest, which keeps its fields mask and page size;
	 * totalResults stays at the first page's value.
	 */
	public ArrayList<ChannelEntity> loadNextSubscriptions() {
		ArrayList<ChannelEntity> resultList = new ArrayList<>(); 
		try {
			subscriptionsRequest.setPageToken(nextPageToken);
			SubscriptionListResponse subResponse = subscriptionsRequest.execute();
			nextPageToken = subResponse.getNextPageToken();

			List<Subscription> subs = subResponse.getItems();
			if (subs == null) {
				return resultList;
			}
			for (Subscription subItem : subs) {
				ChannelEntity channelEntity = new ChannelEntity();

				try{channelEntity.setTitle(subItem.getSnippet().getTitle());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setThumbnail(subItem.getSnippet().getThumbnails().getMedium().getUrl());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setUrl(subItem.getSnippet().getResourceId().getChannelId());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setSubscriptionId(subItem.getId());}catch(Exception e){e.printStackTrace();}
				try{channelEntity.setDescription(subItem.getSnippet().getPublishedAt().toString());}catch(Exception e){e.printStackTrace();} 
				channelEntity.setType(3);
				resultList.add(channelEntity);
			} 
			//to check this channel exist in localCache
			return YouTubeHelper.fillChannelDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
		} catch (Exception e) {e.printStackTrace();}
		return resultList;
	}

	//=============================================Activities===========================================
	public ArrayList<VideoEntity> loadActivities() {  
		// Reads the home feed in two steps. activities.list with home=true gives up to 25
		// activities, and one video ID is pulled from each. A single videos.list call then fetches
		// details for all those IDs. Each VideoEntity is filled field by field and passed to
		// YouTubeHelper.checkLocalCache; no API key helper is used on this path.
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<> ();
		try {

			activitiesRequest = youTube.activities().list("snippet,contentDetails");
			activitiesRequest.setHome(true);
			activitiesRequest.setMaxResults(25L);
			// The fields mask keeps only the activity title and contentDetails, which is all the
			// ID extraction below reads.
			activitiesRequest
			.setFields("nextPageToken,pageInfo,items(snippet(title),contentDetails)");

			ActivityListResponse activityResponse = activitiesRequest.execute();
			nextPageToken = activityResponse.getNextPageToken();
			totalResults = activityResponse.getPageInfo().getTotalResults();
			List<String> videoIds = new ArrayList<String>();        

			for (com.google.api.services.youtube.model.Activity act : activityResponse.getItems()) {
				// The kind is found by searching the JSON text of contentDetails for upload,
				// recommendation, playlistItem and bulletin, in that order; the first match picks
				// the branch that reads the video ID.
				String videoid = "";
				try{
					if(act.getContentDetails().toString().contains("upload"))
					videoid =	act.getContentDetails().getUpload().getVideoId();
					
					else if( act.getContentDetails().toString().contains("recommendation"))
						videoid =	act.getContentDetails().getRecommendation().getResourceId().getVideoId();
					
					else if( act.getContentDetails().toString().contains("playlistItem"))
						videoid =	act.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
					
					else if( act.getContentDetails().toString().contains("bulletin"))
						videoid =	act.getContentDetails().getBulletin().getResourceId().getVideoId();
				}catch(Exception e){e.printStackTrace();}
				// An activity that matches no kind, or whose branch throws, still adds its empty
				// default, so the joined list can contain empty entries.
				videoIds.add(videoid);
			}
			YouTube.Videos.List videosRequest = youTube.videos()
					.list("id,snippet,statistics,contentDetails,status");
				
			// One request covers the whole page: the IDs become one comma-separated id parameter,
			// and the response can hold fewer videos than there were activities.
			VideoListResponse videosResponse = videosRequest.setId(TextUtils.join(",", videoIds)).execute();
			for (Video video : videosResponse.getItems()) {  
				VideoEntity entity = new VideoEntity();
				try{entity.setVideoId(video.getId());}catch(Exception e){e.printStackTrace();}
				try{entity.setChannelTitle(video.getSnippet().getChannelTitle());}catch(Exception e){e.printStackTrace();}
				try{entity.setTitle(video.getSnippet().getTitle());}catch(Exception e){e.printStackTrace();}
				// A missing medium thumbnail falls back to the default one. If that also throws,
				// the exception leaves the loop and the outer catch returns the entities built so
				// far, with pageSize not set.
				try{entity.setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());}
				catch(Exception e){
					entity.setThumbnailUrl(video.getSnippet().getThumbnails().getDefault().getUrl().toString());e.printStackTrace();
				}
				try{entity.setDuration(TimeFormat.parseIsoDuration(video.getContentDetails().getDuration()));}catch(Exception e){e.printStackTrace();}
				try{entity.setViewCount(video.getStatistics().getViewCount().longValue()); }catch(Exception e){e.printStackTrace();}				
				// Like and dislike counts are parsed from their string form; a missing count
				// prints the exception and keeps the entity's default.
				try{entity.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));}catch(Exception e){e.printStackTrace();}
				try{entity.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString())); }catch(Exception e){e.printStackTrace();} 
				try{entity.setPublishedAt(video.getSnippet().getPublishedAt().toString());}catch(Exception e){e.printStackTrace();} 
				//Check LocalCache
				try{ YouTubeHelper.checkLocalCache(entity);  }catch(Exception e){e.printStackTrace();}

				try{  resultList.add(entity);}catch(Exception e){e.printStackTrace();}
			} 
			// Counts activities, not videos: 25 activities that resolve to 20 videos give pageSize
			// 25 and a list of 20.
			setPageSize(activityResponse.getItems().size());
		} catch (Exception e) {e.printStackTrace();}
		return resultList;

	}

	/**
	 * Runs the same two-step extraction for the next page of the stored activitiesRequest, which
	 * keeps home=true, the page size and the fields mask. The videos request is built from the
	 * current youTube field.
	 */
	public ArrayList<VideoEntity> loadNextActivities() {   
		ArrayList<VideoEntity> resultList = new ArrayList<> ();
		try {

			activitiesRequest.setPageToken(nextPageToken);
			ActivityListResponse activityResponse = activitiesRequest.execute();
			nextPageToken = activityResponse.getNextPageToken();
			List<String> videoIds = new ArrayList<String>();        

			for (com.google.api.services.youtube.model.Activity act : activityResponse.getItems()) {
				String videoid = "";
				try{
					if(act.getContentDetails().toString().contains("upload"))
						videoid =	act.getContentDetails().getUpload().getVideoId();
					
					else if( act.getContentDetails().toString().contains("recommendation"))
						videoid =	act.getContentDetails().getRecommendation().getResourceId().getVideoId();
					
					else if( act.getContentDetails().toString().contains("playlistItem"))
						videoid =	act.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
					
					else if( act.getContentDetails().toString().contains("bulletin"))
						videoid =	act.getContentDetails().getBulletin().getResourceId().getVideoId();
				}catch(Exception e){e.printStackTrace();}
				videoIds.add(videoid);
			}
			YouTube.Videos.List videosRequest = youTube.videos()
					.list("id,snippet,statistics,contentDetails,status");
				
			VideoListResponse videosResponse = videosRequest.setId(TextUtils.join(",", 
					videoIds)).execute();
			for (Video video : videosResponse.getItems()) {  
				VideoEntity entity = new VideoEntity();
				try{entity.setVideoId(video.getId());}catch(Exception e){e.printStackTrace();}
				try{entity.setChannelTitle(video.getSnippet().getChannelTitle());}catch(Exception e){e.printStackTrace();}
				try{entity.setTitle(video.getSnippet().getTitle());}catch(Exception e){e.printStackTrace();}
				try{entity.setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());}
				catch(Exception e){
					entity.setThumbnailUrl(video.getSnippet().getThumbnails().getDefault().getUrl().toString());e.printStackTrace();
				}
				try{entity.setDuration(TimeFormat.parseIsoDuration(video.getContentDetails().getDuration()));}catch(Exception e){e.printStackTrace();}
				try{entity.setViewCount(video.getStatistics().getViewCount().longValue()); }catch(Exception e){e.printStackTrace();}
				try{entity.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));}catch(Exception e){e.printStackTrace();}
				try{entity.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString())); }catch(Exception e){e.printStackTrace();} 
				try{entity.setPublishedAt(video.getSnippet().getPublishedAt().toString());}catch(Exception e){e.printStackTrace();} 
				//Check LocalCache
				try{ YouTubeHelper.checkLocalCache(entity);  }catch(Exception e){e.printStackTrace();} 
				try{ resultList.add(entity);}catch(Exception e){e.printStackTrace();}
			} 
			setPageSize(activityResponse.getItems().size());
		} catch (Exception e) {e.printStackTrace();}
		return resultList;

	} 

	/**
	 * Inserts a subscription to the entity's channel ID. It returns true when the created
	 * subscription names the same channel, and stores the subscription's ID in the entity for a
	 * later unsubscribe. An error response whose message contains subscriptionDuplicate also
	 * returns true, so an already subscribed channel counts as success without setting the ID.
	 */
	public boolean subscribeToChannel(VideoEntity yChannel){
		initYouTubeService();
		Subscription subResponse = null;
		boolean ok = false; 
		try{
			ResourceId resId = new ResourceId();
			resId.setChannelId(yChannel.getChannelId());
			resId.setKind("youtube#channel");

			SubscriptionSnippet subSnippet = new SubscriptionSnippet();
			subSnippet.setResourceId(resId);

			Subscription subRequest = new Subscription();
			subRequest.setSnippet(subSnippet);

			YouTube.Subscriptions.Insert subInsert = youTube.subscriptions().insert("snippet,contentDetails", subRequest);
			subResponse = subInsert.execute();
			if(subResponse!=null){
				try{yChannel.setSubscriptionId(subResponse.getId());}catch(Exception e){e.printStackTrace();}
				// A response with no snippet or resource ID throws here and lands in the Throwable
				// catch, so the method returns false even though the subscription ID was already
				// stored.
				if(subResponse.getSnippet().getResourceId().getChannelId().equals(yChannel.getChannelId())){
					ok = true;
				}
			}

		}catch(GoogleJsonResponseException e){e.printStackTrace();
		// Concatenation turns a null message into the text "null", so contains() cannot throw.
		if((e.getMessage()+"").contains("subscriptionDuplicate"))ok=true;
		}catch(IOException e){e.printStackTrace();}catch(Throwable e){e.printStackTrace();}
		return ok;
	}

	/**
	 * Deletes by subscription ID, not by channel ID; the value comes from loadSubscriptions,
	 * subscribeToChannel or isSubscribed. true means only that the delete returned without an
	 * exception.
	 */
	public boolean unsubscribe(String idSubscription){
		initYouTubeService();
		boolean ok=false;
		try{
			youTube.subscriptions().delete(idSubscription).execute();
			ok=true;
		}catch(GoogleJsonResponseException e){e.printStackTrace();}catch(IOException e){e.printStackTrace();}catch(Throwable e){e.printStackTrace();}
		return ok;
	}

	/**
	 * Lists the user's subscriptions filtered to the entity's channel. Any match returns true and
	 * stores a subscription ID on the entity, the last one when several come back. No items, or
	 * any failure, returns false and leaves the ID unchanged.
	 */
	public boolean isSubscribed(VideoEntity yChannel) { 
		initYouTubeService();
		boolean ok=false;
		try{
			SubscriptionListResponse response = youTube.subscriptions().list("snippet").setForChannelId(yChannel.getChannelId()).setMine(true).execute();
			if(response!=null && response.getItems().size()>0){
				List<Subscription> subs = response.getItems();
				for(Subscription sub : subs){
					try{yChannel.setSubscriptionId(sub.getId());}catch(Exception e){e.printStackTrace();}
				} 
				ok = true;
			} 
		}catch(Exception e){e.printStackTrace();}
		return ok;
	}

	/**
	 * Posts a new top-level comment thread on the video and waits two seconds. It reports success
	 * only if the text the API returns equals the text sent once both are trimmed: sending "nice "
	 * and getting "nice" back counts as success.
	 */
	public boolean postComment(String videoId, String text){
		initYouTubeService();
		CommentThreadSnippet commentThreadSnippet = null;
		boolean ok=false;
		try{
			CommentSnippet snippet = new CommentSnippet(); 
			snippet.setTextOriginal(text);

			Comment topLevelComment = new Comment(); 
			topLevelComment.setSnippet(snippet);

			commentThreadSnippet = new CommentThreadSnippet();
			commentThreadSnippet.setTopLevelComment(topLevelComment);
			commentThreadSnippet.setVideoId(videoId); 


			CommentThread commentThread = new CommentThread();
			commentThread.setSnippet(commentThreadSnippet);

			YouTube.CommentThreads.Insert commentThreadsInsertAction = youTube.commentThreads().insert("snippet", commentThread); 
			CommentThread commentThreadInsertResponse = commentThreadsInsertAction.execute();
			// A response missing any part of this chain throws, and the catch returns false even
			// though the comment may already be posted.
			CommentSnippet posted = commentThreadInsertResponse.getSnippet().getTopLevelComment().getSnippet();

			try{Thread.sleep(2000);}catch(Exception e){e.printStackTrace();}

			if(posted.getTextOriginal().trim().equals(text.trim()))
				ok=true;
			else 
				ok=false; 

		}catch(Exception e){e.printStackTrace();}
		return ok;
	}

	//===================================Playlist Video==========================================
	public ArrayList<VideoEntity> loadPlaylistVideos(String playlistId) {  
		// Lists any playlist by ID with the same steps as loadFavorites: 25 items, no privacy
		// filter, details filled in by YouTubeHelper.fillVideoDetails. The request stored here is
		// the one loadMorePlaylistVideos and the other playlist-item next-page methods reuse.
		initYouTubeService();
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try {  
			playlistItemsRequest = youTube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(25L);

			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken();
			totalResults = playlistItemsResponse.getPageInfo().getTotalResults();

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Next page of the playlist last loaded through playlistItemsRequest. Here setPageToken is
	 * inside the try, so with no earlier load it prints the exception and returns an empty list.
	 */
	public ArrayList<VideoEntity> loadMorePlaylistVideos() {  
		ArrayList<VideoEntity> resultList = new ArrayList<>();
		try {  

			playlistItemsRequest.setPageToken(nextPageToken);
			PlaylistItemListResponse playlistItemsResponse = playlistItemsRequest.execute();
			nextPageToken = playlistItemsResponse.getNextPageToken(); 

			for (PlaylistItem item : playlistItemsResponse.getItems()) {
				VideoEntity video = new VideoEntity();
				video.setVideoId(item.getContentDetails().getVideoId());
				video.setPlaylistItemId(item.getId());
				resultList.add(video);
			}
			resultList = YouTubeHelper.fillVideoDetails(resultList, 
					ApiKeyProvider.getApiKey(activity));
			setPageSize(playlistItemsResponse.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	//===================================Rating==========================================
	public void loadRating(VideoEntity entity) {
		// Asks the API for the signed-in user's rating of the video and copies it into the entity;
		// with several items the last one wins. An empty response or a failure leaves the entity's
		// rating unchanged, and likeVideo and dislikeVideo then start from that unchanged value.
		initYouTubeService();
		try {
			VideoGetRatingResponse ratingResponse = youTube.videos().getRating(entity.getVideoId()).execute();
			if (ratingResponse != null && ratingResponse.getItems().size() > 0) {
				for (VideoRating rating : ratingResponse.getItems()) {
					entity.setRating(rating.getRating());
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Toggles the like; the like count is adjusted locally, the dislike count is read back from the server
	public boolean likeVideo(VideoEntity entity) {
		// The new rating depends on the current one. none or dislike becomes like with the count
		// raised by one; like becomes none with the count lowered by one; any other value sends an
		// empty rating with the count unchanged. Example: like with count 10 sends none and stores
		// 9. The check sits outside the try, so a null rating throws to the caller.
		initYouTubeService();
		long likeCount = entity.getLikeCount();
		String rating;
		if (entity.getRating().equals("none")) {
			rating = "like";
			likeCount += 1L;
		} else if (entity.getRating().equals("dislike")) {
			rating = "like";
			likeCount += 1L;
		} else if (entity.getRating().equals("like")) {
			rating = "none";
			likeCount -= 1L;
		} else {
			rating = "";
		}
		boolean ok;
		try {
			// The rate call comes first; the statistics request runs only once it has returned
			// without an exception.
			youTube.videos().rate(entity.getVideoId(), rating).execute();
			YouTube.Videos.List statisticsRequest = youTube.videos().list("statistics");
			statisticsRequest.setId(entity.getVideoId());
			// The entity is written only inside this loop, so an empty statistics list still
			// returns true with the entity unchanged.
			for (Video video : statisticsRequest.execute().getItems()) {
				entity.setRating(rating);
				entity.setLikeCount(likeCount);
				// The dislike count is read from the server; statistics that omit it keep the old one.
				if (video.getStatistics().getDislikeCount() != null)
					entity.setDislikeCount(video.getStatistics().getDislikeCount().intValue());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failure in either call returns false; the entity keeps its old values unless the
			// failure happened partway through the loop.
			ok = false;
		}
		return ok;
	}

	// Toggles the dislike; a previous like is taken off the local like count
	public boolean dislikeVideo(VideoEntity entity) {
		// none becomes dislike and dislike becomes none, both leaving the like count as it is;
		// like becomes dislike with the like count lowered by one, for example 10 to 9. Any other
		// rating sends an empty value. The dislike count is not computed here but read from the
		// statistics response, and is kept when that response omits it.
		initYouTubeService();
		long likeCount = entity.getLikeCount();
		String rating;
		if (entity.getRating().equals("none")) {
			rating = "dislike";
		} else if (entity.getRating().equals("dislike")) {
			rating = "none";
		} else if (entity.getRating().equals("like")) {
			likeCount -= 1L;
			rating = "dislike";
		} else {
			rating = "";
		}
		boolean ok;
		try {
			// Same order as likeVideo: rate first, then read the statistics, then write the rating
			// and counts into the entity for each returned video.
			youTube.videos().rate(entity.getVideoId(), rating).execute();
			YouTube.Videos.List statisticsRequest = youTube.videos().list("statistics");
			statisticsRequest.setId(entity.getVideoId());
			for (Video video : statisticsRequest.execute().getItems()) {
				entity.setRating(rating);
				entity.setLikeCount(likeCount);
				if (video.getStatistics().getDislikeCount() != null)
					entity.setDislikeCount(video.getStatistics().getDislikeCount().intValue());
			}
			// true is returned even when the statistics list was empty and nothing was written to
			// the entity.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	}
