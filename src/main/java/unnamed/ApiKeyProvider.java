/*
 * Returns an API key by reading it through a new AppPreferences on every call.
 */
package unnamed;

import android.content.Context;

public class ApiKeyProvider
{
    public static String getApiKey(Context context)
    {
        return new AppPreferences(context).getYoutubeApiKey();
    }
}
