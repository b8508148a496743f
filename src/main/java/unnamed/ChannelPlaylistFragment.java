/*
 * Lists a channel's playlists in a ListView. The first batch loads in the background when the view
 * is built, and further pages are appended when the list comes to rest at its bottom. Both loads
 * share loadTask, so starting one cancels the other, and loadingMore blocks new scroll-triggered
 * loads until a load finishes. Tapping a row, or receiving the playlist broadcast with a position,
 * opens a VideoDetailsFragment for that playlist in the container passed to
 * FragmentTransactionHelper. Taps are locked for 1.2 seconds after each one, so a quick double tap
 * adds only one fragment.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;

import java.util.ArrayList;

public class ChannelPlaylistFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	
	/**
	 * Replaced wholesale by each first load; the receiver indexes into it by position.
	 */
	public ArrayList<ChannelEntity> channelPlaylists;
	private PlaylistAdapter playlistAdapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	private ListView listView;
	private LinearLayout loadMoreView;
	private YouTubeHelper repository;
	private AppPreferences accountManager;
	private FragmentTransactionHelper fragmentSwitcher;
	private VideoDetailsFragment detailFragment;
	private ChannelEntity channel;
	private BackgroundTask loadTask;
	/**
	 * loadPlaylists and loadMorePlaylists do nothing until setupViews sets this, because they use
	 * views created there.
	 */
	private boolean viewCreated = false;
	private boolean atBottom = false;
	private boolean loadingMore = false;
	/**
	 * Set by a row tap and cleared 1200 ms later by unlockClickAfterDelay; onItemClick ignores
	 * taps while it is set.
	 */
	private boolean clickLocked = false;

	public ChannelPlaylistFragment() {
	}

	public ChannelPlaylistFragment(ChannelEntity channel) {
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

		// Detail fragments are added to the container with id rootAccountFragment.
		fragmentSwitcher = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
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

		channelPlaylists = new ArrayList<ChannelEntity>();
		playlistAdapter = new PlaylistAdapter(getActivity(), channelPlaylists);

		listView.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();

		viewCreated = true;
		loadPlaylists();
		registerReceivers();

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is visible. For example, first 15 plus visible 5 equals a total
		// of 20. An empty list (0 + 0 == 0) also counts as at the bottom.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only once scrolling has stopped at the bottom and no page load is running.
		if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
			loadMorePlaylists();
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

	private void loadPlaylists() {

		if (viewCreated) {
			// A new list object; the adapter keeps showing the old rows until onPostExecute hands
			// it the result.
			channelPlaylists = new ArrayList<ChannelEntity>();
			emptyView.setText("");

			progressBar.setVisibility(View.VISIBLE);

			// Cancels whichever load is running, initial or load-more, because both use this
			// field.
			if (loadTask != null) {
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					channelPlaylists = repository.getChannelPlaylists(AppUtils.fixChannelId(channel.getUrl()), accountManager.getYoutubeApiKey());

					// Keep fetching pages until at least 10 playlists are loaded, at most 100 times.
					if (channelPlaylists.size() < 10) {
						for (int i = 0; i < 100; i++) {
							
							// Worked case: a first page of 4, then 4 more (8), then 5 more (13)
							// stops the loop. A page that adds nothing uses up one of the 100
							// tries.
							if (channelPlaylists.size() < 10) {
								ArrayList<ChannelEntity> playlistMore = repository
										.loadMoreChannelPlaylists(accountManager.getYoutubeApiKey());
								channelPlaylists.addAll(playlistMore);
							}else{
								break;
							}
							
						}

					} 

				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();

					progressBar.setVisibility(View.GONE);
					playlistAdapter.setPlaylists(channelPlaylists);
					// Cleared here too, because this task may have replaced a load-more task that
					// never reached its own onPostExecute.
					loadingMore = false;

					if (channelPlaylists.size() > 0) {
						emptyView.setText("");
					} else {
						emptyView.setText("No result");
					}
				}
			};

			loadTask.start();
		}

	}

	private void loadMorePlaylists() {
		// Loads only when the server total exceeds the rows shown and at least 20 are shown. For
		// example, 20 shown with 35 in total loads; 12 shown never pages, whatever the total.
		if (viewCreated && repository != null && repository.getTotalSearchResults() > playlistAdapter.getCount() && 20 <= playlistAdapter.getCount()) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					// Scrolls to the end so the load-more footer shown below comes into view.
					listView.smoothScrollToPosition(playlistAdapter.getCount());
				}
			});

			loadMoreView.setVisibility(View.VISIBLE);
			loadingMore = true;
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				ArrayList<ChannelEntity> morePlaylists = new ArrayList<ChannelEntity>();

				@Override
				protected void doInBackground() {
					morePlaylists = repository.loadMoreChannelPlaylists(accountManager.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// Appends to what the adapter already holds instead of replacing it.
					playlistAdapter.addPlaylists(morePlaylists);
					loadingMore = false;
					loadMoreView.setVisibility(View.GONE);
				}
			};

			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!clickLocked) {
			// The lock is set before the fragment is added, so taps arriving during the
			// transaction are ignored.
			clickLocked = true;
			ChannelEntity playlist = playlistAdapter.getPlaylist(position);
			detailFragment = new VideoDetailsFragment(playlist);
			fragmentSwitcher.addFragment(detailFragment, true);

			unlockClickAfterDelay();
		}
	}

	private void unlockClickAfterDelay() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Written from the sleeping worker thread, not the UI thread.
				clickLocked = false;
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unlike the channel screen, this call has no try/catch, so it relies on setupViews having
		// registered the receiver.
		activity.unregisterReceiver(receiver);
		if (loadTask != null) {
			loadTask.cancel();
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.view.video.playlistofchannel.search");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("intent.intentfilter.view.video.playlistofchannel.search")) {
				int position = intent.getIntExtra("position", 0);
				// A position outside the list, or a broadcast arriving before the first load, is
				// ignored; a missing extra means position 0.
				if (channelPlaylists == null || position < 0 || position >= channelPlaylists.size()) {
					return;
				}
				ChannelEntity playlist = channelPlaylists.get(position);
				detailFragment = new VideoDetailsFragment(playlist);
				fragmentSwitcher.addFragment(detailFragment, true);
			}

		}
	};

}
