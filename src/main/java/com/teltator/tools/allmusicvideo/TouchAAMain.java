/*
 * Start-up screen: it keeps the screen on, clears cache info for bookmarked videos whose cache is
 * gone, creates the cache folder and fetches remote settings on a worker thread behind a modal
 * loading dialog. When the fetch ends, whether it succeeded or not, the worker posts message 1 to
 * messageHandler. On the main thread, messageHandler then closes the dialog and opens the screen
 * chosen by the stored player mode. The stale-entry reset runs on its own thread and is not
 * awaited.
 */
package com.teltator.tools.allmusicvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.teltator.tools.allmusicvideo.utils.ytube.LightServicePlayerFloating2;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.FavoriteStore;
import unnamed.HttpUtil;
import unnamed.ServiceUrls;

public class TouchAAMain extends Activity {
	private AppPreferences settings;
	private FavoriteStore videoDatabase;
	ProgressDialog progressDialog;
	private String appVersion= "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.touch_main_activity);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		settings = new AppPreferences(this.getApplicationContext());
		videoDatabase = new FavoriteStore(this.getApplicationContext());
		resetStaleEntries();
		createCacheFolder();
		fetchRemoteConfig();
		try {
			// Stops the floating player service in case it is running; a failure here is only
			// logged.
			stopService(new Intent(TouchAAMain.this,LightServicePlayerFloating2.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void createCacheFolder() {
		// The folder sits in the external storage root; mkdir() creates only this last level, and
		// its result is ignored.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/");
		if (!file.exists())
			file.mkdir();
	}

	public void fetchRemoteConfig() {
		showLoadingDialog();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = ServiceUrls.settingsUrl + TouchAAMain.this.getPackageName();
					// A null or empty response skips parsing, so the settings stored earlier stay
					// in effect.
					String response = HttpUtil.getWithQuery(url, null);
					if (!TextUtils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						// Every key is read before any setter runs, so a missing or mistyped key
						// throws JSONException and leaves all stored settings unchanged; only
						// appVersion may already have been set by then.
						int admobEnable = json.getInt("admobEnable");
						int small = json.getInt("small");
						int publisherId = json.getInt("publisherid");
						appVersion = json.getString("versionApp");
						String youtubeAPIKey = json.getString("youtube_api_key");
						int isEnablePlayer = json.getInt("isEnablePlayer");
						int isParserOnline = json.getInt("isParserOnline");
						int isDownload = json.getInt("isDownload");
						int isHD = json.getInt("isHD");
						int adspaceid = json.getInt("adspaceid");
						String large = json.getString("large");
						String strSeparatorYT = json.getString("strSeparatorYT");
						settings.setAdmobEnable(admobEnable);
						settings.setBanShow(small);
						settings.setBackShow(publisherId);
						settings.setYoutubeApiKey(youtubeAPIKey);	
						settings.setEnablePlayer(isEnablePlayer);
						settings.setParserOnline(isParserOnline);
						settings.setIsDown(isDownload);
						settings.setIsHd(isHD);
						settings.setAdSpaceId(adspaceid);	
						settings.setInfo(large);	
						settings.setSeparator(strSeparatorYT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after the try/catch, so the app moves on even when the fetch or parsing
				// fails.
				sendStatusMessage(1);
			}
		});
		t.start();
	}

	public void sendStatusMessage(int what) {
		// The status travels in the bundle under "message1" rather than in msg.what, and
		// handleMessage reads it from there.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", what);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and
	 * handleMessage may touch the dialog and start activities.
	 */
	final Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int message = msg.getData().getInt("message1");
			if (message == 1) {
				dismissLoadingDialog();
				openMainScreen();
			}
		}
	};

	private void showLoadingDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		// Not cancelable, so the user waits until messageHandler dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissLoadingDialog() {
		// Checks isShowing so a dialog that is already gone isn't dismissed again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Reset the entries in the db that have no actual cache
	 */
	private void resetStaleEntries() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				List<VideoEntity> entities = videoDatabase.getBookmarkedVideos();
				for (VideoEntity entity : entities) {
					// For each bookmarked video without a cached file, the cache path is emptied
					// and the state set to 0, and then the row is written back.
					if (!AppUtils.hasCachedVideo(entity)) {
						entity.setCachePath("");
						entity.setCacheState(0);
						videoDatabase.updateVideo(entity);
					}
				}
			}
		});
		t.start();

	}

	private void openMainScreen() {
		// Mode 2 opens the floating player screen, 1 opens MainActivityNo2, any other value
		// MainActivity; each gets the app version.
		if(settings.getEnablePlayer() == 2){
			Intent launchIntent = new Intent(getApplicationContext(),FloatMainActivity.class);
			launchIntent.putExtra("strVersionApp", appVersion);
			startActivity(launchIntent);
		}else if(settings.getEnablePlayer() == 1){
			Intent launchIntent = new Intent(getApplicationContext(),MainActivityNo2.class);
			launchIntent.putExtra("strVersionApp", appVersion);
			startActivity(launchIntent);
		} else{
			Intent launchIntent = new Intent(getApplicationContext(),MainActivity.class);
			launchIntent.putExtra("strVersionApp", appVersion);
			startActivity(launchIntent);
		}

		// The start-up screen is finished, so pressing back on the opened screen doesn't return
		// here.
		finish();
	}
}
