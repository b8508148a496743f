/*
 * Shows the playlists of one channel in a list and opens a VideoListFragment2 for a playlist that
 * is tapped or named by position in a broadcast. setupViews builds the views, sets initialized and
 * starts loadChannelPlaylists, which fetches a first page and then further pages until at least 10
 * playlists are in hand. Stopping a scroll at the bottom calls loadMorePlaylists to append one
 * more page. Both loads share the loadTask field, so starting one cancels whichever is still
 * pending, and the loading flag keeps scroll events from asking for a page while one is out.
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

public class ChannelPlaylistsFragment extends BaseFragment implements 
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	/**
	 * Reassigned by loadChannelPlaylists and by its background fetch; the receiver reads positions
	 * from this list, not from the adapter.
	 */
	public ArrayList<ChannelEntity> items;
	private PlaylistAdapter adapter;
	private ProgressBar progressBar;
	private TextView noDataView;
	private ListView listView;
	private LinearLayout loadMoreLayout;
	private ChannelEntity channel;
	private YouTubeHelper service;
	private AppPreferences settings;
	private FragmentTransactionHelper navigator;
	private VideoListFragment2 detailFragment;
	private ActivityTaskThread loadTask;
	private boolean initialized = false;
	private boolean atBottom = false;
	private boolean loading = false;
	private boolean clickLocked = false;

	public ChannelPlaylistsFragment() {
	}

	/**
	 * Stores the channel under the "channel" key that onCreate reads back.
	 */
	public ChannelPlaylistsFragment(ChannelEntity channel){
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
	protected void setupViews(View view) {
		
		navigator = new FragmentTransactionHelper(getActivity(),R.id.rootSearchFragment);
		
		service = new YouTubeHelper(activity);
		
		settings = new AppPreferences(activity);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		noDataView  = (TextView) view.findViewById(R.id.tv_nodata);
		noDataView.setText("No result");
		
		loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		items = new ArrayList<ChannelEntity>();

		adapter = new PlaylistAdapter(getActivity(), items);

		listView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
		
		// Must be set before loadChannelPlaylists, which does nothing while initialized is false.
		initialized = true;

		loadChannelPlaylists();
		
		registerReceivers();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_fragment ;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// True when the last row is visible, for example first 12 plus 8 visible equals a total of
		// 20. An empty list also counts (0 + 0 == 0), but loadMorePlaylists then refuses because
		// fewer than 20 rows are shown.
		if (firstVisibleItem + visibleItemCount == totalItemCount)
			atBottom = true;
		else atBottom = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked when scrolling stops rather than in onScroll, so a page is requested once the
		// list rests at the bottom, and not while loading is set.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && !loading) {
			loadMorePlaylists();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_back_playlist:
				getFragmentManager().popBackStack();
			break;
		}
	}

	private void loadChannelPlaylists() {
		if(initialized){
			items = new ArrayList<ChannelEntity>();
			noDataView.setText("");
			progressBar.setVisibility(View.VISIBLE);
			// Cancels whichever earlier task, first load or load-more, is still held in loadTask.
			if(loadTask != null)
				loadTask.cancel();
			
			loadTask = new ActivityTaskThread(activity) {
				
				@Override
				protected void doInBackground() {
					
					items = service.getChannelPlaylists(AppUtils.fixChannelId(channel.getUrl()),settings.getYoutubeApiKey());
					// Fetch further pages until at least 10 playlists are loaded, at most 100 times
					if(items.size() < 10){
						for (int i = 0; i < 100; i++) {
							if(items.size() >= 10){
								break;
							}
							ArrayList<ChannelEntity> list = service.loadMoreChannelPlaylists(settings.getYoutubeApiKey());
							items.addAll(list);
						}
					}
				}
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
				
					progressBar.setVisibility(View.GONE);
					adapter.setPlaylists(items);
					// Also clears the flag that loadMorePlaylists sets, since this load may have
					// replaced a load-more task.
					loading = false;
					
					if(items.size() > 0){
						noDataView.setText("");
					}else{
						noDataView.setText("No result");
					}
				}
			};
			loadTask.start();
			
		}
	}

	private void loadMorePlaylists() {
		if(initialized && service != null && 
				service.getTotalSearchResults() > adapter.getCount() && 20 <= adapter.getCount()){
			// Posted so the smooth scroll to the last position runs after the current scroll
			// callback returns.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});
			loadMoreLayout.setVisibility(View.VISIBLE);
			loading = true;
			
			if(loadTask != null){
				loadTask.cancel();
			}
			loadTask = new ActivityTaskThread(activity) {
				
				ArrayList<ChannelEntity> loaded = new ArrayList<ChannelEntity>();
				
				@Override
				protected void doInBackground() {
					loaded = service.loadMoreChannelPlaylists(settings.getYoutubeApiKey());
				}
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					adapter.addPlaylists(loaded);
					loading = false;
					loadMoreLayout.setVisibility(View.GONE);
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// While clickLocked is set, taps are dropped; unlockClicksAfterDelay clears it about 1200
		// ms later from its own thread.
		if(!clickLocked){

		clickLocked = true;
		
		ChannelEntity playlist =	adapter.getPlaylist(position);
		detailFragment = new VideoListFragment2(playlist);
		navigator.addFragment(detailFragment, true);
		
		unlockClicksAfterDelay();
		}
	}
	// Ignores further item clicks for a short time so a fragment is not opened twice
	private void unlockClicksAfterDelay(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				clickLocked = false;
			}
		}).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in registerReceivers.
		getActivity().unregisterReceiver(receiver);
		if(loadTask != null){
			loadTask.cancel();
		}
		
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("intent.intentfilter.view.video.playlistofchannel.search")) {
				int position = intent.getIntExtra("position", 0);
				// The position comes with the broadcast, so it is checked against items before
				// use; a negative or out-of-range value, or a list not yet built, is ignored.
				if (items == null || position < 0 || position >= items.size()) {
					return;
				}
				ChannelEntity playlist =	items.get(position);
				detailFragment = new VideoListFragment2(playlist);
				navigator.addFragment(detailFragment, true);
			}
		}
	};
	
	private void registerReceivers(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.view.video.playlistofchannel.search");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}
}
