/*
 * Static helpers for an Android video app. They cover network checks, marker-stripped Base64
 * decoding, and filling a VideoEntity with stream URLs fetched through YouTubeHelper. They also
 * handle time and text formatting, intents for viewing, sharing and playlist broadcasts, and
 * receiver registration. The class has no fields, so each call works only on its arguments, the
 * Context and preferences read during that call. The stream loaders must run before getStreamUrl,
 * which reads the SD and HD URLs they set on the entity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.teltator.tools.allmusicvideo.Manifest;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUtils {
	
	/**
	 * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED. A missing
	 * ConnectivityManager, a null array or no connected entry gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						isConnected = true;
						return isConnected;
					}
			}
		}
		return isConnected;
	}
	
	/**
	 * Strips the marker, then decodes standard Base64 as UTF-8. Any exception is printed and "" is
	 * returned; this includes invalid Base64 and a null input, which makes removeMarker throw.
	 */
	public static String decodeBase64(String input) {
		String output = "";
		try {
			input = removeMarker(input);
			output = new String(Base64.decode(input, Base64.DEFAULT), "UTF-8");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return output;
	}
	
	/**
	 * replaceAll treats the marker as a regular expression; it has no special characters, so every
	 * literal occurrence is removed.
	 */
	public static String removeMarker(String input) {
		String output = input.replaceAll("Wa8S", "");
		return output;
	}
	
	/**
	 * Same steps and same result as decodeBase64.
	 */
	public static String decodeBase64Stripped(String input) {
		String output = "";
		try {
			input = removeMarker(input);
			output = new String(Base64.decode(input, Base64.DEFAULT), "UTF-8");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return output;
	}

	/**
	 * Starts an ACTION_VIEW activity for the parsed URL with no extra intent flags.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
	
	/**
	 * Fills the entity's HD and SD URLs from a stream list. With parser mode 0 in preferences it
	 * parses locally; otherwise it asks the server once. Returns true only when the final list
	 * holds at least one stream. An empty or null video id returns false and leaves the entity
	 * untouched.
	 */
	public static boolean loadStreamsWithRetry(Context context, VideoEntity entity) {
		boolean loaded = false;
		AppPreferences prefs = new AppPreferences(context);
		String videoId = entity.getVideoId();
		List<YoutubeVideo> youtubeVideos = null;
		if (!TextUtils.isEmpty(videoId)) {
			if (prefs.getParserOnline() == 0) {
				// At most two local attempts; the loop breaks on the first non-empty list, so a
				// second call happens only after an empty result.
				for (int i = 0; i < 2; i++) {
					youtubeVideos = YouTubeHelper.getVideoStreams(context, videoId, prefs.getSeparator());
					if (youtubeVideos.size() > 0) {
						break;
					}
				}
			} else {
				youtubeVideos = YouTubeHelper.getStreamsFromServer(context, videoId, prefs.getSeparator());
			}
	
			// A Medium stream takes priority over Low for setSdUrl, but a Low stream seen
			// before the Medium one is overwritten only once that Medium stream arrives.
			boolean mediumFound = false;
			for (YoutubeVideo video : youtubeVideos) {
				// With several High streams, the last one seen wins. For example, qualities [Low,
				// Medium, Low, High] set SD to the Low URL, then to the Medium URL, skip the
				// second Low, and finally set HD.
				if (video.getVideoQuality() == YouTubeHelper.Quality.High) {
					entity.setHdUrl(video.getStreamingUrl());
				} else if (video.getVideoQuality() == YouTubeHelper.Quality.Medium) {
					mediumFound = true;
					entity.setSdUrl(video.getStreamingUrl());
				} else if (video.getVideoQuality() == YouTubeHelper.Quality.Low && !mediumFound) {
					entity.setSdUrl(video.getStreamingUrl());
				}
			}
	
			// Success depends on the list size, not on whether a URL was actually set on the
			// entity.
			if (youtubeVideos != null && youtubeVideos.size() > 0) {
				loaded = true;
			}
		}
		return loaded;
	}
	
	/**
	 * Same URL selection and result as loadStreamsWithRetry, but always one server request,
	 * whatever the parser preference says.
	 */
	public static boolean loadStreams(Context context, VideoEntity entity) {
		boolean loaded = false;
		AppPreferences prefs = new AppPreferences(context);
		String videoId = entity.getVideoId();
		List<YoutubeVideo> youtubeVideos = null;
		if (!TextUtils.isEmpty(videoId)) {
			youtubeVideos = YouTubeHelper.getStreamsFromServer(context, videoId, prefs.getSeparator());
	
			boolean mediumFound = false;
			for (YoutubeVideo video : youtubeVideos) {
				if (video.getVideoQuality() == YouTubeHelper.Quality.High) {
					entity.setHdUrl(video.getStreamingUrl());
				} else if (video.getVideoQuality() == YouTubeHelper.Quality.Medium) {
					mediumFound = true;
					entity.setSdUrl(video.getStreamingUrl());
				} else if (video.getVideoQuality() == YouTubeHelper.Quality.Low && !mediumFound) {
					entity.setSdUrl(video.getStreamingUrl());
				}
			}
	
			if (youtubeVideos != null && youtubeVideos.size() > 0) {
				loaded = true;
			}
		}
		return loaded;
	}
	
	/**
	 * Prefers the SD URL. When SD is null or empty it returns the HD URL, which may itself be
	 * empty or null.
	 */
	public static String getStreamUrl(VideoEntity entity) {
		String streamUrl = "";
		if (!TextUtils.isEmpty(entity.getSdUrl())) {
			streamUrl = entity.getSdUrl();
		} else {
			streamUrl = entity.getHdUrl();
		}
		return streamUrl;
	}
	
	/**
	 * Deletes only if the path exists; the result of delete is not checked, so a failed delete
	 * goes unreported.
	 */
	public static void deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns one comma-separated entry chosen at random; the loop body returns, so it runs at
	 * most once. "a,b,c" yields each entry with equal chance. A single-entry input such as "a" or
	 * "" comes back unchanged, as does "a," because the trailing empty field is dropped by split.
	 * Entries are not trimmed, so "a, b" can yield " b".
	 */
	public static String pickRandom(String list) {
		String[] entries = list.split(",");		

		while (entries.length > 1){
			Random random = new Random();
			int index = random.nextInt(entries.length);	
			return entries[index];
		}
		return list;
	}

	/**
	 * Checks only that <videoId>.mp4 exists in the VideosCacher folder under external storage, not
	 * its size or content.
	 */
	public static boolean hasCachedVideo(VideoEntity videoEntity) {
	    File sdCardRoot = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/");
	    String path = sdCardRoot.getAbsolutePath() + "/" + videoEntity.getVideoId() + ".mp4";
	    File file = new File(path);
	    return file.exists();
    }

	/**
	 * Toast.makeText needs a thread with a Looper, normally the main thread.
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
	
	public static String stripGmail(String email){
		String id = "";
		String[] split = email.split("@gmail");
		if (split.length > 0) {
			id = split[0];
		}
		return id;
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name; an identifier of 0 means not
	 * found and gives 0.
	 */
	public static int getStatusBarHeight(Context context) {
	    int result = 0;
	    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}

	/**
	 * The cast means a Context that is not an Activity throws ClassCastException; the width is in
	 * pixels.
	 */
	public static int getScreenWidth(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	}
	
	/**
	 * Same Activity cast requirement as getScreenWidth; the height is in pixels.
	 */
	public static int getScreenHeight(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
	}
	
	/**
	 * Multiplies before dividing, so 1920 gives 1080 and 100 gives 56 (72000 / 1280 = 56.25,
	 * truncated). Inputs above about 2,982,000 overflow int in the multiplication.
	 */
	public static int scaleTo720p(int value){
		int scaledValue = (value * 720) / 1280;
		return scaledValue;
	}
	
	/**
	 * Opens a fixed web page; FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
	 */
	public static void openAppPage(Context context) {
		String url = "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
    /**
     * The NEW_TASK flag goes on the chooser, because the chooser is the intent actually started.
     */
    public static void shareVideo(Context context, VideoEntity entity) {
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	String url = "https://www.youtube.com/watch?v=" + entity.getVideoId();
    	sendIntent.putExtra(Intent.EXTRA_TEXT, url);
    	sendIntent.setType("text/plain");
    	Intent chooserIntent = Intent.createChooser(sendIntent, "Complete With");
    	chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(chooserIntent);
    }

    /**
     * The LARGE and XLARGE size classes count as tablets, because the masked screenLayout value is
     * compared with >=.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
    /**
     * Replaces a leading "UU" with "UC" and keeps the rest, so "UUabc" becomes "UCabc"; other ids
     * are returned unchanged. The id needs at least two characters, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String fixChannelId(String channelId) {
    	String prefix = channelId.substring(0, 2);
    	String postfix = "";
    	if (prefix.equals("UU")) {
    		postfix = prefix.replace("UU", "UC");
    		channelId = postfix + channelId.substring(2);
    	}
    	return channelId;
    }

	/**
	 * Broadcasts a list and start position. A list over 160 items is cut to a 51-item window and
	 * position becomes 0. Near the end the window runs backwards from position, reversing order;
	 * otherwise it runs forwards. With 200 items, position 180 gives items 180 down to 130, and
	 * position 20 gives items 20 to 70. For any position from 0 to size-1, the window indices stay
	 * inside the list.
	 */
	public static void sendPlaylist(Context context, ArrayList<VideoEntity> videoEntities, int position) {
		ArrayList<VideoEntity> tempPlayList = new ArrayList<VideoEntity>( );
		int sizePlaylist = videoEntities.size( );
		
		if (sizePlaylist > 160) {
			if (position >= sizePlaylist - 50) {
				for(int i = position; i >=(position - 50); i--) {
					tempPlayList.add(videoEntities.get(i));
				}
				videoEntities = tempPlayList;
				position = 0;
			} else if(position <= sizePlaylist - 50) {
				for(int y = position; y <=(position + 50); y++ ) {
					tempPlayList.add(videoEntities.get(y));
				}
				videoEntities = tempPlayList;
				position = 0;
			}
		} 
		
		// Receivers match on this action string and read the "ListPlay" and "position" extras.
		Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
		intent.putParcelableArrayListExtra("ListPlay", videoEntities);
		intent.putExtra("position", position);
		context.sendBroadcast(intent);
	}

	/**
	 * Parses a UTC timestamp and names the elapsed time in the largest unit that fits, with a
	 * month as 30 days and a year as 360. Text after the seconds, such as "Z", is ignored, because
	 * parse reads from the start of the string. An empty input or a parse failure returns null.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeAgo(String past) {
		String result = null;
		if (!TextUtils.isEmpty(past)) {
			Date oldDate;
			try {
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// Publication times are given in UTC.
				parser.setTimeZone(TimeZone.getTimeZone("UTC"));
				oldDate = parser.parse(past);
				Date currentDate = new Date();
				long diff = currentDate.getTime() - oldDate.getTime();
				long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
				long minutes = seconds / 60;
				long hours = seconds / 3600;
				long days = seconds / 86400;
				long weeks = seconds / (86400 * 7);
				long months = seconds / (86400 * 30);
				long years = seconds / (86400 * 30 * 12);

				if (seconds < 60) {
					result = seconds + " seconds ago";
				} else if (minutes < 60) {
					result = minutes > 1 ? minutes + " minutes ago" : minutes + " minute ago";
				} else if (hours < 24) {
					result = hours > 1 ? hours + " hours ago" : hours + " hour ago";
				} else if (days < 7) {
					result = days > 1 ? days + " days ago" : days + " day ago";
				} else if (weeks < 5) {
					result = weeks > 1 ? weeks + " weeks ago" : weeks + " week ago";
				} else if (months < 12) {
					result = months > 1 ? months + " months ago" : months + " month ago";
				} else {
					result = years > 1 ? years + " years ago" : years + " year ago";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Registers a receiver for this app's own broadcasts: not exported from Android 13 on, and
	 * before that open only to senders holding the app's signature permission.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, Manifest.permission.APP_BROADCAST, null);
		}
	}
}
