/*
 * Lists the user's locally saved playlists and, on selection, opens a details panel with that
 * playlist's videos. An empty subtitle marks a stored playlist (detailMode 1), whose videos are
 * read from the database on a background thread. Any other subtitle is a remote playlist key
 * (detailMode -1), fetched by a PlaylistLoader and paged further when the list is scrolled to its
 * end. Background results come back as handler message 1, which runs showDetailList. Broadcasts
 * refresh the list, open a playlist by index and redraw the details. setupViews must bind views
 * before initData, since the loaders and the receiver use them.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ArrayList<PlaylistEntity> playlists = new ArrayList<PlaylistEntity>();
	private PlaylistDao playlistStore;
	private AppPreferences localStore;
	private Button newPlaylistButton;
	private ListView playlistList;
	private MyPlaylistAdapter playlistAdapter;

	private Button backButton;

	private VideoDao videoStore;
	private RelativeLayout detailsLayout;

	private ListView detailsList;
	private LinearLayout loadMoreLayout;
	private TextView emptyText;
	private TextView playlistNameText;

	private VideoListAdapter3 detailAdapter;
	private ProgressBar progressBar;
	
	/**
	 * The latest remote load. Each new selection stops it and replaces it.
	 */
	PlaylistLoader playlistLoader;
	Thread loaderThread;
	YouTubeHelper pageLoader;

	/**
	 * Message value 1 means detailVideos holds a finished result to show. Other values are
	 * ignored.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int value = msg.getData().getInt("message1");
			
			if (value == 1) {
				showDetailList();
			}
		}
	};
	/**
	 * Database id of the stored playlist on show, or -1 while a remote one is shown.
	 */
	private int selectedId = -1;
	/**
	 * Set by onScroll and read by onScrollStateChanged to decide on paging.
	 */
	private boolean scrolledToEnd = false;
	boolean loadingMore = false;
	boolean detailsShown = false;

	/**
	 * Passed to the details adapter. Only -1 allows paging.
	 */
	private int detailMode = -1;
	private ArrayList<VideoEntity> detailVideos = new ArrayList<VideoEntity>();
	/**
	 * Offset handed to loadMore. It counts videos fetched so far plus one for remote playlists.
	 */
	private int loadedCount = 0;
	public boolean detailsPanelOpen = false;
	/**
	 * Subtitle of the remote playlist last shown.
	 */
	private String currentKey = "";

	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Reloads the playlist list. If the details panel is open in stored mode (detailMode 1),
			// it reloads the stored videos and hands them to the adapter.
			if("intent.intentfilter.refesh.my.playlist".equals(action)){
				// An existing adapter is refilled; the fragment only builds one if none exists
				// yet.
				playlists = playlistStore.getAll();
				if(playlistAdapter != null){
					playlistAdapter.setPlaylists(playlists);
				} else {
					playlistAdapter = new MyPlaylistAdapter(getActivity(), playlists);
					playlistList.setAdapter(playlistAdapter);
					playlistAdapter.notifyDataSetChanged();
				}
				
				if(detailsLayout.getVisibility() == View.VISIBLE && detailMode == 1){
					detailVideos = videoStore.getPlaylistVideos(selectedId);
					
					if(detailMode == 1 && detailAdapter != null){
						detailAdapter.setVideos(detailVideos);
						
						if(detailVideos.size() > 0){
							emptyText.setText("");
						} else{
							emptyText.setText("No result");
						}
					}
				}
			} else if("intent.intentfilter.view.video.channelplaylist".equals(action)){
				// An index outside the current list ignores the broadcast. Unlike a click, this
				// path does not set the playlist name.
				int position = intent.getIntExtra("position", 0);
				if (position < 0 || position >= playlists.size()) {
					return;
				}
				showDetailsPanel();
				
				PlaylistEntity playlist = playlists.get(position);
				
				// Same branching as onItemClick: an empty subtitle means stored videos, anything
				// else is a remote key.
				if(playlist.getSubtitle().equals("")){
				    //Show list of cached videos
					loadStoredPlaylistVideos(playlist.getId());
					detailMode = 1;
					selectedId = playlist.getId();
				}
				else{
				    //Load some playlist
					startPlaylistLoad(playlist);
					detailMode = -1;
					selectedId = -1;
				}
			} else if("intent.intentfilter.download.video.success".equals(action)){
				// A finished download only needs the rows redrawn.
				if(detailsList.getVisibility() == View.VISIBLE && detailAdapter != null){
					detailAdapter.notifyDataSetChanged();
				}
			} else if("intent.intentfilter.remove.file.sus".equals(action)){
				if(detailsList.getVisibility() == View.VISIBLE && detailAdapter != null){
					// After a file is removed, the same list is handed back so the adapter
					// rebuilds its rows.
					detailAdapter.setVideos(detailVideos);
				}
			}
		};
	};
	
	@Override
	protected void setupViews(View view) {

		localStore = new AppPreferences(getActivity());
		// Views are bound first because initData loads into the playlist list and registers a
		// receiver that touches them.
		bindViews(view);
		initData();
	}

	private void bindViews(View layout) {
		newPlaylistButton = (Button) layout.findViewById(R.id.bt_new_playlist);
		newPlaylistButton.setOnClickListener(this);
		
		backButton = (Button) layout.findViewById(R.id.back_playlist);
		backButton.setOnClickListener(this);
		
		playlistList = (ListView) layout.findViewById(R.id.listview_local_playlist);
		playlistList.setOnItemClickListener(this);
		
		detailsList = (ListView) layout.findViewById(R.id.listview_details);
		detailsList.setOnItemClickListener(this);
		detailsList.setOnScrollListener(this);
		
		detailsLayout = (RelativeLayout) layout.findViewById(R.id.layout_details_playlist);
		loadMoreLayout = (LinearLayout) layout.findViewById(R.id.layout_load_more_result);
		
		// Both stay hidden until a playlist is picked or paging starts.
		detailsLayout.setVisibility(View.GONE);
		loadMoreLayout.setVisibility(View.GONE);
		
		emptyText = (TextView) layout.findViewById(R.id.tv_nodata_details);
		emptyText.setText("");
		
		playlistNameText = (TextView)layout.findViewById(R.id.tv_name_playlist_details);
		playlistNameText.setText("");
		// A marquee only scrolls while the view is selected, so long names scroll here.
		playlistNameText.setSelected(true);
	    playlistNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    
	    progressBar = (ProgressBar) layout.findViewById(R.id.progressBar_details);
	    progressBar.setVisibility(View.GONE);
	}

	private void initData() {
		playlistStore = new PlaylistDao(DatabaseHelper.getInstance(getActivity()));
		// A first helper, replaced by each PlaylistLoader that finishes while it is still the
		// latest.
		pageLoader = new YouTubeHelper(activity);
		videoStore = new VideoDao(DatabaseHelper.getInstance(getActivity()), getActivity());
		loadPlaylists();
		registerReceivers();
	}

	private void loadPlaylists() {
	    playlists = playlistStore.getAll();
		playlistAdapter = new MyPlaylistAdapter(getActivity(), playlists);
		playlistList.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist;
	}

	public static PlaylistFragment newInstance() {
		return new PlaylistFragment();
	}
	
	/**
	 * Callable from any thread; the handler delivers the value on its own looper.
	 */
	public void sendHandlerMessage(int value) { 
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", value); 
		msg.setData(b);
		handler.sendMessage(msg); 
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		switch (parent.getId()) {
		case R.id.listview_local_playlist:
			
			showDetailsPanel();
			
			PlaylistEntity playlist = playlists.get(position);
			// The name is set only on a click.
			playlistNameText.setText(""+playlists.get(position).getName());
			// The mode is set after the load starts; showDetailList reads it later, when the
			// handler message is processed.
			if(playlist.getSubtitle().equals("")){
			    //Show list of cached videos
				loadStoredPlaylistVideos(playlist.getId());
				detailMode = 1;
				selectedId = playlist.getId();
			}
			else{
			    //Load some playlist
				startPlaylistLoad(playlist);
				detailMode = -1;
				selectedId = -1;
			}
			
			break;
		case R.id.listview_details:
			// A click in the details broadcasts the whole detail list and the clicked index so a
			// player can take over.
			Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
			intent.putParcelableArrayListExtra("ListPlay", detailVideos);
			intent.putExtra("position", position);
			getActivity().sendBroadcast(intent);

			break;
		default:
			break;
		}
		
	}
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.refesh.my.playlist");
		filter.addAction("intent.intentfilter.download.video.success");
		filter.addAction("intent.intentfilter.remove.file.sus");
		
		filter.addAction("intent.intentfilter.view.video.channelplaylist");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}
	@Override
	public void onDestroy() {
		try {
			// Unregistering a receiver that is not registered throws, so the failure is logged
			// rather than stopping teardown.
			getActivity().unregisterReceiver(this.receiver);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_new_playlist:
			PlaylistDialogs.showCreatePlaylistDialog(getActivity(), playlistStore);
			break;
		case R.id.back_playlist:
			hideDetails();
			break;
		default:
			break;
		}
		
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last item is visible. Example: first 10, 5 visible, 15 total.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			scrolledToEnd = true;
		} else {
			scrolledToEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages only once scrolling has stopped at the end, no page is in flight, and the details
		// panel is showing a remote playlist (stored playlists have no further pages).
		if (scrolledToEnd && scrollState == SCROLL_STATE_IDLE && !loadingMore
				&& detailsShown && detailMode == -1) {
		    // loadedCount is the running offset, for example 51 after a first page of 50.
		    loadMore(currentKey, loadedCount);
		}
	}
	
	private void showDetailList() {
		progressBar.setVisibility(View.GONE);
		setDetailsPanelOpen(true);
		detailsShown = true;
		// An empty result keeps the current adapter and shows "No result".
		if(detailVideos.size() > 0){
			// A fresh adapter is built for each result so it gets the current detailMode.
			detailAdapter = new VideoListAdapter3(activity, detailVideos, detailMode);
			detailsList.setAdapter(detailAdapter);
			detailAdapter.notifyDataSetChanged();
		} else {
			emptyText.setText("No result");
		}
		
	}

	public void setDetailsPanelOpen(boolean isOpen) {
		detailsPanelOpen = isOpen;
	}
	
	private void loadMore(final String key, final int offset){
		if(pageLoader != null){
			// Pages only while the reported total exceeds the rows shown. Example: a total of 120
			// with 50 rows fetches more; a total of 50 with 50 rows does nothing.
			if(pageLoader.getTotalPlaylistResults() > detailAdapter.getCount()){
				loadMoreLayout.setVisibility(View.VISIBLE);
				loadingMore = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The next page comes from pageLoader, which holds the paging state of the
						// latest remote playlist. The rows are appended on the UI thread.
						final ArrayList<VideoEntity> newerVids = pageLoader.loadMorePlaylistVideos(localStore.getYoutubeApiKey());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								detailAdapter.appendVideos(newerVids);
								loadMoreLayout.setVisibility(View.GONE);
							}
						});
						// Cleared on the worker thread once the append is posted. Example: offset
						// 51 plus 50 new videos gives 101.
						loadingMore = false;
						loadedCount = newerVids.size() + offset;
					}
				}).start();
			}
		}
	}
	
	/**
	 * Reads the stored videos off the UI thread. showDetailList runs through the handler once
	 * detailVideos is assigned.
	 */
	public void loadStoredPlaylistVideos(final int id)
	{
		// A remote load still running is superseded by this selection too.
		if (playlistLoader != null)
		{
			playlistLoader.setStopped(true);
			playlistLoader = null;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				detailVideos = videoStore.getPlaylistVideos(id);
				sendHandlerMessage(1);
			}
		}).start();
	}
	
	class PlaylistLoader implements Runnable {
		private PlaylistEntity playlist;
		/**
		 * Set from the UI thread and read in the runnable posted to the handler.
		 */
		private boolean stopped = false;
		
		public PlaylistLoader(PlaylistEntity playlist) {
			this.playlist = playlist;
		}
		
		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}
		
		@Override
		public void run() {
		    // Resets the total on the helper currently in pageLoader, before the fetch begins.
		    pageLoader.resetPlaylistTotal();
		    // The page is fetched with a helper of this loader's own, which holds this playlist's
		    // paging; it becomes pageLoader only if this loader is still the latest.
		    final YouTubeHelper loader = new YouTubeHelper(activity);
		    final ArrayList<VideoEntity> videos = loader.getPlaylistVideos(playlist.getSubtitle(), localStore.getYoutubeApiKey());
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		            // A loader that has been superseded leaves the key, list, count and paging to
		            // the latest selection, and does not post, so only that one builds the list.
		            if (stopped)
		                return;
		            pageLoader = loader;
		            currentKey = playlist.getSubtitle();
		            detailVideos = videos;
		            if (detailVideos.size() > 0)
		            {
		                    // Example: 50 videos give 51. An empty result leaves the 1 set by
		                    // startPlaylistLoad.
		                    loadedCount=detailVideos.size()+1;
		            }
		            sendHandlerMessage(1);
		        }
		    });
		}
	}
	
	/**
	 * Stops any earlier remote load so its posted result is dropped, then starts a loader thread
	 * for this playlist. detailsShown is set now, before any result arrives.
	 */
	public void startPlaylistLoad(PlaylistEntity playlist)
	{
		if (playlistLoader != null)
		{
			playlistLoader.setStopped(true);
			playlistLoader = null;
		}
		emptyText.setText("");
		detailsShown = true;
            
		loadedCount = 1;
		playlistLoader = new PlaylistLoader(playlist);
		loaderThread = new Thread(playlistLoader);
		loaderThread.start();
	}
	/**
	 * The progress bar stays visible until showDetailList hides it.
	 */
	public void showDetailsPanel()
	{
		setDetailsPanelOpen(true);
		detailsLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
	}
	/**
	 * Hides the panel and empties the detail list, count and name. detailsShown false also stops
	 * paging.
	 */
	public void hideDetails()
	{
		detailsLayout.setVisibility(View.GONE);
		
		detailVideos = new ArrayList<VideoEntity>();
		if (detailAdapter != null)
			detailAdapter.setVideos(detailVideos);
		
		loadedCount = 0;
        detailsShown = false;
        setDetailsPanelOpen(false);
        
        playlistNameText.setText("");
	}
}
