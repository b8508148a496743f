/*
 * Shows the play queue and highlights the entry being played. The list comes from setVideos. A
 * get.info.video broadcast moves the highlight to a new position and id, and a click broadcasts
 * play.this.position with the clicked index and id. The receiver is registered in setupViews, and
 * its handler builds an adapter when none exists.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class QueueFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private ListView relatedList;

	/**
	 * Replaced as a whole by setVideos. The adapter is given this same list.
	 */
	public ArrayList<VideoEntity> relatedVideos = new ArrayList<VideoEntity>();

	private VideoListAdapter2 relatedAdapter;
	public String selectedYoutubeId = "";

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("intent.intentfilter.get.info.video".equals(action)) {
				// A missing position extra falls back to 0.
				selectedPosition = intent.getIntExtra("position", 0);
				selectedYoutubeId = intent.getStringExtra("youtubeId");
				if (relatedAdapter != null) {
					// The same list is handed back so the rows redraw before the new highlight is
					// applied.
					relatedAdapter.setVideos(relatedVideos);
					highlightPosition(selectedPosition);
				} else {
					relatedAdapter = new VideoListAdapter2(getActivity(), relatedVideos);
					relatedList.setAdapter(relatedAdapter);
					relatedAdapter.notifyDataSetChanged();
					highlightPosition(selectedPosition);
				}
			} else if ("intent.intentfilter.download.video.success".equals(action)) {
				if (relatedAdapter != null) {
					relatedAdapter.notifyDataSetChanged();
				}
			} else if ("intent.intentfilter.remove.file.sus".equals(action)) {
				if (relatedAdapter != null) {
					relatedAdapter.setVideos(relatedVideos);
				}
			}
		};
	};

	@Override
	protected void setupViews(View view) {

		// Registered before the list view is looked up.
		registerReceivers();

		relatedList = (ListView) view.findViewById(R.id.listview);

		relatedVideos = new ArrayList<VideoEntity>();
		relatedAdapter = new VideoListAdapter2(activity, relatedVideos);
		relatedList.setAdapter(relatedAdapter);
		relatedAdapter.notifyDataSetChanged();

		relatedList.setOnItemClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.related_fragment;
	}

	public static QueueFragment newInstance() {
		return new QueueFragment();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.get.info.video");

		filter.addAction("intent.intentfilter.download.video.success");
		filter.addAction("intent.intentfilter.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	@Override
	public void onDestroy() {
		try {
			activity.unregisterReceiver(this.receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	int selectedPosition = 0;

	/**
	 * Passes both the position and the video id to the adapter, then scrolls to the entry. Nothing
	 * happens before the list view is bound.
	 */
	public void highlightPosition(int pos) {
		if (relatedList != null) {
			relatedAdapter.setSelectedPosition(pos, selectedYoutubeId);
			relatedAdapter.notifyDataSetChanged();

			scrollToPosition(pos);
		}
	}

	private void scrollToPosition(final int position) {
		// Posted so the scroll runs after the list has processed the data change. The entry lands
		// 200 pixels below the list's top.
		relatedList.post(new Runnable() {
			@Override
			public void run() {
				relatedList.setSelectionFromTop(position, 200);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id is taken from the clicked entry before broadcasting, so the receiver of the
		// broadcast gets both index and id.
		selectedYoutubeId = relatedVideos.get(position).getVideoId();
		Intent intent = new Intent("intent.intentfilter.play.this.position");
		intent.putExtra("position", position);
		intent.putExtra("youtubeId", selectedYoutubeId);
		getActivity().sendBroadcast(intent);

		relatedAdapter.setSelectedPosition(position, selectedYoutubeId);
	}

	/**
	 * position must be an index into videos, or get throws.
	 */
	public void setVideos(ArrayList<VideoEntity> videos, int position) {
		relatedVideos = videos;
		selectedPosition = position;
		// The highlighted id is taken from the new list at the given position.
		selectedYoutubeId = relatedVideos.get(position).getVideoId();

		if (relatedAdapter != null) {
			relatedAdapter.setVideos(videos);
		} else {
			relatedAdapter = new VideoListAdapter2(activity, relatedVideos);
			relatedList.setAdapter(relatedAdapter);
			relatedAdapter.notifyDataSetChanged();
		}

		highlightPosition(position);
	}

	

}
