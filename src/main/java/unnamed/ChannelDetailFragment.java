/*
 * Shows one channel's header (banner, cover, title, subscriber count), a two-tab pager with its
 * video and playlist lists, and a subscribe button. setupViews builds the views and creates the
 * child fragments in initViewPager. It then starts a background check of the subscription state
 * and registers a receiver for account broadcasts. A click on the button sets subscribeRequested,
 * which blocks further clicks until a background subscribe or unsubscribe finishes, a dialog is
 * declined, or a broadcast clears it. The subscribed field is shared by the background check, the
 * receiver and updateSubscribeButton, which redraws the button from the state it is given.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;
import com.teltator.tools.allmusicvideo.widget.CustomViewPager;
import com.teltator.tools.allmusicvideo.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ChannelDetailFragment extends BaseFragment implements View.OnClickListener {

	private TextView channelNameView;
	private TextView subscriberCountView;
	private TextView titleView;

	private PagerSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private String[] tabTitles = { "Videos", "Playlists" };
	private ArrayList<BaseFragment> fragments;
	/**
	 * Set by the constructor or restored in onCreate. setupViews and initViewPager read it
	 * directly, so it must be non-null before the view is built.
	 */
	private ChannelEntity channel;
	private ChannelVideoFragment videosFragment;
	private ChannelPlaylistFragment playlistsFragment;
	private ImageView bannerView, coverView;
	private ImageLoader coverLoader;
	private ImageLoader bannerLoader;

	private Button subscribeButton;
	private ProgressBar progressBar;
	private AppPreferences accountManager;

	private YouTubeRepository subscriptionManager;
	/**
	 * True from a subscribe click until that request is resolved; onClick ignores the button while
	 * it is set.
	 */
	private boolean subscribeRequested = false;
	private int startTab = 0;

	/**
	 * Last known subscription state, written by the background check, by updateSubscribeButton and
	 * by the receiver; toggleSubscription branches on it.
	 */
	private boolean subscribed = false;
	/**
	 * Not a video to play: it carries the channel id, and the subscription id, for every
	 * subscriptionManager call.
	 */
	private VideoEntity channelVideo;

	public ChannelDetailFragment() {
	}

	/**
	 * The channel also goes into the arguments so that an instance recreated through the empty
	 * constructor can restore it in onCreate.
	 */
	public ChannelDetailFragment(ChannelEntity channel) {
		super();
		this.channel = channel;
		Bundle args = new Bundle();
		args.putSerializable("channel", channel);
		setArguments(args);
		// The type picks the first tab. Only the value 10 opens Playlists (see
		// initViewPager).
		this.startTab = channel.getType();
		channelVideo = new VideoEntity();
		// checkSubscriptionState only queries when this derived id is non-null.
		channelVideo.setChannelId(AppUtils.fixChannelId(channel.getUrl()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system through the no-argument constructor: the channel comes back from
		// the arguments, and the tab and channel id are taken from it as the constructor does.
		if (channel == null) {
			channel = (ChannelEntity) getArguments().getSerializable("channel");
			startTab = channel.getType();
			channelVideo = new VideoEntity();
			channelVideo.setChannelId(AppUtils.fixChannelId(channel.getUrl()));
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_channel_fragment;
	}

	@Override
	protected void setupViews(View rootView) {
		accountManager = new AppPreferences(activity);
		// Created once and kept if the view is rebuilt; the preferences object above is recreated
		// every time.
		if (subscriptionManager == null)
			subscriptionManager = new YouTubeRepository(activity);

		channelNameView = (TextView) rootView.findViewById(R.id.tvChannel);
		subscriberCountView = (TextView) rootView.findViewById(R.id.tvSubscribed);
		titleView = (TextView) rootView.findViewById(R.id.tv_name);
		rootView.findViewById(R.id.bt_back_playlist).setOnClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		subscribeButton = (Button) rootView.findViewById(R.id.btSubscribe);
		subscribeButton.setOnClickListener(this);

		coverLoader = new ImageLoader(activity);
		bannerLoader = new ImageLoader(activity);
		bannerView = (ImageView) rootView.findViewById(R.id.img_channel_banner);
		// Concatenating with "" turns a null banner URL into the string "null" rather than passing
		// null to the loader.
		bannerLoader.displayImage("" + channel.getBannerUrl(), bannerView, 4);

		coverView = (ImageView) rootView.findViewById(R.id.img_channel_cover);
		coverLoader.displayImage(channel.getThumbnail(), coverView, 5);

		channelNameView.setText(channel.getTitle());
		subscriberCountView.setText("Subscribers : " + TimeFormat.formatCount(channel.getSubscriberCount()));

		initViewPager(rootView);

		titleView.setText(channel.getTitle() + " Channel");
		titleView.setSelected(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		checkSubscriptionState();
		registerReceivers();

	}

	private void initViewPager(View rootView) {
		fragments = new ArrayList<BaseFragment>();

		videosFragment = new ChannelVideoFragment(channel);
		playlistsFragment = new ChannelPlaylistFragment(channel);

		fragments.add(videosFragment);
		fragments.add(playlistsFragment);
		viewPager = (CustomViewPager) rootView.findViewById(R.id.viewPagerChannel);
		// The limit equals the fragment count (2), so both tab fragments stay alive however the
		// user switches tabs.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPagingEnabled(false);
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tapstrip);
		tabStrip.setViewPager(viewPager);
		tabStrip.setIndicatorColorResource(R.color.color_app);
		tabStrip.setDividerColorResource(R.color.divider_color);
		tabStrip.setIndicatorHeight(5);
		tabStrip.setUnderlineHeight(2);
		tabStrip.setShouldExpand(true);
		tabStrip.setUnderlineColorResource(R.color.divider_color);
		tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
		tabStrip.setTextColorResource(R.color.color_app);
		tabStrip.setAllCaps(false);
		tabStrip.setTextStyle(Typeface.NORMAL);

		// Only a type of exactly 10 selects index 1 (Playlists); 0 or any other type shows Videos.
		if (startTab != 10) {
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(1);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSubscribe:
			// A second tap while a request is pending does nothing, so one click cannot start two
			// subscribe calls.
			if (!subscribeRequested) {
				subscribeRequested = true;
				// When signed out, the flag stays set after the sign-in dialog; once login
				// succeeds, checkSubscriptionState sees it and completes the pending subscribe.
				if (accountManager.isConnected()) {
					toggleSubscription();
				} else {
					showSignInDialog();
				}
			}
			break;
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	private void toggleSubscription() {
		// Subscribing starts at once, while unsubscribing first asks for confirmation.
		if (!subscribed)
			subscribe(channelVideo);
		else
			confirmUnsubscribe(channelVideo);
	}

	/**
	 * Runs subscribeToChannel off the UI thread and then, on the UI thread, hides the spinner,
	 * shows a toast and redraws the button only on success. The flag is cleared in both outcomes
	 * so the button works again.
	 */
	private void subscribe(VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);

		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = subscriptionManager.subscribeToChannel(video);
				try {
					// Keeps the spinner visible for at least one more second after the call
					// returns.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);

				if (success) {
					AppUtils.showToast(activity, "Subscribed");
					updateSubscribeButton(success);
				} else {
					AppUtils.showToast(activity, "Subscribe failed");
				}
				subscribeRequested = false;
			}

		}.start();
	}

	/**
	 * The dialog cannot be cancelled, so one of its buttons must be chosen. Yes clears the flag
	 * when unsubscribe finishes; No clears it directly.
	 */
	public void confirmUnsubscribe(final VideoEntity video) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);

		alertbox.setTitle("Notification");

		alertbox.setMessage("You want Unsubscribe this channel?").setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unsubscribe(video);
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						subscribeRequested = false;
						dialog.cancel();
					}
				});

		AlertDialog alert = alertbox.create();
		alert.show();
	}

	/**
	 * Unsubscribes from the channel in the background and broadcasts the new state.
	 */
	private void unsubscribe(VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				// Uses the subscription id stored on the video; the logout broadcast resets it to
				// an empty string.
				success = subscriptionManager.unsubscribe(video.getSubscriptionId());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();

				progressBar.setVisibility(View.GONE);
				if (success) {
					AppUtils.showToast(activity, "Unsubscribe");

					// success is true on this path, so this passes false and the button shows the
					// unsubscribed state.
					updateSubscribeButton(!success);

					Intent intent = new Intent("action.fixbug.reload.subscription.account");
					// The extra is always false here, because this branch runs only on success;
					// any listener for this action learns that the channel is no longer
					// subscribed.
					intent.putExtra("isSubscribeKey", success ? false : true);
					activity.sendBroadcast(intent);
				} else {
					AppUtils.showToast(activity, "Fail. Please try again!");
				}
				subscribeRequested = false;
			}
		}.start();

	}

	/**
	 * Stores the state and picks the drawable from it. When no account is connected, the normal
	 * drawable wins even though the field keeps the value that was passed in.
	 */
	private void updateSubscribeButton(boolean subscribed) {

		this.subscribed = subscribed;
		if (subscribed)
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		else
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		if(!accountManager.isConnected())
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
	}

	/**
	 * Asks the user to sign in with a Google account.
	 */
	public void showSignInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification");
		builder.setMessage("Please signin google account!");
		builder.setCancelable(false);
		builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// subscribeRequested stays true after this. The login-success broadcast then leads
				// to a check that completes the subscribe, and the cancel-sign-in broadcast clears
				// the flag.
				activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
			}
		});
		builder.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				subscribeRequested = false;
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks whether user is subscribed to this channel and updates the UI
	 * accordingly.
	 */

	public void checkSubscriptionState() {
		// With no channel id, nothing runs: the spinner is not shown and the button keeps its
		// current look.
		if (channelVideo.getChannelId() != null) {
			progressBar.setVisibility(View.VISIBLE);
			new BackgroundTask(activity) {

				@Override
				protected void doInBackground() {
					// Runs on the background thread and writes the shared field directly;
					// onPostExecute reads it back on the UI thread.
					subscribed = subscriptionManager.isSubscribed(channelVideo);
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					updateSubscribeButton(subscribed);

					// Completes a click that was waiting for sign-in. If the user is not
					// subscribed, toggleSubscription subscribes; if already subscribed, the
					// request is just dropped, so a click made before sign-in never becomes an
					// unsubscribe.
					if (subscribeRequested) {
						if (!subscribed) {
							toggleSubscription();
						} else {
							updateSubscribeButton(subscribed);
							subscribeRequested = false;
						}
					}

				}
			}.start();
		}
	}

	/**
	 * Covers the subscription-reload, login-success, sign-in-cancel and logout actions, each
	 * handled by the receiver below.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.fixbug.reload.subscription.account");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		filter.addAction("action.fixbug.logout.account");

		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if (broadcast.equals("action.fixbug.reload.subscription.account")) {
				// A missing extra reads as not subscribed.
				subscribed = intent.getBooleanExtra("isSubscribeKey", false);
				subscribeRequested = false;
				updateSubscribeButton(subscribed);
			} else if (broadcast.equals("action.fixbug.logout.account")) {
				// Forgets the stored subscription id, then re-checks; that check only runs if the
				// channel id is non-null.
				channelVideo.setSubscriptionId("");
				subscribed = false;
				checkSubscriptionState();
			} else if (broadcast.equals("action.fixbug.canceel.signin.account")) {
				subscribeRequested = false;
			} else if (broadcast.equals("action.fixbug.login.success")) {
				// A login broadcast leads to a re-check only if the preferences also report a
				// connected account.
				if (accountManager.isConnected()) {
					checkSubscriptionState();
				}
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure to unregister, for example when the receiver was never registered with this
		// activity, is printed instead of thrown.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
