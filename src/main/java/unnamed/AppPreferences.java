package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file. Each setter calls commit(), which writes
 * synchronously, so avoid calling these in tight loops on the main thread.
 */
public class AppPreferences
{
    private String accessTokenKey = "access_token";
    private String emailKey = "email";
    private String idKey = "id";
    private String nameKey = "name";
    private String pictureKey = "picture";
    private SharedPreferences prefs;
    private String refreshTokenKey = "refresh_access_token";

    public AppPreferences(Context paramContext)
    {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = paramContext.getSharedPreferences("MySharedPreferences", 0);
    }

    public void setActivity(boolean paramBoolean)
    {
        this.prefs.edit().putBoolean("activity", paramBoolean).commit();
    }

    public boolean isActivity()
    {
        return this.prefs.getBoolean("activity", false);
    }

    public void setFloatStatus(int paramInt)
    {
        this.prefs.edit().putInt("floatStatus", paramInt).commit();
    }

    public int getFloatStatus()
    {
        return this.prefs.getInt("floatStatus", 0);
    }

    public void setInfo(String paramString)
    {
        this.prefs.edit().putString("info", paramString).commit();
    }

    public String getInfo()
    {
        return this.prefs.getString("info", "https://www.youtube.com/get_video_info?html5=1&cpn=YQ_J1GdBNd1Fi32J&eurl=https%3A%2F%2Fwww.google.com%2F&hl=en_US&sts=17011&video_id=");
    }

    public void setAdmobEnable(int i)
    {
        this.prefs.edit().putInt("admobEnable", i).commit();
    }

    public int getAdmobEnable()
    {
        // When admobEnable has never been set it reads as 2, not 0.
        return this.prefs.getInt("admobEnable", 2);
    }

    public void setBanShow(int i)
    {
        this.prefs.edit().putInt("banShow", i).commit();
    }

    public int getBanShow()
    {
        return this.prefs.getInt("banShow", 0);
    }

    public void setBackShow(int i)
    {
        this.prefs.edit().putInt("backShow", i).commit();
    }

    public int getBackShow()
    {
        return this.prefs.getInt("backShow", 0);
    }

    public void setIsDown(int i)
    {
        this.prefs.edit().putInt("isDown", i).commit();
    }

    public int getIsDown()
    {
        return this.prefs.getInt("isDown", 0);
    }

    public void setIsHd(int i)
    {
        this.prefs.edit().putInt("IsHD", i).commit();
    }

    public int getIsHd()
    {
        return this.prefs.getInt("IsHD", 0);
    }

    public void setPlaylistCount(int i)
    {
        this.prefs.edit().putInt("countPlaylistId", i).commit();
    }

    /**
     * The playlist, bookmark and history counters all start at 1 when unset.
     */
    public int getPlaylistCount()
    {
        return this.prefs.getInt("countPlaylistId", 1);
    }

    public void setBookmarkCount(int i)
    {
        this.prefs.edit().putInt("countBookmark", i).commit();
    }

    public int getBookmarkCount()
    {
        return this.prefs.getInt("countBookmark", 1);
    }

    public void setHistoryCount(int i)
    {
        this.prefs.edit().putInt("countHistory", i).commit();
    }

    public int getHistoryCount()
    {
        return this.prefs.getInt("countHistory", 1);
    }

    public void setYoutubeApiKey(String paramString)
    {
        this.prefs.edit().putString("youtube_api_key", paramString).commit();
    }

    public String getYoutubeApiKey()
    {
        // The stored value is a comma-separated list, and pickRandom chooses one entry per call,
        // so consecutive calls can return different keys.
        return AppUtils.pickRandom(this.prefs.getString("youtube_api_key", "YOUR_API_KEY_1,YOUR_API_KEY_2,YOUR_API_KEY_3"));
    }

    public void setRandom(boolean paramBoolean)
    {
        this.prefs.edit().putBoolean("isRandom", paramBoolean).commit();
    }

    public boolean isRandom()
    {
        return this.prefs.getBoolean("isRandom", false);
    }

    public void setRepeat(int i)
    {
        this.prefs.edit().putInt("isRepeat", i).commit();
    }

    public int getRepeat()
    {
        return this.prefs.getInt("isRepeat", 0);
    }

    public void setParserOnline(int i)
    {
        this.prefs.edit().putInt("isParserOnline", i).commit();
    }

    public int getParserOnline()
    {
        return this.prefs.getInt("isParserOnline", 0);
    }

    public void setEnablePlayer(int i)
    {
        this.prefs.edit().putInt("isEnablePlayer", i).commit();
    }

    public int getEnablePlayer()
    {
        return this.prefs.getInt("isEnablePlayer", 0);
    }

    public void setAdSpaceId(int i)
    {
        this.prefs.edit().putInt("adspaceid", i).commit();
    }

    public int getAdSpaceId()
    {
        return this.prefs.getInt("adspaceid", 0);
    }

    public void setSeparator(String paramString)
    {
        this.prefs.edit().putString("strSeparatorYT", paramString).commit();
    }

    public String getSeparator()
    {
        return this.prefs.getString("strSeparatorYT", "url_encoded_fmt_stream_map");
    }

    public void setConnected(boolean paramBoolean)
    {
        this.prefs.edit().putBoolean("connected", paramBoolean).commit();
    }

    public boolean isConnected()
    {
        return this.prefs.getBoolean("connected", false);
    }

    public void setId(String paramString)
    {
        this.prefs.edit().putString(this.idKey, paramString).commit();
    }

    public void setEmail(String paramString)
    {
        this.prefs.edit().putString(this.emailKey, paramString).commit();
    }

    public String getEmail()
    {
        return this.prefs.getString(this.emailKey, "");
    }

    public void setName(String paramString)
    {
        this.prefs.edit().putString(this.nameKey, paramString).commit();
    }

    public void setPicture(String paramString)
    {
        this.prefs.edit().putString(this.pictureKey, paramString).commit();
    }

    public void setAccessToken(String paramString)
    {
        this.prefs.edit().putString(this.accessTokenKey, paramString).commit();
    }

    public String getAccessToken()
    {
        return this.prefs.getString(this.accessTokenKey, "");
    }

    public void setRefreshAccessToken(String paramString)
    {
        this.prefs.edit().putString(this.refreshTokenKey, paramString).commit();
    }

    public String getRefreshAccessToken()
    {
        return this.prefs.getString(this.refreshTokenKey, "");
    }

    /**
     * Resets account fields to empty strings and sets connected to false; other settings are kept.
     */
    public void clearAll()
    {
        setAccessToken("");
        setId("");
        setEmail("");
        setName("");
        setPicture("");
        setRefreshAccessToken("");
        setConnected(false);
    }
}
