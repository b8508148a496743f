// Stand-in for the Facebook SDK's AppEventsLogger: app-launch analytics are not rebuilt, so nothing is logged.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
