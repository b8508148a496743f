/*
 * Lists the videos of one playlist, loaded through YouTubeHelper with the API key from
 * AppPreferences, and lets the user save or remove that playlist in the local PlaylistDao store.
 * setupViews builds the adapter on an empty list, sets ready and calls loadVideos for the first
 * page. loadMore fetches later pages when scrolling stops at the bottom, and the loading flag
 * keeps page loads from overlapping. The broadcast receiver keeps the save button label and the
 * rows in step with saves, downloads and file removals, including those sent by
 * addOrRemovePlaylist in this class.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class VideoDetailsFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private LinearLayout loadMoreLayout;
	BackgroundTask loadTask;
	private TextView emptyView, titleView;
	private ChannelEntity playlist;
	private ProgressBar progressBar;
	private ListView listView;
	private VideoPlayAdapter adapter;
	public ArrayList<VideoEntity> videos;
	private YouTubeHelper loader;
	private AppPreferences prefs;
	private boolean ready = false;
	private boolean atBottom = false;
	private boolean loading = false;
	private Button playlistButton;
	private PlaylistDao playlistDao;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.intentfilter.refesh.my.playlist".equals(action)) {
				// The store is re-checked on each refresh, so the label follows adds and removes
				// made here or by any other sender of this action.
				if (playlistDao.contains(playlist))
					playlistButton.setText("Remove Playlist");
				else
					playlistButton.setText("Add as Playlist");
			} else if ("intent.intentfilter.download.video.success".equals(action)) {
				// Only redraws; the rows themselves are unchanged.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("intent.intentfilter.remove.file.sus".equals(action)) {
				// Rebinds the fragment's videos field, which holds the result of the last
				// loadVideos.
				if (adapter != null)
					adapter.setVideos(videos);
			}
		}
	};

	/**
	 * Android needs a public no-argument constructor to recreate the fragment; playlist is then
	 * read from the arguments in onCreate.
	 */
	public VideoDetailsFragment() {
	}

	public VideoDetailsFragment(ChannelEntity item) {
		this.playlist = item;
		// Kept in the arguments, so a fragment that the system recreates shows the same playlist.
		Bundle arguments = new Bundle();
		arguments.putSerializable("playlist", item);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Null only on the arguments path, since the one-argument constructor has already set it.
		if (playlist == null) {
			playlist = (ChannelEntity) getArguments().getSerializable("playlist");
		}
	}

	@Override
	protected void setupViews(View view) {
		loader = new YouTubeHelper(activity);
		prefs = new AppPreferences(activity);
		playlistDao = new PlaylistDao(DatabaseHelper.getInstance(activity));
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		titleView = (TextView) view.findViewById(R.id.tv_name);
		emptyView = (TextView) view.findViewById(R.id.tv_nodata);
		emptyView.setText("No result");
		loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		// The adapter starts on an empty list, and loadVideos swaps in a fresh list right away.
		videos = new ArrayList<VideoEntity>();
		adapter = new VideoPlayAdapter(getActivity(), videos);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
		playlistButton = (Button) view.findViewById(R.id.bt_add_localplaylist);
		playlistButton.setOnClickListener(this);
		// ready must be true before loadVideos, which returns at once otherwise.
		ready = true;
		loadVideos();
		// The label is chosen from the store at setup, and the refresh receiver later keeps it
		// current.
		if (playlistDao.contains(playlist))
			playlistButton.setText("Remove Playlist");
		else
			playlistButton.setText("Add as Playlist");
		registerReceivers();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_video_details_fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last row is visible, for example 10 + 10 == 20; an empty list (0 + 0 == 0)
		// also counts.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page loads only when scrolling stops at the bottom and no page
		// load is running.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && !loading) {
			loadMore();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		case R.id.bt_add_localplaylist:
			addOrRemovePlaylist();
			break;

		default:
			break;
		}
	}

	// Removes the playlist from the local list if it is stored there, otherwise adds it
	private void addOrRemovePlaylist() {
		PlaylistEntity playlistEntity = new PlaylistEntity();
		// find is handed an empty entity and, when it returns true, that entity's id is used to
		// delete the stored entry.
		if (playlistDao.find(playlist.getUrl(), playlistEntity)) {
			playlistDao.delete(playlistEntity.getId());
			Toast.makeText(getActivity(), "Remove Playlist " + playlist.getTitle() + " from Playlist", Toast.LENGTH_SHORT).show();
			getActivity().sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
			getActivity().sendBroadcast(new Intent("intent.intentfilter.remove.playlist"));
		}

		else {
			if (!playlistDao.contains(playlist)) {
				// Ids come from a counter in AppPreferences that is read and then advanced: with a
				// stored count of 3, the entry gets id 3 and the count becomes 4.
				playlistEntity.setId(prefs.getPlaylistCount());
				prefs.setPlaylistCount(prefs.getPlaylistCount() + 1);
				playlistEntity.setName(playlist.getTitle());
				// The URL is stored as the subtitle; find above is passed this same URL.
				playlistEntity.setSubtitle(playlist.getUrl());
				playlistEntity.setCount(playlist.getVideoCount());
				playlistDao.insert(playlistEntity);
				Toast.makeText(activity, "Add " + playlist.getTitle() + "as local playlist successed", Toast.LENGTH_SHORT).show();
				
				// This fragment's own receiver also gets the refresh action and re-reads the label
				// through contains.
				activity.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
				activity.sendBroadcast(new Intent("intent.intentfilter.add.playlist"));
			} else
				Toast.makeText(getActivity(), "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
		}
	}

	private void loadVideos() {
		if (!ready)
			return;
		titleView.setText(playlist.getTitle() + "");
		titleView.setSelected(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// The adapter is cleared before the fetch, so old rows vanish while the progress bar
		// shows.
		videos = new ArrayList<VideoEntity>();
		adapter.setVideos(videos);
		// When detached, the method stops after clearing and starts no task.
		if (getActivity() == null)
			return;
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setText("");
		if (loadTask != null)
			loadTask.cancel();
		loadTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				// Replaces the field, and the receiver's file-removal branch later rebinds this
				// same list.
				videos = loader.getPlaylistVideos(playlist.getUrl(), prefs.getYoutubeApiKey());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				// An empty result leaves the adapter on the empty list set above and shows "No
				// result".
				if (videos.size() > 0) {
					adapter.setVideos(videos);
				} else {
					emptyView.setText("No result");
				}
				loading = false;
			}
		};
		loadTask.start();
	}

	// Loads the next page only when more results exist and at least a full first page is shown
	private void loadMore() {
		// For example, a total of 57 with 20 shown loads the next page, while with only 15 shown
		// nothing happens.
		if (loader != null && loader.getTotalPlaylistResults() > adapter.getCount() && 20 <= adapter.getCount()) {
			// Posted to the view's message queue so the scroll runs after this callback returns;
			// position getCount() is one past the last row.
			listView.post(new Runnable() {
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});
			loadMoreLayout.setVisibility(View.VISIBLE);
			if (loadTask != null)
				loadTask.cancel();
			// Set before the task starts, so it blocks further page loads from
			// onScrollStateChanged until onPostExecute clears it.
			loading = true;
			loadTask = new BackgroundTask(activity) {
				// This field shadows the fragment's videos field, so the page reaches the list
				// only through adapter.addVideos.
				ArrayList<VideoEntity> videos = new ArrayList<VideoEntity>();

				@Override
				protected void doInBackground() {
					videos = loader.loadMorePlaylistVideos(prefs.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					loading = false;
					loadMoreLayout.setVisibility(View.GONE);
					adapter.addVideos(videos);
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the adapter's whole current list and the tapped index to AppUtils.sendPlaylist.
		AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Assumes setupViews ran, since unregisterReceiver throws IllegalArgumentException for a
		// receiver that was never registered.
		if (loadTask != null)
			loadTask.cancel();
		activity.unregisterReceiver(receiver);
	}

	private void registerReceivers() {
		// Each action matches one receiver branch, and the refresh action is also sent by
		// addOrRemovePlaylist in this class.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("intent.intentfilter.refesh.my.playlist");
		mIntentFilter.addAction("intent.intentfilter.download.video.success");
		mIntentFilter.addAction("intent.intentfilter.remove.file.sus");
		// RECEIVER_NOT_EXPORTED exists from API 33. It keeps broadcasts from other apps out; older
		// releases require the app's signature permission of the sender instead.
		AppUtils.registerAppReceiver(getActivity(), receiver, mIntentFilter);
	}

}
