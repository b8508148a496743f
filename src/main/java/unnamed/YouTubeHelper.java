/*
 * Wraps the YouTube Data API client and a few plain HTTP fetches to turn searches, playlists,
 * channels, comments and watch pages into the app's entity lists. A first-page method builds a
 * request, runs it, and stores both the request and its next-page token in fields. The matching
 * load-more method reruns that stored request with the token until the service returns no token.
 * Each page of ids is then enriched by one batched lookup (fillVideoDetails, fillChannelDetails or
 * fillPlaylistDetails), which matches returned items back to entries by id. One static client,
 * built lazily by initYouTube, and the static search request are shared by every instance, while
 * page tokens and totals belong to each instance.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSection;
import com.google.api.services.youtube.model.ChannelSectionListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging state lives in fields that each call overwrites, so a first-page call and its load-more
 * calls must run in order on the same instance; searchRequest is also shared across instances.
 */
public class YouTubeHelper {

	/**
	 * Built once by initYouTube and then shared by every instance and by the static helpers.
	 */
	private static YouTube youTube;
	private static final HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = new JacksonFactory();

	/**
	 * Static, so the most recent search of any kind on any instance is the request that
	 * loadMoreVideos, loadMoreChannels and loadMorePlaylists page through.
	 */
	private static YouTube.Search.List searchRequest;
	/**
	 * Replaced twice by getGenreChannels: first for the section list, then for the one chosen
	 * section's details.
	 */
	public YouTube.ChannelSections.List channelSectionsRequest;
	/**
	 * Kept by getChannelPlaylists so loadMoreChannelPlaylists can resend the same query with a
	 * page token.
	 */
	private YouTube.Playlists.List playlistsRequest;
	/**
	 * Kept by the getPlaylistVideos variants so their load-more counterparts can resend it with
	 * only the page token changed.
	 */
	private YouTube.PlaylistItems.List playlistItemsRequest;
	/**
	 * Kept by getVideoComments so loadMoreComments can page through the same video's threads.
	 */
	private YouTube.CommentThreads.List commentThreadsRequest;
	
	/**
	 * Next-page token of the last search; it becomes null once a response carries no further
	 * token, and the load-more search methods then return an empty list without sending a request.
	 */
	private String searchPageToken = "";
	/**
	 * Shared by playlist-item paging and channel-playlist paging, so use only the load-more method
	 * that matches the most recent first-page playlist call.
	 */
	private String playlistPageToken = "";

	/**
	 * Taken from the response's pageInfo for the last search or channel-playlist query, not
	 * counted from the items actually returned.
	 */
	private int totalSearchResults = 0;
	/**
	 * Set only by the first-page playlist-item calls and cleared by resetPlaylistTotal.
	 */
	private int totalPlaylistResults = 0;
	/**
	 * Receives the size of the last video list produced by searchVideos, loadMoreVideos or the
	 * WithCount playlist methods.
	 */
	public int resultType = 0;
	/**
	 * Page size for comment-thread requests only; the search and lookup calls use a fixed 20
	 * instead.
	 */
	public final long maxResults = 25;

	/**
	 * Tags each stream link returned by getVideoStreams and getStreamsFromServer.
	 */
	public enum Quality {
		High, Medium, Low
	}
	
	/**
	 * Static and overwritten by every constructor; getGenreChannels and fetchChannelBatch read it
	 * to get the API key, so an instance must exist before they run.
	 */
	public static Context appContext;
	/**
	 * Next-page token of the last comment request; null when no page remains.
	 */
	private String commentPageToken = "";
	String label = "";
	private String extraText = "";
	private int extraCount = 0;
	
	/**
	 * Besides storing the context, this makes sure the shared client exists, so instance methods
	 * that never call initYouTube, such as searchChannels and getChannelPlaylists, can rely on it.
	 */
	public YouTubeHelper(Context context) {
		appContext = context;
		initYouTube();
	}

	public int getTotalSearchResults() {
		return this.totalSearchResults;
	}

	public int getTotalPlaylistResults() {
		return this.totalPlaylistResults;
	}

	/**
	 * The total is otherwise changed only by the next first-page playlist-item call.
	 */
	public void resetPlaylistTotal() {
		this.totalPlaylistResults = 0;
	}

	public void setResultType(int type) {
		this.resultType = type;
	}

	/**
	 * Creates the single client only when none exists yet. The request initializer adds nothing,
	 * so each request carries only the key it sets for itself.
	 */
	private static void initYouTube() {
		if (youTube == null) {
			youTube = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {}
			}).setApplicationName("MusicTube").build();
		}
	}
	
	//search all videos from youtube API
	public ArrayList<VideoEntity> searchVideos(String search, String apiKey, int sortOrder) {

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();

		initYouTube();

		try {

		    // Asks for id and snippet so each result carries its video id and title; the other
		    // details come later from fillVideoDetails.
		    searchRequest = youTube.search().list("id,snippet");
		    searchRequest.setQ(search);
		    searchRequest.setKey(apiKey);
		    
		    // Values 0, 1 and 2 select relevance, view count and date; any other value leaves the
		    // order unset.
		    if (sortOrder==0) {
			searchRequest.setOrder("relevance");
		    } else if (sortOrder==1) {
			searchRequest.setOrder("viewCount");
		    } else if (sortOrder==2) {
			searchRequest.setOrder("date");
		    }

		    searchRequest.setType("video");
		    // Limits the response to page info, the next token and each item's id and snippet.
		    searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
		    searchRequest.setMaxResults(20L);

		    SearchListResponse searchResponse = searchRequest.execute();
		    // Stored for loadMoreVideos; null when this is the only page.
		    this.searchPageToken = searchResponse.getNextPageToken();
		    this.totalSearchResults = searchResponse.getPageInfo().getTotalResults();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

			for (SearchResult searchResult : resultList) {

			     ResourceId rId = searchResult.getId();

			     // Items of any other kind are dropped rather than turned into entities.
			     if (rId.getKind().equals("youtube#video")) {
			    	 VideoEntity video = new VideoEntity();
			    	 video.setVideoId(rId.getVideoId());
			    	 video.setTitle(searchResult.getSnippet().getTitle());
			    	 videoList.add(video);
			     }
			} 
		    }
		    // One batched videos lookup returns the same list object, now holding channel,
		    // thumbnail, duration, counts, publish time and cache state for every id the service
		    // returned.
		    videoList = fillVideoDetails(videoList, apiKey);
		} catch (GoogleJsonResponseException e) {

		    e.printStackTrace();
		} catch (IOException e) {

		    e.printStackTrace();
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		// Runs after a caught exception too, so resultType then reflects only what was gathered,
		// possibly zero.
		setResultType(videoList.size());

		return videoList;
	}

	//load more videos results from youtube search API
	public ArrayList<VideoEntity> loadMoreVideos(String apiKey, int sortOrder) {

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();
		// The last page has no next token; asking again without one would give the first page.
		if (this.searchPageToken == null) {
			return videoList;
		}

		// Reuses the request built by the last search and changes only the page token, so query,
		// key and order stay as first set.
		searchRequest.setPageToken(this.searchPageToken);

		try {
		    SearchListResponse searchResponse = searchRequest.execute();
		    this.searchPageToken = searchResponse.getNextPageToken();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

			for (SearchResult searchResult : resultList) {

			     ResourceId rId = searchResult.getId();

			     if (rId.getKind().equals("youtube#video")) {
			    	 VideoEntity video = new VideoEntity();
			    	 video.setVideoId(rId.getVideoId());
			    	 video.setTitle(searchResult.getSnippet().getTitle());
			    	 videoList.add(video);
			     }
			} 
		    }
		    videoList = fillVideoDetails(videoList, apiKey);

		} catch (IOException e) {

		    e.printStackTrace();
		}

		setResultType(videoList.size());

		return videoList;
	}

	//search all channels from youtube API
	public ArrayList<ChannelEntity> searchChannels(String search, String apiKey, int sortOrder) {

		ArrayList<ChannelEntity> channelList = new ArrayList<ChannelEntity>();

		try {

		    // No field mask is set here, unlike searchVideos, so full snippets come back.
		    searchRequest = youTube.search().list("id,snippet");
		    searchRequest.setQ(search);
		    searchRequest.setKey(apiKey);
		    
		    if (sortOrder==0) {
			searchRequest.setOrder("relevance");
		    } else if (sortOrder==1) {
			// For channels, 1 and 2 mean rating and video count; the same numbers mean view count
			// and date in searchVideos, and title and date in searchPlaylists.
			searchRequest.setOrder("rating");
		    } else if (sortOrder==2) {
			searchRequest.setOrder("videoCount");
		    }
		    
		    searchRequest.setType("channel");
		    searchRequest.setMaxResults(20L);


		    SearchListResponse searchResponse = searchRequest.execute();
		    this.searchPageToken = searchResponse.getNextPageToken();

		    this.totalSearchResults = searchResponse.getPageInfo().getTotalResults();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

		    	for (SearchResult searchResult : resultList) {
		    		
		    		ResourceId rId = searchResult.getId();

		    		if (rId.getKind().equals("youtube#channel")) {
		    			ChannelEntity channel = new ChannelEntity();
		    			// The channel id is parked in the url field because fillChannelDetails
		    			// matches on it before replacing it with the uploads playlist id.
		    			channel.setUrl(rId.getChannelId());

		    			// A missing snippet only leaves the title unset; the entry is still kept.
		    			try {
		    			channel.setTitle(searchResult.getSnippet().getTitle());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			// Type 3 marks a channel entry and type 2 a playlist entry in every
		    			// ChannelEntity this class creates.
		    			channel.setType(3);

		    			// After the loop the list goes to fillChannelDetails; a response without
		    			// an item list skips that step and reaches the empty list returned at the
		    			// end.
		    			channelList.add(channel);
		    		}
		    	} 
		    	//fill channel details
		    	return fillChannelDetails(channelList, apiKey);
		    }
		} catch (GoogleJsonResponseException e) {

		    // Errors are only printed, so callers get an empty list and cannot tell a failure from
		    // no results.
		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		return channelList;
	}

	//load more channel results from youtube API
	public ArrayList<ChannelEntity> loadMoreChannels(String apiKey, int sortOrder) {

		ArrayList<ChannelEntity> channelList = new ArrayList<ChannelEntity>();
		// A null token means the previous page was the last.
		if (this.searchPageToken == null) {
			return channelList;
		}

		// Pages through whatever search was built last; if that was a video or playlist search,
		// the kind check below drops every item.
		searchRequest.setPageToken(this.searchPageToken);

		try {
		    SearchListResponse searchResponse = searchRequest.execute();
		    this.searchPageToken = searchResponse.getNextPageToken();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

		    	for (SearchResult searchResult : resultList) {

		    		ResourceId rId = searchResult.getId();

		    		if (rId.getKind().equals("youtube#channel")) {
		    			ChannelEntity channel = new ChannelEntity();
		    			channel.setUrl(rId.getChannelId());

		    			try {
		    			channel.setTitle(searchResult.getSnippet().getTitle());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			channel.setType(3);

		    			channelList.add(channel);
		    		}
		    	} 

		    	//fill channel details
		    	return fillChannelDetails(channelList, apiKey);
		    }
		} catch (IOException e) {

		    e.printStackTrace();
		}

		return channelList;
	}

	//search all playlist results from youtube search api
	public ArrayList<ChannelEntity> searchPlaylists(String search, String apiKey, int sortOrder) {

		ArrayList<ChannelEntity> channelList = new ArrayList<ChannelEntity>();

		try {

		    searchRequest = youTube.search().list("id,snippet");
		    searchRequest.setQ(search);
		    searchRequest.setKey(apiKey);
		    
		    if (sortOrder==0) {
			searchRequest.setOrder("relevance");
		    } else if (sortOrder==1) {
			// For playlists, 1 and 2 sort by title and by date.
			searchRequest.setOrder("title");
		    } else if (sortOrder==2) {
			searchRequest.setOrder("date");
		    }
		    
		    searchRequest.setType("playlist");
		    searchRequest.setMaxResults(20L);

		    SearchListResponse searchResponse = searchRequest.execute();
		    this.searchPageToken = searchResponse.getNextPageToken();

		    this.totalSearchResults = searchResponse.getPageInfo().getTotalResults();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

		    	for (SearchResult searchResult : resultList) {

		    		ResourceId rId = searchResult.getId();

		    		if (rId.getKind().equals("youtube#playlist")) {
		    			// The playlist id goes into url, which fillPlaylistDetails uses as its
		    			// match key.
		    			ChannelEntity channel = new ChannelEntity();

		    			try {
		    			channel.setTitle(searchResult.getSnippet().getTitle());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			try {
		    			channel.setUrl(rId.getPlaylistId());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			channel.setType(2);

		    			channelList.add(channel);
		    		}
		    	} 

		    	//fill advanced playlist details
		    	return fillPlaylistDetails(channelList, apiKey);
		    }
		} catch (GoogleJsonResponseException e) {

		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		return channelList;
	}

	//load more youtube playlist results from search api
	public ArrayList<ChannelEntity> loadMorePlaylists(String apiKey, int sortOrder) {

		ArrayList<ChannelEntity> channelList = new ArrayList<ChannelEntity>();
		if (this.searchPageToken == null) {
			return channelList;
		}

		// As in loadMoreChannels, items left over from an earlier search of another type fail the
		// kind check and are dropped.
		searchRequest.setPageToken(this.searchPageToken);

		try {
		    SearchListResponse searchResponse = searchRequest.execute();
		    this.searchPageToken = searchResponse.getNextPageToken();

		    List<SearchResult> resultList = searchResponse.getItems();

		    if (resultList!=null) {

		    	for (SearchResult searchResult : resultList) {

		    		ResourceId rId = searchResult.getId();

		    		if (rId.getKind().equals("youtube#playlist")) {
		    			ChannelEntity channel = new ChannelEntity();

		    			try {
		    			channel.setTitle(searchResult.getSnippet().getTitle());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			try {
		    			channel.setUrl(rId.getPlaylistId());
		    			} catch (Exception e) {
		    			e.printStackTrace();
		    			}

		    			channel.setType(2);

		    			channelList.add(channel);
		    		}
		    	} 

		    	//fill advanced playlist details
		    	return fillPlaylistDetails(channelList, apiKey);
		    }
		} catch (IOException e) {

		    e.printStackTrace();
		}

		return channelList;
	}

	//fetch specific videos from a specific playlist
	public ArrayList<VideoEntity> getPlaylistVideos(String playlistId, String apiKey) {

		initYouTube();

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();

		try {
			// Only the snippet part is requested. Its resourceId names the actual video, while the
			// item's own id names the playlist entry.
			playlistItemsRequest = youTube.playlistItems().list("snippet");
			playlistItemsRequest.setKey(apiKey);
			playlistItemsRequest.setPlaylistId(playlistId);

			playlistItemsRequest.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsRequest.setMaxResults(20L);

			PlaylistItemListResponse playlistResponse = playlistItemsRequest.execute();
			//cache playlist search details
			this.playlistPageToken = playlistResponse.getNextPageToken();
			// Total items in the playlist as reported by pageInfo, read through
			// getTotalPlaylistResults.
			this.totalPlaylistResults = playlistResponse.getPageInfo().getTotalResults();

			List<PlaylistItem> playlistResults = playlistResponse.getItems();

			if (playlistResults!=null) {  

			    for (PlaylistItem result : playlistResults) {

			        // A playlist item can point to something other than a video, so the resource
			        // kind is checked.
			        ResourceId rd = result.getSnippet().getResourceId();

			        if (rd.getKind().equals("youtube#video")) {
			        	VideoEntity video = new VideoEntity();
				    	 video.setVideoId(rd.getVideoId());
				    	 video.setTitle(result.getSnippet().getTitle());
				    	 videoList.add(video);
			        }
			    }
			    // An exception anywhere above, including inside the loop, reaches the catch and
			    // returns the list gathered so far without details.
			    return fillVideoDetails(videoList, apiKey);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return videoList;
	}

	//load more youtube videos from specific playlists
	public ArrayList<VideoEntity> loadMorePlaylistVideos(String apiKey) {

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();
		if (playlistPageToken == null) {
			return videoList;
		}

		try {
			// Needs playlistItemsRequest to have been built by a getPlaylistVideos call. The token
			// may also come from getChannelPlaylists, since the two share the field.
			playlistItemsRequest.setPageToken(playlistPageToken);

			PlaylistItemListResponse playlistResponse = playlistItemsRequest.execute();
			//cache search results/playlist details
			this.playlistPageToken = playlistResponse.getNextPageToken();

			List<PlaylistItem> playlistResults = playlistResponse.getItems();

			if (playlistResults!=null) {  

			    for (PlaylistItem result : playlistResults) {

			        ResourceId rd = result.getSnippet().getResourceId();

			        if (rd.getKind().equals("youtube#video")) {
			        	VideoEntity video = new VideoEntity();
				    	 video.setVideoId(rd.getVideoId());
				    	 video.setTitle(result.getSnippet().getTitle());
				    	 videoList.add(video);
			        }
			    }
			    return fillVideoDetails(videoList, apiKey);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return videoList;
	}
	
	//fetch videos of a playlist and store the number of results
	public ArrayList<VideoEntity> getPlaylistVideosWithCount(String playlistId, String apiKey) {

		// Same request as getPlaylistVideos; it differs only in recording the result size through
		// setResultType.
		initYouTube();

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();

		try {
			playlistItemsRequest = youTube.playlistItems().list("snippet");
			playlistItemsRequest.setKey(apiKey);
			playlistItemsRequest.setPlaylistId(playlistId);

			playlistItemsRequest.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsRequest.setMaxResults(20L);

			PlaylistItemListResponse playlistResponse = playlistItemsRequest.execute();
			//cache search results/playlist details
			this.playlistPageToken = playlistResponse.getNextPageToken();
			this.totalPlaylistResults = playlistResponse.getPageInfo().getTotalResults();

			List<PlaylistItem> playlistResults = playlistResponse.getItems();

			if (playlistResults!=null) {  

			    for (PlaylistItem result : playlistResults) {

			        ResourceId rd = result.getSnippet().getResourceId();

			        if (rd.getKind().equals("youtube#video")) {
			        	VideoEntity video = new VideoEntity();
				    	 video.setVideoId(rd.getVideoId());
				    	 video.setTitle(result.getSnippet().getTitle());
				    	 videoList.add(video);
			        }
			    }
			    videoList = fillVideoDetails(videoList, apiKey);

			    // Reached only when the response had an item list, so an empty or failed response
			    // leaves resultType at its previous value.
			    setResultType(videoList.size());
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}

		return videoList;
	}

	//load more videos of the current playlist and store the number of results
	public ArrayList<VideoEntity> loadMorePlaylistVideosWithCount(String apiKey) {

		ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();
		if (playlistPageToken == null) {
			return videoList;
		}

		try {
			playlistItemsRequest.setPageToken(playlistPageToken);

			PlaylistItemListResponse playlistResponse = playlistItemsRequest.execute();
			//cache search results/playlist details
			this.playlistPageToken = playlistResponse.getNextPageToken();

			List<PlaylistItem> playlistResults = playlistResponse.getItems();

			if (playlistResults!=null) {  

			    for (PlaylistItem result : playlistResults) {

			        ResourceId rd = result.getSnippet().getResourceId();

			        if (rd.getKind().equals("youtube#video")) {
			        	VideoEntity video = new VideoEntity();
				    	 video.setVideoId(rd.getVideoId());
				    	 video.setTitle(result.getSnippet().getTitle());
				    	 videoList.add(video);
			        }
			    }
			    videoList = fillVideoDetails(videoList, apiKey);

			    setResultType(videoList.size());
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}

		return videoList;
	}

	//detect more information about videos from single/multiple ids
	public static ArrayList<VideoEntity> fillVideoDetails(ArrayList<VideoEntity> videoList, String apiKey) {

		// The list is changed in place and the same object is returned, after at most one
		// videos.list request. Being static, it can be called without an instance.
		try {
			initYouTube();

			YouTube.Videos.List videos = youTube.videos().list("id,snippet,statistics,contentDetails");
			videos.setKey(apiKey);

			// Ids are joined with a trailing comma: entries a, b and c give "a,b,c," as the id
			// filter.
			String ids = "";

			for (int k = 0; k < videoList.size(); k++) {
				ids += videoList.get(k).getVideoId() + ",";
			}

			videos.setId(ids);
			videos.setFields("items(id,snippet,statistics,contentDetails)");
			// 20 matches the page size every caller requests, so one lookup covers a whole page.
			videos.setMaxResults(20L);

			VideoListResponse vlr = videos.execute();

			List<Video> videoResults = vlr.getItems();

			if (videoResults!=null) {

				if (videoResults.size()>0) {

					for (int i = 0; i < videoResults.size(); i++) {

						Video video = videoResults.get(i);

						// For each returned video, the first list entry with the same id is filled
						// and the search stops. Duplicate ids on one page leave the later copies
						// with only their search title.
						for (int j = 0; j < videoList.size(); j++) {

							if (videoList.get(j).getVideoId().equals(video.getId())) {

								// Each field sits in its own try, so a missing part, such as
								// absent statistics, leaves just that field unset.
								try {
									videoList.get(j).setChannelTitle(video.getSnippet().getChannelTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									videoList.get(j).setTitle(video.getSnippet().getTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									// Prefers the medium thumbnail and falls back to the default
									// one. If the fallback also throws, the exception leaves both
									// loops, and the remaining entries stay unfilled.
									videoList.get(j).setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());
								} catch (Exception e) {
									videoList.get(j).setThumbnailUrl(video.getSnippet().getThumbnails().getDefault().getUrl().toString());
									e.printStackTrace();
								}
								try {
									// formatDuration turns the ISO 8601 duration text into an int
									// through TimeFormat.
									videoList.get(j).setDuration(formatDuration(video.getContentDetails().getDuration()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									videoList.get(j).setViewCount(video.getStatistics().getViewCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									videoList.get(j).setLikeCount(video.getStatistics().getLikeCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									videoList.get(j).setDislikeCount(video.getStatistics().getDislikeCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									videoList.get(j).setPublishedAt(video.getSnippet().getPublishedAt().toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								//check for a locally downloaded file
								try {
									// Sets the cache path and state according to whether the
									// video's file exists on external storage.
									checkLocalCache(videoList.get(j));
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
						}
					}
				}
			}
		} catch (GoogleJsonResponseException e) {

		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		// Reached after success and after any caught error alike, so the caller always gets the
		// input list back.
		return videoList;
	}

	
	//fetch more information about given playlists
	private ArrayList<ChannelEntity> fillPlaylistDetails(ArrayList<ChannelEntity> channelList, String apiKey) {

		// Follows the same id-batch pattern as fillVideoDetails, but the inner loop has no break,
		// so every entry that shares a playlist id is filled.
		try {
			initYouTube();

			YouTube.Playlists.List requestPlaylist = youTube.playlists().list("id,snippet,contentDetails");
			requestPlaylist.setKey(apiKey);

			String ids = "";

			for (int i = 0; i < channelList.size(); i++) {
				ids += channelList.get(i).getUrl() + ",";
			}

			requestPlaylist.setId(ids);
			requestPlaylist.setFields("items(id,snippet,contentDetails)");
			requestPlaylist.setMaxResults(20L);

			PlaylistListResponse plResults = requestPlaylist.execute();

			List<Playlist> playLists = plResults.getItems();

			if (playLists!=null) {

				if (playLists.size()>0) {

					for (int i = 0; i < playLists.size(); i++) {

						Playlist item = playLists.get(i);

						for (int j = 0; j < channelList.size(); j++) {

							if (channelList.get(j).getUrl().equals(item.getId())) {

								try {
									channelList.get(j).setAuthor(item.getSnippet().getChannelTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									// The item count is converted to int through its string form;
									// a count outside the int range throws and leaves videoCount
									// unset.
									channelList.get(j).setVideoCount(Integer.parseInt(item.getContentDetails().getItemCount().toString()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									channelList.get(j).setTitle(item.getSnippet().getTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									channelList.get(j).setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
								} catch (Exception e) {
									channelList.get(j).setThumbnail(item.getSnippet().getThumbnails().getDefault().getUrl());
									e.printStackTrace();
								}
							}
						}
					}
					// Returns early only when items came back; an empty or failed lookup returns
					// the input list unfilled at the end.
					return channelList;
				}

			}
		} catch (GoogleJsonResponseException e) {

		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		return channelList;
	}

	//fetch channel details 
	public static ArrayList<ChannelEntity> fillChannelDetails(ArrayList<ChannelEntity> channelList, String apiKey) {

		// Looks up the channels whose ids sit in the url field and rewrites each matched entry,
		// replacing that id with the channel's uploads playlist id.
		try {
			initYouTube();

			YouTube.Channels.List requestYT = youTube.channels().list("id,snippet,statistics,contentDetails,brandingSettings");
			requestYT.setKey(apiKey);

			String ids = "";

			for (int i = 0; i < channelList.size(); i++) {
				ids += channelList.get(i).getUrl() + ",";
			}

			requestYT.setId(ids);
			requestYT.setFields("items(id,snippet,statistics,contentDetails,brandingSettings)");
			requestYT.setMaxResults(20L);

			ChannelListResponse chResults = requestYT.execute();

			List<Channel> channels = chResults.getItems();

			if (channels!=null) {

				if (channels.size()>0) {

					for (int i = 0; i < channels.size(); i++) {

						Channel item = channels.get(i);

						for (int j = 0; j < channelList.size(); j++) {

							if (channelList.get(j).getUrl().equals(item.getId())) {

								//get channel thumbnail image link
								try {
									channelList.get(j).setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
								} catch (Exception e) {
									channelList.get(j).setThumbnail(item.getSnippet().getThumbnails().getDefault().getUrl());
									e.printStackTrace();
								}
								//get total number of videos available in a given channel
								try {
									channelList.get(j).setVideoCount(Integer.parseInt(item.getStatistics().getVideoCount().toString()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								//get total number of viewers/views on a given channel
								try {
									channelList.get(j).setViewCount(item.getStatistics().getViewCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								//get uploads playlist id of a channel
								try {
									// From here on, url holds the uploads playlist id instead of
									// the channel id, so the entry can be passed straight to
									// getPlaylistVideos; a second fill on the same list would no
									// longer match.
									channelList.get(j).setUrl(item.getContentDetails()
									    .getRelatedPlaylists().getUploads());
								} catch (Exception e) {
									e.printStackTrace();
								}
								//get published date of a youtube channel
								try {
									// The description field receives the channel's creation
									// timestamp as text.
									channelList.get(j).setDescription(item.getSnippet().getPublishedAt().toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								//get subscribers of a youtube channel
								try {
									channelList.get(j).setSubscriberCount(item.getStatistics().getSubscriberCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								//get banner image url of a given channel
								try {
									// Takes the mobile banner URL from the branding settings.
									channelList.get(j).setBannerUrl(item.getBrandingSettings()
									    .getImage().getBannerMobileImageUrl());
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
						}
					}

					return channelList;
				}
			}
		} catch (GoogleJsonResponseException e) {

		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}

		return channelList;
	}

	/**
	 * Lists a channel's playlists and keeps only those with a title whose medium thumbnail URL
	 * lacks no_thumbnail, then fills them through fillPlaylistDetails. It never calls initYouTube,
	 * so an instance must already exist.
	 */
	public ArrayList<ChannelEntity> getChannelPlaylists(String channelId, String apiKey){

		ArrayList<ChannelEntity> list = new ArrayList<ChannelEntity>();

		try {

			playlistsRequest = youTube.playlists().list("snippet");
			playlistsRequest.setKey(apiKey);

			playlistsRequest.setChannelId(channelId);

			playlistsRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			playlistsRequest.setMaxResults(20l);

			PlaylistListResponse playlistResponse = playlistsRequest.execute();
			//cache search results/playlist details
			this.playlistPageToken = playlistResponse.getNextPageToken();
			// Unlike the playlist-item calls, this writes the search total, and it shares
			// playlistPageToken with playlist-item paging.
			this.totalSearchResults = playlistResponse.getPageInfo().getTotalResults();

			// iterate playlist results
			List<Playlist> playlistitem =  playlistResponse.getItems();

			if (playlistitem!=null) {

				for (Playlist item : playlistitem){

					String output = item.getId();
					String channelTitle = "";

					// A failure here leaves the title empty, which later drops the entry.
					try {
					channelTitle = item.getSnippet().getTitle();
					} catch (Exception exception) {}
					
					String channelImageUrl="";

					// If the medium thumbnail is missing, the URL stays empty; an empty URL passes
					// the no_thumbnail check, so such playlists are kept.
					try {
						channelImageUrl = item.getSnippet().getThumbnails().getMedium().getUrl();
					} catch (Exception ee) {}

					try {
						ChannelEntity channelEntity = new ChannelEntity();
						channelEntity.setThumbnail(channelImageUrl);
						channelEntity.setTitle(channelTitle);
						channelEntity.setUrl(output);

						channelEntity.setType(2);
						
						if (!TextUtils.isEmpty(channelTitle) && !channelImageUrl.contains("no_thumbnail")) {
							list.add(channelEntity);
						}

					} catch (Exception e) {
						// An error while building an entry returns the entries so far, without the
						// detail lookup.
						e.printStackTrace();
						return list;
					}
				} 
				//fill advanced playlist details
				return fillPlaylistDetails(list, apiKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		return list;
	}

	public ArrayList<ChannelEntity> loadMoreChannelPlaylists(String apiKey) {

		ArrayList<ChannelEntity> list = new ArrayList<ChannelEntity>();
		// The last page has no next token; asking again without one would give the first page.
		if (playlistPageToken == null) {
			return list;
		}

		try {
			// Resends the stored channel-playlist request, so getChannelPlaylists must have run on
			// this instance first.
			playlistsRequest.setPageToken(playlistPageToken);

			PlaylistListResponse playlistResponse = playlistsRequest.execute();
			//cache search results/playlist details
			this.playlistPageToken = playlistResponse.getNextPageToken();
			this.totalSearchResults = playlistResponse.getPageInfo().getTotalResults();

			// iterate playlist results
			List<Playlist> playlistitem =  playlistResponse.getItems();

			if (playlistitem!=null) {

				for (Playlist item : playlistitem){

					String output = item.getId();
					String channelTitle = "";
					
					try {
					channelTitle = item.getSnippet().getTitle();
					} catch (Exception exception) {}
					
					String channelImageUrl="";

					try {
						channelImageUrl = item.getSnippet().getThumbnails().getMedium().getUrl();
					} catch (Exception ee) {}

					try {
						ChannelEntity channelEntity = new ChannelEntity();
						channelEntity.setThumbnail(channelImageUrl);
						channelEntity.setTitle(channelTitle);
						channelEntity.setUrl(output);

						channelEntity.setType(2);
						
						if (!TextUtils.isEmpty(channelTitle) && !channelImageUrl.contains("no_thumbnail")) {
							list.add(channelEntity);
						}

					} catch (Exception e) {
						e.printStackTrace();
						return list;
					}
				} 
				//fill advanced playlist details
				return fillPlaylistDetails(list, apiKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	//convert a video duration given by youtube Data API (PT#H#M#S) to HH:MM:SS and parse it
	public static int formatDuration(String dur) {

		// Builds a clock string from the H, M and S parts and hands it to
		// TimeFormat.parseDuration. For PT4M13S there is no H; minutes 4 become 04 and the text
		// between M and S gives 13, so the result is 04:13. For PT1H2S, hours become 01, 00 is
		// inserted for the missing minutes, and 2 between H and S becomes 02, so the result is
		// 01:00:02.
		String output = "";
		boolean isHour = false;
		boolean isMin = false;
		boolean isSec = false;

		String formatDuration = "";
		String hour = "";
		String min = "";
		String sec = "";

		// Which unit letters are present decides which delimiters bound each number; anything
		// before T, such as a day part, is not read.
		if (dur.contains("H")) {
			isHour = true;
		}
		if (dur.contains("M")) {
			isMin = true;
		}
		if (dur.contains("S")) {
			isSec = true;
		}

		if (isHour) {

			hour = dur.substring(dur.indexOf("T")+1, dur.indexOf("H"));
			// Only single digits are padded; longer values pass through unchanged.
			if (hour.length()==1) {
				hour = "0" + hour;
			}
			formatDuration = "" + hour + ":";
		}
		if (isMin) {

			if (isHour) {
				min = dur.substring(dur.indexOf("H")+1, dur.indexOf("M"));
			} else {
				min = dur.substring(dur.indexOf("T")+1, dur.indexOf("M"));
			}
			if (min.length()==1) {
				min = "0" + min;
			}

			formatDuration = formatDuration+min+":";
		} else {
			// Minutes always appear in the output, as 00 when absent, so the string has two parts
			// without hours and three with them.
			formatDuration = formatDuration+"00:";
		}

		if (isSec) {
			if (isHour) {
				if (isMin) {
					sec = dur.substring(dur.indexOf("M")+1, dur.indexOf("S"));
				} else {
					sec = dur.substring(dur.indexOf("H")+1, dur.indexOf("S"));
				}
			} else {
				if (isMin) {
					sec = dur.substring(dur.indexOf("M")+1, dur.indexOf("S"));
				} else {
					sec = dur.substring(dur.indexOf("T")+1, dur.indexOf("S"));	
				}
			}

			if (sec.length()==1) {
				sec = "0" + sec;
			}

			formatDuration = formatDuration+sec;
		} else {
			formatDuration = formatDuration+"00";
		}
		
		output = formatDuration;

		return TimeFormat.parseDuration(output);
	}
	
	//fetch comments for a give youtube video id
	public ArrayList<YoutubeComment> getVideoComments(String videoId, String apiKey) {
		
		// Fetches the first page of top-level comments for one video, newest first, as plain text,
		// 25 per page, and keeps the request and next token for loadMoreComments.
		ArrayList<YoutubeComment> videoComments = new ArrayList<YoutubeComment>();
		initYouTube();

		try {
			this.commentThreadsRequest = youTube.commentThreads().list("snippet").setVideoId(videoId)
			    .setTextFormat("plainText").setOrder("time").setMaxResults(maxResults);
			commentThreadsRequest.setKey(apiKey);

			CommentThreadListResponse response = this.commentThreadsRequest.execute();

			this.commentPageToken = response.getNextPageToken();
			
			List<CommentThread> video_comments = response.getItems();

			// An empty page only logs to standard output, and the method returns an empty list.
			if (video_comments.isEmpty()) {
			    System.out.println("Can't get video comments.");
			} else {

		        for (CommentThread commentThread : video_comments) {

		            // Only each thread's top-level comment is read; replies are not requested.
		            CommentSnippet snippet = commentThread.getSnippet()
		            		.getTopLevelComment().getSnippet();

		            YoutubeComment comment = new YoutubeComment();
		            // Appending an empty string turns a null field into the text null instead of
		            // throwing.
		            comment.setAuthorImageUrl(snippet.getAuthorProfileImageUrl()+"");
		            comment.setComment(snippet.getTextDisplay()+"");
		            comment.setUserName(snippet.getAuthorDisplayName()+"");
		            comment.setPublishedDate(snippet.getPublishedAt().toString());
		            videoComments.add(comment);
		        }
	    	}
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return videoComments;
	}
	
	//load the next page of comments of the current video
	public ArrayList<YoutubeComment> loadMoreComments() {
		
		ArrayList<YoutubeComment> videoComments = new ArrayList<YoutubeComment>();
		if (this.commentPageToken == null) {
			return videoComments;
		}

		try {
			// Needs getVideoComments to have run on this instance, since the stored request is
			// reused with only the page token changed.
			this.commentThreadsRequest.setPageToken(this.commentPageToken);
			
			CommentThreadListResponse response = this.commentThreadsRequest.execute();

			this.commentPageToken = response.getNextPageToken();

			List<CommentThread> video_comments = response.getItems();

			if (video_comments.isEmpty()) {
			    System.out.println("Can't get video comments.");
			} else {

		        for (CommentThread commentThread : video_comments) {

		            CommentSnippet snippet = commentThread.getSnippet()
		            		.getTopLevelComment().getSnippet();

		            YoutubeComment comment = new YoutubeComment();
		            comment.setAuthorImageUrl(snippet.getAuthorProfileImageUrl()+"");
		            comment.setComment(snippet.getTextDisplay()+"");
		            comment.setUserName(snippet.getAuthorDisplayName()+"");
		            comment.setPublishedDate(snippet.getPublishedAt().toString());
		            videoComments.add(comment);
		        }
	    	}
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return videoComments;
	}
	
	public static List<String> getSearchSuggestions(String query, String apiKey) {

        // Stays null if encoding fails before the list is created, so callers must handle null as
        // well as an empty or partial list.
        List<String> suggestions = null;

        try {
            // The query is URL-encoded as UTF-8, and query and key fill the two %s slots of the
            // suggestion URL.
            String url = String.format("http://suggestqueries.google.com/complete/" + 
            		"search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json", URLEncoder.encode(query, "UTF-8"), apiKey);
            String text = HttpUtil.fetchText(url);

            suggestions = new ArrayList<String>();

            //the suggestions are the first element of each entry in the second array
            JSONArray subArray = new JSONArray(text).getJSONArray(1);

            // The response is a JSON array whose element 1 is an array of entries; element 0 of
            // each entry is the suggestion text.
            for (int i = 0; i < subArray.length(); i++) {
                // Html.fromHtml turns HTML entities and tags in the text into plain characters.
                suggestions.add(Html.fromHtml(subArray.getJSONArray(i).getString(0)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //return the suggestions we've filled

        return suggestions;
	}
	
	/**
	 * Finds direct stream links for one video, first from the watch page and otherwise from a
	 * second info URL taken from preferences. It then keeps the first link found for each of the
	 * high, medium and low tiers.
	 */
	@SuppressLint("DefaultLocale")
	public static List<YoutubeVideo> getVideoStreams(Context c, 
			String youtubeVideoId, String youtubeQuality) {

		AppPreferences config = new AppPreferences(c);

		List<YoutubeVideo> videos = new ArrayList<>();

		// The page URL comes from a format string decoded by AppUtils, with the video id placed in
		// its %s slot.
		String pageUrl = String.format(AppUtils
				.decodeBase64Stripped("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), 
						youtubeVideoId);

		// config.getInfo supplies a prefix, and the video id is appended to it.
		String infoUrl = config.getInfo()+youtubeVideoId;
		
	    String urlPage = fetchPageSource(pageUrl);
        ArrayList<StreamLink> streamLinks = new ArrayList<StreamLink>();

        if (!TextUtils.isEmpty(urlPage)) {

            // The quality argument works as a text marker: when the watch page contains it, the
            // list after it is parsed directly; otherwise the info page is fetched and parsed in
            // its URL-encoded form.
            if (urlPage.contains(youtubeQuality)) {
                streamLinks = parseStreamList(urlPage, youtubeQuality);

            } else {
                String urlPageSource = HttpUtil.fetchText(infoUrl);
                streamLinks = parseEncodedStreamList(urlPageSource, youtubeQuality);

            }
        }
        // The parsers return null for null input and an empty list when the marker isn't found;
        // both cases lead to the empty result.
        if (streamLinks!=null && !streamLinks.isEmpty()) {

            String highQualityLink = "";
            String mediumQualityLink = "";
            String lowQualityLink = "";

            for (StreamLink videosLink : streamLinks) {
                // Within each tier the first link in list order wins, whether mp4 or 3gp, because
                // both branches test the same empty slot; the result therefore holds at most three
                // entries.
                if (TextUtils.isEmpty(highQualityLink) && videosLink.ext.toLowerCase().contains("mp4")
                        && videosLink.type.toLowerCase().contains("high")) {
                    highQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.High, videosLink.url));
                    }
                } else if (TextUtils.isEmpty(highQualityLink) && videosLink.ext.toLowerCase().contains("3gp")
                        && videosLink.type.toLowerCase().contains("high")) {
                    highQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.High, videosLink.url));
                    }
                } else if (TextUtils.isEmpty(mediumQualityLink) && videosLink.ext.toLowerCase().contains("mp4")
                        && videosLink.type.toLowerCase().contains("medium")) {
                    mediumQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.Medium, videosLink.url));
                    }
                } else if (TextUtils.isEmpty(mediumQualityLink) && videosLink.ext.toLowerCase().contains("3gp")
                        && videosLink.type.toLowerCase().contains("medium")) {
                    mediumQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.Medium, videosLink.url));
                    }
                } else if (TextUtils.isEmpty(lowQualityLink) && videosLink.ext.toLowerCase().contains("mp4")
                        && videosLink.type.toLowerCase().contains("low")) {
                    lowQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.Low, videosLink.url));
                    }
                } else if (TextUtils.isEmpty(lowQualityLink) && videosLink.ext.toLowerCase().contains("3gp")
                        && videosLink.type.toLowerCase().contains("low")) {
                    lowQualityLink = videosLink.url;

                    if (!TextUtils.isEmpty(videosLink.url)) {
                        videos.add(new YoutubeVideo(Quality.Low, videosLink.url));
                    }
                }
            }
            return videos;
        }
        else {
            return videos;
        }
	}

	/**
	 * Downloads a page with the Apache client and joins its lines without newlines; returns null
	 * on any failure.
	 */
	private static String fetchPageSource(String url) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		String result = null;

		try {

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();

			BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder buffer = new StringBuilder();
			String line = null;

			while ((line = input.readLine()) != null) {
				// The pattern is six literal characters: a backslash, then u0026, as they appear
				// in the page text. The doubled backslash keeps Java from reading it as a Unicode
				// escape.
				buffer.append(line.replace("\\u0026", "&"));
			}
			inputStream.close();

			return buffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Finds the quality marker, skips it plus four more characters, cuts at the first quote-comma
	 * pair, splits the rest on commas and parses each piece as one stream entry.
	 */
	public static ArrayList<StreamLink> parseStreamList(String stream, String quality) {
	    if ((stream == null)) {
	        return null;
	    }

	    ArrayList<StreamLink> links = new ArrayList<StreamLink>();

	    try {

	        stream.replaceAll("\\u0026", "&");

	        if (!TextUtils.isEmpty(stream)) {
	            int i = stream.indexOf(quality);
	            // A match at position 0 counts as not found, just like -1.
	            if (i > 0) {
	                // With a 10-character marker found at index 100, the list text starts at 100 +
	                // 10 + 4 = 114.
	                stream = stream.substring(i + quality.length() + 4);
	                int ii = stream.indexOf("\",");
	                // If no quote-comma follows, indexOf gives -1 and substring throws, which the
	                // catch turns into an empty list.
	                stream = stream.substring(0, ii);
	                if (!TextUtils.isEmpty(stream)) {

	                    String[] encodedUrlMap = stream.split(",");

	                    if (encodedUrlMap != null && encodedUrlMap.length > 0) {
	                        for (String encodedStreamLink : encodedUrlMap) {
	                            StreamLink streamLink = parseStreamEntry(encodedStreamLink);
	                            
	                            // Entries without a URL are dropped, as are entries whose parsing
	                            // failed.
	                            if (streamLink!= null && !TextUtils.isEmpty(streamLink.url)) {
	                            	links.add(streamLink);
	                            }
	                        }
	                    }
	                }

	            }
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return links;
	}

	/**
	 * Splits one entry on &, URL-decodes each fragment, and treats a fragment containing http as
	 * URL text and any other fragment as a format or quality hint. For example, fragments
	 * type=video/mp4, quality=medium and url=http... give ext mp4, type medium and a URL beginning
	 * at http.
	 */
	private static StreamLink parseStreamEntry(String encodedStreamLink) {
	    try {
	        StreamLink sk = new StreamLink("","","");
	        String[] encodedUrlsFragments = encodedStreamLink.split("&");

	        if (encodedUrlsFragments != null && encodedUrlsFragments.length > 0) {
	            for (int i = 0; i < encodedUrlsFragments.length; i++) {
	                encodedUrlsFragments[i] = URLDecoder.decode(encodedUrlsFragments[i], "UTF-8");

	                if (!TextUtils.isEmpty(encodedUrlsFragments[i])) {
	                    if (encodedUrlsFragments[i].contains("http")) {
	                        encodedUrlsFragments[i] = encodedUrlsFragments[i].substring(encodedUrlsFragments[i].indexOf("http"));
	                        // The URL is prepended, so when two fragments contain http, the later
	                        // one ends up in front of the earlier one.
	                        sk.url = encodedUrlsFragments[i] + sk.url;
	                    } else {
	                        // The checks form a single chain, so a fragment naming both a
	                        // container and a quality sets only the container; ext and type must
	                        // come from separate fragments.
	                        if (encodedUrlsFragments[i].contains("mp4")) {
	                            sk.ext = "mp4";
	                        } else if (encodedUrlsFragments[i].contains("3gp")) {
	                            sk.ext = "3gp";
	                        } else if (encodedUrlsFragments[i].contains("hd") || encodedUrlsFragments[i].contains("high")) {
	                            sk.type = "high";
	                        } else if (encodedUrlsFragments[i].contains("medium")) {
	                            sk.type = "medium";
	                        } else if (encodedUrlsFragments[i].contains("low") || encodedUrlsFragments[i].contains("small")) {
	                            sk.type = "low";
	                        }
	                    }
	                }
	            }
	        }
	        return sk;

	    } catch (Exception e) {
	        e.printStackTrace();
	        // A decoding error yields null, which parseStreamList skips.
	        return null;
	    }
	}

	/**
	 * A plain holder that the entry parsers fill field by field; an empty string means the value
	 * wasn't found. getVideoStreams lowercases ext and type before matching.
	 */
	static class StreamLink {
	    public String type = "";
	    public String ext = "";
	    public String url = "";

	    StreamLink(String ext, String type, String url) {
	        this.ext = ext;
	        this.type = type;
	        this.url = url;
	    }

	    @Override
	    public String toString() {
	        return "Video [ext=" + ext + ", type=" + type + ", url=" + url + "]";
	    }
	}

	/**
	 * Handles URL-encoded text: skips the marker and one more character, ends at the first & and
	 * splits on %2C. Each piece has %26 turned into & before parsing, so it splits like the plain
	 * form.
	 */
	public static ArrayList<StreamLink> parseEncodedStreamList(String stream, String quality) {
	    if ((stream == null)) {
	        return null;
	    }

	    ArrayList<StreamLink> links = new ArrayList<StreamLink>();

	    try {

	        if (!TextUtils.isEmpty(stream)) {
	            int i = stream.indexOf(quality);
	            if (i > 0) {
	                stream = stream.substring(i + quality.length() + 1);
	                // An & at position 0 doesn't end the value, so the whole remainder is kept.
	                if (stream.indexOf("&")>0) {
	                    int ii = stream.indexOf("&");
	                    stream = stream.substring(0, ii);
	                }

	                if (!TextUtils.isEmpty(stream)) {

	                    String[] encodedUrlMap = stream.split("%2C");

	                    if (encodedUrlMap != null && encodedUrlMap.length > 0) {
	                        for (String encodedStreamLink : encodedUrlMap) {
	                            StreamLink streamLink = parseEncodedStreamEntry(encodedStreamLink.replace("%26", "&"));

	                            if (streamLink!= null && !TextUtils.isEmpty(streamLink.url)) {
	                                links.add(streamLink);
	                            }
	                        }
	                    }
	                }

	            }
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return links;
	}

	/**
	 * Unlike parseStreamEntry, only the last http fragment is kept as the URL, and it is decoded a
	 * second time.
	 */
	private static StreamLink parseEncodedStreamEntry(String encodedStreamLink) {
	    try {
	        StreamLink sk = new StreamLink("","","");
	        String[] encodedUrlsFragments = encodedStreamLink.split("&");
	        if (encodedUrlsFragments != null && encodedUrlsFragments.length > 0) {
	            for (int i = 0; i < encodedUrlsFragments.length; i++) {
	                encodedUrlsFragments[i] = URLDecoder.decode(encodedUrlsFragments[i], "UTF-8");

	                if (!TextUtils.isEmpty(encodedUrlsFragments[i])) {
	                    if (encodedUrlsFragments[i].contains("http")) {
	                        sk.url = encodedUrlsFragments[i].substring(encodedUrlsFragments[i].indexOf("http"));
	                        // The second decode resolves escapes that remain after the
	                        // fragment-level decode.
	                        sk.url = URLDecoder.decode(sk.url, "UTF-8");
	                    } else {
	                        if (encodedUrlsFragments[i].contains("mp4")) {
	                            sk.ext = "mp4";
	                        } else if (encodedUrlsFragments[i].contains("3gp")) {
	                            sk.ext = "3gp";
	                        } else if (encodedUrlsFragments[i].contains("hd") || encodedUrlsFragments[i].contains("high")) {
	                            sk.type = "high";
	                        } else if (encodedUrlsFragments[i].contains("medium")) {
	                            sk.type = "medium";
	                        } else if (encodedUrlsFragments[i].contains("low") || encodedUrlsFragments[i].contains("small")) {
	                            sk.type = "low";
	                        }
	                    }
	                }
	            }
	        }
	        return sk;

	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * Cuts the text after the quality marker from the watch page, or from the info URL when the
	 * page lacks the marker. It posts that text as the content form field to one of two service
	 * URLs and reads hd and sd links from the JSON reply.
	 */
	public static List<YoutubeVideo> getStreamsFromServer(Context c, 
			String youtubeVideoId, String youtubeQuality) {

		AppPreferences config = new AppPreferences(c);
		List<YoutubeVideo> videos = new ArrayList<>();
		
		String content = "";
		
		try {
		
			String pageUrl = String.format(AppUtils
				.decodeBase64Stripped("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), 
						youtubeVideoId);
			
	    	String urlPage = HttpUtil.fetchText(pageUrl);
	    	
	    	String urlLinkStream = "";
	    	
	    	if (urlPage.contains(youtubeQuality)) {
	    		// Same cut as parseStreamList: marker length plus four, ending at the first
	    		// quote-comma when one follows; without one, the whole remainder is posted.
	    		content = urlPage.substring(urlPage
	    				.indexOf(youtubeQuality)+youtubeQuality.length()+4);
	    		if (content.indexOf("\",")>0) {
	    			content = content.substring(0, content.indexOf("\","));
		    	 }
	    		
	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    		params.add(new BasicNameValuePair("content", content));

	    		// Watch-page cuts and info-page cuts go to different endpoints in ServiceUrls.
	    		urlLinkStream = HttpUtil.postForm(ServiceUrls.pageStreamLinksUrl, params);
	    		
	    		Log.e("HelperSearchingVideo", "getLinkStreamFromServer()----> content YOUTUBE_PRE_URL_LINK: "+content);
	    	} else {
	    		
	    		// The info URL is the same prefix plus id that getVideoStreams uses.
	    		String urlPageSource = HttpUtil.fetchText(config.getInfo()+youtubeVideoId);
	    		
	    		content = urlPageSource.substring(urlPageSource
	    				.indexOf(youtubeQuality)+youtubeQuality.length()+4);
	    		if (content.indexOf("\",")>0) {
	    			content = content.substring(0, content.indexOf("\","));
		    	 }
	    		
	    		Log.e("HelperSearchingVideo", "getLinkStreamFromServer()----> content YOUTUBE_PRE_URL_LINK_NEW: "+content);

	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    		params.add(new BasicNameValuePair("content", content));

	    		urlLinkStream = HttpUtil.postForm(ServiceUrls.infoStreamLinksUrl, params);
	    	}

			if (!TextUtils.isEmpty(urlLinkStream)) {
				JSONObject jsonObject = new JSONObject(urlLinkStream);
				// getString throws if either key is absent, and the method then returns an empty
				// list.
				String urlHd = jsonObject.getString("hd");
				String urlSd = jsonObject.getString("sd");
				
				// Values shorter than eight characters are blanked; unlike getVideoStreams, all
				// three entries are added even when their URLs are empty.
				if (urlHd.length()<8) {
					urlHd = "";
				}
				
				if (urlSd.length()<8) {
					urlSd = "";
				}
				
				Log.e("HelperSearchingVideo", "getLinkStreamFromServer()---->urlHd : "+urlHd);
				Log.e("HelperSearchingVideo", "getLinkStreamFromServer()---->urlSd : "+urlSd);

				// High gets the hd link, while Medium and Low both get the sd link.
				videos.add(new YoutubeVideo(Quality.High, urlHd));
				videos.add(new YoutubeVideo(Quality.Medium, urlSd));
				videos.add(new YoutubeVideo(Quality.Low, urlSd));
			}

			
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return videos;
	}
	
	/**
	 * Looks for a file named after the video id with .mp4 in VideosCacher under external storage
	 * and records the result on the entity: cache state 1 with that path, or 0 with an empty path.
	 */
	public static boolean checkLocalCache(VideoEntity videoEntity) {
		
		boolean isDownloaded = false;
		
		File externalCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/");
		String downloadedFile = "";
		
		downloadedFile = externalCacheDir.getAbsolutePath() + "/"+videoEntity.getVideoId()+".mp4";

		File localF = new File(downloadedFile);
		
		String offFile = "";
		if (localF.exists()) {
			isDownloaded = true;
		
			offFile = downloadedFile;
			videoEntity.setCachePath(offFile);
			videoEntity.setCacheState(1);
		} else {
			offFile = "";
			videoEntity.setCachePath(offFile);
			videoEntity.setCacheState(0);
		}

		return isDownloaded;
	}
	
	/**
	 * Completes one entity with description, channel, publish time, likes, channel subscribers and
	 * thumbnail, and category name. It uses three calls in order (videos, then channels, then
	 * video categories), each keyed through ApiKeyProvider.
	 */
	public VideoEntity loadVideoDetails(Context context, VideoEntity videoEntity) {

		try {
			initYouTube();
			
			YouTube.Videos.List videos = youTube.videos().list(
					"id,snippet,statistics");
			videos.setKey(ApiKeyProvider.getApiKey(context));

			String ids = videoEntity.getVideoId();

			videos.setId(ids);
			// Only snippet and statistics are returned, since the entity's id is already known.
			videos.setFields("items(snippet,statistics)");
			videos.setMaxResults(20L);

			VideoListResponse videoListResponse = videos.execute();

			List<Video> videoResults = videoListResponse.getItems();

			if (videoResults != null) {

				if (videoResults.size() > 0) {

					// Only the first item is used; a single id gives at most one.
					Video video = videoResults.get(0);

					try {
						videoEntity.setDescription(video.getSnippet().getDescription());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						videoEntity.setChannelTitle(video.getSnippet().getChannelTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						videoEntity.setChannelId(video.getSnippet().getChannelId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						videoEntity.setPublishedAt(video.getSnippet().getPublishedAt()
								.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						videoEntity.setLikeCount(video.getStatistics().getLikeCount()
								.longValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						videoEntity.setDislikeCount(video.getStatistics().getDislikeCount()
								.longValue());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch subscriber count and thumbnail of the video's channel
					ChannelListResponse channelResponse = youTube.channels().list("snippet,statistics")
				            .setId(video.getSnippet().getChannelId())
				            .setKey(ApiKeyProvider.getApiKey(context))
				            .execute();

					// A failure in this channel call, or in the category call after it, is caught
					// by the outer handlers, but fields already set above stay on the entity.
					if (channelResponse!=null){
						if (channelResponse.getItems() != null && channelResponse.getItems().size()>0) {
							List<Channel> channels = channelResponse.getItems();
							Channel channelItem = channels.get(0);
							
							try {
								videoEntity.setSubscriberCount(channelItem.getStatistics().getSubscriberCount().longValue());
							} catch (Exception e) {}
							
							try {
								// Uses the high thumbnail here, not the medium-first choice made
								// elsewhere; failures are ignored without logging.
								videoEntity.setChannelThumbnailUrl(channelItem.getSnippet().getThumbnails().getHigh().getUrl());
							} catch (Exception e) {}
						}
					}
						
					VideoCategoryListResponse videoCategoriesResponse = youTube.videoCategories()
							.list("snippet")
							.setId(video.getSnippet().getCategoryId())
							.setKey(ApiKeyProvider.getApiKey(context)).execute();
					if (videoCategoriesResponse!=null) {
						try {
							// An empty category list throws inside the try and leaves the category
							// unset.
							VideoCategory videoCategory = videoCategoriesResponse.getItems().get(0);
							videoEntity.setCategory(videoCategory.getSnippet().getTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (GoogleJsonResponseException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Throwable t) {

			t.printStackTrace();
		}

		// The same entity object is returned in every case, filled as far as the calls got.
		return videoEntity;
	}

	/**
	 * Searches one fixed channel's sections for the first multipleChannels section with a fixed
	 * title, fetches that section's channel ids, and resolves them to GenreItem entries through
	 * getChannelsByIds.
	 */
	public ArrayList<GenreItem> getGenreChannels() {
		
		initYouTube();
		
		List<String> channelIds = new ArrayList<String>();
		
		String genreSectionId = null;

		try {
		    this.channelSectionsRequest = youTube.channelSections().list("snippet");
		    this.channelSectionsRequest.setKey(ApiKeyProvider.getApiKey(appContext));

		    // Fixed channel id whose sections are searched.
		    this.channelSectionsRequest.setChannelId("UC-9-kyTW8ZkZNDHQJ6FgpwQ");

		    ChannelSectionListResponse channelResponse = this.channelSectionsRequest.execute();
		    
		    List<ChannelSection> channelSectionList = channelResponse.getItems();
		    
		    if (channelSectionList.size()>0) {
		    	for (int i = 0; i < channelSectionList.size(); i++) {
		    		
		    		if (channelSectionList.get(i).getSnippet().getType()
		    				.equals("multipleChannels")) {
		    			
		    			if (channelSectionList.get(i).getSnippet().getTitle()
		    					.equals("Music Genres")) {
		    				genreSectionId = channelSectionList.get(i).getId();
		    				break;
		    			}
		    		}
		    	}
		    }
		    
		    // If no section matched, channelIds stays the empty list, and getChannelsByIds still
		    // runs with no ids.
		    if (!TextUtils.isEmpty(genreSectionId)) {

		    	// A second request is needed because the first asked only for snippets, which lack
		    	// the channel list in contentDetails.
		    	this.channelSectionsRequest = youTube.channelSections().list("contentDetails");
			    this.channelSectionsRequest.setKey(ApiKeyProvider.getApiKey(appContext));

			    this.channelSectionsRequest.setId(genreSectionId);
			    
			    ChannelSectionListResponse channelSectionResponse = this.channelSectionsRequest.execute();
			    
			    List<ChannelSection> channelDetailList = channelSectionResponse.getItems();
			    
			    if (channelDetailList.size()>0) {
			    	channelIds = channelDetailList.get(0).getContentDetails().getChannels();
			    }
			    
		    }
		    
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		return getChannelsByIds(channelIds);
	}
	
	/**
	 * Splits the ids into batches of 30 and joins the results of one fetchChannelBatch per batch;
	 * 30 ids or fewer go in a single call.
	 */
	public ArrayList<GenreItem> getChannelsByIds(List<String> ids) {
		
		//fetch channel details in batches of 30 ids
		int channelSize = ids.size();

		if (channelSize>30) {
			
			ArrayList<GenreItem> genreList = new ArrayList<GenreItem>();
			
			int processCount = 1;
			
			int setIncrement = 0;
			
			// The batch count is the ceiling of size over 30: 65 ids give 65/30 = 2, and since
			// 2*30 = 60 < 65 it rises to 3, covering ids 0-29, 30-59 and 60-64.
			int finalNumber = channelSize/30;
			
			if ((finalNumber*30)<channelSize) {
				finalNumber = finalNumber+1;
			}
			
			for (int k = 0; k < finalNumber; k++) {
				
				ArrayList<String> idsList = new ArrayList<String>();
				// setIncrement carries over between batches, and the loop stops at the boundary
				// processCount*30 or at the end of the list. The do-while adds at least one id per
				// batch, and the ceiling count ensures that id exists.
				do {
					
					idsList.add(ids.get(setIncrement));
					
					setIncrement = setIncrement + 1;
					
				} while (setIncrement<(processCount*30) && setIncrement<ids.size());
				
				processCount = processCount+1;
					
				genreList.addAll(fetchChannelBatch(idsList));
				
			}
			
			return genreList;
		} else {
			return fetchChannelBatch(ids);
		}
	}
	
	/**
	 * Turns a batch of channel ids into new GenreItems with thumbnail, id and title, in the order
	 * the service returns them, instead of matching existing entries as fillChannelDetails does.
	 */
	public ArrayList<GenreItem> fetchChannelBatch(List<String> channelIds) {
		
		ArrayList<GenreItem> channelList = new ArrayList<GenreItem>();
		//fetch details of the given channels
		try {
			initYouTube();

			YouTube.Channels.List requestYT = youTube.channels().list("id,snippet,statistics,contentDetails");
			requestYT.setKey(ApiKeyProvider.getApiKey(appContext));

			String ids = "";

			for (int i = 0; i < channelIds.size(); i++) {
				ids += channelIds.get(i) + ",";
			}

			requestYT.setId(ids);
			requestYT.setFields("items(id,snippet,statistics,contentDetails)");
			requestYT.setMaxResults(20L);

			ChannelListResponse chResults = requestYT.execute();

			List<Channel> channels = chResults.getItems();

			if (channels!=null) {

				if (channels.size()>0) {

					for (int i = 0; i < channels.size(); i++) {

						Channel item = channels.get(i);
						
						GenreItem genre = new GenreItem();
						
						try {
							// Uses the medium thumbnail first and the default one as fallback; if
							// the fallback also throws, the batch ends and the items built so far
							// are returned.
							genre.setImageUrl(item.getSnippet().getThumbnails().getMedium().getUrl());
						} catch (Exception e) {
							genre.setImageUrl(item.getSnippet().getThumbnails().getDefault().getUrl());
							e.printStackTrace();
						}
						try {
							genre.setUrl(item.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							genre.setName(item.getSnippet().getTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Added even when the id or title couldn't be read.
						channelList.add(genre);
					}
				}
			}

		} catch (GoogleJsonResponseException e) {

		    System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
			    + e.getDetails().getMessage());
		} catch (IOException e) {

		    System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {

		    t.printStackTrace();
		}
		
		return channelList;
	}
	
}
