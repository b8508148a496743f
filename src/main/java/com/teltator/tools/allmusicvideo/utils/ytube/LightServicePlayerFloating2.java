package com.teltator.tools.allmusicvideo.utils.ytube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import unnamed.AppPreferences;
import unnamed.AppUtils;

/**
 * The player of mode 2, started by FloatMainActivity. It is LightServiceMusicPlayer (whose receiver
 * plays the tapped list, the chosen position, next and back, and moves on at the end of a video)
 * shown in a window over other apps instead of in an activity. A tap on a list opens the window
 * big, over the app; back in FloatMainActivity sends INTENT_FLOAT_SHOW, which makes it a small
 * floating window. The float status in AppPreferences is 1 while the window is big, else 0. While
 * the window is open, the player's notification shows too; its close action closes the window.
 */
public class LightServicePlayerFloating2 extends LightServiceMusicPlayer implements SurfaceHolder.Callback {

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private FrameLayout floatView;
	private AppPreferences appPrefs;
	private BroadcastReceiver floatReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		appPrefs = new AppPreferences(getApplicationContext());
		// No window exists yet, so the status starts as not big.
		appPrefs.setFloatStatus(0);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on every start. The null check registers the receiver only once.
		if (floatReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("intent.intentfilter.item.listview.clicked");
			filter.addAction("intent.intentfilter.play.this.position");
			filter.addAction("intent.intentfilter.media.ready");
			filter.addAction("intent.intentfilter.INTENT_FLOAT_SHOW");
			filter.addAction("intent.intentfilter.notification.close");
			floatReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("intent.intentfilter.media.ready".equals(action)) {
						// No activity starts this player (MainActivityNo2 does in mode 1): it starts
						// itself once ready, unless paused or its window was closed.
						if (floatView != null && isActiveState() && getState() != PlayerState.PAUSED) {
							play();
						}
					} else if ("intent.intentfilter.notification.close".equals(action)) {
						closeWindow();
					} else if ("intent.intentfilter.INTENT_FLOAT_SHOW".equals(action)) {
						// Only a positive showFloat shrinks the window. A value of 0 or a missing
						// extra leaves it as it is.
						if (intent.getIntExtra("showFloat", 0) > 0) {
							showWindow(false);
						}
					} else {
						// The remaining actions, a tapped list item or a chosen position, open the
						// window or make it big.
						showWindow(true);
					}
				}
			};
			AppUtils.registerAppReceiver(this, floatReceiver, filter);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The window is removed before the receiver goes and before super.onDestroy, so no overlay
		// outlives the service.
		closeWindow();
		if (floatReceiver != null) {
			unregisterReceiver(floatReceiver);
			floatReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the window if needed and makes it big (over the whole screen) or small (a corner).
	 */
	private void showWindow(boolean big) {
		// The first call builds the views and adds the window. Later calls only resize it.
		if (floatView == null) {
			floatView = new FrameLayout(this);
			SurfaceView surfaceView = new SurfaceView(this);
			// The surface callbacks hand the surface to the player when it is created and take it
			// back when it is destroyed.
			surfaceView.getHolder().addCallback(this);
			surfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePlayPause();
				}
			});
			floatView.addView(surfaceView);

			LinearLayout buttons = new LinearLayout(this);
			buttons.addView(newButton("Size", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 0 (small) makes the window big, and 1 makes it small.
					showWindow(appPrefs.getFloatStatus() == 0);
				}
			}));
			buttons.addView(newButton("Lock", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBroadcast(new Intent("intent.intentfilter.INTENT_LOCK_SCREEN"));
				}
			}));
			buttons.addView(newButton("Close", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeWindow();
				}
			}));
			floatView.addView(buttons);

			// TYPE_SYSTEM_ALERT is refused from Android 8 on; overlays take TYPE_APPLICATION_OVERLAY.
			int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			// Not focusable: keys (back) go to FloatMainActivity, which answers with INTENT_FLOAT_SHOW.
			windowParams = new WindowManager.LayoutParams(0, 0, type,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			// The small window sits in the top right corner.
			windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
			setWindowSize(big);
			windowManager.addView(floatView, windowParams);
			// VideoNotifier's notification opens FloatMainActivity in this mode.
			setNotificationActive(true);
		} else {
			setWindowSize(big);
			windowManager.updateViewLayout(floatView, windowParams);
		}
		// After every show, the status and the is.screen broadcast tell listeners whether the
		// window covers the screen.
		appPrefs.setFloatStatus(big ? 1 : 0);
		Intent intent = new Intent("intent.intentfilter.is.screen");
		intent.putExtra("isScreen", big);
		sendBroadcast(intent);
	}

	private void setWindowSize(boolean big) {
		// The small size is half the screen width at 16:9. A 1080 px screen gives 540 by 303 (540
		// * 9 / 16 = 303.75, truncated).
		int width = getResources().getDisplayMetrics().widthPixels / 2;
		windowParams.width = big ? ViewGroup.LayoutParams.MATCH_PARENT : width;
		windowParams.height = big ? ViewGroup.LayoutParams.MATCH_PARENT : width * 9 / 16;
	}

	private Button newButton(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Stops playing and removes the window; the service stays to play the next tapped list.
	 */
	private void closeWindow() {
		// The player is reset even when no window is open, so every close stops playback.
		resetPlayer();
		// Only an open window is removed, so a second close (for example the notification close,
		// then onDestroy) does nothing more.
		if (floatView != null) {
			hideNotification();
			windowManager.removeView(floatView);
			floatView = null;
			appPrefs.setFloatStatus(0);
			Intent intent = new Intent("intent.intentfilter.is.screen");
			intent.putExtra("isScreen", false);
			sendBroadcast(intent);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		attachDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the surface the player uses is detached, so an old surface going away never clears
		// a newer one.
		if (getSurfaceHolder() == holder) {
			attachDisplay(null);
		}
	}
}
