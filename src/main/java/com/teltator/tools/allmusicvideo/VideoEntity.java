package com.teltator.tools.allmusicvideo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the screens, the player and tableVideos see it. Callers use several names for one
 * value (e.g. getYtId/getVideoId/getYoutubeId); each group reads and writes the same field.
 * Strings are never null ("" by default), the rating starts as "none".
 */
public class VideoEntity implements Parcelable {

	private int idCount;
	private String ytId = "";
	private String name = "";
	private String publisher = "";
	private String image = "";
	private String date = "";
	private int duration;
	private long viewCount;
	private long likeCount;
	private long dislikeCount;
	private String category = "";
	private String linkSave = "";
	private int cacher;
	private int keyBookmark;
	private int keyHistory;
	private String playlistItemId = "";
	private String sdUrl = "";
	private String hdUrl = "";
	private String rating = "none";
	private String subscriptionId = "";
	private String channelId = "";
	private String channelThumbnailUrl = "";
	private String description = "";
	private long subscriberCount;

	public VideoEntity() {
	}

	private static String str(String value) {
		return value == null ? "" : value;
	}

	// video id (tableVideos.ytId)
	public String getYtId() {
		return ytId;
	}

	public String getVideoId() {
		return ytId;
	}

	public String getYoutubeId() {
		return ytId;
	}

	public void setYtId(String value) {
		ytId = str(value);
	}

	public void setVideoId(String value) {
		ytId = str(value);
	}

	public void setYoutubeId(String value) {
		ytId = str(value);
	}

	// title (name)
	public String getName() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public void setName(String value) {
		name = str(value);
	}

	public void setTitle(String value) {
		name = str(value);
	}

	// channel title (publisher)
	public String getPublisher() {
		return publisher;
	}

	public String getAuthor() {
		return publisher;
	}

	public String getChannelTitle() {
		return publisher;
	}

	public void setPublisher(String value) {
		publisher = str(value);
	}

	public void setAuthor(String value) {
		publisher = str(value);
	}

	public void setChannelTitle(String value) {
		publisher = str(value);
	}

	// thumbnail URL (image)
	public String getImage() {
		return image;
	}

	public String getThumbnail() {
		return image;
	}

	public String getThumbnailUrl() {
		return image;
	}

	public void setImage(String value) {
		image = str(value);
	}

	public void setThumbnail(String value) {
		image = str(value);
	}

	public void setThumbnailUrl(String value) {
		image = str(value);
	}

	// publish date, RFC 3339 (date)
	public String getDate() {
		return date;
	}

	public String getPublishedAt() {
		return date;
	}

	public String getPublishedDate() {
		return date;
	}

	public String getUploadDate() {
		return date;
	}

	public void setDate(String value) {
		date = str(value);
	}

	public void setPublishedAt(String value) {
		date = str(value);
	}

	public void setPublishedDate(String value) {
		date = str(value);
	}

	// duration in seconds
	public int getDuration() {
		return duration;
	}

	public void setDuration(int value) {
		duration = value;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long value) {
		viewCount = value;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long value) {
		likeCount = value;
	}

	public long getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(long value) {
		dislikeCount = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		category = str(value);
	}

	// path of the cached file (linkSave)
	public String getLinkSave() {
		return linkSave;
	}

	public String getCachePath() {
		return linkSave;
	}

	public String getSavedPath() {
		return linkSave;
	}

	public String getSavePath() {
		return linkSave;
	}

	public String getLocalPath() {
		return linkSave;
	}

	public void setLinkSave(String value) {
		linkSave = str(value);
	}

	public void setCachePath(String value) {
		linkSave = str(value);
	}

	public void setSavedPath(String value) {
		linkSave = str(value);
	}

	public void setSavePath(String value) {
		linkSave = str(value);
	}

	public void setLocalPath(String value) {
		linkSave = str(value);
	}

	// cache flag, 1 = cached (cacher)
	public int getCacher() {
		return cacher;
	}

	public int getStatus() {
		return cacher;
	}

	public int getCacheState() {
		return cacher;
	}

	public int getCacheStatus() {
		return cacher;
	}

	public void setCacher(int value) {
		cacher = value;
	}

	public void setStatus(int value) {
		cacher = value;
	}

	public void setCacheState(int value) {
		cacher = value;
	}

	public void setCacheStatus(int value) {
		cacher = value;
	}

	public void setDownloadStatus(int value) {
		cacher = value;
	}

	public void setDownloadState(int value) {
		cacher = value;
	}

	public void setSaveState(int value) {
		cacher = value;
	}

	// bookmark key, above 0 = favourite (keyBookmark)
	public int getKeyBookmark() {
		return keyBookmark;
	}

	public int getSavedPosition() {
		return keyBookmark;
	}

	public int getFavorite() {
		return keyBookmark;
	}

	public int getFavoriteCount() {
		return keyBookmark;
	}

	public int getQuality() {
		return keyBookmark;
	}

	public int getLocalInfo() {
		return keyBookmark;
	}

	public void setKeyBookmark(int value) {
		keyBookmark = value;
	}

	public void setSavedPosition(int value) {
		keyBookmark = value;
	}

	public void setFavorite(int value) {
		keyBookmark = value;
	}

	public void setQuality(int value) {
		keyBookmark = value;
	}

	public void setLocalInfo(int value) {
		keyBookmark = value;
	}

	// history key, above 0 = in history (keyHistory)
	public int getKeyHistory() {
		return keyHistory;
	}

	public void setKeyHistory(int value) {
		keyHistory = value;
	}

	public void setHistory(int value) {
		keyHistory = value;
	}

	public void setHistoryCount(int value) {
		keyHistory = value;
	}

	public void setHistoryIndex(int value) {
		keyHistory = value;
	}

	public int getIdCount() {
		return idCount;
	}

	public void setIdCount(int value) {
		idCount = value;
	}

	// id of the playlist entry (YouTube playlistItem id, or the VPJoiner row id)
	public String getPlaylistItemId() {
		return playlistItemId;
	}

	public void setPlaylistItemId(String value) {
		playlistItemId = str(value);
	}

	public void setPlaylistItemId(int value) {
		playlistItemId = String.valueOf(value);
	}

	// stream links: the SD link is the primary one, HD the secondary
	public String getSdUrl() {
		return sdUrl;
	}

	public void setSdUrl(String value) {
		sdUrl = str(value);
	}

	public void setStreamUrl(String value) {
		sdUrl = str(value);
	}

	public String getPrimaryStreamUrl() {
		return sdUrl;
	}

	public String getPrimaryLink() {
		return sdUrl;
	}

	public String getHdUrl() {
		return hdUrl;
	}

	public void setHdUrl(String value) {
		hdUrl = str(value);
	}

	public void setHighStreamUrl(String value) {
		hdUrl = str(value);
	}

	public String getSecondaryStreamUrl() {
		return hdUrl;
	}

	public String getSecondaryLink() {
		return hdUrl;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String value) {
		rating = str(value);
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String value) {
		subscriptionId = str(value);
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String value) {
		channelId = str(value);
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnailUrl(String value) {
		channelThumbnailUrl = str(value);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = str(value);
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long value) {
		subscriberCount = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(idCount);
		out.writeString(ytId);
		out.writeString(name);
		out.writeString(publisher);
		out.writeString(image);
		out.writeString(date);
		out.writeInt(duration);
		out.writeLong(viewCount);
		out.writeLong(likeCount);
		out.writeLong(dislikeCount);
		out.writeString(category);
		out.writeString(linkSave);
		out.writeInt(cacher);
		out.writeInt(keyBookmark);
		out.writeInt(keyHistory);
		out.writeString(playlistItemId);
		out.writeString(sdUrl);
		out.writeString(hdUrl);
		out.writeString(rating);
		out.writeString(subscriptionId);
		out.writeString(channelId);
		out.writeString(channelThumbnailUrl);
		out.writeString(description);
		out.writeLong(subscriberCount);
	}

	private VideoEntity(Parcel in) {
		idCount = in.readInt();
		ytId = in.readString();
		name = in.readString();
		publisher = in.readString();
		image = in.readString();
		date = in.readString();
		duration = in.readInt();
		viewCount = in.readLong();
		likeCount = in.readLong();
		dislikeCount = in.readLong();
		category = in.readString();
		linkSave = in.readString();
		cacher = in.readInt();
		keyBookmark = in.readInt();
		keyHistory = in.readInt();
		playlistItemId = in.readString();
		sdUrl = in.readString();
		hdUrl = in.readString();
		rating = in.readString();
		subscriptionId = in.readString();
		channelId = in.readString();
		channelThumbnailUrl = in.readString();
		description = in.readString();
		subscriberCount = in.readLong();
	}

	public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
		@Override
		public VideoEntity createFromParcel(Parcel in) {
			return new VideoEntity(in);
		}

		@Override
		public VideoEntity[] newArray(int size) {
			return new VideoEntity[size];
		}
	};
}
