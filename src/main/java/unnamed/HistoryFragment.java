/*
 * Shows the watch history from the local store in a list, in the same way FavoriteFragment shows
 * bookmarks. setupViews builds the adapter, registers a receiver and starts a visible load. Each
 * load reads the store on an ActivityTaskThread and hands the list to the adapter on the UI
 * thread. refresh.history and file-removal broadcasts reload silently, a download success only
 * redraws rows, and tapping a row sends the adapter's list and position to AppUtils.sendPlaylist.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener{
	private TextView emptyView;
	private ListView listView;
	private ProgressBar progressBar;
	private HistoryVideoAdapter adapter;
	private ArrayList<VideoEntity> videos;
	private ActivityTaskThread loadTask;
	private FavoriteStore dbHelper;
	/**
	 * Set at the end of setupViews; loadHistory does nothing before that, since the views and
	 * store are created there.
	 */
	private boolean viewCreated = false;

	@Override
	protected void setupViews(View v) {
		dbHelper = new FavoriteStore(activity);
		emptyView = (TextView) v.findViewById(R.id.tv_nodata);
		emptyView.setText("");
		listView = (ListView) v.findViewById(R.id.listview);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		videos = new ArrayList<VideoEntity>();
		adapter = new HistoryVideoAdapter(activity, videos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		viewCreated = true;
		registerReceivers();
		loadHistory(false);
	}

	private void loadHistory(boolean silently) {
		if (viewCreated) {
			// Replaced before the thread starts; the background read overwrites it again, and
			// onPostExecute reads that result.
			videos = new ArrayList<VideoEntity>();
			if (!silently) {
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setText("");
			}
			// Each call starts its own thread; the previous loadTask is replaced, not cancelled.
			loadTask = new ActivityTaskThread(activity) {
				@Override
				protected void doInBackground() {
					videos = dbHelper.getHistoryVideos();
				}

				@Override
				public void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);
					// An empty result shows "No history"; a silent reload that finds rows clears
					// the message.
					if (videos.size() > 0) {
						emptyView.setText("");
					} else {
						emptyView.setText("No history");
					}
				}
			};
			loadTask.start();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.favotite_his_fragment;
	}

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the adapter's list so the clicked position indexes the rows actually displayed.
		AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
	}

	private void registerReceivers() {
		IntentFilter intentfilter = new IntentFilter();
		// This action has no branch in onReceive, so it triggers nothing.
		intentfilter.addAction("intent.intentfilter.scroll.page");
		intentfilter.addAction("intent.intentfilter.refresh.history");
		intentfilter
				.addAction("intent.intentfilter.download.video.success");
		intentfilter.addAction("intent.intentfilter.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentfilter);

	}

	@Override
	public void onDestroy() {
		// A failure to unregister is printed so super.onDestroy still runs.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.intentfilter.download.video.success".equals(action)) {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else if("intent.intentfilter.remove.file.sus".equals(action)){
				loadHistory(true);
			}else if("intent.intentfilter.refresh.history".equals(action)){
				loadHistory(true);
			}
		}
	};

}
