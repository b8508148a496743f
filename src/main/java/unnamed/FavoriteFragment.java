/*
 * Shows bookmarked videos from the local store in a list. setupViews builds the adapter, registers
 * a broadcast receiver and starts the first load. Each load reads the store on an
 * ActivityTaskThread and gives the result to the adapter on the UI thread; only non-silent loads
 * show the spinner. Bookmark add or remove and file-removal broadcasts reload silently, a download
 * success only redraws rows, and tapping a row passes the adapter's list and position to
 * AppUtils.sendPlaylist.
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

public class FavoriteFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView emptyView;
	private ListView listView;
	private ProgressBar progressBar;
	private FavoriteVideoAdapter adapter;
	private ArrayList<VideoEntity> videos;
	private ActivityTaskThread loadTask;
	private FavoriteStore dbHelper;
	/**
	 * Set at the end of setupViews; until then loadFavorites does nothing, because the views and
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
		adapter = new FavoriteVideoAdapter(activity, videos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		viewCreated = true;
		registerReceivers();
		loadFavorites(false);
	}

	private void loadFavorites(boolean silently) {
		if (viewCreated) {
			// The task overwrites this same field from its thread, and onPostExecute reads it on
			// the UI thread.
			videos = new ArrayList<VideoEntity>();
			if (!silently) {
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setText("");
			}
			// Each call starts a new thread; the previous loadTask reference is replaced, not
			// cancelled.
			loadTask = new ActivityTaskThread(activity) {
				@Override
				protected void doInBackground() {
					videos = dbHelper.getBookmarkedVideos();
				}

				@Override
				public void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);
					// An empty store result shows "No favorite"; any rows clear the message.
					if (videos.size() > 0) {
						emptyView.setText("");
					} else {
						emptyView.setText("No favorite");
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

	public static FavoriteFragment newInstance() {
		return new FavoriteFragment();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the adapter's list, not the videos field, so the position matches the rows on
		// screen.
		AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
	}

	private void registerReceivers() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("intent.intentfilter.remove.bookmark");
		intentfilter.addAction("intent.intentfilter.add.bookmark");
		// The filter accepts this action, but onReceive has no branch for it, so it triggers
		// nothing.
		intentfilter.addAction("intent.intentfilter.scroll.page");
		intentfilter
				.addAction("intent.intentfilter.download.video.success");
		intentfilter.addAction("intent.intentfilter.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentfilter);

	}

	@Override
	public void onDestroy() {
		// If unregistering throws, the exception is printed so super.onDestroy still runs.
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
			if ("intent.intentfilter.remove.bookmark".equals(action)) {

				loadFavorites(true);

			} else if ("intent.intentfilter.add.bookmark".equals(action)) {

				loadFavorites(true);
			}else if("intent.intentfilter.download.video.success".equals(action)){
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else if("intent.intentfilter.remove.file.sus".equals(action)){
				loadFavorites(true);
			}

		}
	};

}
