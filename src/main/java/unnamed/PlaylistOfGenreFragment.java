/*
 * Lists the playlists of one genre's channel and loads more pages as the user scrolls to the
 * bottom. A tapped playlist, or one chosen by a broadcast position, opens a video list fragment.
 * The genre arrives through the constructor and is also stored in the arguments bundle, so
 * onCreate can restore it. setupViews wires the list, then loadPlaylist fetches the first results
 * on an ActivityTaskThread. onScroll records whether the last row is visible, and
 * onScrollStateChanged calls loadMore once scrolling stops there. Both loaders share loadTask and
 * loadingMore, and each cancels the previous loadTask before starting its own.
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

public class PlaylistOfGenreFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private YouTubeHelper genreStore;
    private PlaylistAdapter adapter;
    private ListView listView;
    private LinearLayout loadMoreView;
    private boolean viewCreated = false;
    private TextView emptyView;
    private TextView titleView;
    private ActivityTaskThread loadTask;
    private AppPreferences settings;
    /**
     * True while the last row is on screen. onScroll sets it and onScrollStateChanged reads it.
     */
    private boolean atBottom = false;
    /**
     * Set while a load-more request is pending, which blocks further load-more triggers. Each
     * loader's onPostExecute clears it.
     */
    private boolean loadingMore = false;
    private ProgressBar progressBar;

    /**
     * Replaced by loadPlaylist on each full load. The search receiver looks up playlists by
     * position in this list.
     */
    public ArrayList<ChannelEntity> playlists;
    private GenreItem genre;

    public PlaylistOfGenreFragment() {
    }

    /**
     * The "genre" argument key must match the key onCreate reads.
     */
    public PlaylistOfGenreFragment(GenreItem genre) {
        this.genre = genre;
        Bundle args = new Bundle();
        args.putSerializable("genre", genre);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the no-argument constructor: the genre comes back from
        // the arguments.
        if (genre == null)
            genre = (GenreItem) getArguments().getSerializable("genre");
    }

    private VideoListFragment2 videoFragment;

    private FragmentTransactionHelper navigator;

    @Override
    protected void setupViews(View view) {
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootGenreFragment);
        genreStore = new YouTubeHelper(activity);
        settings = new AppPreferences(activity);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.listview);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        emptyView = (TextView) view.findViewById(R.id.tv_nodata);
        emptyView.setText("No result");

        titleView = (TextView) view.findViewById(R.id.tv_name);
        loadMoreView = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreView.setVisibility(View.GONE);

        playlists = new ArrayList<>();

        adapter = new PlaylistAdapter(getActivity(), playlists);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        view.findViewById(R.id.bt_back).setOnClickListener(this);

        // Must be set before loadPlaylist, which returns without doing anything while this flag is
        // false.
        viewCreated = true;
        loadPlaylist();

        registerSearchReceiver();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist_of_genres;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the visible window reaches the last item. Example: first visible 12 with 8
        // visible rows of 20 total gives 12 + 8 = 20, so it is true. An empty list (0 + 0 == 0)
        // also counts as the bottom.
        if (firstVisibleItem + visibleItemCount == totalItemCount)
            atBottom = true;
        else
            atBottom = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Triggers only when scrolling has come to rest at the bottom and no load-more is pending.
        if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore)
            loadMore();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void loadPlaylist() {
        if (viewCreated) {
            // Concatenating an empty string shows "null" instead of passing a null name through.
            titleView.setText(genre.getName() + "");

            playlists = new ArrayList<>();

            // Blank while loading, so neither the old text nor "No result" shows during the
            // request.
            emptyView.setText("");

            progressBar.setVisibility(View.VISIBLE);
            if (loadTask != null)
                loadTask.cancel();

            loadTask = new ActivityTaskThread(activity) {
                @Override
                protected void doInBackground() {
                    playlists = genreStore.getChannelPlaylists(AppUtils.fixChannelId(genre.getUrl()), settings.getYoutubeApiKey());

                    // Tops up a short first page. It keeps requesting more until at least 10
                    // playlists are held or 20 extra requests have run. Example: a first page of 4
                    // followed by pages of 3 and 5 stops after two extra requests, holding 12.
                    if (playlists.size() < 10) {
                        int loadCount = 0;
                        while (loadCount < 20 && playlists.size() < 10) {
                            ArrayList<ChannelEntity> moreResult = genreStore.loadMoreChannelPlaylists(settings.getYoutubeApiKey());
                            playlists.addAll(moreResult);
                            loadCount++;
                        }
                    }
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    adapter.setPlaylists(playlists);
                    // Reset here as well, so load-more can trigger again on the freshly loaded
                    // list.
                    loadingMore = false;

                    // The empty label is set only after the load, so it stays blank while the
                    // request runs.
                    if (playlists.size() > 0) {
                        emptyView.setText("");
                    } else {
                        emptyView.setText("No result");
                    }
                }
            };
            loadTask.start();
        }
    }


    private void loadMore() {
        if (viewCreated && genreStore != null) {
            // Loads more only when the helper reports more total results than rows shown and at
            // least 20 rows are present. Example: 20 rows of 57 total loads more. 15 rows, or 57
            // rows of 57, does nothing.
            if (genreStore.getTotalSearchResults() > adapter.getCount()
                    && 20 <= adapter.getCount()
                    ) {

                // Posted to the list's queue, so the scroll to position getCount() runs after the
                // current callback returns.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(adapter.getCount());
                    }
                });
                loadMoreView.setVisibility(View.VISIBLE);
                loadingMore = true;

                if (loadTask != null)
                    loadTask.cancel();

                loadTask = new ActivityTaskThread(activity) {
                    // Belongs to this task: doInBackground writes it and onPostExecute hands it to
                    // the adapter.
                    ArrayList<ChannelEntity> morePlaylists = new ArrayList<>();

                    @Override
                    protected void doInBackground() {
                        morePlaylists = genreStore.loadMoreChannelPlaylists(settings.getYoutubeApiKey());
                    }

                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();
                        adapter.addPlaylists(morePlaylists);
                        loadingMore = false;
                        loadMoreView.setVisibility(View.GONE);
                    }
                };
                loadTask.start();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same 1200 ms tap lock as in GenreFragment; taps during the window are dropped.
        if (!clickLocked) {
            clickLocked = true;

            ChannelEntity playlist = adapter.getPlaylist(position);
            videoFragment = new VideoListFragment2(playlist);
            navigator.addFragment(videoFragment, true);
            unlockClickDelayed();
        }

    }


    private boolean clickLocked = false;

    private void unlockClickDelayed() {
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

    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the search action is handled; any other action is ignored.
            if (action.equals("intent.intentfilter.view.video.playlistofchannel.search")) {
                int position = intent.getIntExtra("position", 0);
                // Positions outside the list are ignored. This includes the default 0 when no
                // position extra is sent and the list is empty.
                if (position < 0 || position >= playlists.size()) {
                    return;
                }

                ChannelEntity playlist = playlists.get(position);
                videoFragment = new VideoListFragment2(playlist);
                navigator.addFragment(videoFragment, true);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in setupViews through registerSearchReceiver, then
        // cancels any pending load.
        getActivity().unregisterReceiver(searchReceiver);
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    /**
     * The filter's action string must match the one searchReceiver compares against, or the
     * receiver never acts.
     */
    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.intentfilter.view.video.playlistofchannel.search");
        AppUtils.registerAppReceiver(getActivity(), searchReceiver, filter);
    }
}
