package com.teltator.tools.allmusicvideo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServiceMusicPlayer;
import com.teltator.tools.allmusicvideo.utils.ytube.LightServicePlayerFloating2;
import com.teltator.tools.allmusicvideo.widget.PagerSlidingTabStrip;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiKeys;
import unnamed.BaseFragment;
import unnamed.CommentFragment;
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
import unnamed.PlayerPagerAdapter;
import unnamed.QueueFragment;
import unnamed.SearchFragment;
import unnamed.ChannelEntity;
import unnamed.AccountFragment;
import unnamed.VideoDao;
import unnamed.VideoInfoFragment;
import unnamed.TimeFormat;
import unnamed.YouTubeRepository;

/**
 * The activity is its own SurfaceHolder callback, its own click listener for every tab and player
 * button, its own touch listener for dragging the mini player, and its own seek bar listener, so
 * each of those callbacks branches on view id or player state.
 */
@SuppressLint("HandlerLeak")
public class MainActivityNo2 extends ActionBarActivity implements SurfaceHolder.Callback, View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Preference store that holds the feature flags (getIsHd, getAdmobEnable, getBanShow,
	 * getAdSpaceId), playback options and account tokens. onCreate creates it before any setup
	 * step that reads it.
	 */
	private AppPreferences prefs;
	private PlaylistDao playlistDb;
	private StartAppAd startAppAd;
	/**
	 * Badge views on the playlist and favorite tabs. The numbers they show come from
	 * playlistBadgeCount and favoriteBadgeCount.
	 */
	private TextView playlistCountText;
	private TextView favoriteCountText;
	private RelativeLayout playlistCountLayout;
	private RelativeLayout favoriteCountLayout;

	private ViewPager viewPager;

	private MainPagerAdapter mainPagerAdapter;

	/**
	 * Insertion order fixes the page indices: 0 genre, 1 search, 2 playlist, 3 favorite, 4
	 * account. These must match the *TabIndex fields and the cases in selectTab.
	 */
	private ArrayList<BaseFragment> mainFragments;

	private SearchFragment searchFragment;

	private PlaylistFragment playlistFragment;

	private FavoriteHistoryFragment favoriteFragment;

	private AccountFragment accountFragment;

	private GenreFragment genreFragment;

	/**
	 * Clickable containers of the bottom tab bar. A tap on one goes through onClick, which selects
	 * the tab and moves the pager.
	 */
	private RelativeLayout searchTab;
	private RelativeLayout genreTab;
	private RelativeLayout playlistTab;
	private RelativeLayout favoriteTab;
	private RelativeLayout accountTab;

	private ImageView searchIcon;
	private ImageView genreIcon;
	private ImageView playlistIcon;
	private ImageView favoriteIcon;
	private ImageView accountIcon;

	private TextView searchLabel;
	private TextView genreLabel;
	private TextView playlistLabel;
	private TextView favoriteLabel;
	private TextView accountLabel;

	private ViewGroup rootLayout;

	/**
	 * Offset between the finger's raw screen position and the dragged view's left and top margins.
	 * ACTION_DOWN records it so that ACTION_MOVE keeps the same grab point under the finger.
	 */
	private int touchOffsetX;
	private int touchOffsetY;
	/**
	 * playerLayout is the whole player include. dragPlayerLayout holds the video area, and
	 * updatePlayerLayout rewrites its LayoutParams for the full and mini modes. tabStripLayout
	 * holds the queue, info and comment pager shown under the video.
	 */
	private RelativeLayout playerLayout;
	private LinearLayout dragPlayerLayout;
	private LinearLayout tabStripLayout;
	private RelativeLayout errorLayout;

	/**
	 * Overlay that is visible only in mini mode, along with the maximize and close buttons it
	 * contains.
	 */
	private LinearLayout dragLayout;
	private RelativeLayout topPlayerLayout;
	private RelativeLayout centerPlayerLayout;
	private RelativeLayout bottomPlayerLayout;
	private RelativeLayout backButtonLayout;
	private RelativeLayout moreButtonLayout;

	private Button backPlayButton;
	private Button nextPlayButton;
	private Button pausePlayButton;
	private Button fullScreenButton;
	private RelativeLayout lockButtonLayout;
	private ImageView lockImage;
	private Button maximizeButton;
	private Button closeButton;

	private ProgressBar loadingProgress;

	private SeekBar playerSeekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private PagerSlidingTabStrip playerTabStrip;
	private ViewPager playerPager;
	private PlayerPagerAdapter playerPagerAdapter;
	/**
	 * True while lockOrientation has pinned the screen. unlockOrientation and resetOrientation
	 * clear it.
	 */
	private boolean orientationLocked = false;
	/**
	 * Queue index taken from the most recent item.listview.clicked broadcast.
	 */
	private int selectedIndex = -1;
	/**
	 * Index of the page now shown, set only by selectTab. The receiver compares it with the
	 * *TabIndex values to decide whether a badge should count.
	 */
	private int currentTab = 0;
	/**
	 * Number of add events since the tab was last opened. The receiver ignores events while that
	 * tab is current, and selectTab zeroes the count when the tab opens.
	 */
	private int playlistBadgeCount = 0;
	private int favoriteBadgeCount = 0;
	/**
	 * Filled by updatePlayerLayout and read by onTouch to keep the dragged window inside the
	 * screen.
	 */
	DisplayMetrics displayMetrics;
	private ArrayList<BaseFragment> playerFragments;
	private QueueFragment queueFragment;
	private VideoInfoFragment videoInfoFragment;
	private CommentFragment commentFragment;
	/**
	 * Service instance from the binder in playerConnection. It is null until the service connects
	 * and again after disconnect or shutdown, so most uses check it first.
	 */
	private LightServiceMusicPlayer musicPlayer;
	private YouTubeRepository youtubeLoader;
	/**
	 * Video waiting for a YouTube playlist choice. It is kept while the user signs in, and
	 * loadYoutubePlaylists then passes it to the chooser.
	 */
	private VideoEntity pendingVideo;
	private AdView bannerAdView;
	public SurfaceHolder surfaceHolder;
	public SurfaceView surfaceView;
	/**
	 * Last percent reported by update.seekbar or buffering.updated, in the range 0 to 100.
	 */
	int seekPercent = 0;
	/**
	 * Page positions of each tab. They must agree with the order of mainFragments.
	 */
	private int genreTabIndex = 0;
	private int searchTabIndex = 1;
	private int playlistTabIndex = 2;
	private int favoriteTabIndex = 3;
	private int accountTabIndex = 4;
	/**
	 * One popup created by initDragView and reused for every more-menu; showMoreMenu replaces its
	 * content each time.
	 */
	PopupWindow popupWindow;
	InterstitialAd interstitialAd;

	/**
	 * Handles every action registered in registerActionReceiver. It compares the action with each
	 * known string in turn, and an action that matches no branch is ignored.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The badge counts up only while the favorite tab is not showing. Example: two
			// add.bookmark broadcasts while on search leave the badge at 2 and visible.
			if ("intent.intentfilter.add.bookmark".equals(action)) {
				if (currentTab != favoriteTabIndex) {
					favoriteBadgeCount++;
					if (favoriteBadgeCount > 0) {
						favoriteCountText.setText("" + favoriteBadgeCount);
						favoriteCountLayout.setVisibility(View.VISIBLE);
					} else {
						favoriteCountText.setText("" + favoriteBadgeCount);
						favoriteCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.remove.bookmark".equals(action)) {
				if (currentTab != favoriteTabIndex) {
					// The decrement is guarded so the count stops at zero. Example: count 1 plus
					// one removal gives 0, and the badge is hidden.
					if (favoriteBadgeCount > 0) {
						favoriteBadgeCount--;
						if (favoriteBadgeCount > 0) {
							favoriteCountText.setText("" + favoriteBadgeCount);
							favoriteCountLayout.setVisibility(View.VISIBLE);
						} else {
							favoriteCountText.setText("" + favoriteBadgeCount);
							favoriteCountLayout.setVisibility(View.GONE);
						}
					}
				}
			} else if ("intent.intentfilter.add.playlist".equals(action)) {
				// Same counting as for favorites, applied to the playlist badge.
				if (currentTab != playlistTabIndex) {
					playlistBadgeCount++;
					if (playlistBadgeCount > 0) {
						playlistCountText.setText("" + playlistBadgeCount);
						playlistCountLayout.setVisibility(View.VISIBLE);
					} else {
						playlistCountText.setText("" + playlistBadgeCount);
						playlistCountLayout.setVisibility(View.GONE);
					}
				}
			} else if ("intent.intentfilter.remove.playlist".equals(action)) {
				if (currentTab != playlistTabIndex) {
					if (playlistBadgeCount > 0) {
						playlistBadgeCount--;
						if (playlistBadgeCount > 0) {
							playlistCountText.setText("" + playlistBadgeCount);
							playlistCountLayout.setVisibility(View.VISIBLE);
						} else {
							playlistCountText.setText("" + playlistBadgeCount);
							playlistCountLayout.setVisibility(View.GONE);
						}
					}
				}
			} else if ("intent.intentfilter.get.videosize"
					.equals(action)) {
			} else if ("intent.intentfilter.media.ready".equals(action)) {
				// The service reports media ready, so the play/pause button, seek bar maximum and
				// total time are synced from its state.
				restorePlaybackState();
			} else if ("intent.intentfilter.play.this.position".equals(action)) {
				playerStatus = 1;
				// The display is reattached only after surfaceChanged has set surfaceReady;
				// surfaceDestroyed clears that flag.
				if (musicPlayer != null && surfaceHolder != null
						&& surfaceReady) {
					musicPlayer.attachDisplay(surfaceHolder);
				}

			} else if ("intent.intentfilter.item.listview.clicked".equals(action)) {
				// Opens the full player for a tapped list item. The extras give the queue
				// (ListPlay), the start index and a related flag, and the slide-in animation plays
				// only when related is 0.
				playerStatus = 1;
				selectedIndex = intent.getIntExtra(
						"position", 0);
				int related = intent.getIntExtra(
						"related", 0);

				playlistItems = intent
						.getParcelableArrayListExtra("ListPlay");
				playerVisible = true;
				playerLayout.setVisibility(View.VISIBLE);
				if (playerVisible && related == 0) {
					Animation a = AnimationUtils.loadAnimation(
							MainActivityNo2.this, R.anim.slide_in_right_to_left);
					a.setDuration(500);
					playerLayout.setAnimation(a);
					playerLayout.animate();
					a.start();
				}
				// The queue tab is refilled only when the broadcast carried at least one video.
				// Otherwise it keeps its previous contents.
				if (playlistItems != null && playlistItems.size() > 0) {
					queueFragment.setVideos(playlistItems,
							selectedIndex);
				}

				// updatePlayerLayout switches to full mode because playerVisible is now true. The
				// idle timer is then reset so the controls stay up for a full timeout.
				updatePlayerLayout();
				idleTimeMs = 0;
				showPlayerControls();

			} else if ("intent.intentfilter.media.waiting.for.loading"
					.equals(action)) {
				// This spinner is hidden again by startPlayback or by screen.bright.on.
				loadingProgress.setVisibility(View.VISIBLE);
			} else if ("intent.intentfilter.media.progress.updated"
					.equals(action)) {
				updatePlaybackProgress();
			} else if ("intent.intentfilter.get.info.video".equals(action)) {
				// Resets the title, time labels and both seek bar layers for the new video. If the
				// service is bound, it records the video in history and points the info and
				// comment tabs at it.
				playerSeekBar.setSecondaryProgress(0);
				String videoName = intent
						.getStringExtra("name_video");
				titleText.setText("" + videoName);
				currentTimeText.setText("00:00");
				totalTimeText.setText("00:00");
				playerSeekBar.setProgress(0);
				seekPercent = 0;
				if (musicPlayer != null) {
					saveToHistory();
					videoInfoFragment.setVideo(musicPlayer
							.getCurrentVideo());
					commentFragment.setVideoId(musicPlayer
							.getCurrentVideo().getVideoId());
				}
				errorLayout.setVisibility(View.GONE);
			} else if ("intent.intentfilter.update.seekbar".equals(action)) {
				// Download progress feeds the secondary bar only when getIsDown is 1.
				// buffering.updated below covers the getIsDown 0 case, so only one of the two
				// sources drives the bar.
				seekPercent = intent.getIntExtra("percen", 0);
				if (seekPercent > 0 && prefs.getIsDown() == 1) {
					if (musicPlayer != null) {
						updateSecondaryProgress(seekPercent);
					}
				}
			} else if ("intent.intentfilter.media.buffering.updated"
					.equals(action)) {
				seekPercent = intent.getIntExtra("percen", 0);
				if (seekPercent > 0 && prefs.getIsDown() == 0) {
					if (musicPlayer != null) {
						updateSecondaryProgress(seekPercent);
					}
				}
			} else if ("intent.intentfilter.screen.bright.on".equals(action)) {
				// Playback has started, so the loading spinner goes and the screen is kept awake
				// until screen.bright.off clears the flag.
				loadingProgress.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if ("intent.intentfilter.screen.bright.off".equals(action)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if ("intent.intentfilter.play.back.video".equals(action)) {
				playerStatus = 1;
			} else if ("intent.intentfilter.play.next.video".equals(action)) {
				playerStatus = 1;
			} else if ("intent.intentfilter.media.error".equals(action)) {
				playerStatus = 1;
			} else if ("intent.intentfilter.start.cache".equals(action)) {
				AppUtils.isNetworkConnected(MainActivityNo2.this);
			} else if ("intent.intentfilter.remove.file".equals(action)) {
				// Expects a non-empty listRemove extra. Only the first video in it is passed to
				// removeVideoFromDisk.
				removeList.clear();
				removeList = intent
						.getParcelableArrayListExtra("listRemove");
				removeVideoFromDisk(removeList.get(0));
			} else if ("intent.intentfilter.show.message".equals(action)) {
				String show = intent
						.getStringExtra("show");
				String name = intent.getStringExtra("name");
				// showMessage shows the toast only when getEnablePlayer is 1.
				showMessage(show + " " + name);
			} else if ("intent.intentfilter.notification.close".equals(action)) {
				// Fully stops playback and the service, then closes the activity; onDestroy finds
				// musicPlayer already null.
				if (musicPlayer != null) {
					musicPlayer.hideNotification();
					musicPlayer.shutdown();
					stopService(new Intent(MainActivityNo2.this,
							LightServiceMusicPlayer.class));
					musicPlayer = null;
				}
				finish();
			} else if ("intent.intentfilter.send.feedback".equals(action)) {
				// The feedback dialog opens only with a network connection. Without one the user
				// gets a toast.
				boolean hasConnection = AppUtils.isNetworkConnected(MainActivityNo2.this);
				if (hasConnection) {
					showFeedbackDialog();
				} else {
					Toast.makeText(
							MainActivityNo2.this.context,
							"No Network Available. Please check your internet",
							Toast.LENGTH_SHORT).show();
				}
			} else if ("intent.intentfilter.send.internet.fail".equals(action)) {
				Toast.makeText(MainActivityNo2.this.context,
						"No Network Available. Please check your internet",
						Toast.LENGTH_SHORT).show();
			} else if ("intent.intentfilter.rename.tabs".equals(action)) {
				String name = intent.getStringExtra("name");
				// The favorite tab also serves as a history view. The label is always renamed, but
				// the icon changes only for the exact names Favorite or History, and only while
				// that tab is current.
				if (currentTab == favoriteTabIndex) {
					favoriteLabel.setText(name);
					if (name.equals("Favorite")) {
						favoriteIcon
								.setBackgroundResource(R.drawable.selector_tab_favorite);
						favoriteIcon.setSelected(true);
					} else if (name.equals("History")) {
						favoriteIcon
								.setBackgroundResource(R.drawable.selector_tab_history);
						favoriteIcon.setSelected(true);
					}

				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// On a change to the CONNECTED state, refreshAccessTokens renews the OAuth token,
				// provided the user is signed in.
				if (intent.getExtras() != null) {
					NetworkInfo ni = (NetworkInfo) intent.getExtras().get(
							ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni != null
							&& ni.getState() == NetworkInfo.State.CONNECTED) {
						refreshAccessTokens();
					}
				}
			} else if ("action.fixbug.canceel.signin.account".equals(action)) {
				// Clearing awaitingLogin stops loadYoutubePlaylists from opening the playlist
				// chooser later.
				awaitingLogin = false;
			} else if ("action.fixbug.login.success".equals(action)) {
				onLoginSuccess();
			} else if ("action.fixbug.signin.account".equals(action)) {
				signInAccount();
			} else if ("action.fixbug.reload.youtube.playlist".equals(action)) {
				loadYoutubePlaylists(youtubeLoader);
			} else if ("action.fixbug.add.video.account".equals(action)) {
				// If the user is online and signed in, the chooser opens at once. If not signed
				// in, awaitingLogin is set and sign-in starts; after login.success, onLoginSuccess
				// reloads the playlists and loadYoutubePlaylists opens the chooser for
				// pendingVideo.
				pendingVideo = intent
						.getParcelableExtra("videoObject");
				if (AppUtils.isNetworkConnected(MainActivityNo2.this.context)) {
					if (prefs.isConnected()) {
						PlaylistDialogs.showPlaylistChooser(MainActivityNo2.this.context,
								pendingVideo, youtubeLoader, youtubeList);
					} else {
						awaitingLogin = true;
						signInAccount();
					}
				} else {
					AppUtils.showToast(MainActivityNo2.this.context,
							"No connection. Please check your internet!");
				}
			}
		}
	};

	ArrayList<VideoEntity> removeList = new ArrayList<VideoEntity>();
	int unusedCounterC = 0;
	int unusedCounterD = 0;
	/**
	 * Mini player size and screen size in pixels, all zero until updatePlayerLayout first fills
	 * them. initDragView runs before that, so it applies zero size and margins.
	 */
	int dragWidth = 0;
	int dragHeight = 0;
	int unusedOffsetG = 0;
	int screenHeight = 0;
	int screenWidth = 0;
	long startTimeMillis = 0;
	long elapsedMillis = 0;
	long lastUpdateMillis = 0;

	/**
	 * True means the full-size player, in portrait or landscape. False means the mini window, or a
	 * closed player when getAdSpaceId is 0.
	 */
	private boolean playerVisible = false;
	/**
	 * Set from the strVersionApp launch extra; checkAppVersion parses it.
	 */
	private String versionInfo = "";
	private String unusedText = "";
	public String infoText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_str);
		context = this;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (getSupportActionBar() != null)
				getSupportActionBar().hide();
		}
		// Runs before the player views exist, so it uses resetOrientation, which does not touch
		// lockImage.
		resetOrientation();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs = new AppPreferences(context);
		videoDao = new VideoDao(DatabaseHelper.getInstance(context), context);
		playlistDb = new PlaylistDao(DatabaseHelper.getInstance(context));
		// The init order matters. Tab views come before initMainPager because its selectTab(0)
		// touches icons and labels. initPlayerViews comes before initSurface and initDragView
		// because it finds surfaceView and dragPlayerLayout. The receiver is registered after all
		// views that its branches update.
		initTabViews();
		initTabBadges();
		initMainPager();
		initPlayerViews();
		initSurface();
		initPlayerPager();
		registerActionReceiver();
		initDragView();
		setMusicPlayer(musicPlayer);
		initAccount();
		// Seeds a default playlist named Quick list when the database has none, so playlist
		// pickers have at least one target.
		if (playlistDb.getAll().size() <= 0) {
			playlistDb.insert(new PlaylistEntity(0, "Quick list", "", "", 0));
		}
		DeviceRegistrar.register(context);
		// The ad provider is chosen by getAdmobEnable: 0 uses StartApp, 1 uses the interstitial.
		// Any other value shows neither.
		if (prefs.getAdmobEnable() == 0) {
			showStartAppAd();
		} else if (prefs.getAdmobEnable() == 1) {
			showInterstitialAd();
		}
		initBannerAd();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			versionInfo = extras.getString("strVersionApp");
		}
		checkAppVersion();
		boolean hasConnection = AppUtils.isNetworkConnected(MainActivityNo2.this);
		if (!hasConnection) {
			showMessage("No Network Available. Please check your internet");
		}
		// Stops the floating-window player service. Any exception is only printed.
		try {
			stopService(new Intent(MainActivityNo2.this,
					LightServicePlayerFloating2.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pins the current orientation, reversed variants included. The display rotation tells whether
	 * the device is turned past 180 degrees, and the configuration tells portrait or landscape.
	 * Example: rotation 270 with a landscape configuration locks REVERSE_LANDSCAPE, and rotation
	 * 90 with landscape locks LANDSCAPE. The method does nothing if the orientation is already
	 * locked.
	 */
	@SuppressWarnings("deprecation")
	private void lockOrientation() {
		if (!orientationLocked) {
			final int orientation = getResources().getConfiguration().orientation;
			final int rotation = getWindowManager().getDefaultDisplay()
					.getOrientation();

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			lockImage.setSelected(true);
			orientationLocked = true;
		}
	}

	/**
	 * Lets the sensor choose the orientation again without touching lockImage, which is why
	 * onCreate can call it before the views exist.
	 */
	private void resetOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		orientationLocked = false;
	}

	/**
	 * Same as resetOrientation, but it also clears the lock icon's selected state, so the lock
	 * views must already be found.
	 */
	private void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		orientationLocked = false;
		lockImage.setSelected(false);
	}

	public void initTabBadges() {
		playlistCountText = (TextView) findViewById(R.id.tv_tab_playlist_count);
		playlistCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist_count);
		playlistCountLayout.setVisibility(View.GONE);

		favoriteCountText = (TextView) findViewById(R.id.tv_tab_favorite_count);
		favoriteCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite_count);
		favoriteCountLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds the five browsing fragments in page order and wires the pager's page listener.
	 */
	private void initMainPager() {
		searchFragment = SearchFragment.newInstance();
		playlistFragment = PlaylistFragment.newInstance();
		favoriteFragment = FavoriteHistoryFragment.newInstance();
		accountFragment = AccountFragment.newInstance();
		genreFragment = GenreFragment.newInstance();

		mainFragments = new ArrayList<BaseFragment>();
		mainFragments.add(genreFragment);
		mainFragments.add(searchFragment);
		mainFragments.add(playlistFragment);
		mainFragments.add(favoriteFragment);
		mainFragments.add(accountFragment);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The offscreen limit equals the page count (5), so every page fragment stays alive while
		// the user swipes between them.
		viewPager.setOffscreenPageLimit(mainFragments.size());
		mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				mainFragments);
		viewPager.setAdapter(mainPagerAdapter);
		viewPager.setCurrentItem(0);
		// Called directly because the page listener is not attached yet, so setCurrentItem(0)
		// would not select the tab.
		selectTab(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Any swipe hides the soft keyboard, for example from the search field.
				hideKeyboard();
			}

			@Override
			public void onPageSelected(int position) {
				// After the tab is updated, every back stack entry is popped, so a fragment pushed
				// on top of one page is not left showing over the newly selected page.
				selectTab(position);
				int count = getSupportFragmentManager().getBackStackEntryCount();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						getSupportFragmentManager().popBackStack();
					}
				}

			}

		});
	}

	private InputMethodManager inputMethodManager;
	private Context context;
	private VideoDao videoDao;

	/**
	 * getCurrentFocus can return null. The resulting exception is caught and ignored, so the
	 * keyboard simply stays as it is.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive())
				inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ex) {

		}
	}

	private void initTabViews() {
		searchTab = (RelativeLayout) findViewById(R.id.layout_tab_search);
		genreTab = (RelativeLayout) findViewById(R.id.layout_tab_genre);
		playlistTab = (RelativeLayout) findViewById(R.id.layout_tab_playlist);
		favoriteTab = (RelativeLayout) findViewById(R.id.layout_tab_favorite);
		accountTab = (RelativeLayout) findViewById(R.id.layout_tab_account);
		accountTab.setOnClickListener(this);
		searchTab.setOnClickListener(this);
		favoriteTab.setOnClickListener(this);
		playlistTab.setOnClickListener(this);
		genreTab.setOnClickListener(this);
		accountIcon = (ImageView) findViewById(R.id.img_tab_account);
		genreIcon = (ImageView) findViewById(R.id.img_tab_genre);
		searchIcon = (ImageView) findViewById(R.id.img_tab_search);
		favoriteIcon = (ImageView) findViewById(R.id.img_tab_favorite);
		playlistIcon = (ImageView) findViewById(R.id.img_tab_playlist);
		favoriteLabel = (TextView) findViewById(R.id.tv_tab_favorite);
		genreLabel = (TextView) findViewById(R.id.tv_tab_genre);
		searchLabel = (TextView) findViewById(R.id.tv_tab_search);
		accountLabel = (TextView) findViewById(R.id.tv_tab_account);
		playlistLabel = (TextView) findViewById(R.id.tv_tab_playlist);
	}

	/**
	 * Sets currentTab, then marks exactly one icon and label as selected. Opening the playlist or
	 * favorite tab also hides and zeroes that tab's badge. A position outside 0 to 4 only updates
	 * currentTab.
	 */
	public void selectTab(int position) {
		currentTab = position;
		switch (position) {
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

	/**
	 * Every action that actionReceiver handles must be listed here, or its broadcast is not
	 * delivered to the receiver. Registration goes through AppUtils.registerAppReceiver.
	 */
	private void registerActionReceiver() {

		IntentFilter f = new IntentFilter();
		f.addAction("intent.intentfilter.app.my.fail");
		f.addAction("intent.intentfilter.start.cache");
		f.addAction("intent.intentfilter.item.listview.clicked");
		f.addAction("intent.intentfilter.play.this.position");
		f.addAction("intent.intentfilter.remove.bookmark");
		f.addAction("intent.intentfilter.add.bookmark");
		f.addAction("intent.intentfilter.remove.bookmark");
		f.addAction("intent.intentfilter.add.playlist");
		f.addAction("intent.intentfilter.remove.playlist");
		f.addAction("intent.intentfilter.media.ready");
		f.addAction("intent.intentfilter.media.waiting.for.loading");
		f.addAction("intent.intentfilter.media.progress.updated");
		f.addAction("intent.intentfilter.media.buffering.updated");
		f.addAction("intent.intentfilter.screen.bright.on");
		f.addAction("intent.intentfilter.screen.bright.off");
		f.addAction("intent.intentfilter.play.back.video");
		f.addAction("intent.intentfilter.play.next.video");
		f.addAction("intent.intentfilter.update.seekbar");
		f.addAction("intent.intentfilter.get.info.video");
		f.addAction("intent.intentfilter.notification.close");
		f.addAction("intent.intentfilter.media.error");
		f.addAction("intent.intentfilter.remove.file");
		f.addAction("intent.intentfilter.show.message");
		f.addAction("intent.intentfilter.send.feedback");
		f.addAction("intent.intentfilter.send.internet.fail");
		f.addAction("intent.intentfilter.get.videosize");
		f.addAction("intent.intentfilter.rename.tabs");
		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		f.addAction("action.fixbug.signin.account");
		f.addAction("action.fixbug.add.video.account");
		f.addAction("action.fixbug.reload.youtube.playlist");
		f.addAction("action.fixbug.login.success");
		f.addAction("action.fixbug.canceel.signin.account");
		AppUtils.registerAppReceiver(this, this.actionReceiver, f);
	}

	/**
	 * Re-adds the surface callback if surfaceDestroyed cleared the holder, and takes playback out
	 * of notification mode. If the service is playing while the player is not full-size, the panel
	 * is shown again in whatever reduced form updatePlayerLayout picks.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSurface();
		if (musicPlayer != null) {
			musicPlayer.hideNotification();
			if (!playerVisible && musicPlayer.isPlaying()) {
				playerLayout.setVisibility(View.VISIBLE);
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			}
		}
		// Syncs the button and seek bar with whatever the service did while the activity was in
		// the background.
		restorePlaybackState();
	}

	/**
	 * When getIsHd is 1 and the service holds a loaded video in neither the ERROR nor the END
	 * state, the surface is detached and the notification is turned on, so playback can continue
	 * with no visible activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (prefs.getIsHd() == 1) {
			if (musicPlayer != null) {
				if (musicPlayer.getState() != LightServiceMusicPlayer.PlayerState.ERROR
						&& musicPlayer.getState() != LightServiceMusicPlayer.PlayerState.END
						&& musicPlayer.getCurrentVideo() != null) {
					musicPlayer.attachDisplay(null);
					musicPlayer.setNotificationActive(true);
					musicPlayer.updateNotification();
				}
			}
		}
	}

	/**
	 * Tears everything down: the service is shut down and stopped, the banner destroyed, the
	 * connection unbound and the receiver unregistered. Exceptions from unbinding or unregistering
	 * are swallowed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		playerStatus = 1;
		if (musicPlayer != null) {
			musicPlayer.hideNotification();
			musicPlayer.shutdown();
			stopService(new Intent(this, LightServiceMusicPlayer.class));
			musicPlayer = null;
		}
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		try {
			if (playerConnection != null) {
				unbindService(playerConnection);
				playerConnection = null;
			}
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs the layout switch so the player matches the new orientation, for example
		// full-screen in landscape.
		updatePlayerLayout();
	}

	/**
	 * Finds the root used by onTouch for invalidation, applies the current mini size and margins,
	 * makes the video area draggable and prepares the more-menu popup.
	 */
	private void initDragView() {
		rootLayout = (ViewGroup) findViewById(R.id.relay_root_main);

		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) dragPlayerLayout
				.getLayoutParams();
		l.height = dragHeight;
		l.width = dragWidth;
		l.setMargins(screenWidth, screenHeight, 0, 0);
		dragPlayerLayout
				.setLayoutParams(l);
		dragPlayerLayout
				.setOnTouchListener(this);
		initPopupWindow();
	}

	/**
	 * Central layout switch. It refreshes the metrics and sizes, then chooses by playerVisible and
	 * orientation. In landscape the full player takes weight 73, hides the tab strip and goes
	 * fullscreen. In portrait the video gets weight 26 and the tab strip 47, so the video has
	 * about 36 percent of the shared height. When the player is not visible, it becomes the mini
	 * window or is closed.
	 */
	private void updatePlayerLayout() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dragPlayerLayout
				.getLayoutParams();
		LinearLayout.LayoutParams tabparams = (LinearLayout.LayoutParams) tabStripLayout
				.getLayoutParams();
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		dragWidth = getResources().getDimensionPixelSize(
				R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(
				R.dimen.drag_height);
		screenHeight = AppUtils.getScreenHeight(this);
		screenWidth = AppUtils.getScreenWidth(this);

		// The orientation lock button is offered only outside portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			lockButtonLayout.setVisibility(View.GONE);
		} else {
			lockButtonLayout.setVisibility(View.VISIBLE);
		}

		idleTimeMs = 0;
		if (playerVisible) {
			dragPlayerLayout
					.setClickable(true);
			dragLayout.setVisibility(View.GONE);
			backPlayButton.setVisibility(View.VISIBLE);
			nextPlayButton.setVisibility(View.VISIBLE);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				showPlayerControls();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
				lp.height = 0;
				lp.weight = 73;
				lp.setMargins(0, 0, 0, 0);
				tabStripLayout.setVisibility(View.GONE);
				tabparams.weight = 0;
				tabparams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
				tabparams.height = 0;
			} else {
				// Portrait full mode releases any orientation lock so the device can rotate back
				// into landscape.
				unlockOrientation();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
				lp.height = 0;
				lp.weight = 26;
				lp.setMargins(0, 0, 0, 0);
				tabStripLayout.setVisibility(View.VISIBLE);
				tabparams.weight = 47;
				tabparams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				tabparams.height = 0;
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// When getAdSpaceId is 0, leaving the full player closes it completely: playback is
			// released and close.player is broadcast. Otherwise the player shrinks into the
			// draggable mini window.
			if (prefs.getAdSpaceId() == 0) {
				playerStatus = 1;
				playerVisible = false;
				playerLayout.setVisibility(View.GONE);
				if (musicPlayer != null) {
					musicPlayer.releasePlayer();
					musicPlayer.resetPlayer();
				}
				sendBroadcast(new Intent("intent.intentfilter.close.player"));
			} else {
				dragPlayerLayout
						.setClickable(false);
				dragLayout.setVisibility(View.VISIBLE);
				tabStripLayout.setVisibility(View.GONE);
				bottomPlayerLayout.setVisibility(View.GONE);
				topPlayerLayout.setVisibility(View.GONE);
				backPlayButton.setVisibility(View.GONE);
				nextPlayButton.setVisibility(View.GONE);
				// Places the mini window near the bottom-right. Example: screenHeight 1920,
				// dragHeight 300 and status bar 75 give 1920 - 300 - 75 - 38 - 100 = 1407 (1920 /
				// 50 is 38 in integer division). screenWidth 1080 and dragWidth 400 give a left
				// margin of 675.
				int marginTop = screenHeight - dragHeight
						- AppUtils.getStatusBarHeight(context)
						- screenHeight
						/ 50 - 100;
				int marginLeft = screenWidth - dragWidth - 5;
				// Fresh params without a weight replace the weighted full-mode params, so the
				// fixed size and margins take effect.
				LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
						dragWidth, dragHeight);
				pl.setMargins(marginLeft, marginTop, 0, 0);
				dragPlayerLayout
						.setLayoutParams(pl);
			}
		}

	}

	/**
	 * Drags the mini window by rewriting its margins. ACTION_DOWN stores the grab offset, and
	 * ACTION_MOVE sets the margins to the finger position minus that offset, then clamps them.
	 * Example: widthPixels 1080 and dragWidth 400 cap leftMargin at 680, and the top is capped at
	 * the screen height minus the view height minus the status bar. Returning true consumes every
	 * touch on the view.
	 */
	@SuppressWarnings("deprecation")
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view
					.getLayoutParams();
			touchOffsetX = x - lParams.leftMargin;
			touchOffsetY = y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_MOVE:
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
					.getLayoutParams();
			layoutParams.leftMargin = x - touchOffsetX;
			layoutParams.topMargin = y - touchOffsetY;
			layoutParams.rightMargin = -250;
			layoutParams.bottomMargin = -250;
			// left
			if (layoutParams.leftMargin < 0) {
				layoutParams.leftMargin = 0;
			}
			if (layoutParams.leftMargin > displayMetrics.widthPixels
					- dragWidth) {
				layoutParams.leftMargin = displayMetrics.widthPixels
						- dragWidth;
			}
			// top
			if (layoutParams.topMargin < 0) {
				layoutParams.topMargin = 0;
			}
			if (layoutParams.topMargin > displayMetrics.heightPixels
					- view.getHeight() - AppUtils.getStatusBarHeight(context)) {
				layoutParams.topMargin = displayMetrics.heightPixels
						- view.getHeight() - AppUtils.getStatusBarHeight(context);
			}

			view.setLayoutParams(layoutParams);
			break;
		default:
			break;
		}
		rootLayout.invalidate();
		return true;
	}

	/**
	 * On every tab, Back first collapses a full-size player. Otherwise search, genre and account
	 * pop their own inner page, and popInnerPageOrPassBack returning true leads to the exit
	 * prompt. The playlist tab closes its details panel first, and the favorite tab goes straight
	 * to confirmExit.
	 */
	@Override
	public void onBackPressed() {
		if (currentTab == favoriteTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerVisible) {
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			} else {
				confirmExit();
			}
		} else if (currentTab == searchTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerVisible) {
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			} else {
				if (searchFragment.popInnerPageOrPassBack()) {
					confirmExit();
				}
			}
		} else if (currentTab == genreTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerVisible) {
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			} else {
				if (genreFragment.popInnerPageOrPassBack()) {
					confirmExit();
				}
			}
		} else if (currentTab == playlistTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerVisible) {
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			} else {
				if (playlistFragment.detailsPanelOpen) {
					playlistFragment.hideDetails();
				} else {
					confirmExit();
				}
			}
		} else if (currentTab == accountTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && playerVisible) {
				playerVisible = false;
				unlockOrientation();
				updatePlayerLayout();
			} else {
				if (accountFragment.popInnerPageOrPassBack()) {
					confirmExit();
				}
			}
		}
	}

	/**
	 * Initialises StartApp with the ids from string resources. The ad is shown as soon as it is
	 * ready, and loadAd is then called again so a next ad is ready for the exit dialogs. A failed
	 * load does nothing.
	 */
	public void showStartAppAd() {
		StartAppAd.init(
				this,
				getResources().getString(R.string.startapp_publisher_id),
				getResources().getString(R.string.startapp_app_id));
		startAppAd = new StartAppAd(this);
		if (startAppAd.isReady() == false) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	/**
	 * With getIsHd 0, the plain exit dialog is shown. With 1, an active player not in the END
	 * state gets the dialog that also offers background play, and anything else gets the plain
	 * dialog.
	 */
	public void confirmExit() {
		if (prefs.getIsHd() == 0) {
			showExitDialog();
		} else {
			if (musicPlayer != null) {
				if (musicPlayer.getState() == LightServiceMusicPlayer.PlayerState.END) {
					showExitDialog();
				} else {
					showRateDialog();
				}
			} else {
				showExitDialog();
			}
		}
	}

	/**
	 * Three-button prompt. Exit stops the service, may show an exit ad and finishes. Play in
	 * background sends the user to the home screen and keeps audio running through the
	 * notification. OK opens this package's store page.
	 */
	public void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate for us")
				.setMessage(context.getResources().getString(R.string.exit_app))
				.setCancelable(true)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (musicPlayer != null) {
							musicPlayer.hideNotification();
							musicPlayer.shutdown();
							stopService(new Intent(MainActivityNo2.this,
									LightServiceMusicPlayer.class));
							musicPlayer = null;
						}
						// The exit ad follows the same provider flag as onCreate. The interstitial
						// is shown only when getBackShow is 1 as well.
						if (prefs.getAdmobEnable() == 0) {
							if (startAppAd.isReady()) {
								startAppAd.showAd();
								startAppAd.loadAd();
							}
						} else if (prefs.getAdmobEnable() == 1) {
							if (prefs.getBackShow() == 1) {
								showInterstitialAd();
							}
						}
						finish();
					}
				}).setNeutralButton("Play in backgroud", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Starting the home activity puts this one in the background without
						// finishing it. The service switches to notification mode only when it
						// holds a video and is not in the ERROR state.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						if (musicPlayer != null) {
							if (musicPlayer.getState() != LightServiceMusicPlayer.PlayerState.ERROR
									&& musicPlayer.getCurrentVideo() != null) {
								musicPlayer.attachDisplay(null);
								musicPlayer.setNotificationActive(true);
								musicPlayer.updateNotification();
							}
						}
					}
				}).setNegativeButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// Opens the app store page built from getPackageName, so the link
							// follows the installed package id.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								AppUtils.openUrl(
										context,
										"https://play.google.com/store/apps/details?id="
												+ getPackageName());

							}
						});

		builder.create().show();
	}

	/**
	 * Same as showRateDialog but without the background-play choice. On Exit the notification is
	 * hidden only when getIsHd is 1.
	 */
	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate for us")
				.setMessage(context.getResources().getString(R.string.exit_app))
				.setCancelable(true)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						if (musicPlayer != null) {
							if (prefs.getIsHd() == 1) {
								musicPlayer.hideNotification();
							}
							musicPlayer.shutdown();
							stopService(new Intent(MainActivityNo2.this,
									LightServiceMusicPlayer.class));
							musicPlayer = null;
						}
						if (prefs.getAdmobEnable() == 0) {
							if (startAppAd.isReady()) {
								startAppAd.showAd();
								startAppAd.loadAd();
							}
						} else if (prefs.getAdmobEnable() == 1) {
							if (prefs.getBackShow() == 1) {
								showInterstitialAd();
							}
						}
						finish();
					}
				}).setNegativeButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								AppUtils.openUrl(
										context,
										"https://play.google.com/store/apps/details?id="
												+ getPackageName());
							}
						});
		builder.create().show();
	}

	/**
	 * Back is routed to onBackPressed and Menu is swallowed. Other keys return false, so they are
	 * left unhandled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Set when the user grabs the seek bar. While it is true, progress changes update the
	 * current-time label as the thumb moves.
	 */
	private boolean userSeeking = false;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (this.userSeeking) {
			this.currentTimeText.setText(TimeFormat
					.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.userSeeking = true;
	}

	/**
	 * Seeks the service to the released position and shows the spinner until playback resumes. It
	 * needs musicPlayer to be bound.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.currentTimeText.setText(TimeFormat.formatMillis(seekBar
				.getProgress()));
		currentPosition = seekBar.getProgress();
		musicPlayer.seekTo(seekBar.getProgress());
		this.playerSeekBar.setProgress(seekBar.getProgress());
		loadingProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * The surface now has a size, so it counts as ready, and the holder is handed to the player.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceReady = true;
		if (musicPlayer != null) {
			if (surfaceHolder != null) {
				musicPlayer.attachDisplay(surfaceHolder);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is stored even when the service is not bound yet; onServiceConnected attaches
		// it later.
		this.surfaceHolder = holder;
		if (musicPlayer != null) {
			if (holder.getSurface() != null
					&& holder.getSurface().isValid()) {
				musicPlayer.attachDisplay(this.surfaceHolder);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The display is detached only if the player still uses this holder, so a holder attached
		// elsewhere is left alone.
		surfaceReady = false;
		if (musicPlayer != null) {
			if (musicPlayer.getSurfaceHolder() == surfaceHolder) {
				musicPlayer.attachDisplay(null);
			}
		}
		surfaceHolder = null;
		surfaceReady = false;
	}

	@Override
	public void onClick(View view) {
		// Any tap resets the idle timer, so the controls stay for another full timeout.
		idleTimeMs = 0;
		switch (view.getId()) {
		case R.id.buton_back:
			playerVisible = false;
			unlockOrientation();
			updatePlayerLayout();
			break;
		case R.id.button_more:
			if (musicPlayer != null) {
				showMoreMenu(view);
			}
			break;
		case R.id.bt_back_play:
			sendBroadcast(new Intent("intent.intentfilter.play.back.video"));
			break;
		case R.id.bt_pause_play:
			// Acts only while the service is in an active state. STARTED pauses, and any other
			// active state starts playback.
			if (musicPlayer != null && musicPlayer.isActiveState()) {
				if (musicPlayer.getState() == LightServiceMusicPlayer.PlayerState.STARTED) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
			break;
		case R.id.bt_next_play:
			// The previous and next buttons only broadcast. The service side chooses the video,
			// and the receiver sets playerStatus when these broadcasts come back.
			sendBroadcast(new Intent("intent.intentfilter.play.next.video"));
			break;
		case R.id.button_lock:
			if (orientationLocked) {
				unlockOrientation();
			} else {
				lockOrientation();
			}
			break;
		case R.id.img_maximum:
			playerVisible = true;
			updatePlayerLayout();
			break;
		case R.id.img_closes:
			// Closes the player the same way updatePlayerLayout does when getAdSpaceId is 0.
			playerStatus = 1;
			playerVisible = false;
			playerLayout.setVisibility(View.GONE);
			if (musicPlayer != null) {
				musicPlayer.releasePlayer();
				musicPlayer.resetPlayer();
			}
			sendBroadcast(new Intent("intent.intentfilter.close.player"));
			break;
		case R.id.player_surface:
			// A tap on the video toggles the controls, using the bottom bar's visibility as the
			// current state.
			if (bottomPlayerLayout.getVisibility() == View.GONE) {
				showPlayerControls();
			} else {
				hidePlayerControls();
			}
			break;
		case R.id.layout_tab_genre:
			// selectTab runs here and again from onPageSelected once the pager moves; the repeat
			// only reapplies the same state.
			selectTab(genreTabIndex);
			viewPager.setCurrentItem(genreTabIndex);
			break;

		case R.id.layout_tab_search:
			selectTab(searchTabIndex);
			viewPager.setCurrentItem(searchTabIndex);
			break;
		case R.id.layout_tab_playlist:
			selectTab(playlistTabIndex);
			viewPager.setCurrentItem(playlistTabIndex);
			break;
		case R.id.layout_tab_favorite:
			selectTab(favoriteTabIndex);
			viewPager.setCurrentItem(favoriteTabIndex);
			break;
		case R.id.layout_tab_account:
			selectTab(accountTabIndex);
			viewPager.setCurrentItem(accountTabIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the player views and routes all their clicks to onClick. The player starts with the
	 * error overlay, the spinner and all controls hidden.
	 */
	private void initPlayerViews() {

		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		dragPlayerLayout = (LinearLayout) findViewById(R.id.layout_root_player);
		tabStripLayout = (LinearLayout) findViewById(R.id.layout_tapstrip);
		errorLayout = (RelativeLayout) findViewById(R.id.rl_video_error);
		errorLayout.setVisibility(View.GONE);

		dragLayout = (LinearLayout) findViewById(R.id.layout_drag);
		topPlayerLayout = (RelativeLayout) findViewById(R.id.layout_top_player);
		centerPlayerLayout = (RelativeLayout) findViewById(R.id.layout_center_player);
		bottomPlayerLayout = (RelativeLayout) findViewById(R.id.layout_bottom_player);
		backButtonLayout = (RelativeLayout) findViewById(R.id.buton_back);
		moreButtonLayout = (RelativeLayout) findViewById(R.id.button_more);
		backPlayButton = (Button) findViewById(R.id.bt_back_play);
		nextPlayButton = (Button) findViewById(R.id.bt_next_play);
		pausePlayButton = (Button) findViewById(R.id.bt_pause_play);
		fullScreenButton = (Button) findViewById(R.id.bt_player_full);
		maximizeButton = (Button) findViewById(R.id.img_maximum);
		closeButton = (Button) findViewById(R.id.img_closes);
		lockButtonLayout = (RelativeLayout) findViewById(R.id.button_lock);
		lockImage = (ImageView) findViewById(R.id.image_lock);
		backButtonLayout.setOnClickListener(this);
		moreButtonLayout.setOnClickListener(this);
		backPlayButton.setOnClickListener(this);
		nextPlayButton.setOnClickListener(this);
		pausePlayButton.setOnClickListener(this);
		fullScreenButton.setOnClickListener(this);
		maximizeButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		lockButtonLayout.setOnClickListener(this);

		surfaceView = (SurfaceView) findViewById(R.id.player_surface);
		surfaceView.setOnClickListener(this);

		loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
		loadingProgress.setVisibility(View.GONE);

		playerSeekBar = (SeekBar) findViewById(R.id.seekbar_player);
		playerSeekBar.setOnSeekBarChangeListener(this);

		currentTimeText = (TextView) findViewById(R.id.tv_current_time_play);
		totalTimeText = (TextView) findViewById(R.id.tv_total_time_play);
		titleText = (TextView) findViewById(R.id.tv_title_play);
		playlistItems = new ArrayList<VideoEntity>();
		hidePlayerControls();
	}

	/**
	 * The top and bottom bars appear only in full mode. The center controls also show in the mini
	 * window.
	 */
	private void showPlayerControls() {
		if (playerVisible) {
			this.bottomPlayerLayout.setVisibility(View.VISIBLE);
			this.topPlayerLayout.setVisibility(View.VISIBLE);
		}
		this.centerPlayerLayout.setVisibility(View.VISIBLE);
	}

	private void hidePlayerControls() {
		bottomPlayerLayout.setVisibility(View.GONE);
		topPlayerLayout.setVisibility(View.GONE);
		centerPlayerLayout.setVisibility(View.GONE);
		// Hiding the controls also closes an open more-menu, so the menu does not outlive the
		// buttons it belongs to.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Builds the player's secondary pager in the order queue, video info, comments, and styles its
	 * tab strip. The offscreen limit of 3 keeps all three tabs alive.
	 */
	private void initPlayerPager() {
		playerFragments = new ArrayList<BaseFragment>();

		queueFragment = QueueFragment
				.newInstance();
		videoInfoFragment = new VideoInfoFragment();
		commentFragment = new CommentFragment();

		playerFragments.add(queueFragment);
		playerFragments.add(videoInfoFragment);
		playerFragments.add(commentFragment);

		playerPager = (ViewPager) findViewById(R.id.player_pager);
		playerPager.setOffscreenPageLimit(playerFragments.size());
		playerPagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(),
				playerFragments);
		playerPager.setAdapter(playerPagerAdapter);

		playerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.player_tapstrip);
		playerTabStrip.setViewPager(playerPager);
		playerTabStrip.setIndicatorColorResource(R.color.color_app);
		playerTabStrip.setDividerColorResource(R.color.divider_color);
		playerTabStrip.setShouldExpand(true);
		playerTabStrip.setIndicatorHeight(7);
		playerTabStrip.setUnderlineHeight(4);
		playerTabStrip
				.setTextSize(getResources().getDimensionPixelSize(
						R.dimen.tab_trip_text_size));
		playerTabStrip.setAllCaps(true);
		playerTabStrip.setTextStyle(Typeface.NORMAL);
		playerTabStrip.setTextColorResource(R.color.black);

	}

	/**
	 * Runs only when no holder is stored; onCreate calls it, and so does onResume after
	 * surfaceDestroyed has cleared the holder. Push buffers are requested only before Honeycomb.
	 */
	public void initSurface() {
		if (surfaceHolder == null) {
			surfaceHolder = surfaceView.getHolder();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			surfaceHolder.addCallback(this);
		}
	}

	public void setMusicPlayer(LightServiceMusicPlayer musicPlayer) {
		this.musicPlayer = musicPlayer;
	}

	/**
	 * startService comes before bindService so the service keeps running after the activity
	 * unbinds, which is needed for background playback.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(MainActivityNo2.this, LightServiceMusicPlayer.class);
		startService(intent);
		bindService(intent, playerConnection, Context.BIND_IMPORTANT);

	}

	boolean serviceBound = false;

	/**
	 * Receives the service instance. It attaches the stored surface if that surface is still valid
	 * and tracks the bound state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			musicPlayer = null;
			serviceBound = false;

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			LightServiceMusicPlayer.LocalBinder binder = (LightServiceMusicPlayer.LocalBinder) service;
			musicPlayer = binder.getService();
			if (surfaceHolder != null) {
				if (surfaceHolder.getSurface().isValid()) {
					if (musicPlayer != null) {
						musicPlayer.attachDisplay(surfaceHolder);
					}
				}
			}
			serviceBound = true;
		}
	};

	/**
	 * idleTimeMs grows by 1000 on each progress update. Once it passes controlsTimeoutMs the
	 * controls hide: from 0, that happens on the fifth update (5000 > 4000).
	 */
	private int controlsTimeoutMs = 4000;
	private int currentPosition = 0;
	/**
	 * Placeholder of 1000 ms until startPlayback reads the real duration. updateSecondaryProgress
	 * scales against it.
	 */
	private int durationMs = 1000;
	private int idleTimeMs = 0;

	/**
	 * Resumes the service, then uses its duration as the seek bar maximum and total time, hides
	 * the spinner and shows the pause icon. It has no effect unless the service is in an active
	 * state.
	 */
	protected void startPlayback() {
		if (musicPlayer != null && musicPlayer.isActiveState()) {
			musicPlayer.play();
			durationMs = musicPlayer.getDuration();
			playerSeekBar.setMax(durationMs);
			totalTimeText
					.setText(TimeFormat.formatMillis(durationMs));
			loadingProgress.setVisibility(View.GONE);
			pausePlayButton
					.setBackgroundResource(R.drawable.selector_controller_pause);
		}
	}

	/**
	 * The controls are shown and the play icon is set even when the service is not active, so the
	 * UI reads as paused.
	 */
	protected void pausePlayback() {
		if (musicPlayer != null && musicPlayer.isActiveState()) {
			musicPlayer.pause();
		}
		showPlayerControls();
		pausePlayButton
				.setBackgroundResource(R.drawable.selector_controller_play);
	}

	/**
	 * Picks pausePlayback for a PAUSED service and startPlayback for any other active state. This
	 * also calls play() on the service, so playback resumes unless it was paused.
	 */
	private void restorePlaybackState() {
		if (musicPlayer != null && musicPlayer.isActiveState()) {
			if (musicPlayer.getState() == LightServiceMusicPlayer.PlayerState.PAUSED) {
				pausePlayback();
			} else {
				startPlayback();
			}
		}
	}

	/**
	 * Driven by each progress.updated broadcast. It updates the time label and seek bar,
	 * rebroadcasts the position as send.curentseekbar for other listeners, and advances the
	 * controls' idle timer.
	 */
	private void updatePlaybackProgress() {
		if (musicPlayer != null && musicPlayer.isActiveState()) {
			currentPosition = musicPlayer.getCurrentPosition();
			currentTimeText
					.setText(TimeFormat.formatMillis(currentPosition));
			Intent intent = new Intent(
					"intent.intentfilter.send.curentseekbar");
			intent.putExtra("currentTime",
					currentPosition);
			sendBroadcast(intent);
			playerSeekBar.setProgress(currentPosition);
			idleTimeMs += 1000;
			if (idleTimeMs > controlsTimeoutMs) {
				hidePlayerControls();
			}
		}
	}

	/**
	 * Converts a percentage into the seek bar's millisecond scale. Example: duration 200000 with
	 * 25 percent gives 50000. The product stays within int range for durations up to about
	 * 21474836 ms.
	 */
	private void updateSecondaryProgress(int percent) {
		int secondaryProgress = (durationMs * percent) / 100;
		playerSeekBar.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * Stamps the current video with the history counter from prefs and then increments it;
	 * example: counter 7 stamps 7 and stores 8. A stored row with an id is updated, otherwise the
	 * video is inserted, and refresh.history lets the history list reload. It needs musicPlayer
	 * and a current video.
	 */
	public void saveToHistory() {
		videoDao = new VideoDao(DatabaseHelper.getInstance(context),
				context);
		VideoEntity mVideo = musicPlayer.getCurrentVideo();
		VideoEntity mVideoAdd = videoDao.findVideo(mVideo.getVideoId());
		if (videoDao != null) {
			mVideo.setKeyHistory(prefs.getHistoryCount());
			mVideoAdd.setKeyHistory(prefs.getHistoryCount());
			prefs.setHistoryCount((prefs.getHistoryCount() + 1));
			if (!TextUtils.isEmpty(mVideoAdd.getVideoId())) {
				videoDao.updateHistory(mVideoAdd);
			} else {
				videoDao.insertVideo(mVideo);
			}
			Intent intent = new Intent("intent.intentfilter.refresh.history");
			sendBroadcast(intent);
		}
	}

	public void initPopupWindow() {
		popupWindow = createPopupWindow();
	}

	/**
	 * The popup is two thirds of the popup_actionbar_width dimension, with integer division first.
	 * Example: 300 px gives 200 px. It is focusable so a tap outside dismisses it.
	 */
	public PopupWindow createPopupWindow() {
		int width = (int) getApplicationContext().getResources().getDimension(R.dimen.popup_actionbar_width);
		PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_popup_player));
		popupWindow.setFocusable(true);
		popupWindow.setWidth((width / 3) * 2);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		return popupWindow;
	}

	/**
	 * Builds a fresh white TextView for each row. The quality row matching the service's
	 * getQualityMode is coloured red: mode 1 marks row 7 (720 HD) and mode 0 marks row 6 (360 SD).
	 * These indices must stay aligned with the option order in showMoreMenu.
	 */
	private ArrayAdapter<String> createOptionsAdapter(String[] options) {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivityNo2.this,
				android.R.layout.simple_list_item_1, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String item = getItem(position);
				TextView _item = new TextView(MainActivityNo2.this);
				_item.setText(item);
				_item.setTag(position);
				_item.setTextSize(16);
				_item.setPadding(20, 25, 20, 25);

				_item.setTextColor(Color.WHITE);
				// highlight the currently selected quality entry
				if (musicPlayer.getQualityMode() == 1) {
					if (position == 7) {
						_item.setTextColor(Color.RED);
					} else {
						_item.setTextColor(Color.WHITE);
					}
				} else if (musicPlayer.getQualityMode() == 0) {
					if (position == 6) {
						_item.setTextColor(Color.RED);
					} else {
						_item.setTextColor(Color.WHITE);
					}
				}
				return _item;
			}
		};
		return adapter;
	}

	private void showMoreMenu(View view) {
		String _suffle = "", _repeat = "", favoriteOption = "";
		// The four branches cover every combination of repeat (0 or 1) and shuffle. A repeat value
		// other than 0 or 1 leaves both labels empty.
		if (prefs.getRepeat() == 1 && prefs.isRandom()) {
			_repeat = "Repeat ON";
			_suffle = "Shuffle ON";
		} else if (prefs.getRepeat() == 0 && prefs.isRandom()) {
			_repeat = "Repeat OFF";
			_suffle = "Shuffle ON";
		} else if (prefs.getRepeat() == 1 && !prefs.isRandom()) {
			_repeat = "Repeat ON";
			_suffle = "Shuffle OFF";
		} else if (prefs.getRepeat() == 0 && !prefs.isRandom()) {
			_repeat = "Repeat OFF";
			_suffle = "Shuffle OFF";
		}
		if (isFavorite()) {
			favoriteOption = "Delete from Favorite";
		} else {
			favoriteOption = "Add to Favorite";
		}
		// Row positions here are the case numbers in the click handler below and the highlight
		// indices in createOptionsAdapter.
		String[] _options = { _suffle, _repeat, favoriteOption, "Add to Playlist",
				"Share Video", "Download Ringtone", "Quality: 360 SD",
				"Quality: 720 HD" };
		ListView lv = new ListView(this);
		lv.setDrawSelectorOnTop(true);
		Drawable divider = context.getResources()
				.getDrawable(R.color.color_line);
		lv.setDivider(divider);
		lv.setAdapter(createOptionsAdapter(_options));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					// Shuffle and repeat are only written to prefs and confirmed with a toast; the
					// menu labels pick up the new state the next time it opens.
					if (prefs.isRandom()) {
						prefs.setRandom(false);
						showShortToast("Shuffle OFF");
					} else {
						prefs.setRandom(true);
						showShortToast("Shuffle ON");
					}
					break;
				case 1:
					if (prefs.getRepeat() == 1) {
						prefs.setRepeat(0);
						showShortToast("Repeat OFF");
					} else {
						prefs.setRepeat(1);
						showShortToast("Repeat ON");
					}
					break;
				case 2:
					if (musicPlayer != null) {
						toggleFavorite();
					}
					break;
				case 3:
					PlaylistDialogs.showAddToPlaylistDialog(
							context, musicPlayer.getCurrentVideo());
					break;
				case 4:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// Shares a YouTube watch link built from the current video's id as plain text,
					// through the system chooser.
					intent.putExtra(
							Intent.EXTRA_TEXT,
							"https://www.youtube.com/watch?v="
									+ musicPlayer.getCurrentVideo()
											.getVideoId());
					intent.setType("text/plain");
					startActivity(Intent
							.createChooser(
									intent,
									getResources().getText(
											R.string.send_to)));
					break;
				case 5:
					// Opens a fixed external page through ACTION_VIEW.
					Intent intent2 = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID"
									+ "&artist=Artist+Name&song=Song+Title"));
					startActivity(intent2);
					break;
				case 6:
					if (musicPlayer != null) {
						if (musicPlayer.isActiveState()) {
							// Switching quality broadcasts the current position along with the
							// request, so the handler can continue from the same point.
							Intent intent360 = new Intent("intent.intentfilter.video.sd360");
							intent360.putExtra("currentTime", musicPlayer.getCurrentPosition());
							context.sendBroadcast(intent360);
						}

					}
					break;
				case 7:
					if (musicPlayer != null) {
						if (musicPlayer.isActiveState()) {
							Intent intent720 = new Intent("intent.intentfilter.video.hd720");
							intent720.putExtra("currentTime", musicPlayer.getCurrentPosition());
							context.sendBroadcast(intent720);
						}
					}
					break;
				default:
					break;
				}
				// Every choice, handled or not, closes the menu.
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(lv);
		popupWindow.update();
		// Drops the menu below the more button, shifted 5 px to the left.
		popupWindow.showAsDropDown(view, -5, 0);
	}

	private void showShortToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A video counts as a favorite when its stored row has a bookmark key above 0. With no bound
	 * service the answer is false.
	 */
	public boolean isFavorite() {
		boolean check = false;
		if (musicPlayer != null) {
			VideoEntity mVideo = musicPlayer.getCurrentVideo();
			VideoEntity mVideoAdd = videoDao.findVideo(mVideo.getVideoId());
			if (mVideoAdd.getKeyBookmark() > 0) {
				check = true;
			}
		}
		return check;
	}

	/**
	 * Removal passes the stored row and adding passes the playing video, so each path gets the
	 * object it updates.
	 */
	public void toggleFavorite() {
		VideoEntity mVideo = musicPlayer.getCurrentVideo();
		VideoEntity mVideoAdd = videoDao.findVideo(mVideo.getVideoId());
		if (mVideoAdd.getKeyBookmark() > 0) {
			PlaylistDialogs.removeFavorite(context, mVideoAdd);
		} else {
			PlaylistDialogs.addFavorite(context, mVideo);
		}
	}

	/**
	 * Deletes the file on a new thread. A missing file is skipped, and the delete's result is not
	 * checked.
	 */
	public void deleteLocalFile(final String path) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				File myFile = new File(path);
				if (myFile.exists()) {
					myFile.delete();
				}
			}
		});
		thread.start();
	}

	/**
	 * On a worker thread, deletes the cached file only when the stored row has both an id and a
	 * cache path. It then clears the video's cache state and path in the database and broadcasts
	 * remove.file.sus.
	 */
	public void removeVideoFromDisk(final VideoEntity video) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				VideoEntity stored = videoDao.findVideo(video.getVideoId());
				if (stored != null && !TextUtils.isEmpty(stored.getVideoId())
						&& !TextUtils.isEmpty(stored.getCachePath())) {
					deleteLocalFile(stored.getCachePath());
				}
				video.setCacheState(0);
				video.setCachePath("");
				videoDao.updateLinkSave(video);
				sendBroadcast(new Intent("intent.intentfilter.remove.file.sus"));
			}
		});
		thread.start();
	}

	/**
	 * Can be called from any thread because the toast is posted with runOnUiThread. Nothing is
	 * shown unless getEnablePlayer is 1, and errors are swallowed.
	 */
	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (prefs.getEnablePlayer() == 1) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Offers a prefilled mailto intent whose subject names the app; the user picks the mail app
	 * from the chooser. Cancel just closes the dialog.
	 */
	public void showFeedbackDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setTitle("Feedback");
					b.setMessage(context.getString(R.string.text_feedback));
					b.setNeutralButton(context.getString(R.string.cancel), null);
					b.setPositiveButton(
							context.getString(R.string.send_email),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.fromParts("mailto",
															"feedback@mail.example",
															null));
									intent.putExtra(
											Intent.EXTRA_SUBJECT,
											"Feedback "
													+ context
															.getString(R.string.app_name));
									startActivity(Intent.createChooser(intent,
											"Send email..."));
								}
							});
					b.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String accountEmail = "";
	/**
	 * Set while a sign-in was started from an add-to-account request. loadYoutubePlaylists checks
	 * it and resets it before opening the chooser.
	 */
	public boolean awaitingLogin = false;
	/**
	 * Keeps more than one token refresh from running at a time.
	 */
	private boolean refreshInProgress = false;
	private ArrayList<ChannelEntity> youtubeList = new ArrayList<ChannelEntity>();

	/**
	 * A missing email or access token counts as signed out, and signOutAccount clears the stored
	 * account data. Otherwise the token is refreshed in the background.
	 */
	private void initAccount() {
		youtubeLoader = new YouTubeRepository(this);
		accountEmail = prefs.getEmail();
		if (TextUtils.isEmpty(accountEmail) || TextUtils.isEmpty(prefs.getAccessToken())) {
			signOutAccount();
		} else {
			loadAccessToken();
		}
	}

	/**
	 * Launches the OAuth screen for a result, with request code 123.
	 */
	private void startOAuthActivity() {
		Intent intent = new Intent(this, OAuthActivity.class);
		startActivityForResult(intent, 123);
	}

	/**
	 * Clears the old account first, so a failed or cancelled sign-in leaves no stale tokens.
	 */
	private void signInAccount() {
		signOutAccount();
		try {
			startOAuthActivity();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Exchanges the stored refresh token for a new access token on a worker thread. login.success
	 * is broadcast on the UI thread whether or not a token came back, so onLoginSuccess runs in
	 * both cases.
	 */
	private void loadAccessToken() {
		if (prefs.isConnected()) {
			new Thread(new Runnable() {
				JSONObject tokenJson = null;
				@Override
				public void run() {
					OAuthTokenClient authTokenFetcher = new OAuthTokenClient();
					try {
						tokenJson = authTokenFetcher.refreshAccessToken(
								ApiKeys.tokenUrl, ApiKeys.clientId, ApiKeys.clientSecret,
								prefs.getRefreshAccessToken());
						if (tokenJson != null) {
							prefs.setAccessToken(tokenJson.getString("access_token"));
							prefs.setConnected(true);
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
			}).start();
		}
	}

	/**
	 * Same token exchange, but gated by refreshInProgress. The flag stays set for 5 more seconds
	 * after the request, so connectivity broadcasts arriving in that window start no second
	 * refresh.
	 */
	private void refreshAccessTokens() {
		if (prefs.isConnected()) {
			if (!refreshInProgress) {
				refreshInProgress = true;
				new Thread(new Runnable() {
					JSONObject tokenJson = null;

					@Override
					public void run() {
						OAuthTokenClient authTokenFetcher = new OAuthTokenClient();
						try {
							tokenJson = authTokenFetcher.refreshAccessToken(ApiKeys.tokenUrl,
									ApiKeys.clientId, ApiKeys.clientSecret,
									prefs.getRefreshAccessToken());
							Log.e("MainActivityNo2.refreshAccessTokens22()", "run()----> json received: " + (tokenJson != null));
							if (tokenJson != null) {
								prefs.setAccessToken(tokenJson.getString("access_token"));
								prefs.setConnected(true);
							}
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						refreshInProgress = false;
					}
				}).start();
			}
		}
	}

	/**
	 * Tells the list screens to reload, then fetches the account's YouTube playlists.
	 */
	private void onLoginSuccess() {
		notifyDataListChanged();
		loadYoutubePlaylists(youtubeLoader);
	}

	/**
	 * Marks the account disconnected, clears the stored preferences through clearAll, and tells
	 * the list screens to reload.
	 */
	private void signOutAccount() {
		prefs.setConnected(false);
		prefs.clearAll();
		notifyDataListChanged();
	}

	private void notifyDataListChanged() {
		sendBroadcast(new Intent("action.fixbug.set.data.list.manager"));
	}

	/**
	 * The list is swapped for an empty one at once and refilled on a worker thread. The playlist
	 * chooser opens on the UI thread only if a sign-in was waiting for it.
	 */
	private void loadYoutubePlaylists(final YouTubeRepository repository) {
		youtubeList = new ArrayList<ChannelEntity>();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				youtubeList = repository.loadPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (awaitingLogin) {
							awaitingLogin = false;
							PlaylistDialogs.showPlaylistChooser(context,
									pendingVideo, repository,
									youtubeList);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Set to 1 on playback, navigation, error and close events.
	 */
	public int playerStatus = -1;
	/**
	 * True between surfaceChanged and surfaceDestroyed. play.this.position requires it before
	 * reattaching the display.
	 */
	protected boolean surfaceReady = false;
	/**
	 * Current queue as received from item.listview.clicked and passed on to the queue tab.
	 */
	public ArrayList<VideoEntity> playlistItems = new ArrayList<VideoEntity>();

	private String bannerPlacementId = "";

	/**
	 * Loads a banner only when getBanShow is 1, using the 90 px height class on large screens and
	 * 50 otherwise. Load errors are only logged.
	 */
	protected void initBannerAd() {
		if (prefs.getBanShow() == 1) {
			bannerPlacementId = getResources().getString(R.string.fb_ads_banner);
			bannerAdView = new AdView(this, bannerPlacementId, isTabletLayout() ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onError(com.facebook.ads.Ad ad, AdError adError) {
					Log.e("loadBanner()", "onError: " + adError.getErrorMessage());
				}

				@Override
				public void onAdLoaded(com.facebook.ads.Ad ad) {
					LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
					// A refreshed banner loads again into the same view, which is already shown.
					if (bannerAdView.getParent() == null) {
						adContainer.addView(bannerAdView);
					}
				}

				@Override
				public void onAdClicked(com.facebook.ads.Ad ad) {
				}
			});
			bannerAdView.loadAd();
		}
	}
	
    /**
     * True for the large and extra-large screen size classes.
     */
    public boolean isTabletLayout() {
        return  (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	/**
	 * Creates a new interstitial for each call and shows it as soon as it loads. On a load error
	 * it is destroyed and StartApp is tried instead.
	 */
	public void showInterstitialAd() {
		String placementId = getResources().getString(R.string.fb_ads_interstitial);
		interstitialAd = new InterstitialAd(this, placementId);
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(com.facebook.ads.Ad ad, AdError error) {
				interstitialAd.destroy();
				showStartAppAd();
			}

			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			}
		});
		interstitialAd.loadAd();
	}

	// versionInfo holds "status;package;name;description;imageLink"
	private void checkAppVersion(){
		// Parses versionInfo on a worker thread. A nonzero first field opens DialogActivity with
		// the other four fields as extras. Example: "1;pkg;Name;Desc;img" opens the dialog, while
		// a first field of 0 does nothing. The string needs at least five fields and an integer
		// first field.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (!TextUtils.isEmpty(versionInfo)) {
					String[] publicInfoString = versionInfo.split(";");
					int status = Integer.parseInt(publicInfoString[0]);
					String appPackage = publicInfoString[1];
					String appName = publicInfoString[2];
					String description = publicInfoString[3];
					String appLinkImage = publicInfoString[4];
					if (status != 0) {
						Intent intent = new Intent(MainActivityNo2.this, DialogActivity.class);
						intent.putExtra("packageNew", appPackage);
						intent.putExtra("nameApp", appName);
						intent.putExtra("description", description);
						intent.putExtra("linkImage", appLinkImage);
						startActivity(intent);
					}
				}
			}
		});
		thread.start();
	}

}
