/*
 * Shows the comment list for one video, with a header row for writing a comment and a footer added
 * while more comments may follow. Loads run as ActivityTaskThread tasks: doInBackground fetches
 * through YouTubeHelper and onPostExecute fills the CommentAdapter and the empty-text label. A new
 * task cancels the previous one. Broadcasts tie the fragment to the rest of the app: a video
 * change reloads the list, a finished sign-in posts a waiting comment, and a posted comment
 * triggers a delayed refresh. Scrolling to the end and stopping asks for the next batch, gated by
 * canLoadMore and footerShown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment implements
		View.OnClickListener, AbsListView.OnScrollListener {

	// Load data

	private ProgressBar progressBar;
	private TextView emptyText;
	/**
	 * Stays false until setupViews has built the views, so setVideoId called earlier only stores
	 * the ID and the load happens once the view exists.
	 */
	private boolean viewCreated = false;
	ArrayList<YoutubeComment> comments;
	private ListView listView;
	private CommentAdapter commentAdapter;
	/**
	 * Written by onScroll and read by onScrollStateChanged, so a load starts only when scrolling
	 * stops with the last row visible.
	 */
	private boolean atListEnd = false;
	private View headerView, footerView;
	private YouTubeHelper videoRepository;
	private Button sendButton;
	private EditText commentEditText;
	private ActivityTaskThread loadTask;
	private YouTubeRepository videoService;
	private AppPreferences accountManager;
	private InputMethodManager inputMethodManager;
	/**
	 * False until a first load completes, and cleared when loadMoreComments starts, so repeated
	 * idle events at the list end cannot start overlapping page loads.
	 */
	private boolean canLoadMore = false;

	/**
	 * Starts empty so setVideoId's equals check works on the first call, and loadComments skips
	 * the load because the length is not above 3.
	 */
	private String videoId = "";

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ACTION_TIME_TICK also matches the filter but falls through every branch below.
			if(action.equals("action.fixbug.reload.info.root")){
				// changed video, reload info
				VideoEntity videoObject = intent.getParcelableExtra("videoObject");
				setVideoId(videoObject.getVideoId());
			}else if(action.equals("action.fixbug.login.success")){
				// Only posts if the user pressed Yes in the sign-in dialog or a post is under way;
				// otherwise the login is ignored here.
				if(commentPending){
					postComment();
				}
			}else if(action.equals("action.fixbug.canceel.signin.account")){
				commentPending = false;
			}else if(action.equals("action.fixbug.add.comment.success")){
				// This fragment broadcasts this action itself after a successful post, so its own
				// receiver shows the progress bar and schedules the refresh.
				progressBar.setVisibility(View.VISIBLE);
				scheduleRefresh();
			}
		}
	};
	/**
	 * Keeps addFooter and removeFooter idempotent, so the footer is never added twice nor removed
	 * when absent.
	 */
	private boolean footerShown = false;
	/**
	 * True from the sign-in dialog's Yes or the start of a post until the post finishes or sign-in
	 * is cancelled; while true, onClick starts no second post.
	 */
	private boolean commentPending = false;

	public CommentFragment() {
	}

	@Override
	protected void setupViews(View view) {
		// Helpers must exist before loadComments runs below, and viewCreated is set just before it
		// so the first load is not skipped.
		videoRepository = new YouTubeHelper(activity);
		accountManager = new AppPreferences(activity);
		// Kept across view recreation; only the first setupViews builds it.
		if (videoService == null) {
			videoService = new YouTubeRepository(activity);
		}
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		comments = new ArrayList<YoutubeComment>();
		initViews(view);
		registerReceivers();
		viewCreated = true;
		loadComments();
	}
	

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_comment;
	}

	public void setVideoId(String videoId) {
		// Passing the current ID again does nothing, so repeated video-change broadcasts for the
		// same video do not reload the list.
		if (!this.videoId.equals(videoId)) {
			this.videoId = videoId;
			// load comments of the new video
			loadComments();		
		}
	}
	
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("action.fixbug.reload.info.root");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.add.comment.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is printed instead of thrown, so teardown
			// continues.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.lvComment);
		// The header is added before resetList sets the adapter, so the header sits above the
		// comments from the first layout.
		addHeader();
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarComment);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		// The adapter is built here but attached to the list only in resetList.
		commentAdapter = new CommentAdapter(this.activity, comments);
		listView.setOnScrollListener(this);
		emptyText = (TextView) view.findViewById(R.id.tvNodata);
		emptyText.setText("");
	
	}

	/**
	 * Clears the list before a new video loads; the footer is added before setAdapter and removed
	 * right after, so the list is reattached with no comments and ends without a footer whatever
	 * footerShown was before.
	 */
	private void resetList() {
		if (progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
		}
		emptyText.setText("");
		addFooter();
		// A fresh list, so the adapter no longer shares the previous video's list object.
		comments = new ArrayList<YoutubeComment>();
		if (commentAdapter != null) {
			commentAdapter.setComments(comments);
			listView.setAdapter(commentAdapter);
		}
		removeFooter();
	}


	/**
	 * Starts from an empty list, and does nothing more until the view exists and the ID is longer
	 * than 3 characters.
	 */
	public void loadComments() {
		comments = new ArrayList<YoutubeComment>();
		if (this.viewCreated) {
			if (videoId != null && videoId.length() > 3) {
				progressBar.setVisibility(View.VISIBLE);
				if (loadTask != null) {
					// Cancelling first keeps an earlier video's task from overwriting the list for
					// the new one.
					loadTask.cancel();
				}
				resetList();
				loadTask = new ActivityTaskThread(activity) {
					@Override
					protected void doInBackground() {
						// Replaces the comments field with the fetched list; onPostExecute reads
						// that same field.
						comments = videoRepository.getVideoComments(videoId,
										accountManager.getYoutubeApiKey());
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						commentAdapter.setComments(comments);
						// Scrolling to the end may now ask for more.
						canLoadMore = true;
						Log.e("HelperCommentFragment.getVideoComments()",
								"onPostExcute()----> : " + comments.size());
						if (comments.size() > 0) {
							emptyText.setText("");
						} else {
							emptyText.setText("No result");
						}
						// A batch of 24 or more adds the footer: 24 comments add it, 10 leave the
						// list without one.
						if (comments.size() >= 25 -1 ) {
							addFooter();
						}
						progressBar.setVisibility(View.GONE);
					}
				};
				loadTask.start();
			}
			
		}
	}

	/**
	 * Refetches the current video without resetList and without the ID length check, so existing
	 * rows stay visible until the new list replaces them.
	 */
	public void refreshComments() {
		comments = new ArrayList<YoutubeComment>();
		if (this.viewCreated) {
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new ActivityTaskThread(activity) {
				@Override
				protected void doInBackground() {
					comments = videoRepository.getVideoComments(videoId,
									accountManager.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					commentAdapter.setComments(comments);
					canLoadMore = true;
					if (comments.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No result");
					}
					if (comments.size() >= 25 -1) {
						addFooter();
					}
				}
			};
			loadTask.start();
		}
	}

	/**
	 * canLoadMore is cleared first; in the first two branches it stays false, so scrolling to the
	 * end no longer loads anything until loadComments or refreshComments completes again.
	 */
	public void loadMoreComments() {
		Log.e("HelperCommentFragment", "loadMoreComment()----> : ");
		canLoadMore = false;
		if (this.viewCreated) {
			if (videoRepository == null) {
				Log.e("HelperCommentFragment", "loadMoreComment()----> : 111111111");
			} else if (25 -1 > commentAdapter
					.getCount()) {
				Log.e("HelperCommentFragment",
						"loadMoreComment()----> :25-----2-----" + commentAdapter.getCount());
				removeFooter();
			} else {
				if (loadTask != null) {
					loadTask.cancel();
				}
				loadTask = new ActivityTaskThread(this.activity) {
					private ArrayList<YoutubeComment> moreComments = new ArrayList<YoutubeComment>();
					@Override
					protected void doInBackground() {
						// Do object initializations
						moreComments = videoRepository.loadMoreComments();
					}
					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						// Initialize the UI with the new Objects
						commentAdapter.addComments(moreComments);
						canLoadMore = true;
						// A page under 24 items, for example 10, removes the footer; a page of 24
						// or more keeps it for the next scroll.
						if(25 -1 > moreComments.size()){
							removeFooter();
						}
					}
				};
				loadTask.start();
			}
		}
	}


	/**
	 * Inflates the comment box and Send button as the list header and makes this fragment the
	 * button's click handler.
	 */
	public void addHeader() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.header_comment, null, false);
		listView.addHeaderView(headerView);
		sendButton = (Button) headerView.findViewById(R.id.btSend);
		sendButton.setOnClickListener(this);
		commentEditText = (EditText) headerView.findViewById(R.id.editTextComment);
		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
					   // Returning false leaves keyboard actions to the EditText's default
					   // handling.
					   return false;
					}
				});
	}

	@SuppressLint("InflateParams")
	public void addFooter() {
		if (!footerShown) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.layout_footer, null, false);
			listView.addFooterView(footerView);
			footerShown = true;
		}
	}

	public void removeFooter() {
		if (footerShown) {
			listView.removeFooterView(footerView);
			footerShown = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row, header and footer included, is visible: first 20, visible 5,
		// total 25 gives 25 == 25.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (atListEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (canLoadMore) {
				loadMoreComments();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Empty or blank-only input is rejected before any sign-in check.
		if(TextUtils.isEmpty(commentEditText.getText().toString())){
			AppUtils.showToast(activity,"Please write a comment!");
			return;
		}
		// A signed-in user posts at once unless a post is already pending; otherwise the sign-in
		// dialog runs and the post waits for the login broadcast.
		if (accountManager.isConnected()){
			if(!commentPending){
				postComment();
			}
		} else {
			showSigninDialog();
		}
	}

	public void showSigninDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
				.setMessage("Please signin google account!")
				.setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Marks the comment as waiting, so the login-success broadcast in
								// the receiver posts it.
								commentPending = true;
								activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
							}
						})
				.setNegativeButton(getActivity().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Declining drops the waiting comment.
								commentPending = false;
								dialog.cancel();
							}
						});
		final AlertDialog signinDialog = builder.create();
		signinDialog.show();
	}


	private void postComment() {
		// Set again here so a second click during the post is ignored by onClick.
		commentPending = true;
		hideKeyboard();
		emptyText.setText("");
		// Only the hint is reset here; the typed text is still read by doInBackground and cleared
		// in onPostExecute after the post.
		commentEditText.setHint(activity.getResources().getString(R.string.hint_comment));
		commentEditText.clearFocus();
		// enable progressbar
		progressBar.setVisibility(View.VISIBLE);
		new ActivityTaskThread(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = videoService.postComment(videoId,
						commentEditText.getText().toString());
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				commentPending = false;
				commentEditText.setText("");
				// hide progressbar
				progressBar.setVisibility(View.GONE);
				if(success){
					// Received by this fragment's own receiver, which then calls scheduleRefresh.
					activity.sendBroadcast(new Intent("action.fixbug.add.comment.success"));
					AppUtils.showToast(activity,"Add comment successed");
				}else{
					AppUtils.showToast(activity,"Add comment failed");

				}

			}
		}.start();

	}

	/**
	 * Waits one second on a plain thread, then runs refreshComments on the UI thread; an interrupt
	 * during the wait skips the refresh.
	 */
	public void scheduleRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshComments();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				// getCurrentFocus returns null when no view has focus; the resulting exception is
				// swallowed and the keyboard stays as it is.
				inputMethodManager.hideSoftInputFromWindow(activity
						.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception ex) {
		}
	}
}
