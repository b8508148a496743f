/*
 * Shows one channel's banner, cover, title and subscriber count above a two-tab pager of its
 * videos and playlists, and lets the user subscribe or unsubscribe. The channel arrives through
 * the constructor or, after recreation, through the fragment arguments. From it onCreate derives
 * the start tab and a VideoEntity holding the channel id, which every repository call uses.
 * setupViews builds the UI, then checks the subscription state in the background and registers for
 * account broadcasts. The subscribeBusy flag links taps, dialogs, background tasks and broadcasts:
 * a tap made while signed out is resumed after a successful login.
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

public class ChannelDetailsFragment extends BaseFragment implements View.OnClickListener {
    private AppPreferences accountManager;
    private PagerSlidingTabStrip tabStrip;
    private ImageView channelBanner;
    private ImageLoader coverLoader;
    private ImageLoader bannerLoader;
    private Button subscribeButton;
    private TextView channelTitle;
    private TextView subscriberCount;
    private ChannelEntity channel;
    private ImageView channelCover;
    private ProgressBar progressBar;
    private CustomViewPager viewPager;
    /**
     * Set when a subscribe-button tap is accepted and cleared when that action ends: a background
     * task finishes, a dialog's No is pressed, a sign-in cancel or reload broadcast arrives, or a
     * refresh finds the channel already subscribed. While it is true, further taps are ignored.
     */
    private boolean subscribeBusy = false;
    /**
     * Taken from channel.getType(); setupViewPager only checks whether it equals 10.
     */
    private int startTab = 0;
    private ChannelVideosFragment videosFragment;
    private ChannelPlaylistsFragment playlistsFragment;
    private TabPagerAdapter pagerAdapter;
    private String[] tabTitles = new String[]{"Videos", "Playlists"};
    private ArrayList<BaseFragment> tabFragments;
    private YouTubeRepository subscriptionManager;
    /**
     * Carries the channel id for isSubscribed and subscribeToChannel, and the subscription id for
     * unsubscribe; the logout broadcast blanks that id.
     */
    private VideoEntity videoEntity;
    /**
     * Last known subscription state. The receiver, updateSubscribeButton and the background
     * refresh all write it, and onSubscribeClicked reads it to choose between subscribe and
     * unsubscribe.
     */
    private boolean subscribed = false;
    private TextView channelName;
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Another screen, or unsubscribe below, reports the new state in the isSubscribeKey
            // extra (false when the extra is missing). This also ends any pending tap.
            if (action.equals("action.fixbug.reload.subscription.account")) {
                ChannelDetailsFragment.this.subscribed = intent.getBooleanExtra("isSubscribeKey", false);
                ChannelDetailsFragment.this.subscribeBusy = false;
                ChannelDetailsFragment.this.updateSubscribeButton(ChannelDetailsFragment.this.subscribed);
            } else if (action.equals("action.fixbug.logout.account")) {
                // After logout the subscription id and state are cleared and re-queried;
                // updateSubscribeButton shows the normal icon anyway while no account is
                // connected.
                ChannelDetailsFragment.this.videoEntity.setSubscriptionId("");
                ChannelDetailsFragment.this.subscribed = false;
                ChannelDetailsFragment.this.refreshSubscriptionState();
            } else if (action.equals("action.fixbug.canceel.signin.account")) {
                // Sign-in was cancelled, so the tap that opened the sign-in dialog is dropped and
                // the button accepts taps again.
                ChannelDetailsFragment.this.subscribeBusy = false;
            } else if (action.equals("action.fixbug.login.success") && ChannelDetailsFragment.this.accountManager.isConnected()) {
                // Re-queries the state. If a tap is still pending from the sign-in dialog,
                // refreshSubscriptionState goes on to subscribe.
                ChannelDetailsFragment.this.refreshSubscriptionState();
            }
        }
    };

    public ChannelDetailsFragment() {
    }

    /**
     * Used for new navigation. The channel is also stored in the arguments, so a system recreation
     * through the no-argument constructor rebuilds the same state in onCreate.
     */
    public ChannelDetailsFragment(ChannelEntity channel) {
        this.channel = channel;
        this.startTab = channel.getType();
        this.videoEntity = new VideoEntity();
        this.videoEntity.setChannelId(AppUtils.fixChannelId(channel.getUrl()));
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the no-argument constructor: the channel comes back from
        // the arguments.
        if (this.channel == null) {
            // Rebuilds the same three values as the channel constructor. The arguments must hold a
            // "channel" entry, which only that constructor writes.
            this.channel = (ChannelEntity) getArguments().getSerializable("channel");
            this.startTab = this.channel.getType();
            this.videoEntity = new VideoEntity();
            this.videoEntity.setChannelId(AppUtils.fixChannelId(this.channel.getUrl()));
        }
    }

    @Override
    protected void setupViews(View view) {
        this.accountManager = new AppPreferences(this.activity);
        // The repository is kept across view recreations, but the preferences object is made anew
        // each time the view is set up.
        if (this.subscriptionManager == null) {
            this.subscriptionManager = new YouTubeRepository(this.activity);
        }
        this.channelTitle = (TextView) view.findViewById(R.id.tvChannel);
        this.subscriberCount = (TextView) view.findViewById(R.id.tvSubscribed);
        this.channelName = (TextView) view.findViewById(R.id.tv_name);
        view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.subscribeButton = (Button) view.findViewById(R.id.btSubscribe);
        this.subscribeButton.setOnClickListener(this);
        this.coverLoader = new ImageLoader(this.activity);
        this.bannerLoader = new ImageLoader(this.activity);
        this.channelBanner = (ImageView) view.findViewById(R.id.img_channel_banner);
        this.bannerLoader.displayImage("" + this.channel.getBannerUrl(), this.channelBanner, 4);
        this.channelCover = (ImageView) view.findViewById(R.id.img_channel_cover);
        this.coverLoader.displayImage(this.channel.getThumbnail(), this.channelCover, 5);
        this.channelTitle.setText(this.channel.getTitle());
        // The subscriber total goes through TimeFormat.formatCount before the label prefix is
        // added.
        this.subscriberCount.setText("Subscribers : " + TimeFormat.formatCount(this.channel.getSubscriberCount()));
        setupViewPager(view);
        this.channelName.setText(this.channel.getTitle() + " Channel");
        this.channelName.setSelected(true);
        this.channelName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // These run last because their background task and the receiver use progressBar and
        // subscribeButton, which are bound above.
        refreshSubscriptionState();
        registerAccountReceiver();
    }

    private void setupViewPager(View view) {
        // The tab order (videos, then playlists) matches tabTitles, so index 0 is "Videos" and
        // index 1 is "Playlists".
        this.tabFragments = new ArrayList<BaseFragment>();
        this.videosFragment = new ChannelVideosFragment(this.channel);
        this.playlistsFragment = new ChannelPlaylistsFragment(this.channel);
        this.tabFragments.add(this.videosFragment);
        this.tabFragments.add(this.playlistsFragment);
        this.viewPager = (CustomViewPager) view.findViewById(R.id.viewPagerChannel);
        // The limit equals the tab count (2), so both child fragments stay alive while the other
        // tab is shown.
        this.viewPager.setOffscreenPageLimit(this.tabFragments.size());
        this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), this.tabFragments, this.tabTitles);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Paging is turned off on the custom pager; the tab strip attached below is what selects
        // tabs.
        this.viewPager.setPagingEnabled(false);
        this.tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tapstrip);
        this.tabStrip.setViewPager(this.viewPager);
        this.tabStrip.setIndicatorColorResource(R.color.color_app);
        this.tabStrip.setDividerColorResource(R.color.divider_color);
        this.tabStrip.setIndicatorHeight(5);
        this.tabStrip.setUnderlineHeight(2);
        this.tabStrip.setShouldExpand(true);
        this.tabStrip.setUnderlineColorResource(R.color.divider_color);
        this.tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
        this.tabStrip.setTextColorResource(R.color.color_app);
        this.tabStrip.setAllCaps(false);
        this.tabStrip.setTextStyle(Typeface.NORMAL);
        // A channel type of 10 opens on the Playlists tab (index 1); any other value opens on
        // Videos (index 0).
        if (this.startTab != 10) {
            this.viewPager.setCurrentItem(0);
        } else {
            this.viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_channel_fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSubscribe:
                // The flag is set before either branch, so repeated taps while a dialog or
                // background task is open do nothing.
                if (!this.subscribeBusy) {
                    this.subscribeBusy = true;
                    if (this.accountManager.isConnected()) {
                        onSubscribeClicked();
                    } else {
                        // The flag stays set while the dialog is open. If the user signs in, the
                        // login-success broadcast triggers a refresh, and the refresh resumes this
                        // tap.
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

    private void onSubscribeClicked() {
        // Unsubscribing needs a confirmation first; subscribing starts at once.
        if (this.subscribed) {
            confirmUnsubscribe(this.videoEntity);
        } else {
            subscribe(this.videoEntity);
        }
    }

    /**
     * The repository call runs off the UI thread, and the thread then sleeps one second before
     * onPostExecute updates the UI. On failure the subscribed state is left unchanged. Either way
     * the busy flag is cleared at the end.
     */
    private void subscribe(final VideoEntity video) {
        this.progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(this.activity) {
            boolean success = false;

            @Override
            protected void doInBackground() {
                this.success = ChannelDetailsFragment.this.subscriptionManager.subscribeToChannel(video);
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                ChannelDetailsFragment.this.progressBar.setVisibility(View.GONE);
                if (this.success) {
                    AppUtils.showToast(ChannelDetailsFragment.this.activity, "Subscribed");
                    ChannelDetailsFragment.this.updateSubscribeButton(this.success);
                } else {
                    AppUtils.showToast(ChannelDetailsFragment.this.activity, "Subscribe failed");
                }
                ChannelDetailsFragment.this.subscribeBusy = false;
            }
        }.start();
    }

    public void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The dialog cannot be dismissed without choosing. Yes only sends the sign-in broadcast
        // and leaves subscribeBusy set; the outcome comes back later as a login-success or
        // sign-in-cancel broadcast.
        builder.setTitle("Notification").setMessage("Please signin google account!").setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ChannelDetailsFragment.this.activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No ends the pending tap here, because no broadcast will arrive.
                ChannelDetailsFragment.this.subscribeBusy = false;
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void confirmUnsubscribe(final VideoEntity video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Yes hands off to unsubscribe, which clears the busy flag when it finishes; No clears it
        // directly.
        builder.setTitle("Notification").setMessage("You want Unsubscribe this channel?").setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ChannelDetailsFragment.this.unsubscribe(video);
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ChannelDetailsFragment.this.subscribeBusy = false;
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Uses the subscription id stored on the entity. After a logout has blanked that id, the
     * repository receives an empty string.
     */
    private void unsubscribe(final VideoEntity video) {
        this.progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(this.activity) {
            boolean success = false;

            @Override
            protected void doInBackground() {
                this.success = ChannelDetailsFragment.this.subscriptionManager.unsubscribe(video.getSubscriptionId());
            }

            @Override
            protected void onPostExecute() {
                boolean stillSubscribed = true;
                super.onPostExecute();
                ChannelDetailsFragment.this.progressBar.setVisibility(View.GONE);
                if (this.success) {
                    AppUtils.showToast(ChannelDetailsFragment.this.activity, "Unsubscribe");
                    // success is true here, so !success passes false and the button shows the
                    // unsubscribed icon.
                    ChannelDetailsFragment.this.updateSubscribeButton(!this.success);
                    Intent intent = new Intent("action.fixbug.reload.subscription.account");
                    // Inside this branch success is always true, so the extra carries false.
                    if (this.success) {
                        stillSubscribed = false;
                    }
                    intent.putExtra("isSubscribeKey", stillSubscribed);
                    // This fragment's own receiver also listens for this action. On receipt it
                    // sets subscribed and subscribeBusy to false again and redraws the button,
                    // which matches what this method already did.
                    ChannelDetailsFragment.this.activity.sendBroadcast(intent);
                } else {
                    AppUtils.showToast(ChannelDetailsFragment.this.activity, "Fail. Please try again!");
                }
                ChannelDetailsFragment.this.subscribeBusy = false;
            }
        }.start();
    }

    /**
     * The flag is always stored, but while no account is connected the normal icon wins. For
     * example, subscribed=true while signed out stores true and still shows the normal icon.
     */
    private void updateSubscribeButton(boolean subscribed) {
        this.subscribed = subscribed;
        if (subscribed) {
            this.subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            this.subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
        if (!this.accountManager.isConnected()) {
            this.subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    public void refreshSubscriptionState() {
        // With no channel id nothing is queried, and the button keeps its current look.
        if (this.videoEntity.getChannelId() != null) {
            this.progressBar.setVisibility(View.VISIBLE);
            new BackgroundTask(this.activity) {
                @Override
                protected void doInBackground() {
                    // Writes the shared flag directly from the background thread; onPostExecute
                    // then applies it to the button.
                    ChannelDetailsFragment.this.subscribed = ChannelDetailsFragment.this.subscriptionManager.isSubscribed(ChannelDetailsFragment.this.videoEntity);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    ChannelDetailsFragment.this.progressBar.setVisibility(View.GONE);
                    ChannelDetailsFragment.this.updateSubscribeButton(ChannelDetailsFragment.this.subscribed);
                    // A pending tap (for example, one made before signing in) is resumed here
                    // rather than dropped.
                    if (ChannelDetailsFragment.this.subscribeBusy) {
                        if (!ChannelDetailsFragment.this.subscribed) {
                            // subscribed is false here, so onSubscribeClicked calls subscribe,
                            // which clears subscribeBusy when it finishes.
                            ChannelDetailsFragment.this.onSubscribeClicked();
                        } else {
                            ChannelDetailsFragment.this.updateSubscribeButton(ChannelDetailsFragment.this.subscribed);
                            // The channel is already subscribed, so there is nothing left to do
                            // for the pending tap.
                            ChannelDetailsFragment.this.subscribeBusy = false;
                        }
                    }
                }
            }.start();
        }
    }

    private void registerAccountReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.reload.subscription.account");
        filter.addAction("action.fixbug.login.success");
        filter.addAction("action.fixbug.canceel.signin.account");
        filter.addAction("action.fixbug.logout.account");
        // Covers the four actions handled by accountReceiver; registration goes through AppUtils
        // with the activity.
        AppUtils.registerAppReceiver(getActivity(), this.accountReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is printed and swallowed, so super.onDestroy has
        // already run and destruction is not interrupted.
        try {
            getActivity().unregisterReceiver(this.accountReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
