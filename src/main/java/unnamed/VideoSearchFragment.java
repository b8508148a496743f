/*
 * Searches videos by keyword under one of three sort modes, lists them, and appends further pages
 * once scrolling stops at the bottom. Unlike search(), which skips an empty query, setupViews
 * calls performSearch with the current query even when it is empty. performSearch clears the list
 * and fetches the first page on a background task; loadMore continues from the repository's paging
 * state, and both cancel the previous loadTask first. Tapping a row hands the shown list and
 * position to AppUtils.sendPlaylist, and download or file-removal broadcasts only redraw the rows.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;
import com.teltator.tools.allmusicvideo.widget.SegmentedRadioGroup;

import java.util.ArrayList;

/**
 * Video search screen with sort selection and auto-paging.
 */
public class VideoSearchFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    public ArrayList<VideoEntity> results;
    private VideoPlayAdapter adapter;
    private ProgressBar progressBar;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    private TextView noDataText;
    ActivityTaskThread loadTask;
    private SegmentedRadioGroup segmentGroup;
    private YouTubeHelper repository;
    private AppPreferences settings;

    private String query = "";
    /**
     * 0 relevance, 1 view count, 2 published, matching the radio buttons; used for the first page
     * and every later one.
     */
    private int sortMode = 0;
    // Paging state flags.
    private boolean atBottom = false;
    private boolean loadingMore = false;
    /**
     * Becomes true when any load finishes and gates paging; nothing sets it back to false.
     */
    private boolean hasLoaded = false;

    /**
     * Initializes views, dependencies, and first page load.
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
        segmentGroup = (SegmentedRadioGroup) v.findViewById(R.id.segment_text);

        segmentGroup.setOnCheckedChangeListener(this);
        results = new ArrayList<VideoEntity>();
        adapter = new VideoPlayAdapter(getActivity(), results);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        registerReceivers();
        // check() fires onCheckedChanged when the checked button changes, which searches a
        // non-empty query; the call below then searches again and its cancel replaces that first
        // task.
        restoreSortSelection();
        // On first creation the query is empty, so this runs a search for the empty string.
        performSearch(query);
    }

    /**
     * Sort radio selection applies refreshed query.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == segmentGroup) {
            // Switching sort mode refreshes current query.
            if (checkedId == R.id.rb_relevance) {
                sortMode = 0;
                if (!TextUtils.isEmpty(query))
                    performSearch(query);
            } else if (checkedId == R.id.rb_view_count) {
                sortMode = 1;
                if (!TextUtils.isEmpty(query))
                    performSearch(query);
            } else if (checkedId == R.id.rb_published) {
                sortMode = 2;
                if (!TextUtils.isEmpty(query))
                    performSearch(query);

            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_video_search_fragment;
    }

    public static VideoSearchFragment newInstance() {
        return new VideoSearchFragment();
    }

    /**
     * Executes a search request and swaps in the first result page.
     */
    public void search(String query) {
        this.query = query;
        loadMoreLayout.setVisibility(View.GONE);

        // An empty query starts nothing and leaves the current rows in place.
        if (!this.query.equals(""))
            performSearch(query);
    }

    private void performSearch(final String keyword) {
        query = keyword;
        results = new ArrayList<VideoEntity>();
        // Emptied before the activity check, so even a detached fragment drops the old rows.
        adapter.setVideos(results);
        if (getActivity() == null) {
            return;
        }
        loadMoreLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noDataText.setText("");
        if (loadTask != null)
            loadTask.cancel();
        loadTask = new ActivityTaskThread(activity) {
            // Task-local, so a cancelled task that finishes late cannot replace a newer search's
            // results; onPostExecute hands it to the fragment.
            ArrayList<VideoEntity> found;

            @Override
            protected void doInBackground() {
                // Sets up the repository's paging state; loadMoreVideos later gets no keyword and
                // continues from it.
                found = repository.searchVideos(keyword, settings.getYoutubeApiKey(), sortMode);

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The field is replaced only when this task reaches onPostExecute.
                results = found;
                progressBar.setVisibility(View.GONE);
                if (results.size() > 0) {
                    adapter.setVideos(results);
                } else {
                    noDataText.setText("No result");
                }
                loadingMore = false;
                hasLoaded = true;
            }
        };
        loadTask.start();

    }

    /**
     * Appends additional search result pages while scrolling.
     */
    private void loadMore() {
        if (repository == null)
            return;
        // Example: a total of 85 with 60 rows asks for more; 85 rows stops; under 20 rows never
        // pages.
        if (repository.getTotalSearchResults() <= adapter.getCount()) {
            return;
        }

        if (20 > adapter.getCount())
            return;

        // Posted to run after this callback, scrolling toward the last row as the indicator
        // appears.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(adapter.getCount());
            }
        });
        loadMoreLayout.setVisibility(View.VISIBLE);
        if (loadTask != null)
            loadTask.cancel();
        // Set before the task starts, so a second scroll stop at the bottom starts no second page.
        loadingMore = true;
        loadTask = new ActivityTaskThread(activity) {
            // Shadows the fragment's results field, so appended pages reach only the adapter.
            ArrayList<VideoEntity> results = new ArrayList<VideoEntity>();

            @Override
            protected void doInBackground() {
                results = repository.loadMoreVideos(settings.getYoutubeApiKey(), sortMode);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Cleared only here, so until this page arrives further idle scroll stops at the
                // bottom are ignored.
                loadingMore = false;
                hasLoaded = true;
                loadMoreLayout.setVisibility(View.GONE);
                adapter.addVideos(results);
            }
        };
        loadTask.start();
    }

    /**
     * Tracks whether user reached bottom of current list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 30, visible 10, total 40 gives 40 == 40, so the last row is visible; an
        // empty list also counts (0 + 0 == 0).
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
        // Loading waits until scrolling stops.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && !loadingMore) {
            // No paging starts before the first load finishes.
            if (hasLoaded)
                loadMore();
        }

    }

    /**
     * Called from setupViews, so a kept sortMode is shown again on a new view; a value outside 0
     * to 2 checks nothing.
     */
    private void restoreSortSelection() {
        if (sortMode == 0)
            segmentGroup.check(R.id.rb_relevance);
        else if (sortMode == 1)
            segmentGroup.check(R.id.rb_view_count);
        else if (sortMode == 2)
            segmentGroup.check(R.id.rb_published);
    }

    /**
     * adapter.getVideos() includes appended pages, so position matches the tapped row even past
     * the first page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // handle click item by using play list
        AppUtils.sendPlaylist(activity, adapter.getVideos(), position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    /**
     * Both actions only redraw rows; the extras are ignored, and the null check covers broadcasts
     * arriving before the adapter exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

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
        filter.addAction("intent.intentfilter.download.video.success");
        filter.addAction("intent.intentfilter.remove.file.sus");
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }
}
