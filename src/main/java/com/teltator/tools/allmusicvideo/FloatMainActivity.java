/*
 * Runs the app's main five-tab screen and acts as a hub for app-wide broadcasts. A ViewPager holds
 * the genre, search, playlist, favorite/history and account pages, and a custom tab bar mirrors it
 * through selectTab. One BroadcastReceiver handles many actions: tab badge counts, tab renaming,
 * token refresh on reconnect, the account sign-in and add-video flow, orientation locking,
 * fullscreen flags and cached-file removal. currentTab is shared state that drives badge counting,
 * badge clearing and back-key handling. pendingSignIn and pendingAccountVideo carry an
 * add-to-account request across sign-in and playlist loading. Preference values choose which ads
 * load, and the screen starts two floating services.
 */
package com.teltator.tools.allmusicvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServiceFloating;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServicePlayerFloating2;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountFragment;
import unnamed.ApiKeys;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.ChannelEntity;
import unnamed.DatabaseHelper;
import unnamed.DeviceRegistrar;
import unnamed.FavoriteHistoryFragment;
import unnamed.GenreFragment;
import unnamed.MainPagerAdapter;
import unnamed.OAuthTokenClient;
import unnamed.PlaylistDao;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistEntity;
import unnamed.PlaylistFragment;
import unnamed.SearchFragment;
import unnamed.VideoDao;
import unnamed.YouTubeRepository;
import unnamed.ActivityTaskThread;

/**
 * Handles clicks on the five tab layouts itself through onClick.
 */
@SuppressLint("HandlerLeak")
public class FloatMainActivity extends ActionBarActivity implements
View.OnClickListener {
	private RelativeLayout tabGenreLayout;
	
	/**
	 * Tab containers, labels and icons; selectTab sets their selected state so their selectors
	 * show the active tab.
	 */
	private RelativeLayout tabSearchLayout,tabPlaylistLayout, tabFavoriteLayout,tabAccountLayout;
	private TextView favoriteLabel, genreLabel, searchLabel, accountLabel,playlistLabel;
	private ImageView searchIcon,genreIcon,playlistIcon,favoriteIcon,accountIcon;

	private int previousTab = -1;
	/**
	 * Index of the tab on screen, 0 to 4, matching the tab constants below; the receiver and
	 * onBackPressed compare against it.
	 */
	private int currentTab = 0;

	/**
	 * Replaced on each remove.file broadcast; removeVideo is called with its first entry only.
	 */
	ArrayList<VideoEntity> pendingRemovals = new ArrayList<VideoEntity>();

	/**
	 * These indexes match the order in which initFragments adds pages and the cases of selectTab.
	 */
	private int tabGenre = 0;
	private int tabSearch = 1;
	private int tabPlaylist = 2;
	private int tabFavorite = 3;
	private int tabAccount = 4;
	int selectedIndex = 0;


	private InputMethodManager inputMethodManager;

	//ads banner
	private AdView bannerAdView;
	/**
	 * Created only in initStartAppAd, which runs from onCreate in ad mode 0 or when an
	 * interstitial fails to load.
	 */
	private StartAppAd startAppAd;
	InterstitialAd interstitialAdFacebook;


	private VideoDao videoDao;


	private Context appContext;
	private AppPreferences appPrefs;

	private PlaylistDao playlistDao;

	/**
	 * True while lockOrientation holds the orientation; the INTENT_LOCK_SCREEN broadcast flips it
	 * by calling lock or unlock.
	 */
	private boolean isLocked = false;

	/**
	 * Filled from the launch extra "strVersionApp"; if it stays empty or null, showUpdateDialog
	 * does nothing.
	 */
	private String versionInfo="";

	// versionInfo is "flag;package;name;description;imageLink"
	private void showUpdateDialog(){
		// Runs on a new background thread and starts DialogActivity from there instead of the UI
		// thread.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				if(!TextUtils.isEmpty(versionInfo)){
					Intent mIntent = null;
					// Expects at least five ';'-separated fields with an integer first field, e.g.
					// "1;a;b;c;d" gives flag 1 and the four extras a, b, c, d.
					String[] parts = versionInfo.split(";");
					int flag = Integer.parseInt(parts[0]);
					String packageNew = parts[1];
					String nameApp = parts[2];
					String description = parts[3];
					String linkImage = parts[4];
					// Flag 0 suppresses the dialog; any other integer opens it with the four
					// fields as extras.
					if(flag!=0){
						mIntent = new Intent(FloatMainActivity.this,DialogActivity.class);
						mIntent.putExtra("packageNew", packageNew);
						mIntent.putExtra("nameApp", nameApp);
						mIntent.putExtra("description", description);
						mIntent.putExtra("linkImage", linkImage);
						startActivity(mIntent);
					}
				}
			}
		});
		t.start();
	}
	Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_float);	
		appContext = this;
		setActivity(this);
		// The first floating service starts at once; the player service starts later through
		// startPlayerService.
		startService(new Intent(this, LightServiceFloating.class));
		// On releases before Jelly Bean the support action bar is hidden as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
		}


		inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		appPrefs = new AppPreferences(appContext);
		// Both DAOs share the DatabaseHelper singleton for this context.
		videoDao = new VideoDao(DatabaseHelper.getInstance(appContext),
				appContext);
		playlistDao = new PlaylistDao(DatabaseHelper.getInstance(appContext));

		// Order matters: initFragments calls selectTab(0), which needs the icons and labels from
		// initTabViews and the badge views from initTabCounters.
		initTabViews();
		initTabCounters();
		initFragments();
		// Registered before initAccount because refreshTokenIfNeeded broadcasts login.success,
		// which this receiver turns into onLoginSuccess.
		registerActionReceiver();

		initAccount();

		// On first run the playlist table is empty, so a default "Quick list" is seeded and at
		// least one playlist exists.
		if(playlistDao.getAll().size()<=0){
			playlistDao.insert(new PlaylistEntity(0, "Quick list", "", "", 0));
		}

		DeviceRegistrar.register(appContext);

		// Mode 0 uses StartAppAd and mode 1 the InterstitialAd path; any other value loads no
		// interstitial. The banner has its own flag checked in loadBannerAd.
		if(appPrefs.getAdmobEnable() == 0){
			initStartAppAd();

		}else if(appPrefs.getAdmobEnable() == 1){
			loadInterstitialAd();
		}
		loadBannerAd();
		startPlayerService();

		// Read before showUpdateDialog runs; a missing key yields null, which the isEmpty check
		// treats as no update.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			versionInfo = bundle.getString("strVersionApp");
		}

		showUpdateDialog();
		if(!AppUtils.isNetworkConnected(this)){
			showToast("No Network Available. Please check your internet");
		}
		// Marks the screen as active; cleared in onDestroy and just before back-key exits.
		appPrefs.setActivity(true);
	}

	public void setActivity(Activity activity){
		this.activity = activity;
	}


	/**
	 * The background step only sleeps 1500 ms, so the player service starts after that delay
	 * rather than in step with LightServiceFloating.
	 */
	private void startPlayerService(){
		new ActivityTaskThread(this){
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				FloatMainActivity.this.startService(new Intent(FloatMainActivity.this, LightServicePlayerFloating2.class));
			}
		}.start();
	}



	private TextView playlistCountView, favoriteCountView;
	private RelativeLayout playlistCountLayout, favoriteCountLayout;

	/**
	 * Badges start hidden; the receiver shows them once a count rises above zero.
	 */
	public void initTabCounters() {

		playlistCountView = (TextView) findViewById(R.id.tv_tab_playlist_count);
		playlistCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist_count);
		playlistCountLayout.setVisibility(View.GONE);

		favoriteCountView = (TextView) findViewById(R.id.tv_tab_favorite_count);
		favoriteCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite_count);
		favoriteCountLayout.setVisibility(View.GONE);

	}


	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private ArrayList<BaseFragment> fragments;

	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private FavoriteHistoryFragment favoriteHistoryFragment;
	private AccountFragment accountFragment;
	private GenreFragment genreFragment;

	/**
	 * The list order fixes page indexes: genre 0, search 1, playlist 2, favorite 3, account 4, as
	 * the tab constants expect.
	 */
	private void initFragments() {
		searchFragment = SearchFragment.newInstance();
		playlistFragment = PlaylistFragment.newInstance();
		favoriteHistoryFragment = FavoriteHistoryFragment.newInstance();
		accountFragment = AccountFragment.newInstance();
		genreFragment = GenreFragment.newInstance();

		fragments = new ArrayList<BaseFragment>();
		fragments.add(genreFragment);
		fragments.add(searchFragment);
		fragments.add(playlistFragment);
		fragments.add(favoriteHistoryFragment);
		fragments.add(accountFragment);


		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// A limit equal to the page count keeps all five fragments alive, so switching tabs does
		// not rebuild their views or lose their state.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Called directly because the listener is attached only afterwards, so the initial
		// setCurrentItem(0) cannot update the tab bar.
		selectTab(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Keeps the tab bar in step when the user swipes between pages.
				selectTab(index);
				int count = getSupportFragmentManager()
						.getBackStackEntryCount();
				if (count > 0) {
					// Pops once per back-stack entry, so inner pages pushed under one tab don't
					// stay when another tab is shown; each call queues one pop.
					for (int i = 0; i < count; i++) {
						getSupportFragmentManager().popBackStack();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Hides the keyboard as soon as a swipe starts, e.g. while the search field has
				// focus.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * If nothing has focus, getCurrentFocus() returns null; the resulting exception is swallowed
	 * and the call does nothing.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager != null&&inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}


	private void initTabViews() {
		tabSearchLayout = (RelativeLayout) findViewById(R.id.layout_tab_search);
		tabGenreLayout = (RelativeLayout) findViewById(R.id.layout_tab_genre);
		tabPlaylistLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist);
		tabFavoriteLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite);
		tabAccountLayout = (RelativeLayout) findViewById(R.id.layout_tab_account);


		// All five tabs route to this activity's onClick.
		tabAccountLayout.setOnClickListener(this);
		tabSearchLayout.setOnClickListener(this);
		tabFavoriteLayout.setOnClickListener(this);
		tabPlaylistLayout.setOnClickListener(this);
		tabGenreLayout.setOnClickListener(this);


		accountIcon = (ImageView)findViewById(R.id.img_tab_account);
		genreIcon = (ImageView) findViewById(R.id.img_tab_genre);
		searchIcon = (ImageView)findViewById(R.id.img_tab_search);
		favoriteIcon = (ImageView)findViewById(R.id.img_tab_favorite);
		playlistIcon = (ImageView)findViewById(R.id.img_tab_playlist);


		favoriteLabel = (TextView) findViewById(R.id.tv_tab_favorite);
		genreLabel = (TextView) findViewById(R.id.tv_tab_genre);
		searchLabel = (TextView) findViewById(R.id.tv_tab_search);
		accountLabel = (TextView)findViewById(R.id.tv_tab_account);
		playlistLabel = (TextView)findViewById(R.id.tv_tab_playlist);

	}

	/**
	 * Count of add events received while the tab was not showing; selecting the tab resets it to
	 * 0.
	 */
	private int playlistBadgeCount = 0, favoriteBadgeCount = 0;

	/**
	 * Sets exactly one icon and label selected. Choosing playlist (2) or favorite (3) also hides
	 * and zeroes that tab's badge. An index outside 0..4 only updates currentTab.
	 */
	public void selectTab(int tab) {

		currentTab = tab;
		switch (tab) {
		case 0:
			genreIcon.setSelected(true);
			searchIcon.setSelected(false);
			playlistIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			accountIcon.setSelected(false);

			genreLabel.setSelected(true);
			searchLabel.setSelected(false);
			playlistLabel.setSelected(false);
			favoriteLabel.setSelected(false);
			accountLabel.setSelected(false);
			break;
		case 1:
			genreIcon.setSelected(false);
			searchIcon.setSelected(true);
			playlistIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			accountIcon.setSelected(false);

			genreLabel.setSelected(false);
			searchLabel.setSelected(true);
			playlistLabel.setSelected(false);
			favoriteLabel.setSelected(false);
			accountLabel.setSelected(false);

			break;
		case 2:
			genreIcon.setSelected(false);
			searchIcon.setSelected(false);					
			playlistIcon.setSelected(true);
			favoriteIcon.setSelected(false);
			accountIcon.setSelected(false);

			genreLabel.setSelected(false);
			searchLabel.setSelected(false);
			playlistLabel.setSelected(true);
			favoriteLabel.setSelected(false);
			accountLabel.setSelected(false);

			playlistCountLayout.setVisibility(View.GONE);
			playlistBadgeCount = 0;
			break;
		case 3:
			genreIcon.setSelected(false);
			searchIcon.setSelected(false);					
			playlistIcon.setSelected(false);
			favoriteIcon.setSelected(true);
			accountIcon.setSelected(false);

			genreLabel.setSelected(false);
			searchLabel.setSelected(false);
			playlistLabel.setSelected(false);
			favoriteLabel.setSelected(true);
			accountLabel.setSelected(false);

			favoriteCountLayout.setVisibility(View.GONE);
			favoriteBadgeCount = 0;

			break;
		case 4:
			genreIcon.setSelected(false);
			searchIcon.setSelected(false);					
			playlistIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			accountIcon.setSelected(true);

			genreLabel.setSelected(false);
			searchLabel.setSelected(false);
			playlistLabel.setSelected(false);
			favoriteLabel.setSelected(false);
			accountLabel.setSelected(true);

			break;


		default:
			break;
		}
	}

	// keeps the current orientation, using the reversed ones when the display is rotated 180 or 270 degrees
	private void lockOrientation() {	
		if(!isLocked){
			int currentOrientation = getResources().getConfiguration().orientation;
			// Display rotation is checked so a rotation of 180 or 270 maps to the reverse portrait
			// or reverse landscape constants.
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_90) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == android.view.Surface.ROTATION_180 || rotation == android.view.Surface.ROTATION_270) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			// Set even when the configuration reports neither portrait nor landscape, in which
			// case no orientation is requested.
			isLocked = true;
		}
	}

	/**
	 * Returns to sensor-driven rotation rather than to any fixed orientation.
	 */
	private void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		isLocked = false;
	}

	/**
	 * Each action listed here has a branch in receiver; registration goes through AppUtils, while
	 * onDestroy unregisters directly.
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();

		filter.addAction("intent.intentfilter.app.my.fail");

		filter.addAction("intent.intentfilter.item.listview.clicked");
		filter.addAction("intent.intentfilter.play.this.position");

		filter.addAction("intent.intentfilter.remove.bookmark");
		filter.addAction("intent.intentfilter.add.bookmark");
		filter.addAction("intent.intentfilter.remove.bookmark");

		filter.addAction("intent.intentfilter.add.playlist");
		filter.addAction("intent.intentfilter.remove.playlist");
		filter.addAction("intent.intentfilter.play.back.video");
		filter.addAction("intent.intentfilter.play.next.video");
		filter.addAction("intent.intentfilter.rename.tabs");

		// Connectivity changes trigger refreshTokenOnReconnect once a network reports CONNECTED.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		filter.addAction("action.fixbug.signin.account");
		filter.addAction("action.fixbug.add.video.account");
		filter.addAction("action.fixbug.reload.youtube.playlist");

		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");

		filter.addAction("intent.intentfilter.is.screen");
		filter.addAction("intent.intentfilter.INTENT_LOCK_SCREEN");

		filter.addAction("intent.intentfilter.remove.file");
		AppUtils.registerAppReceiver(this, receiver, filter);
	}

	private boolean isScreen;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string; actions with no branch are ignored.
			String action = intent.getAction();
			if ("intent.intentfilter.add.bookmark".equals(action)) {

				// Counts only while the favorite tab is hidden; on that tab the new item is
				// already visible. Example: two adds on the search tab show "2".
				if (currentTab != tabFavorite) {
					favoriteBadgeCount += 1;
					if (favoriteBadgeCount > 0) {
						favoriteCountView.setText(favoriteBadgeCount + "");
						favoriteCountLayout.setVisibility(View.VISIBLE);
					} else {
						favoriteCountView.setText(favoriteBadgeCount + "");
						favoriteCountLayout.setVisibility(View.GONE);
					}
				}

			} else if ("intent.intentfilter.remove.bookmark".equals(action)) {
				// Decrements only above zero, so the badge never goes negative; at 1 a removal
				// sets it to 0 and hides the badge.
				if (currentTab != tabFavorite && favoriteBadgeCount > 0) {
					favoriteBadgeCount -= 1;
					if (favoriteBadgeCount > 0) {
						favoriteCountView.setText(favoriteBadgeCount + "");
						favoriteCountLayout.setVisibility(View.VISIBLE);
					} else {
						favoriteCountView.setText(favoriteBadgeCount + "");
						favoriteCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.add.playlist".equals(action)) {

				// Same counting as bookmarks, for the playlist tab badge.
				if (currentTab != tabPlaylist) {
					playlistBadgeCount += 1;
					if (playlistBadgeCount > 0) {
						playlistCountView.setText(playlistBadgeCount + "");
						playlistCountLayout.setVisibility(View.VISIBLE);
					} else {
						playlistCountView.setText(playlistBadgeCount + "");
						playlistCountLayout.setVisibility(View.GONE);
					}
				}

			} else if ("intent.intentfilter.remove.playlist".equals(action)) {

				// Floors at zero like the bookmark badge and hides the badge once the count
				// reaches 0.
				if (currentTab != tabPlaylist && playlistBadgeCount > 0) {
					playlistBadgeCount -= 1;
					if (playlistBadgeCount > 0) {
						playlistCountView.setText(playlistBadgeCount + "");
						playlistCountLayout.setVisibility(View.VISIBLE);
					} else {
						playlistCountView.setText(playlistBadgeCount + "");
						playlistCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.rename.tabs".equals(action)) {
				// Applied only while the favorite tab is showing. "Favorite" and "History" also
				// swap the icon selector and reselect it; any other name changes only the label.
				String favoriteName = intent.getStringExtra("name");
				if (currentTab == tabFavorite) {

					favoriteLabel.setText(favoriteName);
					if(favoriteName.equals("Favorite")){
						favoriteIcon.setBackgroundResource(R.drawable.selector_tab_favorite);
						favoriteIcon.setSelected(true);
					}else if(favoriteName.equals("History")){
						favoriteIcon.setBackgroundResource(R.drawable.selector_tab_history);
						favoriteIcon.setSelected(true);
					}

				}
			}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Bundle bundle = intent.getExtras();
				if(bundle != null){
					NetworkInfo networkInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
					// Only a CONNECTED state triggers a refresh; disconnect events fall through.
					if(networkInfo != null&&networkInfo.getState() == NetworkInfo.State.CONNECTED){
						refreshTokenOnReconnect();
					}
				}
			}else if ("action.fixbug.canceel.signin.account".equals(action)) {
				// Dropping the flag stops a later playlist load from opening the chooser for a
				// sign-in the user abandoned.
				pendingSignIn = false;
			}else if ("action.fixbug.login.success".equals(action)) {
				onLoginSuccess();
			}else if ("action.fixbug.signin.account".equals(action)) {
				signIn();
			}else if ("action.fixbug.reload.youtube.playlist".equals(action)) {
				loadYouTubePlaylists(youTubeRepository);
			}else if ("action.fixbug.add.video.account".equals(action)) {
				// If signed in, the chooser opens now with the cached playlists. Otherwise
				// pendingSignIn is set and sign-in starts; login.success then reloads playlists,
				// and loadYouTubePlaylists opens the chooser for this video.
				pendingAccountVideo = intent.getParcelableExtra("videoObject");
				if(AppUtils.isNetworkConnected(appContext)){
					if(appPrefs.isConnected()){
						PlaylistDialogs.showPlaylistChooser(appContext, pendingAccountVideo, youTubeRepository, youTubePlaylists);
					}else{
						pendingSignIn = true;
						signIn();
					}
				}else{
					AppUtils.showToast(appContext, "No connection. Please check your internet!");
				}
			}else if ("intent.intentfilter.is.screen".equals(action)) {
				// Stores whether a screen-mode flag is on; updateScreenFlags combines it with the
				// current orientation.
				isScreen = intent.getBooleanExtra("isScreen", false);
				updateScreenFlags();
			}else if ("intent.intentfilter.INTENT_LOCK_SCREEN".equals(action)) {

				// Each broadcast toggles: the first locks the current orientation, the next
				// unlocks it.
				if(!isLocked){
					lockOrientation();
				}else{
					unlockOrientation();
				}
			}else if ("intent.intentfilter.remove.file".equals(action)) {
				pendingRemovals.clear();
				// The extra's list replaces the cleared one; removeVideo acts on its first video
				// only.
				pendingRemovals = intent.getParcelableArrayListExtra("listRemove");
				removeVideo(pendingRemovals.get(0));
			}
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		// Marks the screen active again when it returns to the foreground.
		appPrefs.setActivity(true);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the active flag, releases the banner view and stops listening for broadcasts.
		appPrefs.setActivity(false);
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		unregisterReceiver(receiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * On every tab, a positive float status first broadcasts INTENT_FLOAT_SHOW and consumes the
	 * key. Otherwise each tab handles its own inner navigation, and exiting clears the active
	 * flag, triggers the ad for the current mode and finishes.
	 */
	@Override
	public void onBackPressed() {
		if (currentTab == tabFavorite) {

			if(appPrefs.getFloatStatus()>0){
				Intent mIntent1 = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
				mIntent1.putExtra("showFloat",  appPrefs.getFloatStatus());	    				
				sendBroadcast(mIntent1);
				return;
			}


			appPrefs.setActivity(false);
			if(appPrefs.getAdmobEnable() == 0){
				// In mode 0 this relies on startAppAd having been created in onCreate.
				if(startAppAd.isReady()){
					startAppAd.showAd();
					startAppAd.loadAd();
				}

			}else if(appPrefs.getAdmobEnable() == 1){

				if(appPrefs.getBackShow() == 1){

					// loadInterstitialAd only starts a load; the ad is shown from its onAdLoaded
					// callback, not here.
					loadInterstitialAd();
				}
			}

			// On the favorite tab back exits directly, with no inner page to pop.
			finish();

		} else if (currentTab == tabSearch) {
			if(appPrefs.getFloatStatus()>0){
				Intent mIntent1 = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
				mIntent1.putExtra("showFloat",  appPrefs.getFloatStatus());	    				
				sendBroadcast(mIntent1);
				return;
			}

			// Exits only when the fragment reports it had no inner page to pop; otherwise back
			// stays inside the search tab.
			if (searchFragment.popInnerPageOrPassBack()) {
				appPrefs.setActivity(false);
				if(appPrefs.getAdmobEnable() == 0){
					if(startAppAd.isReady()){
						startAppAd.showAd();
						startAppAd.loadAd();
					}

				}else if(appPrefs.getAdmobEnable() == 1){

					if(appPrefs.getBackShow() == 1){

						loadInterstitialAd();
					}
				}
				finish();
			}
		} else if (currentTab == tabPlaylist) {

			if(appPrefs.getFloatStatus()>0){
				Intent mIntent1 = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
				mIntent1.putExtra("showFloat",  appPrefs.getFloatStatus());	    				
				sendBroadcast(mIntent1);
				return;
			}
			// An open details panel is closed first; a second back then exits.
			if (playlistFragment.detailsPanelOpen) {
				playlistFragment.hideDetails();
			} else {				
				appPrefs.setActivity(false);
				if(appPrefs.getAdmobEnable() == 0){
					if(startAppAd.isReady()){
						startAppAd.showAd();
						startAppAd.loadAd();
					}

				}else if(appPrefs.getAdmobEnable() == 1){

					if(appPrefs.getBackShow() == 1){

						loadInterstitialAd();
					}
				}
				finish();
			}
		} else if (currentTab == tabGenre) {

			if(appPrefs.getFloatStatus()>0){
				Intent mIntent1 = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
				mIntent1.putExtra("showFloat",  appPrefs.getFloatStatus());	    				
				sendBroadcast(mIntent1);
				return;
			}
			// Same rule as search: exit only when the genre fragment has no inner page to close.
			if (genreFragment.popInnerPageOrPassBack()) {

				appPrefs.setActivity(false);
				if(appPrefs.getAdmobEnable() == 0){
					if(startAppAd.isReady()){
						startAppAd.showAd();
						startAppAd.loadAd();
					}

				}else if(appPrefs.getAdmobEnable() == 1){

					if(appPrefs.getBackShow() == 1){

						loadInterstitialAd();
					}
				}
				finish();
			}
		} else if (currentTab == tabAccount) {

			if(appPrefs.getFloatStatus()>0){
				Intent mIntent1 = new Intent("intent.intentfilter.INTENT_FLOAT_SHOW");
				mIntent1.putExtra("showFloat",  appPrefs.getFloatStatus());	    				
				sendBroadcast(mIntent1);
				return;
			}
			// Same rule for the account fragment.
			if (accountFragment.popInnerPageOrPassBack()) {

				appPrefs.setActivity(false);
				if(appPrefs.getAdmobEnable() == 0){
					if(startAppAd.isReady()){
						startAppAd.showAd();
						startAppAd.loadAd();
					}

				}else if(appPrefs.getAdmobEnable() == 1){

					if(appPrefs.getBackShow() == 1){

						loadInterstitialAd();
					}
				}
				finish();
			}
		}
	}

	/**
	 * Initialises the SDK with the ids from resources. A ready ad is shown at once, otherwise it
	 * is shown when loading finishes; in both cases the next ad is preloaded. Also used as the
	 * fallback when an interstitial fails.
	 */
	public void initStartAppAd() {
		StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), 
				getResources().getString(R.string.startapp_app_id));
		startAppAd = new StartAppAd(this);

		if(!startAppAd.isReady()){
			startAppAd.loadAd(new AdEventListener(){

				@Override
				public void onFailedToReceiveAd(Ad ad) {

				}

				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					// Preloads the next ad so a later back-key exit can find isReady() true.
					startAppAd.loadAd(); // load the next ad
				}
			});
		}else{
			startAppAd.showAd();
			startAppAd.loadAd();

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to onBackPressed and Menu is consumed without action; every other key returns
		// false and is left unhandled here.
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
	
			case KeyEvent.KEYCODE_MENU:
	
				break;
		
			default:
				result = false;
				break;
			}

			return result;
		}

		@Override
		public void onClick(View v) {
			// selectTab updates the bar at once; when the page changes, the pager's onPageSelected
			// runs selectTab again and pops the back stack. Clicking the tab already showing
			// doesn't change the page, so no pop happens.
			switch (v.getId()) {
	
			case R.id.layout_tab_genre:
				selectTab(tabGenre);
				viewPager.setCurrentItem(tabGenre);
				break;
			case R.id.layout_tab_search:
				selectTab(tabSearch);
				viewPager.setCurrentItem(tabSearch);
				break;
	
			case R.id.layout_tab_playlist:
				selectTab(tabPlaylist);
				viewPager.setCurrentItem(tabPlaylist);
				break;
	
			case R.id.layout_tab_favorite:
				selectTab(tabFavorite);
				viewPager.setCurrentItem(tabFavorite);
				break;
	
			case R.id.layout_tab_account:
				selectTab(tabAccount);
				viewPager.setCurrentItem(tabAccount);
				break;
			}
		}	

		/**
		 * Deletes on its own thread; a missing file is skipped and the delete result is not
		 * checked.
		 */
		public void deleteLocalFile(final String path) {
			Thread t = new Thread(new Runnable(){
	
				public void run(){
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
				}
			});
			t.start();
		}
	
		/**
		 * Resets the video's cache state to 0 and its path to empty, saves it, then broadcasts
		 * remove.file.sus. The file delete runs on a further thread, so the broadcast can go out
		 * before the file is gone.
		 */
		public void removeVideo(final VideoEntity video){
			Thread t = new Thread(new Runnable(){
	
				public void run(){
					deleteLocalFile(video.getCachePath());
					video.setCacheState(0);
					video.setCachePath("");
					videoDao.updateLinkSave(video);
					sendBroadcast(new Intent("intent.intentfilter.remove.file.sus"));
				}
			});
			t.start();
		}
	
		/**
		 * Posts to the UI thread so worker threads can call it; shows only when getEnablePlayer()
		 * is 1, and any exception is ignored.
		 */
		public void showToast(final String message){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						if(appPrefs.getEnablePlayer()==1){
							Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}			
				}
			});
		}

		//youtube
		private String email;

		private YouTubeRepository youTubeRepository;
		/**
		 * True while an add-to-account request waits for sign-in to finish and playlists to load.
		 */
		public boolean pendingSignIn = false;
		/**
		 * Guards refreshTokenOnReconnect so only one refresh runs at a time.
		 */
		private boolean isRefreshing = false;

		/**
		 * A refresh runs only when both an email and an access token are stored; otherwise
		 * clearLogin resets the stored login.
		 */
		private void initAccount() {

			youTubeRepository = new YouTubeRepository(FloatMainActivity.this);

			email = appPrefs.getEmail();
			if(!TextUtils.isEmpty(email)&&!TextUtils.isEmpty(appPrefs.getAccessToken())){
				refreshTokenIfNeeded();
			}else{
				clearLogin();
			}
		}

		private void startOAuth(){
			// Starts OAuthActivity for a result with request code 123.
			startActivityForResult(new Intent(FloatMainActivity.this, OAuthActivity.class), 123);
		}

		private void signIn() {
			// Stored login data is cleared before the OAuth screen opens, so a failed attempt
			// leaves the user signed out.
			clearLogin();

			try {
				startOAuth();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}


		/**
		 * Runs only when the preferences say connected. On a worker thread it exchanges the stored
		 * refresh token for a new access token and saves it. login.success is then broadcast even
		 * if no tokens came back or parsing failed, so playlists reload either way.
		 */
		private void refreshTokenIfNeeded() {
			if(appPrefs.isConnected()){
				Thread t = new Thread(new Runnable() {
					JSONObject tokens= null;
					@Override
					public void run() {
						OAuthTokenClient client = new OAuthTokenClient();
						try {
							tokens = client.refreshAccessToken(ApiKeys.tokenUrl,ApiKeys.clientId,ApiKeys.clientSecret,appPrefs.getRefreshAccessToken());
							if(tokens!=null){
								appPrefs.setAccessToken(tokens.getString("access_token"));
								appPrefs.setConnected(true);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendBroadcast(new Intent("action.fixbug.login.success"));
							}
						});
					}
				});
				t.start();
			}
		}

		/**
		 * Sets isRefreshing before the thread starts and clears it only after a 5000 ms sleep, so
		 * a CONNECTED event two seconds after another is ignored. Unlike refreshTokenIfNeeded, it
		 * sends no login.success.
		 */
		private void refreshTokenOnReconnect() {

			if(appPrefs.isConnected()&&!isRefreshing){
				isRefreshing = true;
				Thread t = new Thread(new Runnable() {
					JSONObject tokens= null;
					@Override
					public void run() {
						OAuthTokenClient client = new OAuthTokenClient();
						try {
							tokens = client.refreshAccessToken(ApiKeys.tokenUrl,ApiKeys.clientId,ApiKeys.clientSecret,appPrefs.getRefreshAccessToken());
							if(tokens!=null){
								appPrefs.setAccessToken(tokens.getString("access_token"));
								appPrefs.setConnected(true);
							}
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						isRefreshing = false;		
					}
				});
				t.start();	
			}
		}

		/**
		 * Refreshes the lists listening for set.data.list.manager, then reloads the account
		 * playlists.
		 */
		private void onLoginSuccess(){
			notifyDataListChanged();
			loadYouTubePlaylists(youTubeRepository);
		}

		private void clearLogin(){
			// Marked disconnected before the stored values are cleared, then listeners are told to
			// refresh their lists.
			appPrefs.setConnected(false);
			appPrefs.clearAll();
			notifyDataListChanged();
		}

		/**
		 * Replaced, not changed in place, by each playlist load.
		 */
		private ArrayList<ChannelEntity> youTubePlaylists = new ArrayList<ChannelEntity>();
		private VideoEntity pendingAccountVideo;
		private void notifyDataListChanged(){
			sendBroadcast(new Intent("action.fixbug.set.data.list.manager"));
		}

		private void loadYouTubePlaylists(final YouTubeRepository youTubeRepository){
			// Reset to empty first, so a chooser opened while loading sees no playlists.
			youTubePlaylists = new ArrayList<ChannelEntity>();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Loads on a worker thread; the chooser opens on the UI thread, and only when
					// a sign-in was pending for an add-video request.
					youTubePlaylists = youTubeRepository.loadPlaylists();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(pendingSignIn){
								pendingSignIn = false;
								PlaylistDialogs.showPlaylistChooser(appContext, pendingAccountVideo, youTubeRepository, youTubePlaylists);
							}								
						}
					});

				}
			});
			t.start();
		}


		private String bannerAdId = "";

		protected void loadBannerAd(){
			// The banner loads only when getBanShow() is 1; tablets get the 90 dp-high size, other
			// screens the 50 dp size.
			if (appPrefs.getBanShow() == 1){				
				bannerAdId = getResources().getString(R.string.fb_ads_banner);			
				bannerAdView = new AdView(this, bannerAdId, isTablet()?AdSize.BANNER_HEIGHT_90:AdSize.BANNER_HEIGHT_50);
				bannerAdView.setAdListener(new AdListener() {

					@Override
					public void onError(com.facebook.ads.Ad ad, AdError error) {
						// Errors are only logged; no fallback banner is tried.
						Log.e("loadBanner()", "onError: "+error.getErrorMessage());
					}

					@Override
					public void onAdLoaded(com.facebook.ads.Ad ad) {	
						LinearLayout container = (LinearLayout) findViewById(R.id.ad_container);
						// A refreshed banner loads again into the same view, which is already shown.
						if (bannerAdView.getParent() == null) {
							container.addView(bannerAdView);
						}
					}

					@Override
					public void onAdClicked(com.facebook.ads.Ad ad) {
					}
				});
				bannerAdView.loadAd();
			}
		}

		public boolean isTablet() {
			// Compares the screen-size bucket: NORMAL (2) is below LARGE (3) and gives false,
			// while LARGE or XLARGE (4) gives true.
			return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}


		/**
		 * Creates a new InterstitialAd on each call and shows it as soon as it loads. On an error
		 * it is destroyed and initStartAppAd is used instead.
		 */
		public void loadInterstitialAd() {
			String interstitialAdId = getResources().getString(R.string.fb_ads_interstitial);
			interstitialAdFacebook = new InterstitialAd(this, interstitialAdId);
			interstitialAdFacebook.setAdListener(new InterstitialAdListener() {

				@Override
				public void onError(com.facebook.ads.Ad ad, AdError error) {
					interstitialAdFacebook.destroy();
					initStartAppAd();
				}

				@Override
				public void onAdLoaded(com.facebook.ads.Ad ad) {
					interstitialAdFacebook.show();
				}

				@Override
				public void onAdClicked(com.facebook.ads.Ad ad) {

				}

				@Override
				public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

				}

				@Override
				public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

				}
			});
			interstitialAdFacebook.loadAd();
		}

		/**
		 * Fullscreen is set only when isScreen is true and the device is in landscape; any other
		 * case clears it, e.g. isScreen true in portrait shows the status bar.
		 */
		private void updateScreenFlags() {
			if (isScreen) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}else{
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		}
	}
