/*
 * Wraps one private SharedPreferences file as typed getters and setters for app settings, account
 * fields and counters, opening the file afresh from the given Context for each instance. Each
 * setter writes one key and calls commit(), so the write finishes synchronously before it returns.
 * Each getter returns a fixed default when the key is absent. Separate instances over the same
 * file see each other's committed values. clearAll resets only the account fields and leaves the
 * settings and counters as they are.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences
{
    /**
     * These strings are the key names on disk for the account fields, so renaming one leaves
     * values stored earlier unreadable under the new name.
     */
    private String accessTokenKey = "access_token";
    private String emailKey = "email";
    private String idKey = "id";
    private String nameKey = "name";
    private String pictureKey = "picture";
    private SharedPreferences prefs;
    private String refreshTokenKey = "refresh_access_token";

    public AppPreferences(Context context)
    {
        // The file name and MODE_PRIVATE decide which file every instance shares; changing either
        // starts from an empty file, with every getter back at its default.
        this.prefs = context.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE);
    }

    public void setActivity(boolean active)
    {
        this.prefs.edit().putBoolean("activity", active).commit();
    }

    public boolean isActivity()
    {
        return this.prefs.getBoolean("activity", false);
    }

    public void setFloatStatus(int floatStatus)
    {
        this.prefs.edit().putInt("floatStatus", floatStatus).commit();
    }

    public int getFloatStatus()
    {
        return this.prefs.getInt("floatStatus", 0);
    }

    public void setInfo(String infoUrl)
    {
        this.prefs.edit().putString("info", infoUrl).commit();
    }

    public String getInfo()
    {
        // Returns the stored URL, or the built-in default string when setInfo has never been
        // called.
        return this.prefs.getString("info", "https://www.youtube.com/get_video_info?html5=1&cpn=YQ_J1GdBNd1Fi32J&eurl=https%3A%2F%2Fwww.google.com%2F&hl=en_US&sts=17011&video_id=");
    }

    public void setAdmobEnable(int admobEnable)
    {
        this.prefs.edit().putInt("admobEnable", admobEnable).commit();
    }

    public int getAdmobEnable()
    {
        // Defaults to 2 rather than 0, unlike the other int flags here.
        return this.prefs.getInt("admobEnable", 2);
    }

    public void setBanShow(int banShow)
    {
        this.prefs.edit().putInt("banShow", banShow).commit();
    }

    public int getBanShow()
    {
        return this.prefs.getInt("banShow", 0);
    }

    public void setBackShow(int backShow)
    {
        this.prefs.edit().putInt("backShow", backShow).commit();
    }

    public int getBackShow()
    {
        return this.prefs.getInt("backShow", 0);
    }

    public void setIsDown(int isDown)
    {
        this.prefs.edit().putInt("isDown", isDown).commit();
    }

    public int getIsDown()
    {
        return this.prefs.getInt("isDown", 0);
    }

    public void setIsHd(int isHd)
    {
        // The key is spelled IsHD with capitals, and reads and writes must use exactly this
        // spelling.
        this.prefs.edit().putInt("IsHD", isHd).commit();
    }

    public int getIsHd()
    {
        return this.prefs.getInt("IsHD", 0);
    }

    public void setPlaylistCount(int count)
    {
        this.prefs.edit().putInt("countPlaylistId", count).commit();
    }

    public int getPlaylistCount()
    {
        // The playlist, bookmark and history counters default to 1, not 0, so a read before any
        // set returns 1.
        return this.prefs.getInt("countPlaylistId", 1);
    }

    public void setBookmarkCount(int count)
    {
        this.prefs.edit().putInt("countBookmark", count).commit();
    }

    public int getBookmarkCount()
    {
        return this.prefs.getInt("countBookmark", 1);
    }

    public void setHistoryCount(int count)
    {
        this.prefs.edit().putInt("countHistory", count).commit();
    }

    public int getHistoryCount()
    {
        return this.prefs.getInt("countHistory", 1);
    }

    public void setYoutubeApiKey(String apiKeys)
    {
        this.prefs.edit().putString("youtube_api_key", apiKeys).commit();
    }

    public String getYoutubeApiKey()
    {
        // The stored string, or the comma-separated default when none is stored, is passed through
        // AppUtils.pickRandom, so callers get that method's result and not the raw preference
        // value.
        return AppUtils.pickRandom(this.prefs.getString("youtube_api_key", "YOUR_API_KEY_1,YOUR_API_KEY_2,YOUR_API_KEY_3"));
    }

    public void setRandom(boolean random)
    {
        this.prefs.edit().putBoolean("isRandom", random).commit();
    }

    public boolean isRandom()
    {
        return this.prefs.getBoolean("isRandom", false);
    }

    public void setRepeat(int repeat)
    {
        this.prefs.edit().putInt("isRepeat", repeat).commit();
    }

    public int getRepeat()
    {
        return this.prefs.getInt("isRepeat", 0);
    }

    public void setParserOnline(int parserOnline)
    {
        this.prefs.edit().putInt("isParserOnline", parserOnline).commit();
    }

    public int getParserOnline()
    {
        return this.prefs.getInt("isParserOnline", 0);
    }

    public void setEnablePlayer(int enablePlayer)
    {
        this.prefs.edit().putInt("isEnablePlayer", enablePlayer).commit();
    }

    public int getEnablePlayer()
    {
        return this.prefs.getInt("isEnablePlayer", 0);
    }

    public void setAdSpaceId(int adSpaceId)
    {
        this.prefs.edit().putInt("adspaceid", adSpaceId).commit();
    }

    public int getAdSpaceId()
    {
        return this.prefs.getInt("adspaceid", 0);
    }

    public void setSeparator(String separator)
    {
        this.prefs.edit().putString("strSeparatorYT", separator).commit();
    }

    public String getSeparator()
    {
        return this.prefs.getString("strSeparatorYT", "url_encoded_fmt_stream_map");
    }

    public void setConnected(boolean connected)
    {
        this.prefs.edit().putBoolean("connected", connected).commit();
    }

    public boolean isConnected()
    {
        return this.prefs.getBoolean("connected", false);
    }

    /**
     * Id, name and picture are written here but have no getters in this class; only these setters
     * and clearAll touch them.
     */
    public void setId(String id)
    {
        this.prefs.edit().putString(this.idKey, id).commit();
    }

    public void setEmail(String email)
    {
        this.prefs.edit().putString(this.emailKey, email).commit();
    }

    public String getEmail()
    {
        return this.prefs.getString(this.emailKey, "");
    }

    public void setName(String name)
    {
        this.prefs.edit().putString(this.nameKey, name).commit();
    }

    public void setPicture(String picture)
    {
        this.prefs.edit().putString(this.pictureKey, picture).commit();
    }

    public void setAccessToken(String accessToken)
    {
        this.prefs.edit().putString(this.accessTokenKey, accessToken).commit();
    }

    public String getAccessToken()
    {
        // Returns an empty string when no token was stored or after clearAll.
        return this.prefs.getString(this.accessTokenKey, "");
    }

    public void setRefreshAccessToken(String refreshToken)
    {
        this.prefs.edit().putString(this.refreshTokenKey, refreshToken).commit();
    }

    public String getRefreshAccessToken()
    {
        return this.prefs.getString(this.refreshTokenKey, "");
    }

    public void clearAll()
    {
        // Seven separate commits follow, one per setter, so the account fields are not reset
        // atomically; a crash partway through can leave some fields cleared and others still set.
        setAccessToken("");
        setId("");
        setEmail("");
        setName("");
        setPicture("");
        setRefreshAccessToken("");
        setConnected(false);
    }
}
