/*
 * Shows the videos of one playlist, fetched through YouTubeHelper on a background
 * ActivityTaskThread, and appends more pages when the user stops scrolling at the bottom.
 * setupViews builds the list and calls loadDetails for the first page; onScroll records whether
 * the last row is visible, and onScrollStateChanged calls loadMore once scrolling is idle there.
 * Both loads share loadTask and cancel the previous task before starting a new one. Tapping a row
 * sends the shown list and position to AppUtils.sendPlaylist, and download or file-removal
 * broadcasts only redraw the rows.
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
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

/**
 * Playlist video list screen with paging; a click plays the list from the chosen item.
 */
public class ChannelVideosFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    public ArrayList<VideoEntity> results;
    private VideoPlayAdapter adapter;
    private ProgressBar progressBar;
    private ListView listView;
    private TextView noDataText;
    private LinearLayout loadMoreLayout;
    ActivityTaskThread loadTask;
    private YouTubeHelper repository;
    private AppPreferences settings;
    /**
     * Set only at the end of setupViews; loadDetails does nothing before the views and adapter
     * exist.
     */
    private boolean ready = false;
    private ChannelEntity playlist;
    private boolean atBottom = false;
    /**
     * True from the start of a page load until its onPostExecute, which blocks a second page
     * request in the meantime.
     */
    private boolean loadingMore = false;

    public ChannelVideosFragment() {
    }

    /**
     * Stores the playlist in the arguments as well, under the same key that onCreate reads back.
     */
    public ChannelVideosFragment(ChannelEntity playlist) {
        this.playlist = playlist;
        Bundle args = new Bundle();
        args.putSerializable("playlist", playlist);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the no-argument constructor: the playlist comes back from
        // the arguments.
        if (playlist == null)
            playlist = (ChannelEntity) getArguments().getSerializable("playlist");
    }

    /**
     * Initializes controllers, list state, and broadcast registration.
     */
    @Override
    protected void setupViews(View v) {
        repository = new YouTubeHelper(activity);
        settings = new AppPreferences(activity);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        listView = (ListView) v.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        noDataText = (TextView) v.findViewById(R.id.tv_nodata);
        noDataText.setText("No result");
        loadMoreLayout = (LinearLayout) v.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);
        results = new ArrayList<VideoEntity>();
        adapter = new VideoPlayAdapter(getActivity(), results);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ready = true;
        registerReceivers();
        loadDetails();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_fragment;
    }

    /**
     * Tracks whether user reached bottom of current list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 12, visible 8, total 20 gives 20 == 20, so the last row is on screen. An
        // empty list also counts as bottom (0 + 0 == 0); loadMore's count checks then stop it.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            this.atBottom = true;
        } else {
            this.atBottom = false;
        }

    }

    /**
     * Triggers next-page load when list reaches bottom and scrolling stops.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (atBottom && scrollState == SCROLL_STATE_IDLE && !loadingMore) {
            loadMore();
        }

    }

    /**
     * Handles channel screen back action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back_playlist:
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void loadDetails() {
        if (!ready)
            return;
        // Cleared before the activity check, so the old rows disappear even when no load starts.
        results = new ArrayList<VideoEntity>();
        adapter.setVideos(results);
        if (getActivity() == null)
            return;
        progressBar.setVisibility(View.VISIBLE);
        noDataText.setText("");
        // Each new load cancels the previous task first, whether that task was a first-page load
        // or a page load.
        if (loadTask != null)
            loadTask.cancel();
        loadTask = new ActivityTaskThread(activity) {
            @Override
            protected void doInBackground() {
                // Runs on the worker thread. loadMore later passes only the API key, so the
                // repository must keep this playlist's paging position and total from this call.
                results = repository.getPlaylistVideosWithCount(playlist.getUrl(), settings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (results.size() > 0) {
                    adapter.setVideos(results);
                } else {
                    noDataText.setText("No result");
                }
                // Cleared here too, because this load may have cancelled a page load that had set
                // the flag.
                loadingMore = false;
            }
        };
        loadTask.start();
    }

    /**
     * Appends additional video pages while scrolling.
     */
    private void loadMore() {
        if (repository == null)
            return;
        // Stops once all results are shown. Example: a total of 57 with 40 rows continues; 57 rows
        // stops; fewer than 20 rows stops at the next check, so short lists never page.
        if (repository.getTotalPlaylistResults() <= adapter.getCount()) {
            return;
        }
        if (20 > adapter.getCount())
            return;
        // Posted to run after the current callback, scrolling toward the last row while the
        // load-more indicator shows.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(adapter.getCount());
            }
        });
        loadMoreLayout.setVisibility(View.VISIBLE);
        loadingMore = true;
        if (loadTask != null)
            loadTask.cancel();
        loadTask = new ActivityTaskThread(activity) {
            // Shadows the fragment's results field, so appended pages reach only the adapter and
            // the field keeps the first page.
            ArrayList<VideoEntity> results = new ArrayList<VideoEntity>();

            @Override
            protected void doInBackground() {
                results = repository.loadMorePlaylistVideosWithCount(settings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                loadMoreLayout.setVisibility(View.GONE);
                adapter.addVideos(results);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel();
        }

        activity.unregisterReceiver(downloadReceiver);
    }

    /**
     * Both actions only redraw the rows; the intent's extras are not read.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("intent.intentfilter.download.video.success".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("intent.intentfilter.remove.file.sus".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.intentfilter.refesh.my.playlist");
        filter.addAction("intent.intentfilter.download.video.success");
        filter.addAction("intent.intentfilter.remove.file.sus");
        AppUtils.registerAppReceiver(getActivity(), downloadReceiver, filter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter.getVideos() includes appended pages, unlike the results field, so position
        // indexes the list as shown.
        AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
    }
}
