/*
 * Shows the signed-in user's subscribed channels in a list. The first page loads on a
 * BackgroundTask once views are set up, and further pages are appended when the user stops
 * scrolling at the bottom. Tapping a row, or a view broadcast, opens a ChannelDetailFragment in
 * the account container through FragmentTransactionHelper. A receiver registered in setupViews
 * reloads the list, opens playlist dialogs or unsubscribes from a channel; a successful
 * unsubscribe broadcasts a delayed reload back to itself. loadTask is shared by loading, paging
 * and unsubscribing, and starting a load or a page cancels the previous task.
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

public class SubscriptionListFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener 
{
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;
	private ListView listView;
	private LinearLayout loadMoreLayout;
	private TextView titleView, emptyView;
	private Button backButton;
	
	private YouTubeRepository dataSource;
	private ArrayList<ChannelEntity> items;
	private ChannelAdapter2 adapter;
	
	/**
	 * This guards reloadSubscriptions and loadMore, which broadcasts can trigger before setupViews
	 * has found the views.
	 */
	private boolean initialized = false;
	/**
	 * Set on a tap and cleared 1.2 seconds later, so quick repeated taps open only one detail
	 * page.
	 */
	private boolean clickLocked = false;
	private boolean atListEnd = false;
	/**
	 * Stays false until the first page arrives and while a page is being fetched, so scroll events
	 * cannot start overlapping page loads.
	 */
	private boolean canLoadMore = false;
	private BackgroundTask loadTask;
	private ChannelDetailFragment detailFragment;
	
	
	 @Override  
     protected void setupViews(View  view) 
	 {	
		 // Detail pages are added into the rootAccountFragment container.
		 navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
	
		adapter = new ChannelAdapter2(activity);
		
		
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		loadMoreLayout = (LinearLayout)view.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);
		
		listView = (ListView)view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		
		titleView = (TextView)view.findViewById(R.id.tv_name);
		
		emptyView = (TextView)view.findViewById(R.id.tv_nodata);
		emptyView.setText("");
		
		backButton = (Button)view.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);
		
		// An existing repository is kept if the fragment already has one.
		if(dataSource == null)
			dataSource = new YouTubeRepository(activity);
	
		// The receiver is registered before the first load, so reload broadcasts sent during it
		// are not missed.
		registerReceivers();
		initialized = true;
		
		reloadSubscriptions();
		
     }
	
	
	
	public void reloadSubscriptions()
	{
		if(!initialized)
			return;

		// The list is replaced first; the background thread then assigns the fetched list to this
		// field, and onPostExecute reads it on the UI thread.
		items = new ArrayList<ChannelEntity>();
		titleView.setText("Subscriptions");
		progressBar.setVisibility(View.VISIBLE);
		
		if(loadTask != null)
		{
			// Cancelling sets the old task's flag and interrupts it. Its onPostExecute is then not
			// posted, unless it had already been posted, so stale results do not overwrite the new
			// ones.
			loadTask.cancel();
		}
		
		loadTask = new BackgroundTask(activity){
			
			@Override
			protected void doInBackground() {
				items = dataSource.loadSubscriptions();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				adapter.setChannels(items);
				// Paging is enabled only once the first page is shown.
				canLoadMore = true;
				
				if(items.size()>0)
				{
					emptyView.setText("");
				}
				else
				{
					emptyView.setText("No result");
				}
			}};	
			
			loadTask.start();	
	}
	
	public void loadMore()
	{
		if(!initialized)
			return;

		// canLoadMore is cleared before the checks, so when a check below stops paging, it stays
		// off until the next reload finishes.
		canLoadMore=false;
		
		// only page further when more results exist and a full first page is shown
		if(dataSource == null 
				|| dataSource.getTotalResults()<=adapter.getCount() 
				|| adapter.getCount() < 25)
			return;
		
		if(loadTask != null)
		{
			loadTask.cancel();
		}
		
		// Posting runs the scroll on the UI queue after this handler returns, moving the list to
		// its end while the footer shows.
		listView.post(new Runnable() {
		    @Override
		    public void run() {
		    	listView.smoothScrollToPosition(adapter.getCount());
		    }
		});
		loadMoreLayout.setVisibility(View.VISIBLE);
		
		loadTask = new BackgroundTask(activity){
			private ArrayList<ChannelEntity> moreItems=new ArrayList<ChannelEntity>();
			@Override
			protected void doInBackground() {
				moreItems = dataSource.loadNextSubscriptions();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				loadMoreLayout.setVisibility(View.GONE);
				// New channels are appended after the existing rows, and paging is re-enabled.
				adapter.addChannels(moreItems);
				canLoadMore = true;
			}
		};
		loadTask.start();		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_youtube_video;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(clickLocked)
			return;
		// The lock is set before navigating and released only by the cooldown thread.
		clickLocked = true;

		
		ChannelEntity entity = adapter.getChannel(position);
		detailFragment = new ChannelDetailFragment(entity);
		navigator.addFragment(detailFragment, true);
		
		startClickCooldown();
		
	}
	
	
	private void startClickCooldown() {
		// A separate thread sleeps 1200 ms and then clears the flag, leaving the UI thread free.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(1200);} catch (InterruptedException e) {	e.printStackTrace();}
				clickLocked = false;
			}
		});
		thread.start();	
	}
	
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end is reached when the last visible index meets the total, e.g. first 20 + 5
		// visible = 25 of 25. An empty list also counts (0 + 0 = 0), but loadMore then stops
		// because fewer than 25 rows are shown.
		if((firstVisibleItem+visibleItemCount)==totalItemCount)
			atListEnd = true;
		else
			atListEnd = false;
	}



	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		// Paging starts only once scrolling has stopped at the bottom.
		if(atListEnd && scrollState==SCROLL_STATE_IDLE && canLoadMore)
			loadMore();
	}
	 
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		// These action strings must match the ones the receiver below compares against, and the
		// ones senders use.
		filter.addAction("action.fixbug.delete.youtube.playlist");
		filter.addAction("action.fixbug.edit.youtube.playlist");
		filter.addAction("action.fixbug.reload.youtube.playlist");
		filter.addAction("action.fixbug.enable.youtube.progress");
		filter.addAction("action.fixbug.reload.video.account");
		filter.addAction("action.fixbug.remove.subscription.account"); 
		filter.addAction("action.fixbug.reload.subscription.account");
		filter.addAction("intent.intentfilter.view.video.channelplaylist.youtube");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}
	
	/**
	 * Every position read from an intent is checked against the adapter's channel list before it
	 * is used.
	 */
	private boolean isValidPosition(int position) {
		return adapter != null && adapter.getChannels() != null
				&& position >= 0 && position < adapter.getChannels().size();
	}
	 
	@Override
	  public void onDestroy() {	
		super.onDestroy();
		try{
			// Any exception from unregistering is printed and dropped, so onDestroy still
			// completes.
			getActivity().unregisterReceiver(receiver);		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getIntExtra falls back to 0, so an intent without the extra targets the first row if
			// it exists.
			int p = 0;
			
			final String action = intent.getAction();
			if(action.equals("action.fixbug.reload.youtube.playlist"))
	        {
				reloadSubscriptions();
	        }			
			
			else if(action.equals("action.fixbug.edit.youtube.playlist"))
	        {
				// Edit and delete read the "key_positions" extra, while unsubscribe and view read
				// "position".
				p = intent.getIntExtra("key_positions", 0);
				if(isValidPosition(p))
					PlaylistDialogs.showEditPlaylistDialog(context, dataSource, adapter.getChannel(p));
	        }
			else if(action.equals("action.fixbug.delete.youtube.playlist"))
	        {
				p = intent.getIntExtra("key_positions", 0);
				if(isValidPosition(p))
					PlaylistDialogs.showDeletePlaylistConfirm(context, dataSource, adapter.getChannel(p));
	        }
			else if(action.equals("action.fixbug.remove.subscription.account"))
	        {
				
				p = intent.getIntExtra("position", 0);
				
				if(isValidPosition(p))
				{
					ChannelEntity ch = adapter.getChannels().get(p);
					unsubscribe(ch);
				}
	        }
			else if(action.equals("action.fixbug.reload.video.account"))
	        {
				reloadSubscriptions();
	        }
			else if(action.equals("action.fixbug.reload.subscription.account"))
	        {
				// Reloads 3.5 seconds later, without holding up the main thread meanwhile.
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadSubscriptions();
					}
				}, 3500);
	        }
			
			else if(action.equals("intent.intentfilter.view.video.channelplaylist.youtube"))
	        {
				p = intent.getIntExtra("position", 0);
				ChannelEntity channel = isValidPosition(p) ? adapter.getChannels().get(p) : null;
				if(channel != null)
				{
					detailFragment = new ChannelDetailFragment(channel);
					navigator.addFragment(detailFragment, true);
				}	
	        }
			
		}
	};


	/**
	 * Returns false when it consumed the back press by popping the detail page, and true when
	 * nothing was popped here.
	 */
	public boolean popInnerPageOrPassBack() {
		if(detailFragment != null && detailFragment.isVisible())
		{
			navigator.popBackStack();
			return false;
		}
		else
		{
			return true;
		}		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.bt_back_playlist:
			// The back button pops the fragment manager's own stack, not the navigator's detail
			// page.
			getFragmentManager().popBackStack();
			break;
		}
		
	}
	
	private void unsubscribe(final ChannelEntity channel) {
		// The progress bar is shown here and hidden in onPostExecute.
		progressBar.setVisibility(View.VISIBLE);
		
		loadTask = new BackgroundTask(this.activity){
			boolean success = false;
			@Override
			protected void doInBackground() {
				// The value passed as the subscription id is the one ChannelEntity exposes through
				// getSubscriptionId.
				success = dataSource.unsubscribe(channel.getSubscriptionId());
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if(success)
				{
					// The channel is removed from the adapter's list and the rows are redrawn.
					adapter.getChannels().remove(channel);
					adapter.notifyDataSetChanged();
					AppUtils.showToast(activity, "Unsubsctiption "+ channel.getTitle() +" successed");
					// This broadcast reaches this fragment's own receiver, which reloads the list
					// 3.5 seconds later.
					activity.sendBroadcast(new Intent("action.fixbug.reload.subscription.account"));
				}
				else
				{
					AppUtils.showToast(activity, "Unsubsctiption "+ channel.getTitle() +" fail. Please try again!");
				}
			}
			
		};
		loadTask.start();			
	}

}
