package com.teltator.tools.allmusicvideo.utils.ytube;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once by FloatMainActivity.onCreate, before LightServicePlayerFloating2. Nothing binds,
 * stops or messages it and no broadcast belongs to it: the floating player's work is all in
 * LightServicePlayerFloating2. With no job of its own, it ends as soon as it is started.
 */
public class LightServiceFloating extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// stopSelf(startId) ends the service only if no later start arrived in the meantime.
		// START_NOT_STICKY keeps the system from restarting it after the process is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
