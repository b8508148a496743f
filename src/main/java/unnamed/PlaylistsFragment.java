/*
 * Shows the account's playlists from YouTubeRepository in a paged ListView and opens
 * PlaylistDetailFragment for a chosen one. setupViews must run first, because it builds the
 * adapter and repository, registers the broadcast receiver and sets ready; only then does
 * reloadPlaylists start a BackgroundTask. Stopping a scroll at the bottom pulls the next page
 * through loadMorePlaylists, gated by canLoadMore. Row-option broadcasts from PlaylistAdapter2
 * come back through the receiver, which maps their position to a playlist and opens the edit,
 * delete or detail view.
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

import java.util.ArrayList;

public class PlaylistsFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private Button newButton;
	private Button backButton;
	private TextView titleView, emptyView;
	private LinearLayout loadMoreLayout;
	private PlaylistAdapter2 playlistAdapter;
	private ArrayList<ChannelEntity> playlists;
	private ProgressBar progressBar;
	private BackgroundTask loadTask;
	private YouTubeRepository playlistManager;
	private FragmentTransactionHelper navigator;
	private ListView listView;
	private boolean ready = false;
	private boolean atBottom = false;
	private boolean canLoadMore = false;
	private PlaylistDetailFragment detailFragment;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The reload action and the account-reload action both restart the full load.
			if (action.equals("action.fixbug.reload.youtube.playlist")) {
				reloadPlaylists();
			} else if (action.equals("action.fixbug.edit.youtube.playlist")) {
				// Edit and delete read "key_positions", the extra PlaylistAdapter2 sends for them,
				// while the detail action reads "position".
				int position = intent.getIntExtra("key_positions", 0);
				// After a load, playlists is the same list object the adapter shows, so positions
				// match. While a reload runs it is a new empty list, so itemAt returns null and
				// the request is dropped.
				ChannelEntity item = itemAt(playlists, position);
				if (item != null)
					PlaylistDialogs.showEditPlaylistDialog(context, playlistManager, item);
			} else if (action.equals("action.fixbug.delete.youtube.playlist")) {
				int position = intent.getIntExtra("key_positions", 0);
				ChannelEntity item = itemAt(playlists, position);
				if (item != null)
					PlaylistDialogs.showDeletePlaylistConfirm(context, playlistManager, item);
			} else if (action.equals("action.fixbug.reload.video.account")) {
				reloadPlaylists();
			} else if (action.equals("intent.intentfilter.view.video.channelplaylist.youtube")) {
				int position = intent.getIntExtra("position", 0);
				// itemAt turns an out-of-range position into null instead of throwing; for
				// example, position 7 with 5 playlists opens nothing.
				ChannelEntity playlist = itemAt(playlistAdapter.getPlaylists(), position);
				if (playlist != null) {
					detailFragment = new PlaylistDetailFragment(playlist);
					navigator.addFragment(detailFragment, true);
				}
			} else if (action.equals("action.fixbug.edit.youtube.playlist")) {
				int position = intent.getIntExtra("key_positions", 0);
				ChannelEntity item = itemAt(playlists, position);
				if (item != null)
					PlaylistDialogs.showEditPlaylistDialog(context, playlistManager, item);
			} else if (action.equals("action.fixbug.delete.youtube.playlist")) {
				int position = intent.getIntExtra("key_positions", 0);
				ChannelEntity item = itemAt(playlists, position);
				if (item != null)
					PlaylistDialogs.showDeletePlaylistConfirm(context, playlistManager, item);
			}
		}
	};

	/**
	 * Bounds-checked lookup used by the receiver branches: a null list or a position outside
	 * 0..size-1 gives null.
	 */
	private static ChannelEntity itemAt(ArrayList<ChannelEntity> list, int position) {
		if (list == null || position < 0 || position >= list.size())
			return null;
		return list.get(position);
	}

	@Override
	protected void setupViews(View view) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
		playlistAdapter = new PlaylistAdapter2(activity);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(playlistAdapter);
		titleView = (TextView) view.findViewById(R.id.tv_name);
		emptyView = (TextView) view.findViewById(R.id.tv_nodata);
		emptyView.setText("");
		backButton = (Button) view.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);
		newButton = (Button) view.findViewById(R.id.bt_new);
		newButton.setVisibility(View.VISIBLE);
		newButton.setOnClickListener(this);
		// Reused if already set, so a second setupViews keeps the same repository instance.
		if (playlistManager == null) {
			playlistManager = new YouTubeRepository(activity);
		}
		// Receivers are registered and ready is set before the first reload, since reloadPlaylists
		// returns early while ready is false.
		registerReceivers();
		ready = true;
		reloadPlaylists();
	}

	public void reloadPlaylists() {
		// Reset before the ready check, so even an early call leaves an empty list rather than a
		// stale one.
		playlists = new ArrayList<ChannelEntity>();
		if (!ready)
			return;
		titleView.setText("My Playlists");
		progressBar.setVisibility(View.VISIBLE);
		// Only one loadTask is tracked, so a previous full load or page load is cancelled before
		// the new one starts.
		if (loadTask != null)
			loadTask.cancel();
		loadTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				playlists = playlistManager.loadPlaylists();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				playlistAdapter.setPlaylists(playlists);
				// Paging is switched on only after a full load has finished.
				canLoadMore = true;
				if (playlists.size() > 0) {
					emptyView.setText("");
				} else {
					emptyView.setText("No result");
				}
			}
		};
		loadTask.start();
	}

	public void loadMorePlaylists() {
		// Cleared first so further idle-at-bottom events do nothing while this page loads. If the
		// check below fails, it stays false until the next reload completes.
		canLoadMore = false;
		// For example, a total of 45 with 20 shown loads another page; once 45 are shown, 45 > 45
		// is false and paging stops.
		if (ready && playlistManager != null && playlistManager.getTotalResults() > playlistAdapter.getCount()) {
			if (loadTask != null)
				loadTask.cancel();
			loadTask = new BackgroundTask(activity) {
				private ArrayList<ChannelEntity> morePlaylists = new ArrayList<ChannelEntity>();

				@Override
				protected void doInBackground() {
					morePlaylists = playlistManager.loadNextPlaylists();
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// Appends into the adapter's list, which is also the playlists field's list
					// after a completed reload, so receiver lookups see the new rows.
					playlistAdapter.addPlaylists(morePlaylists);
					canLoadMore = true;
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChannelEntity playlist = playlistAdapter.getPlaylists().get(position);
		if (playlist != null) {
			detailFragment = new PlaylistDetailFragment(playlist);
			navigator.addFragment(detailFragment, true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is on screen, for example 15 + 5 visible == 20 total; an empty
		// list (0 + 0 == 0) also counts as the bottom.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The page loads when scrolling stops at the bottom and paging is allowed.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && canLoadMore) {
			loadMorePlaylists();
		}
	}

	/**
	 * The receiver only sees the actions listed here; the edit and delete actions from
	 * PlaylistAdapter2 must stay in the filter or those menu choices do nothing.
	 */
	private void registerReceivers() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("action.fixbug.delete.youtube.playlist");
		mIntentFilter.addAction("action.fixbug.edit.youtube.playlist");
		mIntentFilter.addAction("action.fixbug.reload.youtube.playlist");
		mIntentFilter.addAction("action.fixbug.enable.youtube.progress");
		mIntentFilter.addAction("action.fixbug.reload.video.account");
		mIntentFilter.addAction("action.fixbug.delete.youtube.playlist");
		mIntentFilter.addAction("action.fixbug.edit.youtube.playlist");
		mIntentFilter.addAction("intent.intentfilter.view.video.channelplaylist.youtube");
		AppUtils.registerAppReceiver(getActivity(), receiver, mIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The call is wrapped because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered, and getActivity() may be null once detached.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns false when the back press was consumed by closing the detail fragment
	public boolean popInnerPageOrPassBack() {
		// Only the most recently opened detail fragment is tracked.
		if (detailFragment != null && detailFragment.isVisible()) {
			navigator.popBackStack();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		case R.id.bt_new:
			// The list here refreshes only through reloadPlaylists, for example when the reload
			// broadcast arrives.
			PlaylistDialogs.showCreatePrivatePlaylistDialog(activity, playlistManager);
			break;
		default:
			break;
		}
	}
}
