/*
 * Searches playlists by keyword under one of three sort modes, shows them, and appends further
 * pages when scrolling stops at the bottom of the list. search() records the query, performSearch
 * clears the list and fetches the first page on a background task, and loadNextPage continues from
 * the repository's paging state; both cancel the previous loadTask first. Tapping a playlist, or a
 * broadcast naming a position, pushes a VideoListFragment2 for it into the rootSearchFragment
 * container, and popInnerPageOrPassBack pops that page on back. Changing the sort segment re-runs
 * a non-empty query.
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
import com.teltator.tools.allmusicvideo.widget.SegmentedRadioGroup;

import java.util.ArrayList;

/**
 * Playlist search result stream with sort selector and paging.
 */
public class SearchPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    public ArrayList<ChannelEntity> results;
    private ChannelPlaylistAdapter adapter;
    private ProgressBar progressBar;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    private TextView noDataText;
    private SegmentedRadioGroup segmentGroup;
    ActivityTaskThread loadTask;
    private YouTubeHelper repository;
    private AppPreferences settings;
    private FragmentTransactionHelper navigator;

    private String query = "";
    /**
     * 0, 1 or 2 for rb_one, rb_two and rb_three; passed to both the first-page search and each
     * later page.
     */
    private int sortMode = 0;
    // Paging state flags.
    private boolean atBottom = false;
    private boolean loadingMore = false;
    /**
     * Paging is allowed only after a first page has arrived; once true it stays true across later
     * searches.
     */
    private boolean firstPageLoaded = false;
    /**
     * Blocks taps for 1200 ms after one opens a playlist; cleared by the thread in
     * startClickCooldown.
     */
    private boolean clickLocked = false;

    /**
     * Initializes controllers, list state, and broadcast registration.
     */
    @Override
    protected void setupViews(View v) {
        this.navigator = new FragmentTransactionHelper(getActivity(), R.id.rootSearchFragment);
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
        results = new ArrayList<ChannelEntity>();
        adapter = new ChannelPlaylistAdapter(getActivity(), results);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // check() fires onCheckedChanged when the checked button changes; that search runs only
        // for a non-empty query.
        restoreSortSelection();
        registerSearchReceiver();
    }

    /**
     * Sort radio selection applies refreshed query.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == segmentGroup) {
            // Switching sort mode refreshes current query.
            if (checkedId == R.id.rb_one) {
                sortMode = 0;
                // With an empty query only the mode is stored; the next search uses it.
                if (!TextUtils.isEmpty(query))
                    performSearch(query);
            } else if (checkedId == R.id.rb_two) {
                sortMode = 1;
                if (!TextUtils.isEmpty(query))
                    performSearch(query);
            } else if (checkedId == R.id.rb_three) {
                sortMode = 2;
                if (!TextUtils.isEmpty(query))
                    performSearch(query);
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_playlist_search_fragment;
    }

    public static SearchPlaylistFragment newInstance() {
        return new SearchPlaylistFragment();
    }

    /**
     * Executes a search request and swaps in the first result page.
     */
    public void search(String query) {
        // An empty query is stored but starts no search, so the rows already shown stay.
        this.query = query;
        loadMoreLayout.setVisibility(View.GONE);
        if (!this.query.equals(""))
            performSearch(query);
    }

    private void performSearch(final String keyword) {
        query = keyword;
        // The list is emptied before the activity check, so a detached fragment still drops stale
        // rows.
        results = new ArrayList<ChannelEntity>();
        adapter.setPlaylists(results);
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
            ArrayList<ChannelEntity> found;

            @Override
            protected void doInBackground() {
                // Also sets up the repository state that loadMorePlaylists continues from, since
                // that call gets no keyword.
                found = repository.searchPlaylists(keyword, settings.getYoutubeApiKey(), sortMode);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Publishes the page to the results field that the broadcast receiver indexes.
                results = found;
                progressBar.setVisibility(View.GONE);
                if (results.size() > 0) {
                    adapter.setPlaylists(results);
                } else {
                    noDataText.setText("No result");
                }
                loadingMore = false;
                // Enables paging for later scroll stops at the bottom.
                firstPageLoaded = true;
            }
        };
        loadTask.start();
    }

    /**
     * Appends additional search result pages while scrolling.
     */
    private void loadNextPage() {
        if (repository == null)
            return;
        // Example: a total of 45 with 40 rows asks for more; 45 rows stops; under 20 rows never
        // pages.
        if (repository.getTotalSearchResults() <= adapter.getCount()) {
            return;
        }

        if (20 > adapter.getCount())
            return;

        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(adapter.getCount());
            }
        });
        // Stays visible until the page task's onPostExecute hides it.
        loadMoreLayout.setVisibility(View.VISIBLE);
        if (loadTask != null)
            loadTask.cancel();
        // Set before the task starts, so a second scroll stop at the bottom starts no second page.
        loadingMore = true;
        loadTask = new ActivityTaskThread(activity) {
            // Shadows the fragment's results field: appended pages go to the adapter only, so
            // broadcast positions past the first page fall outside results and are ignored.
            ArrayList<ChannelEntity> results = new ArrayList<ChannelEntity>();

            @Override
            protected void doInBackground() {
                results = repository.loadMorePlaylists(settings.getYoutubeApiKey(), sortMode);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                firstPageLoaded = true;
                loadMoreLayout.setVisibility(View.GONE);
                adapter.addPlaylists(results);
            }
        };
        loadTask.start();
    }

    /**
     * Tracks whether user reached bottom of current list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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
            // Before the first search completes, no page load starts even at the bottom.
            if (firstPageLoaded)
                loadNextPage();
        }

    }

    private void restoreSortSelection() {
        if (sortMode == 0)
            segmentGroup.check(R.id.rb_one);
        else if (sortMode == 1)
            segmentGroup.check(R.id.rb_two);
        else if (sortMode == 2)
            segmentGroup.check(R.id.rb_three);
    }

    /**
     * Last detail page pushed, by a tap or by the broadcast; popInnerPageOrPassBack checks whether
     * it is visible.
     */
    private VideoListFragment2 currentDetail;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clickLocked) {
            return;
        }
        clickLocked = true;
        ChannelEntity playlist = adapter.getPlaylist(position);
        currentDetail = new VideoListFragment2(playlist);
        navigator.addFragment(currentDetail, true);
        startClickCooldown();
    }

    /**
     * Example: a tap at 0 ms opens a page and locks; a tap at 500 ms is ignored; one at 1300 ms
     * opens again. An interrupted sleep only ends early and still unlocks.
     */
    private void startClickCooldown() {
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

    /**
     * Handles internal back navigation first, then app-level back fallback.
     */
    public boolean popInnerPageOrPassBack() {
        // false means this screen consumed back by popping its detail page; true tells the caller
        // to handle it.
        if (currentDetail != null && currentDetail.isVisible()) {
            navigator.popBackStack();
            return false;
        }
        return true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("intent.intentfilter.view.video.playlist.search")) {
                // A missing extra means position 0; an index outside the first-page results is
                // ignored.
                int position = intent.getIntExtra("position", 0);
                if (results == null || position < 0 || position >= results.size()) {
                    return;
                }
                ChannelEntity playlist = results.get(position);
                currentDetail = new VideoListFragment2(playlist);
                navigator.addFragment(currentDetail, true);
            }
        }
    };

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.intentfilter.view.video.playlist.search");
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for an unregistered receiver, and
        // getActivity() may be null here; both are caught so super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
