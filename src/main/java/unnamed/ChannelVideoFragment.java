/*
 * Lists a channel's videos. setupViews registers a receiver for download broadcasts, then fetches
 * the first page in the background from the channel URL, and scrolling to the bottom appends
 * further pages. Both loads share loadTask, so a new load cancels the running one, and loadingMore
 * blocks repeated scroll-triggered loads. Tapping a row hands the adapter's whole list and the
 * tapped position to AppUtils.sendPlaylist. The receiver only redraws the list when a download
 * succeeds or a file is removed.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class ChannelVideoFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public ArrayList<VideoEntity> videos;
	private VideoPlayAdapter videoAdapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	private ListView listView;
	private LinearLayout loadMoreView;
	private YouTubeHelper repository;
	private AppPreferences accountManager;
	private ChannelEntity channel;
	/**
	 * Shared by the first-page and load-more tasks; starting either one cancels the other.
	 */
	BackgroundTask loadTask;
	
	private boolean viewCreated = false;
	private boolean atBottom = false;
	private boolean loadingMore = false;

	public ChannelVideoFragment() {
	}

	public ChannelVideoFragment(ChannelEntity channel) {
		super();
		this.channel = channel;
		Bundle args = new Bundle();
		args.putSerializable("channel", channel);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system through the no-argument constructor: the channel comes back
		// from the arguments.
		if (channel == null)
			channel = (ChannelEntity) getArguments().getSerializable("channel");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_fragment;
	}

	@Override
	protected void setupViews(View rootView) {
		repository = new YouTubeHelper(activity);
		accountManager = new AppPreferences(activity);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		emptyView = (TextView) rootView.findViewById(R.id.tv_nodata);
		emptyView.setText("No result");

		loadMoreView = (LinearLayout) rootView.findViewById(R.id.layout_load_more_result);
		loadMoreView.setVisibility(View.GONE);

		videos = new ArrayList<VideoEntity>();
		videoAdapter = new VideoPlayAdapter(getActivity(), videos);
		listView.setAdapter(videoAdapter);
		videoAdapter.notifyDataSetChanged();
		// Checked by loadVideos, which must not run before the views above exist.
		viewCreated = true;
		registerReceivers();
		loadVideos();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is visible, e.g. 10 + 10 == 20; an empty list also counts.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loads only after scrolling stops at the bottom and no page load is running.
		if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
			Log.e("ChannelVideoDetailsFragment", "onScrollStateChanged()----> : ");
			loadMoreVideos();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist:

			getFragmentManager().popBackStack();

			break;

		default:
			break;
		}

	}

	private void loadVideos() {
		if (viewCreated) {
			// The adapter is given an empty list at once, so the old rows disappear while the new
			// page loads.
			videos = new ArrayList<VideoEntity>();
			videoAdapter.setVideos(videos);
			// Skipped when the fragment is detached; the adapter is still left empty.
			if (getActivity() != null) {
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setText("");
				if (loadTask != null) {
					loadTask.cancel();
				}

				loadTask = new BackgroundTask(activity) {
					@Override
					protected void doInBackground() {
						// Passes the raw channel URL, whereas the playlist tab passes the id from
						// AppUtils.fixChannelId.
						videos = repository.getPlaylistVideosWithCount(channel.getUrl(), accountManager.getYoutubeApiKey());
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();

						progressBar.setVisibility(View.GONE);
						// On an empty result, the adapter keeps the empty list set before loading
						// and only the message changes.
						if (videos.size() > 0) {
							videoAdapter.setVideos(videos);
						} else {
							emptyView.setText("No result");
						}
						loadingMore = false;
					}
				};

				loadTask.start();
			}
		}
	}

	private void loadMoreVideos() {
		// Pages only while the total exceeds the rows shown and at least 20 are shown. For
		// example, 20 of 50 loads more; 50 of 50 stops.
		if (repository != null && repository.getTotalPlaylistResults() > videoAdapter.getCount() && 20 <= videoAdapter.getCount()) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(videoAdapter.getCount());
				}
			});

			loadMoreView.setVisibility(View.VISIBLE);
			loadingMore = true;
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				ArrayList<VideoEntity> moreVideos = new ArrayList<VideoEntity>();

				@Override
				protected void doInBackground() {
					moreVideos = repository.loadMorePlaylistVideosWithCount(accountManager.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// Cleared before the rows are added, so scrolling can trigger the next page
					// once these are shown.
					loadingMore = false;
					loadMoreView.setVisibility(View.GONE);
					videoAdapter.addVideos(moreVideos);

				}
			};

			loadTask.start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel();
		}
		// Unregisters without a try/catch, so it assumes setupViews registered the receiver.
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the whole list with the position rather than a single video, so the receiver can
		// play on from the tapped row.
		AppUtils.sendPlaylist(activity, videoAdapter.getVideos(), position);
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.download.video.success");
		filter.addAction("intent.intentfilter.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			// Comparing from the constant side means a broadcast with a null action is ignored
			// instead of throwing.
			if ("intent.intentfilter.download.video.success".equals(broadcast)) {
				if (videoAdapter != null)
					videoAdapter.notifyDataSetChanged();
			} else if ("intent.intentfilter.remove.file.sus".equals(broadcast)) {
				if (videoAdapter != null) {
					videoAdapter.notifyDataSetChanged();
				}
			}
		}
	};

}
