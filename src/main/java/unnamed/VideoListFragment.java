/*
 * Lists videos for one named account category and pages in more as the user scrolls. loadCategory
 * fetches the first page on a BackgroundTask, chosen by matching the category string. loadMore
 * appends the next page when the list settles at the bottom while hasMore is set. Both kinds of
 * fetch share loadTask and cancel the one before. Fetched videos with a positive cache state are
 * written to the local store. Broadcasts can reload the category, redraw rows, reset the adapter
 * or show the spinner.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class VideoListFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private VideoListAdapter adapter;
	private TextView emptyView, titleView;
	private LinearLayout loadMoreView;
	private ArrayList<VideoEntity> videos;
	/**
	 * Shared by first-page and next-page fetches, so starting either cancels whichever one is
	 * still running.
	 */
	private BackgroundTask loadTask;
	private YouTubeRepository dataManager;
	private FavoriteStore dbHelper;
	private Button backButton;
	private ProgressBar progressBar;
	/**
	 * Set by loadCategory even before the view exists, so setupViews can load a category chosen
	 * earlier.
	 */
	private String category;
	private boolean viewCreated = false;
	/**
	 * Updated on every scroll callback and read when scrolling stops.
	 */
	private boolean scrolledToBottom = false;
	/**
	 * True only after a fetch has finished; loadMore clears it at once, so scroll events cannot
	 * start a second page fetch.
	 */
	private boolean hasMore = false;

	@Override
	protected void setupViews(View v) {
		adapter = new VideoListAdapter(activity);
		dbHelper = new FavoriteStore(activity);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		listView = (ListView) v.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		titleView = (TextView) v.findViewById(R.id.tv_name);
		emptyView = (TextView) v.findViewById(R.id.tv_nodata);
		emptyView.setText("No result");
		loadMoreView = (LinearLayout) v
				.findViewById(R.id.layout_load_more_result);
		loadMoreView.setVisibility(View.GONE);

		backButton = (Button) v.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);

		// Kept if the view is recreated, so the repository's paging state survives.
		if (dataManager == null) {
			dataManager = new YouTubeRepository(activity);
		}
		viewCreated = true;
		registerReceivers();
		// Reloads whatever category was set before the view existed.
		loadCategory(category, 0);
	}

	public void loadCategory(final String category, int item) {
		this.category = category;
		// Cleared even when the view is not ready; in that case only the category and this list
		// change.
		videos = new ArrayList<VideoEntity>();
		if (viewCreated) {
			titleView.setText("" + this.category) ;
			emptyView.setText("");
			progressBar.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// A category that matches no branch leaves the empty list set above, so the
					// screen shows "No result".
					if (VideoListFragment.this.category
							.equals("What To Watch")) {
						videos = dataManager.loadActivities();
					} else if (VideoListFragment.this.category
							.equals("Watch Later")) {
						videos = dataManager.loadWatchLater();
					} else if (VideoListFragment.this.category
							.equals("Uploaded")) {
						videos = dataManager.loadUploads();
					} else if (VideoListFragment.this.category
							.equals("Liked Videos")) {
						videos = dataManager.loadLikes();
					} else if (VideoListFragment.this.category
							.equals("Favorites")) {
						videos = dataManager.loadFavorites();
					} else if (VideoListFragment.this.category
							.equals("History")) {
						videos = dataManager.loadWatchHistory();
					}
					// Runs on the background thread; only videos with a cache state above zero are
					// written back.
					for (VideoEntity e : videos) {
						if (e.getCacheState() > 0) {
							dbHelper.updateVideo(e);
						}
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos, VideoListFragment.this.category);
					// Re-enables paging only once the first page is on screen.
					hasMore = true;
					if (videos.size() > 0) {
						emptyView.setText("");
					} else {
						emptyView.setText("No result");
					}
				}
			};
			loadTask.start();
		}
	}

	public void loadMore() {
		// Cleared before the early returns. If no fetch starts, paging stays off until
		// loadCategory finishes again.
		hasMore = false;
		if (viewCreated && dataManager != null) {
			// Stops when the repository's page size is under 25, or when the adapter already holds
			// the reported total; for example, a total of 50 with 50 rows loaded.
			if (dataManager.getPageSize() < 25) {
				return;
			}
			if (dataManager.getTotalResults() <= adapter.getCount()) {
				return;
			}
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadMoreView.setVisibility(View.VISIBLE);
			// Posted so the scroll runs after the footer's visibility change, bringing the footer
			// into view.
			listView.post(new Runnable() {

				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());

				}
			});
			loadTask = new BackgroundTask(activity) {
				// Kept per task so the new page is appended rather than replacing the videos
				// field.
				private ArrayList<VideoEntity> results = new ArrayList<VideoEntity>();

				@Override
				protected void doInBackground() {
					if (category.equals("What To Watch")) {
						results = dataManager.loadNextActivities();
					} else if (category.equals("Watch Later")) {
						results = dataManager.loadNextWatchLater();
					} else if (category.equals("Uploaded")) {
						results = dataManager.loadNextUploads();
					} else if (category.equals("Liked Videos")) {
						results = dataManager.loadNextLikes();
					} else if (category.equals("Favorites")) {
						results = dataManager.loadNextFavorites();
					} else if (category.equals("History")) {
						results = dataManager.loadNextWatchHistory();

					}
					for (VideoEntity e : results) {
						if (e.getCacheState() > 0) {
							dbHelper.updateVideo(e);
						}
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// Only the adapter gets the extra rows; the videos field keeps the first page,
					// and onItemClick and the remove.file.sus branch use that field.
					adapter.appendVideos(results);
					hasMore = true;
					loadMoreView.setVisibility(View.GONE);
				}
			};
			loadTask.start();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_youtube_video;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist: {
			// Returns to the previous entry on this fragment's back stack.
			getFragmentManager().popBackStack();
		}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The broadcast carries the videos field with the clicked position for whichever receiver
		// plays it.
		Intent intent = new Intent(
				"intent.intentfilter.item.listview.clicked");
		intent.putParcelableArrayListExtra("ListPlay", videos);
		intent.putExtra("position", position);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first 10 + visible 5 == total 15 marks the bottom; an empty list, 0 + 0 ==
		// 0, also counts.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			scrolledToBottom = true;
		} else {
			scrolledToBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages only when scrolling stops at the bottom and the last fetch has finished.
		if (scrolledToBottom && scrollState == SCROLL_STATE_IDLE) {
			if (hasMore)
				loadMore();
		}
	}

	private void registerReceivers() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter
				.addAction("intent.intentfilter.download.video.success");
		intentfilter.addAction("intent.intentfilter.remove.file.sus");
		// The reload action re-runs the current category; the start action only shows the spinner.
		intentfilter.addAction("action.fixbug.reload.video.account");
		intentfilter.addAction("action.fixbug.start.video.account");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentfilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure to unregister is printed and ignored.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.fixbug.reload.video.account".equals(action)) {
				loadCategory(category, 0);
			} else if ("intent.intentfilter.download.video.success".equals(action)) {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			} else if ("intent.intentfilter.remove.file.sus".equals(action)) {
				if(adapter!=null){
					// Resets the adapter to the first-page list held in videos, dropping any
					// appended pages.
					adapter.setVideos(videos, category);
				}
			}else if("action.fixbug.start.video.account".equals(action)){
				if(viewCreated){
					progressBar.setVisibility(View.VISIBLE);
				}
			}

		}
	};

}
