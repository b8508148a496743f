package unnamed;

/**
 * One stream link of a video and its quality, as the stream parsers in YouTubeHelper hand them to
 * AppUtils. The url may be "".
 */
public class YoutubeVideo {

	private final YouTubeHelper.Quality videoQuality;
	private final String streamingUrl;

	public YoutubeVideo(YouTubeHelper.Quality videoQuality, String streamingUrl) {
		this.videoQuality = videoQuality;
		// A null link becomes "", so callers can test it with isEmpty() instead of checking for
		// null.
		this.streamingUrl = streamingUrl == null ? "" : streamingUrl;
	}

	public YouTubeHelper.Quality getVideoQuality() {
		return videoQuality;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}
}
