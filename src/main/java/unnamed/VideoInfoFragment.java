/*
 * Shows one video's details, including thumbnail, counts, channel, description, category and
 * publish date, and lets a signed-in user like, dislike, subscribe or unsubscribe. loadVideoInfo
 * fetches details, and for a signed-in user the subscription and rating, in an ActivityTaskThread,
 * then bindVideo fills the views. The like, dislike and subscribe busy flags record a requested
 * action: a signed-out tap sets a flag and asks for sign-in, and the reload after login resumes
 * that action unless the video is already in the wanted state. Broadcasts for video changes,
 * subscription changes, logout and sign-in keep this screen in step with the rest of the app.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoInfoFragment extends BaseFragment implements View.OnClickListener {

	private ImageView imgThumb;
	private ScrollView scrollView;

	private LinearLayout layoutLike, layoutDislike;
	private TextView tvName, tvViews, tvLikes, tvDislikes;
	private TextView tvChannel, tvSubscribed, tvInfo, tvCategory, tvDateAdded;
	private ProgressBar progressBar;
	private Button btSubscribe;
	private ImageView btLike, btDislike;
	private ImageView imgChannel;
	
	// get data
	private YouTubeHelper videoRepository;
	private ImageLoader imageLoader;
	private AppPreferences accountManager;
	/**
	 * False until initViews has found every view; setVideo before that only stores the video.
	 */
	private boolean viewsReady = false;
	/**
	 * loadVideoInfo does nothing while this entity's video ID is null.
	 */
	private VideoEntity video = new VideoEntity();

	/**
	 * Each flag is set on a tap and cleared when its request ends, when sign-in is declined or
	 * cancelled, or when the reload finds the action already done; while set, further taps on that
	 * control are ignored.
	 */
	private boolean subscribeBusy = false;
	private boolean likeBusy = false;
	private boolean dislikeBusy = false;

	/**
	 * DateFormat.parse reads only the leading year-month-day of the published value and ignores
	 * any text after it; dateFormatter then writes it day first.
	 */
	private SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyy");
	private boolean subscribed = false;

	private YouTubeRepository videoService;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.fixbug.reload.subscription.account")) {
				// reload subscribe button
				subscribed = intent.getBooleanExtra("isSubscribeKey", false);
				subscribeBusy = false;
				updateSubscribeState(subscribed);
			} else if (action.equals("action.fixbug.reload.info.root")) {
				// changed video, reload info
				subscribeBusy = false;
				video = intent.getParcelableExtra("videoObject");
				loadVideoInfo();
			} else if(action.equals("action.fixbug.logout.account")) {
				// Logout clears the subscription ID and rating before reloading; loadVideoInfo
				// then leaves the rating untouched and sets subscribed to false because no account
				// is connected.
				video.setSubscriptionId("");
				subscribed = false;
				video.setRating("none");
				loadVideoInfo();
			} else if(action.equals("action.fixbug.canceel.signin.account")) {
				subscribeBusy = false;
				likeBusy = false;
				dislikeBusy = false;
			} else if(action.equals("action.fixbug.login.success")) {
				// reload info
				if(accountManager.isConnected()){
					loadVideoInfo();
				}
			}
		}
	};

	/**
	 * Finds every view, hides the details until bindVideo shows them, and builds accountManager
	 * before the receivers are registered because the receiver uses it.
	 */
	private void initViews(View view) {
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		scrollView.setVisibility(View.GONE);
		// init
		layoutLike = (LinearLayout) view.findViewById(R.id.layoutLike);
		layoutDislike = (LinearLayout) view.findViewById(R.id.layoutDislike);

		tvName = (TextView) view.findViewById(R.id.tvNameVideo);
		tvViews = (TextView) view.findViewById(R.id.tvViews);
		tvLikes = (TextView) view.findViewById(R.id.tvLikes);
		tvDislikes = (TextView) view.findViewById(R.id.tvDislikes);

		tvChannel = (TextView) view.findViewById(R.id.tvChannel);
		tvSubscribed = (TextView) view.findViewById(R.id.tvSubscribed);
		tvInfo = (TextView) view.findViewById(R.id.tvInfomation);
		tvCategory = (TextView) view.findViewById(R.id.tvCategory);
		tvDateAdded = (TextView) view.findViewById(R.id.tvDateAdded);

		btLike = (ImageView) view.findViewById(R.id.btLike);
		btDislike = (ImageView) view.findViewById(R.id.btDislike);
		imgThumb = (ImageView) view.findViewById(R.id.imgThumb);
		imgChannel = (ImageView) view.findViewById(R.id.circularImageView);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarInfo);
		
		btSubscribe = (Button) view.findViewById(R.id.btSubscribe);
		btSubscribe.setOnClickListener(this);
		
		layoutDislike.setOnClickListener(this);
		layoutLike.setOnClickListener(this);
		
		accountManager = new AppPreferences(activity);
		registerReceivers();
		// variable TRUE to load video info.
		viewsReady = true;
		loadVideoInfo();
	}

	public void loadVideoInfo() {
		// Shows the progress bar and hides the details until onPostExecute binds the new data.
		if (viewsReady && video.getVideoId() != null) {
			progressBar.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			new ActivityTaskThread(activity) {
				@Override
				protected void doInBackground() {
					// Do object initializations
					video = videoRepository.loadVideoDetails(activity, video);
					if (accountManager.isConnected()) {
						// Only a connected account is asked for its subscription and rating; the
						// return value of loadRating is not used.
						subscribed = videoService.isSubscribed(video);
						videoService.loadRating(video);				
					} else {
						subscribed = false;
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					if (video != null) {
						bindVideo(video);
						updateSubscribeState(subscribed);
												
						// Resumes a subscribe tap that waited for sign-in: not yet subscribed
						// calls onSubscribeClicked, which subscribes; already subscribed only
						// clears the flag.
						if (subscribeBusy) {
							if (!subscribed) {
								onSubscribeClicked();
							} else {
								updateSubscribeState(subscribed);
								subscribeBusy = false;
							}
						}
						if (likeBusy) {
							// Like is sent only when the rating is not already "like", so signing
							// in does not like a video twice; dislike below works the same way.
							if (!video.getRating().equals("like")) {
								likeVideo(video);
							} else {
								updateVoteState(video.getRating());
								likeBusy = false;
							}
						}
						if (dislikeBusy) {
							if (!video.getRating().equals("dislike")) {
								dislikeVideo(video);
							} else {
								updateVoteState(video.getRating());
								dislikeBusy = false;
							}
						}
					}
				}
			}.start();
		}
	}

	private void bindVideo(VideoEntity video) {
		// Skips binding when the views are not ready or the video ID is null or empty, leaving the
		// progress bar shown.
		if (viewsReady && !TextUtils.isEmpty(video.getVideoId())) {
			String thumbUrl = video.getThumbnailUrl();
			progressBar.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);

			// load thumb and channel avatar
			imageLoader.displayImage(thumbUrl, imgThumb, -1);
			imageLoader.displayImage(video.getChannelThumbnailUrl(), imgChannel, -1);
			// set text for views
			tvName.setText(video.getTitle() + "");
			tvViews.setText("Views : " + TimeFormat.formatCount(video.getViewCount()));
			tvLikes.setText(TimeFormat.formatCount(video.getLikeCount()) + "");
			tvDislikes.setText(TimeFormat.formatCount(video.getDislikeCount()) + "");
			tvChannel.setText(video.getChannelTitle() + "");
			tvSubscribed.setText(TimeFormat.formatCount(video.getSubscriberCount()) + " subscribers");
			tvInfo.setText(video.getDescription() + "");
			tvCategory.setText(video.getCategory() + "");
			// Stays null when the published value cannot be parsed.
			String formattedDate = null;
			try {
				Date date = dateParser.parse(video.getPublishedAt());
				formattedDate = dateFormatter.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			tvDateAdded.setText(formattedDate + "");
			updateVoteState(video.getRating());
		}
	}

	/**
	 * Any value other than "none", "like" or "dislike" leaves both buttons as they were.
	 */
	private void updateVoteState(String state) {
		if (state.equals("none")) {
			btLike.setSelected(false);
			btDislike.setSelected(false);			
		} else if (state.equals("like")) {
			btLike.setSelected(true);
			btDislike.setSelected(false);					
		} else if (state.equals("dislike")) {
			btLike.setSelected(false);
			btDislike.setSelected(true);						
		}
	}

	public void setVideo(VideoEntity video) {
		this.video = video;
		loadVideoInfo();
	}

	@Override
	protected void setupViews(View view) {
		videoRepository = new YouTubeHelper(activity);
		// Kept across view recreation; only the first setupViews builds it.
		if(videoService == null)
			videoService = new YouTubeRepository(activity);
		imageLoader = new ImageLoader(activity);
		initViews(view);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.child_info_fragment;
	}
	
	/**
	 * Toggles: not subscribed subscribes at once, subscribed asks for confirmation first.
	 */
	private void onSubscribeClicked() {
		if (!subscribed) {
			subscribe(video);
		} else {
			confirmUnsubscribe(video);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layoutLike:
			if (!likeBusy) {
				// The flag is set before the sign-in check, so if the user signs in, the reload in
				// loadVideoInfo sends the like.
				likeBusy = true;
				if (accountManager.isConnected()) {
					likeVideo(video);
				} else {
					showSigninDialog();
				}
			}
			break;
		case R.id.layoutDislike:
			if (!dislikeBusy) {
				dislikeBusy = true;
				if (accountManager.isConnected()) {
					dislikeVideo(video);
				} else {
					showSigninDialog();
				}
			}
			break;
		case R.id.btSubscribe:
			if (!subscribeBusy) {
				subscribeBusy = true;
				if (accountManager.isConnected()) {
					onSubscribeClicked();
				} else {
					showSigninDialog();
				}
			}
			break;
		}
	}
	
	public void showSigninDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
				.setMessage("Please signin google account!")
				.setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							// The busy flags stay set, so the reload after a successful login
							// resumes the tapped action.
							public void onClick(DialogInterface dialog, int id) {
								activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
							}
						})
				.setNegativeButton(getActivity().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Declining sign-in clears all three flags, so the controls
								// respond to taps again.
								subscribeBusy = false;
								likeBusy = false;
								dislikeBusy = false;
								dialog.cancel();
							}
						});
		final AlertDialog signinDialog = builder.create();
		signinDialog.show();
	}

	private void registerReceivers() {
		// ACTION_TIME_TICK also matches the filter but falls through every branch of the receiver.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("action.fixbug.reload.subscription.account");
		filter.addAction("action.fixbug.reload.info.root");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		filter.addAction("action.fixbug.logout.account");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateSubscribeState(boolean isSubscribed) {
		// Stores the state even when signed out, but a signed-out user always sees the normal,
		// unsubscribed button.
		subscribed = isSubscribed;
		if (isSubscribed) {
			btSubscribe.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		} else {
			btSubscribe.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
		if(!accountManager.isConnected()){
			btSubscribe.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}
	
	private void subscribe(final VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);
		new ActivityTaskThread(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = videoService.subscribeToChannel(video);
				try {
					// The result is applied at least one second after the subscribe call returns.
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
					updateSubscribeState(success);
					// Tells other screens, and this fragment's own receiver, that the channel is
					// now subscribed.
					Intent intent = new Intent("action.fixbug.reload.subscription.account");
					intent.putExtra("isSubscribeKey", success);
					activity.sendBroadcast(intent);
				} else {
					AppUtils.showToast(activity, "Subscribe failed");
				}
				subscribeBusy = false;
			}
		}.start();
	}

	/**
	 * Yes leaves subscribeBusy set until unsubscribe finishes; No clears it right away.
	 */
	public void confirmUnsubscribe(final VideoEntity video) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
				.setMessage("You want Unsubscribe this channel?")
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								unsubscribe(video);
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								subscribeBusy = false;
								dialog.cancel();
							}
						});
		final AlertDialog unsubscribeDialog = builder.create();
		unsubscribeDialog.show();
	}
	
	private void unsubscribe(final VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);
		new ActivityTaskThread(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				// Uses the subscription ID held by the video, which logout sets to empty.
				success = videoService.unsubscribe(video.getSubscriptionId());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					AppUtils.showToast(activity, "Unsubscribe");
					// On this path success is true, so !success marks the channel as unsubscribed
					// both here and in the broadcast.
					updateSubscribeState(!success);
					Intent intent = new Intent("action.fixbug.reload.subscription.account");
					intent.putExtra("isSubscribeKey", !success);
					activity.sendBroadcast(intent);
				} else {
					AppUtils.showToast(activity, "Fail. Please try again!");
				}
				subscribeBusy = false;
			}
		}.start();
	}
	
	private void likeVideo(final VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);
		new ActivityTaskThread(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = videoService.likeVideo(video);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					// Redraws the counts and rating held by the current video object; nothing is
					// fetched again.
					refreshCounts();
				}
				likeBusy = false;
			}
		}.start();
	}
	
	private void dislikeVideo(final VideoEntity video) {
		progressBar.setVisibility(View.VISIBLE);
		new ActivityTaskThread(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = videoService.dislikeVideo(video);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					refreshCounts();
				}
				dislikeBusy = false;
			}
		}.start();
	}
	
	/**
	 * Reads the like and dislike counts and the rating from the video field and updates those two
	 * labels and the buttons.
	 */
	private void refreshCounts() {
		tvLikes.setText(TimeFormat.formatCount(video.getLikeCount()) + "");
		tvDislikes.setText(TimeFormat.formatCount(video.getDislikeCount()) + "");
		updateVoteState(video.getRating());
	}
}
