/*
 * Runs channel searches and shows the results in a list, with three segment buttons choosing the
 * sort order. search() and sort changes start a fresh search, and scrolling to the bottom of a
 * full first page fetches further pages from the same helper. Only one background task is tracked
 * at a time: starting a search or a page load cancels the previous one. Tapping a row, or
 * receiving a broadcast with a row position, adds a ChannelDetailsFragment through the navigator,
 * and popInnerPageOrPassBack lets the host close that page on back.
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

public class ChannelSearchFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Last search text. While it is empty, changing the sort order runs no search.
     */
    private String query = "";
    /**
     * Sort code 0, 1 or 2 from the segment buttons; both searchChannels and loadMoreChannels
     * receive it.
     */
    private int sortType = 0;
    private ProgressBar progressBar;
    private TextView noDataView;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    /**
     * Written by onScroll and read by onScrollStateChanged to decide whether an idle stop is at
     * the bottom.
     */
    private boolean scrolledToEnd = false;
    /**
     * True while a page load is running; new searches and finished page loads reset it.
     */
    private boolean loadingMore = false;
    private ChannelAdapter resultAdapter;
    /**
     * Replaced by a new list on each search; the broadcast receiver indexes into it.
     */
    public ArrayList<ChannelEntity> results;
    ActivityTaskThread searchTask;
    private YouTubeHelper searchRepository;
    private AppPreferences accountManager;
    private SegmentedRadioGroup segmentedGroup;
    private FragmentTransactionHelper navigator;
    private ChannelDetailsFragment selectedFragment;
    /**
     * Set by onItemClick and cleared by resetClickLock's thread.
     */
    private boolean itemClickLocked = false;
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("intent.intentfilter.view.video.channel.search")) {
                // The position defaults to 0 when the extra is missing. A null list or an
                // out-of-range index is ignored, so a stale broadcast cannot throw.
                int position = intent.getIntExtra("position", 0);
                ArrayList<ChannelEntity> currentResults = ChannelSearchFragment.this.results;
                if (currentResults == null || position < 0 || position >= currentResults.size()) {
                    return;
                }
                ChannelEntity channel = currentResults.get(position);
                ChannelSearchFragment.this.selectedFragment = new ChannelDetailsFragment(channel);
                // Opens the channel the same way as onItemClick, but without taking the click
                // lock.
                ChannelSearchFragment.this.navigator.addFragment(ChannelSearchFragment.this.selectedFragment, true);
            }
        }
    };

    @Override
    protected void setupViews(View view) {
        // Detail pages are added into the rootSearchFragment container.
        this.navigator = new FragmentTransactionHelper(getActivity(), R.id.rootSearchFragment);
        this.searchRepository = new YouTubeHelper(this.activity);
        this.accountManager = new AppPreferences(this.activity);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);
        this.listView = (ListView) view.findViewById(R.id.listview);
        this.listView.setOnScrollListener(this);
        this.listView.setOnItemClickListener(this);
        this.noDataView = (TextView) view.findViewById(R.id.tv_nodata);
        this.noDataView.setText("No result");
        this.loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        this.loadMoreLayout.setVisibility(View.GONE);
        this.segmentedGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        this.segmentedGroup.setOnCheckedChangeListener(this);
        // The adapter gets an empty list before any search. checkSortRadio then checks the button
        // that matches sortType, and with the initial empty query no search starts.
        this.results = new ArrayList();
        this.resultAdapter = new ChannelAdapter(getActivity(), this.results);
        this.listView.setAdapter(this.resultAdapter);
        this.resultAdapter.notifyDataSetChanged();
        checkSortRadio();
        registerSearchReceiver();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == this.segmentedGroup) {
            // rb_one, rb_two and rb_three map to sort codes 0, 1 and 2; the current query, if any,
            // is searched again with the new order.
            if (checkedId == R.id.rb_one) {
                this.sortType = 0;
                if (!TextUtils.isEmpty(this.query)) {
                    startSearch(this.query);
                }
            } else if (checkedId == R.id.rb_two) {
                this.sortType = 1;
                if (!TextUtils.isEmpty(this.query)) {
                    startSearch(this.query);
                }
            } else if (checkedId == R.id.rb_three) {
                this.sortType = 2;
                if (!TextUtils.isEmpty(this.query)) {
                    startSearch(this.query);
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_channel_search_fragment;
    }

    public static ChannelSearchFragment newInstance() {
        return new ChannelSearchFragment();
    }

    /**
     * An empty query only hides the load-more row and keeps the previous results on screen.
     */
    public void search(String query) {
        this.query = query;
        this.loadMoreLayout.setVisibility(View.GONE);
        if (!this.query.equals("")) {
            startSearch(query);
        }
    }

    private void startSearch(final String text) {
        this.query = text;
        // The old rows are cleared right away by handing the adapter a fresh empty list.
        this.results = new ArrayList();
        this.resultAdapter.setChannels(this.results);
        // When the fragment is not attached, the list is cleared but nothing is fetched.
        if (getActivity() != null) {
            this.loadMoreLayout.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.noDataView.setText("");
            // Only one search or page task is kept; the earlier one is cancelled so it cannot
            // overlap.
            if (this.searchTask != null) {
                this.searchTask.cancel();
            }
            this.searchTask = new ActivityTaskThread(this.activity) {
                // Task-local, so a cancelled task that finishes late cannot replace a newer search's
                // results; onPostExecute hands it to the fragment.
                ArrayList<ChannelEntity> found;

                @Override
                protected void doInBackground() {
                    this.found = ChannelSearchFragment.this.searchRepository.searchChannels(text, ChannelSearchFragment.this.accountManager.getYoutubeApiKey(), ChannelSearchFragment.this.sortType);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    ChannelSearchFragment.this.results = this.found;
                    ChannelSearchFragment.this.progressBar.setVisibility(View.GONE);
                    // With zero results the adapter keeps the empty list set at the start, and the
                    // label reads "No result".
                    if (ChannelSearchFragment.this.results.size() > 0) {
                        ChannelSearchFragment.this.resultAdapter.setChannels(ChannelSearchFragment.this.results);
                    } else {
                        ChannelSearchFragment.this.noDataView.setText("No result");
                    }
                    // Cleared here as well, so paging works for the new results even if this
                    // search cancelled a running page load.
                    ChannelSearchFragment.this.loadingMore = false;
                }
            };
            this.searchTask.start();
        }
    }

    private void loadMore() {
        // Pages only when the helper reports more results than are shown and at least 20 are
        // listed. For example, total 57 with 20 shown loads a page; 57 of 57 does not; a first
        // page of 12 never pages.
        if (this.searchRepository != null && this.searchRepository.getTotalSearchResults() > this.resultAdapter.getCount() && this.resultAdapter.getCount() >= 20) {
            // Posted to the list, so the scroll to the last row happens after the current UI work,
            // keeping the load-more row in view.
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    ChannelSearchFragment.this.listView.smoothScrollToPosition(ChannelSearchFragment.this.resultAdapter.getCount());
                }
            });
            this.loadMoreLayout.setVisibility(View.VISIBLE);
            if (this.searchTask != null) {
                this.searchTask.cancel();
            }
            // Set before the task starts, so a second scroll stop at the bottom starts no second page.
            this.loadingMore = true;
            this.searchTask = new ActivityTaskThread(this.activity) {
                // Starts as an empty list, so adding it to the adapter is harmless if the fetch
                // leaves it unchanged.
                ArrayList<ChannelEntity> moreResults = new ArrayList();

                @Override
                protected void doInBackground() {
                    this.moreResults = ChannelSearchFragment.this.searchRepository.loadMoreChannels(ChannelSearchFragment.this.accountManager.getYoutubeApiKey(), ChannelSearchFragment.this.sortType);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    ChannelSearchFragment.this.loadingMore = false;
                    ChannelSearchFragment.this.loadMoreLayout.setVisibility(View.GONE);
                    // New rows are appended to the adapter rather than replacing the current ones.
                    ChannelSearchFragment.this.resultAdapter.addChannels(this.moreResults);
                }
            };
            this.searchTask.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible. For example, first 15 + visible 5 == total 20. An
        // empty list (0 + 0 == 0) also counts, but loadMore's 20-row check stops it there.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            this.scrolledToEnd = true;
        } else {
            this.scrolledToEnd = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page load starts only when scrolling stops at the bottom and no page load is already
        // running.
        if (this.scrolledToEnd && scrollState == SCROLL_STATE_IDLE && !this.loadingMore) {
            loadMore();
        }
    }

    private void checkSortRadio() {
        // Checks the segment button that matches sortType; an unknown code leaves the group
        // unchanged.
        if (this.sortType == 0) {
            this.segmentedGroup.check(R.id.rb_one);
        } else if (this.sortType == 1) {
            this.segmentedGroup.check(R.id.rb_two);
        } else if (this.sortType == 2) {
            this.segmentedGroup.check(R.id.rb_three);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps during the lock window are ignored, so a double tap adds only one detail page.
        if (!this.itemClickLocked) {
            this.itemClickLocked = true;
            ChannelEntity channel = this.resultAdapter.getChannel(position);
            this.selectedFragment = new ChannelDetailsFragment(channel);
            this.navigator.addFragment(this.selectedFragment, true);
            resetClickLock();
        }
    }

    // Re-enables item clicks after a short delay to avoid opening a channel twice.
    private void resetClickLock() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared from this plain thread, not the UI thread, after the 1200 ms sleep (or
                // sooner if interrupted).
                ChannelSearchFragment.this.itemClickLocked = false;
            }
        }).start();
    }

    public boolean popInnerPageOrPassBack() {
        boolean isFragmentHandled = true;
        // Returns true, meaning nothing was consumed, when no detail page has been opened or it is
        // not visible.
        if (this.selectedFragment == null || !this.selectedFragment.isVisible()) {
            return true;
        }
        this.navigator.popBackStack();
        // selectedFragment is never cleared, so after a pop this always returns false. A later
        // call then depends on isVisible to report whether a page is showing.
        if (this.selectedFragment != null) {
            isFragmentHandled = false;
        }
        return isFragmentHandled;
    }

    private void registerSearchReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent.intentfilter.view.video.channel.search");
        AppUtils.registerAppReceiver(getActivity(), this.searchReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy; any exception is printed and swallowed so
        // destruction continues.
        try {
            getActivity().unregisterReceiver(this.searchReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
