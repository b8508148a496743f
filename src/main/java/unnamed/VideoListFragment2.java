/*
 * Lists the videos of one playlist, given as a ChannelEntity, and lets the user save or remove
 * that playlist as a local one. setupViews builds the views, sets initialized, starts loadVideos
 * for the first page and labels the add button from PlaylistDao. Stopping a scroll at the bottom
 * calls loadMoreVideos to append the next page, and since both loads share loadTask, a new load
 * cancels a pending one. The add button writes to PlaylistDao and broadcasts a refresh. The
 * receiver relabels the button on that refresh and redraws the rows when a download finishes or a
 * file is removed.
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

public class VideoListFragment2 extends BaseFragment implements View.OnClickListener, 
	AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Reassigned by loadVideos and by its background fetch; each new list reaches the adapter
	 * through setVideos.
	 */
	public ArrayList<VideoEntity> videos;

	private VideoPlayAdapter adapter;
	private ProgressBar progressBar;
	private TextView titleView,noDataView;
	private ListView listView;
	private LinearLayout loadMoreLayout;
	private ChannelEntity playlistItem;
	private YouTubeHelper service;
	private AppPreferences settings;
	private Button addPlaylistButton;
	private PlaylistDao playlistDao;
	private boolean initialized = false;
	private boolean atBottom = false;
	private boolean loading = false;
	ActivityTaskThread loadTask;

	public VideoListFragment2() {
	}

	public VideoListFragment2(ChannelEntity playlistItem){
		this.playlistItem = playlistItem;
		// Kept in the arguments, so a fragment that the system recreates shows the same playlist.
		Bundle arguments = new Bundle();
		arguments.putSerializable("playlist", playlistItem);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (playlistItem == null) {
			playlistItem = (ChannelEntity) getArguments().getSerializable("playlist");
		}
	}

	@Override
	protected void setupViews(View view) {

		service = new YouTubeHelper(activity);
		settings = new AppPreferences(activity);
		playlistDao = new PlaylistDao(DatabaseHelper.getInstance(activity));

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		titleView = (TextView) view.findViewById(R.id.tv_name);
		noDataView = (TextView) view.findViewById(R.id.tv_nodata);
		noDataView.setText("No result");

		loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);


		videos = new ArrayList<VideoEntity>();

		adapter = new VideoPlayAdapter(getActivity(), videos);

		listView.setAdapter(adapter);

		adapter.notifyDataSetChanged();

		view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
		
		addPlaylistButton = (Button)view.findViewById(R.id.bt_add_localplaylist);
		addPlaylistButton.setOnClickListener(this);
		
		// Set before loadVideos, which returns at once while it is false.
		initialized = true;

		loadVideos();

		// The label tells which way addOrRemovePlaylist will act: "Remove Playlist" when the
		// database already holds this playlist.
		if(playlistDao.contains(playlistItem)){
			addPlaylistButton.setText("Remove Playlist");
		}else {
			addPlaylistButton.setText("Add as Playlist");
		}
		
		registerReceivers();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_video_details_fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// True when the last row shows, for example first 30 plus 10 visible equals a total of 40.
		if (firstVisibleItem + visibleItemCount == totalItemCount)
			atBottom = true;
		else atBottom = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page is fetched only once scrolling stops at the bottom and no page is loading.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && !loading) {
			loadMoreVideos();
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
		}
	}
	
	private void addOrRemovePlaylist(){
		PlaylistEntity item = new PlaylistEntity();
		// find fills item when a match exists. A match means the tap removes the playlist,
		// and no match means it adds it.
		if (playlistDao.find(playlistItem.getUrl(), item)) {
			playlistDao.delete(item.getId());
			Toast.makeText(getActivity(), "Remove Playlist "+playlistItem.getTitle()+" from Playlist", Toast.LENGTH_SHORT).show();
			// The refresh action is one that registerReceivers asks for, so the receiver here also
			// relabels the button from the database.
			getActivity().sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
			getActivity().sendBroadcast(new Intent("intent.intentfilter.remove.playlist"));
			return;
		}else{
			if(!playlistDao.contains(playlistItem)){
				// New ids come from a counter in settings: with a count of 4 the playlist gets id
				// 4 and the count becomes 5.
				item.setId(settings.getPlaylistCount());
				settings.setPlaylistCount( settings.getPlaylistCount()+1);
				item.setName(playlistItem.getTitle());
				item.setSubtitle(playlistItem.getUrl());
				item.setCount(playlistItem.getVideoCount());
				playlistDao.insert(item);
				
				Toast.makeText(activity, "Add "+playlistItem.getTitle()+"as local playlist successed", Toast.LENGTH_SHORT).show();
				activity.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
				activity.sendBroadcast(new Intent("intent.intentfilter.add.playlist"));
				
			}else{
				Toast.makeText(getActivity(), "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	private void loadVideos() {
		if(!initialized){
			return;
		}

		titleView.setText(""+playlistItem.getTitle());
		titleView.setSelected(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Clears the shown rows before the fetch, so the old list does not stay on screen while
		// the new one loads.
		videos = new ArrayList<VideoEntity>();
		adapter.setVideos(videos);
		
		// Without an attached activity no fetch starts and the emptied list stays.
		if(getActivity() != null) {
			progressBar.setVisibility(View.VISIBLE);
			noDataView.setText("");

		if(loadTask != null)
			loadTask.cancel();
		
		loadTask = new ActivityTaskThread(activity) {
			
			@Override
			protected void doInBackground() {
				videos = service.getPlaylistVideos(playlistItem.getUrl(),settings.getYoutubeApiKey());
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				// On an empty reply the adapter keeps the empty list set above, and only the "No
				// result" text changes.
				if(videos.size() > 0){
					adapter.setVideos(videos);
				}else{
					noDataView.setText("No result");
				}
				// Also clears the flag that a replaced load-more task may have left set.
				loading = false;
			}
		};
		loadTask.start();
		}
	}

	private void loadMoreVideos() {
		// Fetches only when the service reports more videos than are shown and at least 20 are
		// shown: 57 reported with 40 shown loads, and 57 with 57 shown stops. The service check
		// also covers calls made before setupViews.
		if(service != null && service.getTotalPlaylistResults() > adapter.getCount() && 20 <= adapter.getCount()){
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});
			loadMoreLayout.setVisibility(View.VISIBLE);
			
			if(loadTask != null){
				loadTask.cancel();
			}
			
			loading  = true;
			loadTask = new ActivityTaskThread(activity) {
				
				ArrayList<VideoEntity> loaded = new ArrayList<VideoEntity>();
				
				@Override
				protected void doInBackground() {
					loaded = service.loadMorePlaylistVideos(settings.getYoutubeApiKey());
				}
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					loading = false;
					loadMoreLayout.setVisibility(View.GONE);
					adapter.addVideos(loaded);
				}
			};
			loadTask.start();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the adapter's whole current list with the tapped index rather than the single
		// video.
		AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Putting the constant first keeps an intent without an action from throwing.
			if ("intent.intentfilter.refesh.my.playlist".equals(action)) {
				if(playlistDao.contains(playlistItem)){
					addPlaylistButton.setText("Remove Playlist");
				}else {
					addPlaylistButton.setText("Add as Playlist");
				}
			 }else if("intent.intentfilter.download.video.success".equals(action)){
				 // Both file broadcasts only redraw the rows from the adapter's current list;
				 // nothing is fetched again.
				 if(adapter != null){
					 adapter.notifyDataSetChanged();
				 }
			 }else if("intent.intentfilter.remove.file.sus".equals(action)){
				 if(adapter != null){
					 adapter.notifyDataSetChanged();
				 }
			 }
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending load before the receiver from registerReceivers is removed.
		if(loadTask != null){
			loadTask.cancel();
		}
		activity.unregisterReceiver(receiver);
	}
	
	private void registerReceivers(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.refesh.my.playlist");
		filter.addAction("intent.intentfilter.download.video.success");
		filter.addAction("intent.intentfilter.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}
}
