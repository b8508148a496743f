/*
 * Wraps the YouTube Data API for account actions: subscribing and unsubscribing, finding a
 * channel's subscription id, posting a top-level comment, and reading or toggling a video's like
 * and dislike rating. Each action first calls rebuildClient, which builds the service from the
 * stored connection state. A token saved after construction is therefore picked up on the next
 * call. Each method blocks on network requests and catches failures, reporting them as a false
 * return or by leaving the VideoEntity as it was.
 */
package unnamed;

import android.content.Context;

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
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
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
import java.util.List;

public class YouTubeApiClient {   
	
    private YouTube youtube;
    private Context context;
    AppPreferences accountStore;
    
   final HttpTransport transport = AndroidHttp.newCompatibleTransport();
   final JsonFactory jsonFactory = new GsonFactory();
   private String pageToken = "";
   private int pageSize = 0;
   
   public int pageIndex = 0;
   
   public YouTubeApiClient(Context context)
   {
	   this.context = context;
	   accountStore = new AppPreferences(context);
	   rebuildClient() ;
   }
   

	public void rebuildClient() {
		if (accountStore.isConnected()) {
			// The bearer access method sends the stored token as an Authorization header on every
			// request.
			Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
					.setAccessToken(accountStore.getAccessToken());
			
			youtube = new YouTube.Builder(transport, jsonFactory, credential)
					.setApplicationName("MusicVideoTube").build();
		} else {
			// The initializer adds nothing to requests, so signed-out calls go without
			// credentials.
			youtube = new YouTube.Builder(transport, jsonFactory, (new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			})).setApplicationName("MusicTube").build();
		}
	}       

    
    public boolean subscribe(VideoEntity video) {   
    	
    	rebuildClient();
    	
		boolean result = false;    	
		try {
		    ResourceId resourceId = new ResourceId();
		    // The target channel is taken from the video, with the resource kind fixed to a
		    // channel.
		    resourceId.setChannelId(video.getChannelId());
		    resourceId.setKind("youtube#channel");
	
		    SubscriptionSnippet snippet = new SubscriptionSnippet();
		    snippet.setResourceId(resourceId);
		
		    Subscription subscription = new Subscription();
		    subscription.setSnippet(snippet);
		    
			YouTube.Subscriptions.Insert RequestInsert = this.youtube.subscriptions().insert("snippet,contentDetails", subscription);
			Subscription response = RequestInsert.execute();
			
			if(response != null)
			{
				try {
					// The new subscription id is stored on the video even before the channel check
					// below; unsubscribe later needs that id.
					video.setSubscriptionId(response.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Success requires the returned channel to match the requested one; otherwise the
				// method falls through to return false.
				if(response.getSnippet().getResourceId().getChannelId().equals(video.getChannelId()))
				{
					return true;
				}
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			String err = ""+e.getMessage();
			// A duplicate-subscription error counts as success, since the user is already
			// subscribed.
			if(err.contains("subscriptionDuplicate"))
			{
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
    }

 // Unsubscribe, send subscriptionId
	public boolean unsubscribe(String subscriptionId) {
		rebuildClient();

		boolean result = false;
		try {
			// Any exception means failure; reaching the next line means the delete went through.
			this.youtube.subscriptions().delete(subscriptionId).execute();
			result = true;
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return result;
	}
	
	 
	 public boolean fetchSubscriptionIds(VideoEntity video) {
		 rebuildClient();
			 
			 try {
					YouTube.Subscriptions.List subsRequestList;
					// The request lists the authenticated user's subscriptions (mine) limited to
					// the video's channel. If several come back, the loop leaves the last id on
					// the video.
					subsRequestList = this.youtube.subscriptions().list("snippet");
					subsRequestList.setForChannelId(video.getChannelId());
					subsRequestList.setMine(true);
					
					SubscriptionListResponse response = subsRequestList.execute();
					
					if(response==null)
						return false;
					
					// If the item list is missing, the exception is caught below and the method
					// returns false.
					if(response.getItems().size()> 0)
					{
			
					 for (Subscription subscription : response.getItems()) {
						 try {
							 video.setSubscriptionId(subscription.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					 }
					 return true;
					}
					else
						return false;
			 } catch (Exception e) {
					e.printStackTrace();
					return false;
			 }
	 }
    
    //COMMENT
    public boolean postComment(String videoId, String content)
    {
    	
    	rebuildClient();
    	
		boolean success = false;
		try {
			
			CommentSnippet commentSnippet = new CommentSnippet();
			commentSnippet.setTextOriginal(content);
			
			Comment	comment = new Comment();
			comment.setSnippet(commentSnippet);
			
			CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
			commentThreadSnippet.setTopLevelComment(comment);
			commentThreadSnippet.setVideoId(videoId);

			CommentThread commentThread = new CommentThread();
			commentThread.setSnippet(commentThreadSnippet);
			
			YouTube.CommentThreads.Insert commentThreadsRequest = this.youtube.commentThreads().insert("snippet", commentThread);
			
			CommentThread response = commentThreadsRequest.execute();
			
			
			// The echoed top-level comment's text is what decides success.
			CommentSnippet result = response.getSnippet().getTopLevelComment().getSnippet();
			
			try {
				// The 2-second pause comes after the comment is already posted, and only delays
				// the return.
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Success means the server echoed the same text after surrounding whitespace is
			// trimmed on both sides.
			if(result.getTextOriginal().trim().equals(content.trim()))
				success = true;
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return success;
		
    }
    
    
    
  //GET RATING INFO, LIKE & DISLIKE STATUS
    public void fetchRating(VideoEntity video) {   	
    	rebuildClient();
    	
		try {			
			VideoGetRatingResponse feedResponse = youtube.videos().getRating(video.getVideoId()).execute();
			
			if (feedResponse == null) {
				return ;
			}

		 // If several ratings come back, the last one is stored on the video.
		 if (feedResponse.getItems().size() > 0) {
			 for (VideoRating videoRating : feedResponse.getItems()) {
				 video.setRating(videoRating.getRating());
			 }
		 }
		 return ;
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}
    }

    
  //RATE LIKE, NEUTRAL (NONE), DISLIKE     
	public boolean toggleLike(VideoEntity video) {
		rebuildClient();
		
		// The like count is adjusted locally; the server is asked only for the dislike count.
		long like = 0;
		like = video.getLikeCount();
		String rating = "";
		
		// The changes are none→like (+1), dislike→like (+1) and like→none (−1). For example, a
		// count of 10 with rating "dislike" becomes "like" with 11.
		if(video.getRating().equals("none"))
		{
			rating = "like";
			like+=1;
		}
		else if(video.getRating().equals("dislike"))
		{
			rating = "like";
			like+=1;
		}
		else if(video.getRating().equals("like"))
		{
			rating = "none";
			like-=1;
		}
			
		boolean result = false;
		try {			
			YouTube.Videos.Rate rateVideoRequest=this.youtube.videos().rate(video.getVideoId(), rating);
			rateVideoRequest.execute();
			
			YouTube.Videos.List listVideosRequest = this.youtube.videos().list("statistics");
			listVideosRequest.setId(video.getVideoId());
			
			VideoListResponse listVideosResponse = listVideosRequest.execute();
			List<Video> listResponse = listVideosResponse.getItems();
			
			// Local state changes only if the list call returns the video. With no items, the
			// method still returns true and the video is left unchanged.
			for (Video v : listResponse) {
				video.setRating(rating);
				video.setLikeCount(like);
				if (v.getStatistics().getDislikeCount() != null)
					video.setDislikeCount((long) v.getStatistics().getDislikeCount().intValue());
			}
			 
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}	

	
	
	
	public boolean toggleDislike(VideoEntity video) {
		rebuildClient();
		
		long like = 0;
		like = video.getLikeCount();
		String rating = "";
		
		// The changes are none→dislike, dislike→none and like→dislike, with only the last changing
		// the like count. For example, a count of 10 with rating "like" becomes "dislike" with 9.
		if(video.getRating().equals("none"))
		{
			rating = "dislike";
		}
		else if(video.getRating().equals("dislike"))
		{
			rating = "none";
		}
		else if(video.getRating().equals("like"))
		{
			rating = "dislike";
			like-=1;
		}

		boolean result = false;
		try {			
			YouTube.Videos.Rate rateVideoRequest=this.youtube.videos().rate(video.getVideoId(), rating);
			rateVideoRequest.execute();
			
			YouTube.Videos.List listVideosRequest = this.youtube.videos().list("statistics");
			listVideosRequest.setId(video.getVideoId());
			
			VideoListResponse listVideosResponse = listVideosRequest.execute();
			List<Video> listResponse = listVideosResponse.getItems();
			
			// The dislike count is refreshed from the server statistics when present.
			for (Video v : listResponse) {
				video.setRating(rating);
				video.setLikeCount(like);
				if (v.getStatistics().getDislikeCount() != null)
					video.setDislikeCount((long) v.getStatistics().getDislikeCount().intValue());
			}
			 
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}    
    
    
 
}
