/*
 * Runs the app's main screen: a five-page tab pager, an embedded YouTube player that switches
 * between an expanded view and a small draggable view, plus ads and YouTube account handling. Most
 * control passes through broadcasts. When a list item is clicked, actionReceiver stores the list
 * and position, expands the player, then sends a play-position broadcast that it also receives,
 * and that branch calls playVideoAt. playerExpanded and currentTab are the shared state read by
 * applyPlayerLayout, onBackPressed and the tab badges. onCreate must run the init methods in the
 * order shown, because later steps use views and objects that earlier steps set.
 */
package com.teltator.tools.allmusicvideo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAdListener;
import com.flymob.sdk.common.ads.FailResponse;
import com.flymob.sdk.common.ads.interstitial.FlyMobInterstitial;
import com.flymob.sdk.common.ads.interstitial.IFlyMobInterstitialListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServicePlayerFloating2;
import com.teltator.tools.allmusicvideo.widget.PagerSlidingTabStrip;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountFragment;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiKeys;
import unnamed.BaseFragment;
import unnamed.ChannelEntity;
import unnamed.CommentFragment;
import unnamed.DatabaseHelper;
import unnamed.DeviceRegistrar;
import unnamed.FavoriteHistoryFragment;
import unnamed.FavoriteStore;
import unnamed.GenreFragment;
import unnamed.MainPagerAdapter;
import unnamed.OAuthTokenClient;
import unnamed.PlayerPagerAdapter;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistDao;
import unnamed.PlaylistEntity;
import unnamed.PlaylistFragment;
import unnamed.QueueFragment;
import unnamed.SearchFragment;
import unnamed.VideoDao;
import unnamed.VideoInfoFragment;
import unnamed.YouTubeRepository;

/**
 * The activity is itself the click listener for the tabs and player buttons, the touch listener
 * that drags playerRootLayout, and the player's fullscreen listener.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener, View.OnClickListener, View.OnTouchListener {

	private StartAppAd startAppAd;
	private AdView bannerAd;
	/**
	 * Recreated on each showFacebookInterstitial call, so it always refers to the most recently
	 * requested Facebook interstitial.
	 */
	com.facebook.ads.InterstitialAd fbInterstitialAd;

	private InputMethodManager inputMethodManager;

	// Intent data
	private int currentPosition = -1;
	/**
	 * Replaced whole by each list-click broadcast. playVideoAt, currentVideo and playNextVideo
	 * index into it with currentPosition, so both must describe the same list.
	 */
	public ArrayList<VideoEntity> playlistVideos;

	// Player
	private RelativeLayout playerLayout;
	private YouTubePlayerFragment youTubeFragment;
	private YouTubePlayer youTubePlayer;


	/**
	 * Both listeners are created in initPlayer and attached to the player in
	 * onInitializationSuccess.
	 */
	private PlayerStateListener playerStateListener;
	private PlaybackListener playbackListener;

	// Main view pager
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	/**
	 * The order of this list fixes the page index of each fragment, and the tab index fields below
	 * must match it: genre 0, search 1, playlist 2, favorite 3, account 4.
	 */
	private ArrayList<BaseFragment> fragments;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private FavoriteHistoryFragment favoriteFragment;
	private AccountFragment accountFragment;
	private GenreFragment genreFragment;
	/**
	 * Set only by selectTab. The badge counters and onBackPressed read it to decide what to do.
	 */
	private int currentTab = 0;

	// Tabs
	private RelativeLayout searchTabLayout;
	private RelativeLayout genreTabLayout;
	private RelativeLayout playlistTabLayout;
	private RelativeLayout favoriteTabLayout;
	private RelativeLayout accountTabLayout;

	private ImageView searchTabIcon;
	private ImageView genreTabIcon;
	private ImageView playlistTabIcon;
	private ImageView favoriteTabIcon;
	private ImageView accountTabIcon;

	private TextView searchTabText;
	private TextView genreTabText;
	private TextView playlistTabText;
	private TextView favoriteTabText;
	private TextView accountTabText;

	/**
	 * Badge counts of additions made while the matching tab is not shown. selectTab sets them back
	 * to zero when that tab is opened.
	 */
	private int favoriteCount = 0;
	private int playlistCount = 0;

	private RelativeLayout playlistCountLayout;
	private RelativeLayout favoriteCountLayout;

	private TextView playlistCountText;
	private TextView favoriteCountText;

	private TextView playerTitleText;

	private VideoDao videoDao;

	// Tab indexes
	private int genreTabIndex = 0;
	private int searchTabIndex = 1;
	private int playlistTabIndex = 2;
	private int favoriteTabIndex = 3;
	private int accountTabIndex = 4;

	private FavoriteStore favoriteStore;
	/**
	 * onCreate uses it to seed a default "Quick list" playlist when the playlist table is empty.
	 */
	private PlaylistDao quickListManager;

	private AppPreferences preferences;
	private Context context;


	/**
	 * Set by initInterstitial from the concatenated zone parts and passed to the FlyMob
	 * interstitial.
	 */
	private static int ZONE_ID; // Ads zone id

	/**
	 * Filled by applyPlayerLayout. onTouch clamps drag positions against these metrics, so the
	 * limits come from the last call to applyPlayerLayout.
	 */
	DisplayMetrics displayMetrics;

	// Player layout
	private LinearLayout playerRootLayout;
	private LinearLayout tapStripLayout;
	private LinearLayout actionBarLayout;
	private LinearLayout dragLayout;
	/**
	 * Read from the drag_width and drag_height dimension resources each time applyPlayerLayout
	 * runs. Until then they are zero.
	 */
	int dragWidth = 0;
	int dragHeight = 0;
	private ImageView maximumButton;
	private ImageView closeButton;
	private RelativeLayout settingButton;
	private RelativeLayout addPlaylistButton;
	/**
	 * Rebuilt on every showPopup call, so its titles always reflect the current preferences.
	 */
	PopupMenu popupMenu;

	private ViewGroup rootLayout;

	// Player pager
	private ViewPager playerPager;
	private PlayerPagerAdapter playerPagerAdapter;
	private ArrayList<BaseFragment> playerFragments;
	private PagerSlidingTabStrip playerTabStrip;
	private QueueFragment queueFragment;
	private VideoInfoFragment videoInfoFragment;
	private CommentFragment commentFragment;

	// Action receiver
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		// Dispatches on the intent's action string. Each action listed in registerActionReceiver
		// either gets a branch here or is ignored. The receiver runs on the main thread, so it
		// touches views directly.
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.intentfilter.app.my.fail".equals(action)) {
				finish();
			} else if ("intent.intentfilter.item.listview.clicked".equals(action)) {
				// Position defaults to 0 when the sender omits it. The list extra replaces
				// playlistVideos outright.
				currentPosition = intent.getIntExtra("position", 0);
				playlistVideos = intent.getParcelableArrayListExtra("ListPlay");

				// Expand player
				playerLayout.setVisibility(View.VISIBLE);
				// The slide-in animation plays only when the player was already expanded, that is,
				// when a new list is picked while the full player is showing. Opening from the
				// hidden or mini state skips it.
				if (playerExpanded) {
					Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right_to_left);
					animation.setDuration(500);
					playerLayout.setAnimation(animation);
					playerLayout.animate();
					animation.start();
				}

				// The flag must be true before applyPlayerLayout so that method takes the expanded
				// branch, with the orientation-based weights.
				playerExpanded = true;
				queueFragment.setVideos(playlistVideos, currentPosition);
				applyPlayerLayout();
				// Playback is not started directly. This receiver also handles the play-position
				// action below, which calls playVideoAt, and the youtubeId extra travels with it
				// for any other receiver of that action.
				Intent intent1 = new Intent("intent.intentfilter.play.this.position");
				intent1.putExtra("position", currentPosition);
				intent1.putExtra("youtubeId", playlistVideos.get(currentPosition).getVideoId());
				sendBroadcast(intent1);

			} else if ("intent.intentfilter.play.this.position".equals(action)) {
				currentPosition = intent.getIntExtra("position", 0);
				// If the YouTube player has not finished initializing, only the position is stored
				// and nothing plays.
				if (youTubePlayer != null) {
					playVideoAt(currentPosition);
				}
			} else if ("intent.intentfilter.add.bookmark".equals(action)) {
				// Counts only while another tab is shown. For example, two bookmarks added on the
				// genre tab show "2", and opening the favorite tab clears the badge through
				// selectTab.
				if (currentTab != favoriteTabIndex) {
					favoriteCount++;
					if (favoriteCount > 0) {
						favoriteCountText.setText(favoriteCount + "");
						favoriteCountLayout.setVisibility(View.VISIBLE);
					} else {
						favoriteCountText.setText(favoriteCount + "");
						favoriteCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.remove.bookmark".equals(action)) {
				if (currentTab != favoriteTabIndex) {
					// The decrement stops at zero. For example, a count of 1 becomes 0 and the
					// badge hides, and a count of 0 stays 0.
					if (favoriteCount > 0) {
						favoriteCount--;
						if (favoriteCount > 0) {
							favoriteCountText.setText(favoriteCount + "");
							favoriteCountLayout.setVisibility(View.VISIBLE);
						} else {
							favoriteCountText.setText(favoriteCount + "");
							favoriteCountLayout.setVisibility(View.GONE);
						}
					}
				}
			} else if ("intent.intentfilter.add.playlist".equals(action)) {
				// Works like the favorite badge, but against playlistTabIndex and playlistCount.
				if (currentTab != playlistTabIndex) {
					playlistCount++;
					if (playlistCount > 0) {
						playlistCountText.setText(playlistCount + "");
						playlistCountLayout.setVisibility(View.VISIBLE);
					} else {
						playlistCountText.setText(playlistCount + "");
						playlistCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.remove.playlist".equals(action)) {
				if (currentTab != playlistTabIndex) {
					if (playlistCount > 0) {
						playlistCount--;
						if (playlistCount > 0) {
							playlistCountText.setText(playlistCount + "");
							playlistCountLayout.setVisibility(View.VISIBLE);
						} else {
							playlistCountText.setText(playlistCount + "");
							playlistCountLayout.setVisibility(View.GONE);
						}
					}
				}
			} else if ("intent.intentfilter.rename.tabs".equals(action)) {
				// Applied only while the favorite tab is current. The name extra must be present,
				// because equals is called on it. Any name other than the two checked changes the
				// label but keeps the current icon.
				String name = intent.getStringExtra("name");
				if (currentTab == favoriteTabIndex) {
					favoriteTabText.setText(name);
					if (name.equals("Favorite")) {
						favoriteTabIcon.setBackgroundResource(R.drawable.selector_tab_favorite);
						favoriteTabIcon.setSelected(true);
					} else if (name.equals("History")) {
						favoriteTabIcon.setBackgroundResource(R.drawable.selector_tab_history);
						favoriteTabIcon.setSelected(true);
					}
				}
			} else if ("action.fixbug.canceel.signin.account".equals(action)) {
				// Cancelling sign-in drops the pending request, so a later playlist load will not
				// pop the chooser for pendingVideo.
				pendingFavoriteAdd = false;
			} else if ("action.fixbug.login.success".equals(action)) {
				// Fired by refreshAccessToken when a refresh ends, and handled by reloading
				// YouTube playlists in onLoginSuccess.
				onLoginSuccess();
			} else if ("action.fixbug.signin.account".equals(action)) {
				requestSignIn();
			} else if ("action.fixbug.reload.youtube.playlist".equals(action)) {
				loadYouTubePlaylists(playlistManager);
			} else if ("action.fixbug.add.video.account".equals(action)) {
				// When signed in, the chooser opens at once. Otherwise pendingFavoriteAdd is set
				// and sign-in starts, and loadYouTubePlaylists opens the chooser for pendingVideo
				// once the playlists arrive.
				pendingVideo = intent.getParcelableExtra("videoObject");
				if (AppUtils.isNetworkConnected(context)) {
					if (preferences.isConnected()) {
						PlaylistDialogs.showPlaylistChooser(MainActivity.this.context, pendingVideo, playlistManager, youTubePlaylists);
					} else {
						pendingFavoriteAdd = true;
						requestSignIn();
					}
				} else {
					AppUtils.showToast(context, "No connection. Please check your internet!");
				}

			} else if ((action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
				// A change to a connected network triggers a token refresh, throttled so that
				// bursts of connectivity broadcasts start at most one refresh at a time.
				if (intent.getExtras() != null) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						refreshAccessTokenThrottled();
					}
				}
			}
		}
	};

	int spareCounterB = 0;
	int spareCounterC = 0;


	int spareCounterF = 0;
	/**
	 * Screen size in pixels, updated from AppUtils in applyPlayerLayout. applyPlayerLayout uses it
	 * to place the mini player.
	 */
	int screenHeight = 0;
	int screenWidth = 0;
	long spareTimeI = 0;
	long spareTimeJ = 0;
	long spareTimeK = 0;
	/**
	 * False means collapsed. Depending on getAdSpaceId, a collapsed player is either hidden or
	 * shown as the draggable mini player.
	 */
	private boolean playerExpanded = false; // Whether the player is expanded

	/**
	 * A semicolon-separated record passed in the launching intent, parsed by openUpdateDialog. It
	 * stays empty when the extra is absent.
	 */
	private String appVersionInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		context = MainActivity.this;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// preferences must exist before initPlayer, which reads the YouTube API key from it, and
		// before initAccount.
		preferences = new AppPreferences(MainActivity.this);

		// Both DAOs share the DatabaseHelper singleton, so they work on the same database.
		videoDao = new VideoDao(DatabaseHelper.getInstance(context), context);
		favoriteStore = new FavoriteStore(context);
		quickListManager = new PlaylistDao(DatabaseHelper.getInstance(context));

		// Init widgets
		initTabs();
		initPlayer();
		initCountViews();
		initFragments();
		initPlayerPager();
		registerActionReceiver();
		initDragLayout();

		// Either refreshes a stored session or clears account state. Either way a broadcast tells
		// listeners the account state changed.
		initAccount();

		// Create quick list
		if (quickListManager.getAll().size() <= 0) {
			quickListManager.insert(new PlaylistEntity(0, "Quick list", "", "", 0));
		}

		DeviceRegistrar.register(context);


		// Show ads

		if (preferences.getAdmobEnable() == 0){
			showStartAppAd();
		}else if (preferences.getAdmobEnable() == 1){
			showFacebookInterstitial();
		}
		loadBannerAd();

		// The version record is optional. With no extras, appVersionInfo stays empty and
		// openUpdateDialog does nothing.
		Bundle bundleApp = getIntent().getExtras();
		if (bundleApp != null) {
			appVersionInfo = bundleApp.getString("strVersionApp");
		}

		openUpdateDialog();

		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
		}


		// Stops the floating player service if it is running, so it does not play alongside this
		// screen. Any failure is only logged.
		try {
			stopService(new Intent(MainActivity.this, LightServicePlayerFloating2.class));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println(" ");
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		// Interstitial ads
		initInterstitial();
		mFlyMobInterstitial.load();
		adMobInterstitial=new InterstitialAd(this);
		adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_ID");
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adMobInterstitial.loadAd(adRequest);
	}
	InterstitialAd adMobInterstitial;
	/**
	 * Only attaches a listener, so the AdMob ad is shown when it reports loaded after this call.
	 * FlyMob's failure callback invokes it.
	 */
	public  void callAdMob()
	{

		adMobInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}
		});

	}

	/**
	 * isLoaded guards the call, because show is only meaningful once the ad has finished loading.
	 */
	public void displayInterstitial() {
		if (adMobInterstitial.isLoaded()) {
			adMobInterstitial.show();
		}
	}
	FlyMobInterstitial mFlyMobInterstitial;
	private String flyMobZonePart1,flyMobZonePart2,flyMobZonePart3,flyMobZone;
	/**
	 * The three parts are joined as decimal digits and parsed as one int. Any non-numeric part
	 * would make parseInt throw NumberFormatException during onCreate.
	 */
	private void initInterstitial(){

		flyMobZonePart1 = "00";
		flyMobZonePart2 = "00";
		flyMobZonePart3 = "00";
		flyMobZone= ""+flyMobZonePart1+flyMobZonePart2+flyMobZonePart3;
		System.out.println(" "+flyMobZone);
		ZONE_ID=Integer.parseInt(flyMobZone);
		mFlyMobInterstitial = new FlyMobInterstitial(this,ZONE_ID);
		System.out.println(" "+ZONE_ID);
		mFlyMobInterstitial.addListener(new IFlyMobInterstitialListener() {
			@Override
			public void loaded(FlyMobInterstitial ad) {

				// Shows as soon as the ad reports loaded, so this interstitial appears with no
				// user action.
				if(mFlyMobInterstitial.isLoaded()) {
					mFlyMobInterstitial.show();
				}
			}

			@Override
			public void failed(FlyMobInterstitial ad, FailResponse fr) {

				// Falls back to AdMob when FlyMob cannot serve an ad.
				callAdMob();

			}

			@Override
			public void shown(FlyMobInterstitial ad) {
			}

			@Override
			public void clicked(FlyMobInterstitial ad) {

			}

			@Override
			public void closed(FlyMobInterstitial ad) {
			}

			@Override
			public void expired(FlyMobInterstitial ad) {

			}
		});

	}
	/**
	 *  Open the dialog update
	 */
	private void openUpdateDialog() {

		// Parsed on a worker thread. The record needs at least five semicolon fields: an int
		// reminder flag, a package, a name, a description and an image link. For example
		// "1;pkg;Name;Text;img" starts DialogActivity with those four extras, while a leading 0
		// suppresses it.
		Thread threadDialog = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(appVersionInfo)) {
					String[] splitLink = appVersionInfo.split(";");
					int pRemind = Integer.parseInt(splitLink[0]);
					String packageNew = splitLink[1];
					String nameApp = splitLink[2];
					String description = splitLink[3];
					String linkImage = splitLink[4];
					if (pRemind != 0) {
						Intent intent = new Intent(MainActivity.this,DialogActivity.class);
						intent.putExtra("packageNew", packageNew);
						intent.putExtra("nameApp", nameApp);
						intent.putExtra("description", description);
						intent.putExtra("linkImage", linkImage);
						startActivity(intent);
					}
				}
			}
		});
		threadDialog.start();
	}

	@Override
	protected void onDestroy() {
		// The FlyMob ad is released and nulled before super.onDestroy. The banner is then
		// destroyed, and the receiver is unregistered.
		if (mFlyMobInterstitial != null){
			mFlyMobInterstitial.onDestroy();
			mFlyMobInterstitial = null;
		}
		super.onDestroy();

		if (bannerAd != null) {
			bannerAd.destroy();
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the call is wrapped to keep teardown going.
		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Both badges start hidden. The receiver shows them once a count goes above zero.
	 */
	public void initCountViews() {
		playlistCountText = (TextView) findViewById(R.id.tv_tab_playlist_count);
		playlistCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist_count);
		playlistCountLayout.setVisibility(View.GONE);

		favoriteCountText = (TextView) findViewById(R.id.tv_tab_favorite_count);
		favoriteCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite_count);
		favoriteCountLayout.setVisibility(View.GONE);
	}

	/**
	 * Init fragments
	 */
	private void initFragments() {
		searchFragment = SearchFragment.newInstance();
		playlistFragment = PlaylistFragment.newInstance();
		favoriteFragment = FavoriteHistoryFragment.newInstance();
		accountFragment = AccountFragment.newInstance();
		genreFragment = GenreFragment.newInstance();

		// Add to fragment list
		fragments = new ArrayList<BaseFragment>();
		fragments.add(genreFragment);
		fragments.add(searchFragment);
		fragments.add(playlistFragment);
		fragments.add(favoriteFragment);
		fragments.add(accountFragment);

		// Init view pager
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// A limit equal to the page count keeps all five fragments alive, so switching tabs never
		// recreates them or loses their state.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Marks the genre tab, so the tab bar matches the initial page before the user touches
		// anything.
		selectTab(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any swipe hides the soft keyboard, for example one opened by the search page.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				// popBackStack queues one pop per call, so calling it count times clears every
				// entry. For example, three pushed inner pages are all popped when the user
				// changes tab.
				int count = getSupportFragmentManager().getBackStackEntryCount();
				if (count > 0) {
					for (int j = 0; j < count; j++) {
						getSupportFragmentManager().popBackStack();
					}
				}
			}
		});
	}

	/**
	 * Hide soft keyboard
	 */
	private void hideKeyboard() {
		// getCurrentFocus can return null when no view has focus. The resulting exception is
		// swallowed, so the method then does nothing.
		try {
			if (inputMethodManager != null) {
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Every tab layout forwards clicks to onClick, which maps the view id to a tab index.
	 */
	private void initTabs() {
		searchTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_search);
		genreTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_genre);
		playlistTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist);
		favoriteTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite);
		accountTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_account);
		accountTabLayout.setOnClickListener(this);
		searchTabLayout.setOnClickListener(this);
		favoriteTabLayout.setOnClickListener(this);
		playlistTabLayout.setOnClickListener(this);
		genreTabLayout.setOnClickListener(this);

		accountTabIcon = (ImageView) findViewById(R.id.img_tab_account);
		genreTabIcon = (ImageView) findViewById(R.id.img_tab_genre);
		searchTabIcon = (ImageView) findViewById(R.id.img_tab_search);
		favoriteTabIcon = (ImageView) findViewById(R.id.img_tab_favorite);
		playlistTabIcon = (ImageView) findViewById(R.id.img_tab_playlist);

		favoriteTabText = (TextView) findViewById(R.id.tv_tab_favorite);
		genreTabText = (TextView) findViewById(R.id.tv_tab_genre);
		searchTabText = (TextView) findViewById(R.id.tv_tab_search);
		accountTabText = (TextView) findViewById(R.id.tv_tab_account);
		playlistTabText = (TextView) findViewById(R.id.tv_tab_playlist);
	}

	/**
	 * Select tab
	 */
	public void selectTab(int tab) {
		// currentTab is updated for any value, but only 0 to 4 change views. Each case selects
		// exactly one icon and label and deselects the other four.
		currentTab = tab;
		switch (tab) {
			case 0:
				genreTabIcon.setSelected(true);
				searchTabIcon.setSelected(false);
				playlistTabIcon.setSelected(false);
				favoriteTabIcon.setSelected(false);
				accountTabIcon.setSelected(false);

				genreTabText.setSelected(true);
				searchTabText.setSelected(false);
				playlistTabText.setSelected(false);
				favoriteTabText.setSelected(false);
				accountTabText.setSelected(false);
				break;

			case 1:
				genreTabIcon.setSelected(false);
				searchTabIcon.setSelected(true);
				playlistTabIcon.setSelected(false);
				favoriteTabIcon.setSelected(false);
				accountTabIcon.setSelected(false);

				genreTabText.setSelected(false);
				searchTabText.setSelected(true);
				playlistTabText.setSelected(false);
				favoriteTabText.setSelected(false);
				accountTabText.setSelected(false);
				break;
			case 2:
				genreTabIcon.setSelected(false);
				searchTabIcon.setSelected(false);
				playlistTabIcon.setSelected(true);
				favoriteTabIcon.setSelected(false);
				accountTabIcon.setSelected(false);

				genreTabText.setSelected(false);
				searchTabText.setSelected(false);
				playlistTabText.setSelected(true);
				favoriteTabText.setSelected(false);
				accountTabText.setSelected(false);
				// Clear playlist count
				playlistCountLayout.setVisibility(View.GONE);
				// Opening the playlist tab counts as seeing the new playlists, so the badge and
				// count reset.
				playlistCount = 0;
				break;

			case 3:
				genreTabIcon.setSelected(false);
				searchTabIcon.setSelected(false);
				playlistTabIcon.setSelected(false);
				favoriteTabIcon.setSelected(true);
				accountTabIcon.setSelected(false);

				genreTabText.setSelected(false);
				searchTabText.setSelected(false);
				playlistTabText.setSelected(false);
				favoriteTabText.setSelected(true);
				accountTabText.setSelected(false);
				// Clear favorite count
				favoriteCountLayout.setVisibility(View.GONE);
				// Same reset for favorites. Later bookmark broadcasts are not counted while this
				// tab stays current.
				favoriteCount = 0;
				break;
			case 4:
				genreTabIcon.setSelected(false);
				searchTabIcon.setSelected(false);
				playlistTabIcon.setSelected(false);
				favoriteTabIcon.setSelected(false);
				accountTabIcon.setSelected(true);

				genreTabText.setSelected(false);
				searchTabText.setSelected(false);
				playlistTabText.setSelected(false);
				favoriteTabText.setSelected(false);
				accountTabText.setSelected(true);
				break;

			default:
				break;
		}
	}

	/**
	 * Register action receiver
	 */
	private void registerActionReceiver() {
		// Register action receiver
		IntentFilter filter = new IntentFilter();
		// The filter must list every action that onReceive branches on, or that branch never runs.
		// The connectivity action is included so the receiver can refresh tokens.
		filter.addAction("intent.intentfilter.app.my.fail");
		filter.addAction("intent.intentfilter.item.listview.clicked");
		filter.addAction("intent.intentfilter.play.this.position");
		filter.addAction("intent.intentfilter.play.next.video");
		filter.addAction("intent.intentfilter.play.back.video");
		filter.addAction("intent.intentfilter.remove.bookmark");
		filter.addAction("intent.intentfilter.add.bookmark");
		filter.addAction("intent.intentfilter.remove.bookmark");
		filter.addAction("intent.intentfilter.add.playlist");
		filter.addAction("intent.intentfilter.remove.playlist");
		filter.addAction("intent.intentfilter.rename.tabs");
		filter.addAction("action.fixbug.signin.account");
		filter.addAction("action.fixbug.add.video.account");
		filter.addAction("action.fixbug.reload.youtube.playlist");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Registration goes through AppUtils, and onDestroy unregisters the same receiver.
		AppUtils.registerAppReceiver(this, actionReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// A restored player is not stored or reconfigured. On a fresh init, the custom-layout flag
		// leaves fullscreen layout to this activity, which handles it in applyPlayerLayout.
		if (!wasRestored) {
			youTubePlayer = player;
			youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			youTubePlayer.setOnFullscreenListener(this);
			youTubePlayer.setPlayerStateChangeListener(playerStateListener);
			youTubePlayer.setPlaybackEventListener(playbackListener);
			youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
		}
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		// The base recovery activity uses this provider to retry initialization after a
		// recoverable error.
		return youTubeFragment;
	}

	/**
	 * Init youtube player
	 */
	private void initPlayer() {
		// Initialization is asynchronous and ends in onInitializationSuccess. Until then
		// youTubePlayer is null, and every play path checks for that.
		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		youTubeFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
		try {
			// Init youtube fragment
			youTubeFragment.initialize(preferences.getYoutubeApiKey(), this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		playerTitleText = (TextView) findViewById(R.id.tv_title_play);
		playerTitleText.setText("");
		playerRootLayout = (LinearLayout) findViewById(R.id.layout_root_player);
		tapStripLayout = (LinearLayout) findViewById(R.id.layout_tapstrip);
		actionBarLayout = (LinearLayout) findViewById(R.id.layout_actionbar);

		// Created once and reused, so re-initializing the player attaches the same listener
		// instances.
		playerStateListener = new PlayerStateListener();
		playbackListener = new PlaybackListener();

		dragLayout = (LinearLayout) findViewById(R.id.layout_drag);
		maximumButton = (ImageView) findViewById(R.id.img_maximum);
		closeButton = (ImageView) findViewById(R.id.img_closes);

		settingButton = (RelativeLayout) findViewById(R.id.bt_setting);
		addPlaylistButton = (RelativeLayout) findViewById(R.id.bt_add_playlist);

		maximumButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		addPlaylistButton.setOnClickListener(this);

		findViewById(R.id.img_back_player).setOnClickListener(this);

	}

	/**
	 * Init player pager
	 */
	private void initPlayerPager() {

		// The order here sets the pages of the player pager: queue, video info, comments.
		playerFragments = new ArrayList<BaseFragment>();

		queueFragment = QueueFragment.newInstance();

		videoInfoFragment = new VideoInfoFragment();

		commentFragment = new CommentFragment();

		// Add to playerFragments
		playerFragments.add(queueFragment);
		playerFragments.add(videoInfoFragment);
		playerFragments.add(commentFragment);

		// Init view pager
		playerPager = (ViewPager) findViewById(R.id.player_pager);
		// All three player pages are kept in memory, so playVideoAt can push the video and comment
		// data into fragments that are not visible.
		playerPager.setOffscreenPageLimit(playerFragments.size());
		playerPagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(), playerFragments);
		playerPager.setAdapter(playerPagerAdapter);

		// Init strip
		playerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.player_tapstrip);
		// The strip builds its tabs from the player pager's adapter, so it must be bound after
		// setAdapter.
		playerTabStrip.setViewPager(playerPager);
		playerTabStrip.setIndicatorColorResource(R.color.white);
		playerTabStrip.setDividerColorResource(R.color.divider_color);
		playerTabStrip.setShouldExpand(true);

		playerTabStrip.setIndicatorHeight(7);
		playerTabStrip.setUnderlineHeight(4);
		playerTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
		playerTabStrip.setAllCaps(true);
		playerTabStrip.setTextStyle(Typeface.NORMAL);
		playerTabStrip.setTextColorResource(R.color.white);

	}

	/**
	 * In shuffle mode any index can come up, including the current one. In order mode the index
	 * just increments, and playVideoAt wraps it. For example, with 5 videos, position 4 becomes 5,
	 * which wraps to 0.
	 */
	private void playNextVideo() {
		if (preferences.isRandom()) {
			currentPosition = randomInRange(0, playlistVideos.size() - 1);
		} else {
			currentPosition++;
		}
		playVideoAt(currentPosition);
	}

	/**
	 * Out-of-range positions wrap: at or past the end becomes 0, and below 0 becomes the last
	 * index. For example, -1 in a 5-video list plays index 4. The list must not be empty.
	 * currentPosition is updated even when the player is not ready.
	 */
	private void playVideoAt(int position) {
		String youtubeId = null;
		if (position >= playlistVideos.size()) {
			position = 0;
		} else if (position < 0) {
			position = playlistVideos.size() - 1;
		}
		currentPosition = position;
		youtubeId = playlistVideos.get(currentPosition).getVideoId();
		if (youTubePlayer != null) {
			youTubePlayer.loadVideo(youtubeId);
			// Announces the new video's id, title and position to other receivers of the get-info
			// action.
			Intent intent = new Intent("intent.intentfilter.get.info.video");
			intent.putExtra("youtubeId", playlistVideos.get(currentPosition).getVideoId());
			intent.putExtra("name_video", playlistVideos.get(currentPosition).getTitle());
			intent.putExtra("position", currentPosition);
			sendBroadcast(intent);

			// Refreshes the info and comment pages with the same index that was just loaded into
			// the player.
			videoInfoFragment.setVideo(currentVideo());
			commentFragment.setVideoId(currentVideo().getVideoId());
			playerTitleText.setText(playlistVideos.get(currentPosition).getTitle() + "");

		}
	}

	// Youtube player listener
	final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

		/**
		 * Only two events act: a started video is recorded in history, and an ended video picks
		 * what plays next.
		 */
		private PlayerStateListener() {
		}

		@Override
		public void onLoading() {

		}

		@Override
		public void onLoaded(String id) {

		}

		@Override
		public void onAdStarted() {

		}

		@Override
		public void onVideoStarted() {
			// Fires on each start, so every replay in repeat mode also gets a new history key.
			recordPlay();
		}

		@Override
		public void onVideoEnded() {
			// Check repeat mode
			if (preferences.getRepeat() == 1) {
				playVideoAt(currentPosition);
			} else {
				// Play next video
				playNextVideo();
			}
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {

		}

	}

	final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

		private PlaybackListener() {
		}

		@Override
		public void onPlaying() {

		}

		@Override
		public void onBuffering(boolean isBuffering) {

		}

		@Override
		public void onStopped() {

		}

		@Override
		public void onPaused() {

		}

		@Override
		public void onSeekTo(int newPositionMillis) {

		}
	}

	/**
	 * Random number between min and max, both inclusive
	 */
	private int randomInRange(int min, int max) {
		// nextInt(n) returns 0 to n-1, so the +1 makes max reachable. For example, min 0 and max 4
		// give nextInt(5) in 0 to 4. max must be at least min, or nextInt throws.
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	/**
	 * Get current Video object
	 */
	private VideoEntity currentVideo() {
		// Returns a new, empty VideoEntity when the list is empty or the player is not ready.
		// Otherwise it returns the entry at currentPosition, which must be a valid index.
		VideoEntity video = new VideoEntity();
		if (playlistVideos.size() > 0 && youTubePlayer != null) {
			video = playlistVideos.get(currentPosition);
		}
		return video;
	}

	/**
	 * Add current playing video to favorites list
	 */
	public void addToFavorite() {
		// A matching id from the database means the video is already stored, so its bookmark is
		// toggled. Otherwise the current video is added as a favorite.
		VideoEntity currentVideo = currentVideo();
		VideoEntity oldVideo = videoDao.findVideo(currentVideo.getVideoId());
		if (currentVideo.getVideoId().equals(oldVideo.getVideoId())) {
			PlaylistDialogs.toggleBookmark(context, oldVideo);
		} else {
			PlaylistDialogs.addFavorite(context, currentVideo);
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation reapplies the layout, so the expanded player goes fullscreen in landscape and
		// returns to split view in portrait.
		super.onConfigurationChanged(newConfig);
		applyPlayerLayout();
	}

	/**
	 * The history key is a running counter kept in preferences. For example, with a count of 7
	 * both entities get key 7 and the count becomes 8. A stored row, identified by a non-empty id,
	 * is updated; otherwise the current video is inserted. Then history listeners are told to
	 * refresh.
	 */
	public void recordPlay() {
		VideoEntity currentVideo = currentVideo();
		VideoEntity oldVideo = videoDao.findVideo(currentVideo.getVideoId());
		if (videoDao != null) {
			currentVideo.setKeyHistory(preferences.getHistoryCount());
			oldVideo.setKeyHistory(preferences.getHistoryCount());
			preferences.setHistoryCount(preferences.getHistoryCount() + 1);

			if (!TextUtils.isEmpty(oldVideo.getVideoId())) {
				videoDao.updateHistory(oldVideo);
			} else {
				videoDao.insertVideo(currentVideo);
			}
			sendBroadcast(new Intent("intent.intentfilter.refresh.history"));
		}
	}

	/**
	 * Apply layout
	 */

	private void applyPlayerLayout() {
		// Player views layout params
		LinearLayout.LayoutParams playerRootLayoutParams = (LinearLayout.LayoutParams) playerRootLayout.getLayoutParams();
		LinearLayout.LayoutParams tapStripLayoutParams = (LinearLayout.LayoutParams) tapStripLayout.getLayoutParams();
		// Get current display
		displayMetrics = new DisplayMetrics();
		// Refreshes displayMetrics, which onTouch uses as drag bounds.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Drag view
		dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);

		screenHeight = AppUtils.getScreenHeight(this);
		screenWidth = AppUtils.getScreenWidth(this);

		if (playerExpanded) {
			playerRootLayout.setClickable(true);
			dragLayout.setVisibility(View.GONE);
			try {
				// Player calls are wrapped because youTubePlayer is still null before
				// initialization finishes.
				youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
			} catch (Exception ex) {
			}

			// Set rootPlayerLayout location
			int orientation = getResources().getConfiguration().orientation;
			// In landscape the player takes the whole weighted area and the strip and action bar
			// are hidden. The window flags switch to fullscreen to match.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (youTubePlayer != null) {
					youTubePlayer.setFullscreen(true);
				}
				playerRootLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				playerRootLayoutParams.height = 0;
				playerRootLayoutParams.weight = 73;
				playerRootLayoutParams.setMargins(0, 0, 0, 0);
				tapStripLayout.setVisibility(View.GONE);
				tapStripLayoutParams.weight = 0;
				tapStripLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				tapStripLayoutParams.height = 0;
				actionBarLayout.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				if (youTubePlayer != null) {
					youTubePlayer.setFullscreen(false);
				}
				playerRootLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				playerRootLayoutParams.height = 0;
				// In portrait, height 0 lets the weights split the space. The player gets 28.8
				// parts and the strip 44.2, which is about 39% to 61% between the two.
				playerRootLayoutParams.weight = 28.8f;
				playerRootLayoutParams.setMargins(0, 0, 0, 0);
				actionBarLayout.setVisibility(View.VISIBLE);
				tapStripLayout.setVisibility(View.VISIBLE);
				tapStripLayoutParams.weight = 44.2f;
				tapStripLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				tapStripLayoutParams.height = 0;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		} else {
			if (youTubePlayer != null) {
				youTubePlayer.setFullscreen(false);
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// An ad-space id of 0 turns collapsing into closing, with the same effect as the close
			// button. Any other value keeps a small player in the corner.
			if (preferences.getAdSpaceId() == 0) {
				// Hide player
				playerExpanded = false;
				playerLayout.setVisibility(View.GONE);
				// Stop playing
				if (youTubePlayer != null) {
					youTubePlayer.pause();
				}
				sendBroadcast(new Intent("intent.intentfilter.close.player"));
			} else {
				playerRootLayout.setClickable(false);
				dragLayout.setVisibility(View.VISIBLE);
				try {
					youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
				} catch (Exception ex) {

				}
				tapStripLayout.setVisibility(View.GONE);
				actionBarLayout.setVisibility(View.GONE);
				// This places the mini player near the bottom-right corner. For example, screen
				// 1920x1080, drag view 400x300 and a 75 px status bar give top =
				// 1920-300-75-38-100 = 1407 and left = 1080-400-5 = 675.
				int top = screenHeight - dragHeight - AppUtils.getStatusBarHeight(context) - (screenHeight / 50) - 100;
				int left = screenWidth - dragWidth - 5;

				// New params drop the old weights. Width is dragWidth and height wraps content,
				// and the margins carry the position that onTouch later changes.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dragWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(left, top, 0, 0);
				playerRootLayout.setLayoutParams(layoutParams);
			}

		}
	}

	/**
	 * The gap between the touch point and the view's margins, taken at ACTION_DOWN, so the view
	 * follows the finger without jumping.
	 */
	private int dragOffsetX;
	private int dragOffsetY;


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motion) {

		// Raw coordinates are screen-based, so they stay stable while the view itself moves under
		// the finger.
		int x = (int) motion.getRawX();
		int y = (int) motion.getRawY();

		switch (motion.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN : {
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();

				// For example, a touch at x 700 on a view with left margin 675 gives an offset of
				// 25. Moving to x 800 then sets the margin to 775.
				dragOffsetX = x - lParams.leftMargin;
				dragOffsetY = y - lParams.topMargin;
				break;
			}
			case MotionEvent.ACTION_UP :
				break;

			case MotionEvent.ACTION_POINTER_DOWN :
				break;

			case MotionEvent.ACTION_POINTER_UP :
				break;

			case MotionEvent.ACTION_MOVE :
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = x - dragOffsetX;
				layoutParams.topMargin = y - dragOffsetY;
				layoutParams.rightMargin = -250;
				layoutParams.bottomMargin = -250;

				// Clamps keep the view on screen. Left stays between 0 and width minus dragWidth.
				// Top stays between 0 and height minus the view height minus the status bar.
				if (layoutParams.leftMargin < 0)
					layoutParams.leftMargin = 0;

				if (layoutParams.leftMargin > displayMetrics.widthPixels - dragWidth)
					layoutParams.leftMargin = displayMetrics.widthPixels - dragWidth;

				if (layoutParams.topMargin < 0)
					layoutParams.topMargin = 0;

				if (layoutParams.topMargin > displayMetrics.heightPixels - (view.getHeight()) - AppUtils.getStatusBarHeight(context))
					layoutParams.topMargin =
							displayMetrics.heightPixels - (view.getHeight()) - AppUtils.getStatusBarHeight(context);

				view.setLayoutParams(layoutParams);
				break;
		}
		// Returning true consumes every touch on the dragged view, so it keeps getting the move
		// events of the gesture.
		rootLayout.invalidate();
		return true;
	}

	/**
	 * Init drag layout
	 */
	private void initDragLayout() {
		// Sizes and places the player root from the drag and screen fields as they stand at this
		// point, then makes it draggable through onTouch.
		rootLayout = (ViewGroup) findViewById(R.id.relay_root_main);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerRootLayout.getLayoutParams();
		layoutParams.height = dragHeight;
		layoutParams.width = dragWidth;
		layoutParams.setMargins(screenWidth, screenHeight, 0, 0);
		playerRootLayout.setLayoutParams(layoutParams);
		playerRootLayout.setOnTouchListener(this);
	}

	public void showPopup(View v) {

		// The menu is inflated fresh each time. Its titles are set from preferences right after
		// show.
		popupMenu = new PopupMenu(this, v);
		popupMenu.getMenuInflater().inflate(R.menu.mainmenu_main, popupMenu.getMenu());
		MenuItem AddItemFav = popupMenu.getMenu().findItem(R.id.actionAddFavorite);
		MenuItem RandomItem = popupMenu.getMenu().findItem(R.id.actionRandom);
		MenuItem RepeatItem = popupMenu.getMenu().findItem(R.id.actionRepeat);

		popupMenu.show();
		String repeat = "";
		String random = "";
		// The four branches cover repeat values 0 and 1 with either shuffle state. Any other
		// repeat value leaves both titles empty.
		if (preferences.getRepeat() == 1 && preferences.isRandom()) {
			repeat = "Repeat ON";
			random = "Shuffle ON";
		} else if (preferences.getRepeat() == 0 && preferences.isRandom()) {
			repeat = "Repeat OFF";
			random = "Shuffle ON";
		} else if (preferences.getRepeat() == 1 && !preferences.isRandom()) {
			repeat = "Repeat ON";
			random = "Shuffle OFF";
		} else if (preferences.getRepeat() == 0 && !preferences.isRandom()) {
			repeat = "Repeat OFF";
			random = "Shuffle OFF";
		}
		RepeatItem.setTitle(repeat);
		RandomItem.setTitle(random);
		// The label reflects the stored bookmark state of the current video, which is read through
		// isCurrentFavorite.
		if (isCurrentFavorite()) {
			AddItemFav.setTitle("Remove from " + "Favorite");
		} else {
			AddItemFav.setTitle("Add to " + "Favorite");
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returns true only for items that start an action. The repeat and shuffle toggles
				// return false after changing preferences.
				boolean onMenuItemClick = false;
				switch (item.getItemId()) {
					case R.id.actionRepeat :
						// The repeat flag is stored as 0 or 1, and onVideoEnded reads it when a
						// video finishes.
						if (preferences.getRepeat() == 1) {
							preferences.setRepeat(0);
							showToast("Repeat OFF");
						} else {
							preferences.setRepeat(1);
							showToast("Repeat ON");

						}
						break;
					case R.id.actionRandom :
						if (preferences.isRandom()) {
							preferences.setRandom(false);
							showToast("Shuffle OFF");

						} else {
							preferences.setRandom(true);
							showToast("Shuffle ON");

						}
						break;
					case R.id.actionAddFavorite :
						addToFavorite();
						onMenuItemClick = true;
						break;
					case R.id.actionAddPlaylist :
						PlaylistDialogs.showAddToPlaylistDialog(context, currentVideo());
						onMenuItemClick = true;
						break;
					case R.id.actionAddAccount :
						// Add video to account manager
						Intent addVideoAccount = new Intent("action.fixbug.add.video.account");
						addVideoAccount.putExtra("videoObject", currentVideo());
						sendBroadcast(addVideoAccount);
						onMenuItemClick = true;
						break;
					case R.id.actionShare :
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						// Shares a standard YouTube watch link built from the current video id.
						shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + currentVideo().getVideoId());
						shareIntent.setType("text/plain");
						startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
						onMenuItemClick = true;
						break;
					case R.id.actionDownRingtone :
						Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title"));
						startActivity(webIntent);
						onMenuItemClick = true;

						break;
					case R.id.actionBackHome :
						// Goes through the same path as the hardware back key, so an expanded
						// player collapses first.
						onBackPressed();
						onMenuItemClick = true;
						break;
					default :
						break;
				}
				return onMenuItemClick;

			}
		});
	}

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

	}

	/** Check current video has added to favorite list */
	public boolean isCurrentFavorite() {
		// Reports false until the player is ready. After that, a bookmark key above 0 on the
		// stored row means the video is a favorite.
		boolean fav = false;
		if (youTubePlayer != null) {
			VideoEntity currentVideo = currentVideo();
			VideoEntity oldVideo = videoDao.findVideo(currentVideo.getVideoId());
			if (oldVideo.getKeyBookmark() > 0) {
				fav = true;
			} else {
				fav = false;
			}
		}
		return fav;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_maximum :
				// Expanding reruns applyPlayerLayout, which restores the expanded weights for the
				// current orientation.
				playerExpanded = true;
				applyPlayerLayout();
				break;
			case R.id.img_closes :
				// Hide player
				playerExpanded = false;
				playerLayout.setVisibility(View.GONE);
				// Stop playing
				if (youTubePlayer != null) {
					youTubePlayer.pause();
				}
				sendBroadcast(new Intent("intent.intentfilter.close.player"));
				break;
			case R.id.img_back_player :
				// Collapse player
				playerExpanded = false;
				applyPlayerLayout();
				break;
			case R.id.bt_add_playlist :
				showPlaylistDialog(currentVideo(), favoriteStore);
				break;
			case R.id.bt_setting :

				showPopup(v);
				break;
			// Select tab
			case R.id.layout_tab_genre :
				// The tab is marked before the page changes. When the page really changes,
				// onPageSelected marks it again and clears the back stack.
				selectTab(genreTabIndex);
				viewPager.setCurrentItem(genreTabIndex);
				break;
			case R.id.layout_tab_search :
				selectTab(searchTabIndex);
				viewPager.setCurrentItem(searchTabIndex);
				break;
			case R.id.layout_tab_playlist :
				selectTab(playlistTabIndex);
				viewPager.setCurrentItem(playlistTabIndex);
				break;
			case R.id.layout_tab_favorite :
				selectTab(favoriteTabIndex);
				viewPager.setCurrentItem(favoriteTabIndex);
				break;
			case R.id.layout_tab_account :
				selectTab(accountTabIndex);
				viewPager.setCurrentItem(accountTabIndex);
				break;
		}

	}

	/**
	 * Dialog choose playlist to add video
	 */
	public void showPlaylistDialog(final VideoEntity video, final FavoriteStore favoriteStore) {
		// The item index follows the array order: 0 adds currentVideo() to a local playlist, and 1
		// adds the passed video to a YouTube playlist.
		final CharSequence[] items = { "Add to Playlists", "Add to Youtube Playlist" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Playlist");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0 :
						// Open local playlist
						PlaylistDialogs.showAddToPlaylistDialog(context, currentVideo());
						break;
					case 1 :
						if (preferences.isConnected()) {
							PlaylistDialogs.showPlaylistChooser(context, video, playlistManager, youTubePlaylists);
						} else {
							// Signing in first leaves the request pending, so the chooser opens
							// after loadYouTubePlaylists completes.
							pendingFavoriteAdd = true;
							requestSignIn();
						}
						break;
					default :
						break;
				}
			}
		});

		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// On every tab, an expanded, visible player collapses first. Then the favorite tab asks to
		// exit, and the playlist tab closes its details panel before asking. The search, genre and
		// account tabs ask only when their fragment's popInnerPageOrPassBack returns true.
		if (currentTab == favoriteTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerExpanded) {
				playerExpanded = false;
				applyPlayerLayout();
			} else {
				showExitDialog();
			}
		} else if (currentTab == searchTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerExpanded) {
				playerExpanded = false;
				applyPlayerLayout();
			} else {
				if (searchFragment.popInnerPageOrPassBack()) {
					showExitDialog();
				}
			}
		} else if (currentTab == genreTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerExpanded) {
				playerExpanded = false;
				applyPlayerLayout();
			} else {
				if (genreFragment.popInnerPageOrPassBack()) {
					showExitDialog();
				}
			}
		} else if (currentTab == playlistTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerExpanded) {
				playerExpanded = false;
				applyPlayerLayout();
			} else {
				if (playlistFragment.detailsPanelOpen) {
					playlistFragment.hideDetails();
				} else {
					showExitDialog();
				}
			}
		} else if (currentTab == accountTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerExpanded) {
				playerExpanded = false;
				applyPlayerLayout();
			} else {
				if (accountFragment.popInnerPageOrPassBack()) {
					showExitDialog();
				}
			}
		}
	}

/**
 * Show ads startapp
 * 
 * */
	public void showStartAppAd(){
		   // The SDK is initialized on each call. If no ad is ready, one is loaded and shown when
		   // it arrives. Each show is followed by loadAd, so another ad is preloaded for the exit
		   // dialog.
		   StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
			startAppAd = new StartAppAd(this);
			if (!startAppAd.isReady()) {
				startAppAd.loadAd(new AdEventListener(){

					@Override
					public void onReceiveAd(Ad ad) {
						
						startAppAd.showAd();
						startAppAd.loadAd();

					}

					@Override
					public void onFailedToReceiveAd(Ad ad) {
	
					}
				});
			}else{
				startAppAd.showAd();
				startAppAd.loadAd();
			}
	}
	/**
	 * Dialog exit Application
	 */

	public void showExitDialog() {

		// The positive button shows an exit ad chosen by preference and then finishes the
		// activity. The negative button opens this package's Play Store page.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate for us")
				.setMessage(context.getResources().getString(R.string.exit_app)).setCancelable(true)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// StartApp is shown only if an ad was already preloaded. The Facebook
						// interstitial is requested only when getBackShow is 1.
						if (preferences.getAdmobEnable()==0){
							if (startAppAd.isReady()) {
								startAppAd.showAd();
								startAppAd.loadAd();
							}
						}else if (preferences.getAdmobEnable()==1){
							if (preferences.getBackShow()==1){
								showFacebookInterstitial();
							}
						}

						finish();
					}

				})
				.setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id="
								+ getPackageName());
					}
				});

		// Create and show the AlertDialog

		android.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK runs onBackPressed and falls through into the MENU case, so both keys return true
		// and are consumed. All other keys return false without calling the default handler.
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK :
				onBackPressed();
			case KeyEvent.KEYCODE_MENU :
				result = true;
				break;
			default :
				result = false;
				break;
		}
		return result;
	}


	// Pending video, playlist info
	private boolean pendingFavoriteAdd = false;
	private VideoEntity pendingVideo;

	// Youtube playlist manager

	private YouTubeRepository playlistManager;

	// Account email
	private String accountEmail = "";

	/**
	 * Get account email address, access token
	 */
	private void initAccount() {
		// Init playlist manager

		playlistManager = new YouTubeRepository(this);

		// Refreshes only when both an email and an access token are stored. Otherwise it clears
		// account state, which also broadcasts the change.
		accountEmail = preferences.getEmail();
		if (!TextUtils.isEmpty(accountEmail) && !TextUtils.isEmpty(preferences.getAccessToken())) {
			// Refresh account
			refreshAccessToken();
		} else {
			// Clear state, set not logged in
			clearAccountState();
		}
	}

	/**
	 * Identifies the result returned by the OAuth sign-in activity.
	 */
	private static final int REQUEST_CODE = 123;

	private void startOAuthActivity() {
		startActivityForResult(new Intent(this, OAuthActivity.class), REQUEST_CODE);
	}

	/**
	 * Request sign in
	 */
	private void requestSignIn() {
		// State is cleared, and listeners are notified, before the OAuth screen opens, so no stale
		// session remains while the user signs in.
		clearAccountState();
		try {
			startOAuthActivity();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Refresh access token
	 */
	private void refreshAccessToken() {
		// Only a session marked connected is refreshed. The token call runs off the main thread. A
		// missing access_token key throws JSONException, which is logged. The login-success
		// broadcast is sent on the UI thread in every case, including a null or failed refresh.
		if (preferences.isConnected()) {
			Thread refreshAccessTokenThread = new Thread(new Runnable() {
				JSONObject json = null;

				@Override
				public void run() {
					OAuthTokenClient mOauthClient = new OAuthTokenClient();
					try {
						json = mOauthClient.refreshAccessToken(
								ApiKeys.tokenUrl, ApiKeys.clientId, ApiKeys.clientSecret,
								// refresh access token
								preferences.getRefreshAccessToken());
						if (json != null) {
							// Save access token
							preferences.setAccessToken(json.getString("access_token"));
							// Set logged in
							preferences.setConnected(true);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendBroadcast(new Intent("action.fixbug.login.success"));
						}
					});
				}
			});
			refreshAccessTokenThread.start();
		}
	}

	// Prevent multiply refresh access tokens
	private boolean refreshingToken = false;

	/**
	 * refreshingToken blocks a second refresh while one runs. The worker sleeps 5000 ms after
	 * refreshing before clearing it, so repeated connectivity broadcasts within about five seconds
	 * start only one refresh. Unlike refreshAccessToken, it sends no login-success broadcast.
	 */
	private void refreshAccessTokenThrottled() {
		if (preferences.isConnected() && !refreshingToken) {
			refreshingToken = true;
			Thread refreshAccessTokenThread = new Thread(new Runnable() {
				JSONObject json = null;

				@Override
				public void run() {
					OAuthTokenClient mOauthClient = new OAuthTokenClient();
					try {
						json = mOauthClient.refreshAccessToken(
								ApiKeys.tokenUrl, ApiKeys.clientId, ApiKeys.clientSecret,
								// refresh access token
								preferences.getRefreshAccessToken());
						if (json != null) {
							// Save access token
							preferences.setAccessToken(json.getString("access_token"));
							// Set logged in
							preferences.setConnected(true);
						}
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					refreshingToken = false;
				}
			});
			refreshAccessTokenThread.start();
		}
	}

	/**
	 * Login success
	 */
	private void onLoginSuccess() {

		// Tells listeners the account changed, then reloads YouTube playlists, which may also open
		// a pending chooser.
		broadcastAccountChange();
		// Load playlists
		loadYouTubePlaylists(playlistManager);

	}

	/**
	 * User has not logged in account
	 */
	private void clearAccountState() {
		// Marks the session disconnected, runs the preferences' clearAll, and notifies listeners.
		preferences.setConnected(false);
		preferences.clearAll();
		broadcastAccountChange();
	}

	private void broadcastAccountChange() {
		// Sent whenever account state changes, so listening screens can reload their account data.
		sendBroadcast(new Intent("action.fixbug.set.data.list.manager"));
	}

	/**
	 * Replaced by loadYouTubePlaylists. Choosers opened before the loader finishes receive
	 * whatever list the field holds at that moment.
	 */
	private ArrayList<ChannelEntity> youTubePlaylists = new ArrayList<ChannelEntity>();

	/**
	 * Load YouTube playlists
	 */
	private void loadYouTubePlaylists(final YouTubeRepository manager) {
		// The field is emptied at once, so choosers opened during loading get an empty list
		// instead of the previous account's playlists.
		youTubePlaylists = new ArrayList<ChannelEntity>();
		Thread loadPlaylistsThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The network load runs on a worker thread, and the pending chooser is opened back
				// on the UI thread, because dialogs need it.
				youTubePlaylists = manager.loadPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pendingFavoriteAdd) {
							pendingFavoriteAdd = false;
							PlaylistDialogs.showPlaylistChooser(context, pendingVideo, manager, youTubePlaylists);
						}
					}
				});
			}
		});
		loadPlaylistsThread.start();
	}
	protected void  loadBannerAd() {
		// The banner is built only when getBanShow is 1. isTablet picks the 90 px height on large
		// screens and 50 px otherwise.
		if (preferences.getBanShow()== 1) {
			String bannerId = getResources().getString(R.string.fb_ads_banner);
			bannerAd = new AdView(this, bannerId, isTablet()? AdSize.BANNER_HEIGHT_90:AdSize.BANNER_HEIGHT_50);
			bannerAd.setAdListener(new com.facebook.ads.AdListener() {
				@Override
				public void onError(com.facebook.ads.Ad ad, AdError adError) {
					Log.e("loadBanner()","onError: "+adError.getErrorMessage());
				}
				@Override
				public void onAdLoaded(com.facebook.ads.Ad ad) {
					LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.ad_container);
					// A refreshed banner loads again into the same view, which is already shown.
					if (bannerAd.getParent() == null) {
						bannerContainer.addView(bannerAd);
					}
				}
				@Override
				public void onAdClicked(com.facebook.ads.Ad ad) {

				}
			});
			bannerAd.loadAd();

		}
	}
	public boolean isTablet() {

		// Masks out the size bits of screenLayout, so both large and extra-large screens count as
		// tablets.
		return (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Show interstitial from Facebook.
	 */
	public void showFacebookInterstitial(){
		// A new interstitial is created per call and shown as soon as it loads. On an error it is
		// destroyed and StartApp is tried instead.
		String interstitialPlacementId = getResources().getString(R.string.fb_ads_interstitial);
		fbInterstitialAd = new com.facebook.ads.InterstitialAd(this, interstitialPlacementId);

		fbInterstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(com.facebook.ads.Ad ad, AdError adError) {
				fbInterstitialAd.destroy();
				showStartAppAd();
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				fbInterstitialAd.show();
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
		fbInterstitialAd.loadAd();
	}
}
