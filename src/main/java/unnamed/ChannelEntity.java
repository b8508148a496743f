package unnamed;

import android.text.Html;

import java.io.Serializable;

/**
 * Channel data for list rows. String fields default to empty strings and counts default to zero.
 * The same class carries YouTube playlists: type is 2 for a playlist row and 3 for a channel row.
 */
public class ChannelEntity implements Serializable
{
    private String author = "";
    private String channelId = "";
    private String subscriptionId = "";
    private String description = "";
    private String bannerUrl = "";
    private int position = 0;
    private int rank = 0;
    private boolean privatePlaylist = false;
    private int type = 0;
    private long subscriberCount = 0L;
    private String thumbnail = "";
    private String title = "";
    private String url = "";
    private int videoCount = 0;
    private long viewCount = 0L;

    public String getAuthor()
    {
        return this.author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Title is stored raw and decoded from HTML on each read, so entities like &amp; are shown as
     * plain text; the setter does not decode.
     */
    public String getTitle()
    {
        return Html.fromHtml(this.title).toString();
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getThumbnail()
    {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public int getVideoCount()
    {
        return this.videoCount;
    }

    public void setVideoCount(int videoCount)
    {
        this.videoCount = videoCount;
    }

    public void setViewCount(long viewCount)
    {
        this.viewCount = viewCount;
    }

    public int getType()
    {
        return this.type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public boolean isPrivatePlaylist()
    {
        return this.privatePlaylist;
    }

    public void setPrivatePlaylist(boolean privatePlaylist)
    {
        this.privatePlaylist = privatePlaylist;
    }

    public long getSubscriberCount()
    {
        return this.subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount)
    {
        this.subscriberCount = subscriberCount;
    }

    public String getSubscriptionId()
    {
        return this.subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId)
    {
        this.subscriptionId = subscriptionId;
    }

    public String getBannerUrl()
    {
        return this.bannerUrl;
    }

    public void setBannerUrl(String bannerUrl)
    {
        this.bannerUrl = bannerUrl;
    }
}
