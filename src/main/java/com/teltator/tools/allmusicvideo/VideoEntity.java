/*
 * Holds one video's metadata, its local bookmark, history and cache keys, and its stream links as
 * a mutable bean that is built through setters and passed between Android components inside a
 * Parcel. Every String setter sends its value through nonNull, and numeric fields start at 0.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order
 * with the same types, and CREATOR is how Android rebuilds an instance from a Parcel.
 */
package com.teltator.tools.allmusicvideo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the screens, the player and tableVideos see it (the comments name the columns).
 * Strings are never null ("" by default), the rating starts as "none".
 */
public class VideoEntity implements Parcelable {

	/**
	 * Written first into the Parcel and read back first; within this class it is only stored and
	 * returned.
	 */
	private int idCount;
	private String videoId = "";
	private String title = "";
	private String channelTitle = "";
	private String thumbnailUrl = "";
	private String publishedAt = "";
	private int duration;
	/**
	 * The counts are long, so values above 2,147,483,647 still fit.
	 */
	private long viewCount;
	private long likeCount;
	private long dislikeCount;
	private String category = "";
	private String cachePath = "";
	private int cacheState;
	private int keyBookmark;
	private int keyHistory;
	private String playlistItemId = "";
	private String sdUrl = "";
	private String hdUrl = "";
	/**
	 * Only the field starts as "none": setRating(null) stores "", not "none".
	 */
	private String rating = "none";
	private String subscriptionId = "";
	private String channelId = "";
	private String channelThumbnailUrl = "";
	private String description = "";
	private long subscriberCount;

	/**
	 * Used when an entity is filled field by field through the setters; until then the fields keep
	 * their declared defaults.
	 */
	public VideoEntity() {
	}

	/**
	 * Each String setter calls this, so a null argument becomes "" and the getters return an empty
	 * string instead of null.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	// video id (tableVideos.ytId)
	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String value) {
		videoId = nonNull(value);
	}

	// title (name)
	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = nonNull(value);
	}

	// channel title (publisher)
	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String value) {
		channelTitle = nonNull(value);
	}

	// thumbnail URL (image)
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String value) {
		thumbnailUrl = nonNull(value);
	}

	// publish date, RFC 3339 (date)
	public String getPublishedAt() {
		return publishedAt;
	}

	public void setPublishedAt(String value) {
		publishedAt = nonNull(value);
	}

	// duration in seconds
	public int getDuration() {
		return duration;
	}

	/**
	 * No range check: a negative or zero duration is stored as given.
	 */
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
		category = nonNull(value);
	}

	// path of the cached file (linkSave)
	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String value) {
		cachePath = nonNull(value);
	}

	// cache flag, 1 = cached (cacher)
	public int getCacheState() {
		return cacheState;
	}

	/**
	 * Stored as given; nothing here limits it to 0 or 1.
	 */
	public void setCacheState(int value) {
		cacheState = value;
	}

	// bookmark key, above 0 = favourite (keyBookmark)
	public int getKeyBookmark() {
		return keyBookmark;
	}

	public void setKeyBookmark(int value) {
		keyBookmark = value;
	}

	// history key, above 0 = in history (keyHistory)
	public int getKeyHistory() {
		return keyHistory;
	}

	public void setKeyHistory(int value) {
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
		playlistItemId = nonNull(value);
	}

	/**
	 * Stores the number as decimal text, for example 42 becomes "42", so the getter returns a
	 * String whichever overload set it.
	 */
	public void setPlaylistItemId(int value) {
		playlistItemId = String.valueOf(value);
	}

	// stream links
	public String getSdUrl() {
		return sdUrl;
	}

	public void setSdUrl(String value) {
		sdUrl = nonNull(value);
	}

	public String getHdUrl() {
		return hdUrl;
	}

	public void setHdUrl(String value) {
		hdUrl = nonNull(value);
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String value) {
		rating = nonNull(value);
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String value) {
		subscriptionId = nonNull(value);
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String value) {
		channelId = nonNull(value);
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnailUrl(String value) {
		channelThumbnailUrl = nonNull(value);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = nonNull(value);
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long value) {
		subscriberCount = value;
	}

	@Override
	public int describeContents() {
		// 0 because the Parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order and the types here must match the Parcel constructor line for line. A field
		// added in one place and not the other, or at a different position, shifts every later
		// read.
		out.writeInt(idCount);
		out.writeString(videoId);
		out.writeString(title);
		out.writeString(channelTitle);
		out.writeString(thumbnailUrl);
		out.writeString(publishedAt);
		out.writeInt(duration);
		out.writeLong(viewCount);
		out.writeLong(likeCount);
		out.writeLong(dislikeCount);
		out.writeString(category);
		out.writeString(cachePath);
		out.writeInt(cacheState);
		out.writeInt(keyBookmark);
		out.writeInt(keyHistory);
		// Written as a string whichever setPlaylistItemId overload filled it.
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

	/**
	 * Only CREATOR calls this. The strings are assigned directly, without nonNull. They come back
	 * non-null because every string that was written started non-null or passed through a setter.
	 */
	private VideoEntity(Parcel in) {
		idCount = in.readInt();
		videoId = in.readString();
		title = in.readString();
		channelTitle = in.readString();
		thumbnailUrl = in.readString();
		publishedAt = in.readString();
		duration = in.readInt();
		viewCount = in.readLong();
		likeCount = in.readLong();
		dislikeCount = in.readLong();
		category = in.readString();
		cachePath = in.readString();
		cacheState = in.readInt();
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

	/**
	 * Android looks up this public static field by name when it unparcels a VideoEntity, including
	 * one passed in an Intent extra.
	 */
	public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
		@Override
		public VideoEntity createFromParcel(Parcel in) {
			return new VideoEntity(in);
		}

		@Override
		public VideoEntity[] newArray(int size) {
			// Returns an array of the requested size with every slot null; Android fills it when
			// it reads arrays of entities.
			return new VideoEntity[size];
		}
	};
}
