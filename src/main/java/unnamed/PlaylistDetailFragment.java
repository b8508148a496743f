/*
 * Shows the videos of one playlist, loads further pages when the list stops at its end, and adds
 * or removes the playlist locally. setupViews binds views and builds the adapter and stores,
 * registers the receiver, then starts the first load. loadVideos and loadMore each run a
 * BackgroundTask kept in loadTask: one replaces the list the adapter shows, the other appends a
 * page to it. canLoadMore is false while either runs and true again when one finishes. Until
 * onDestroy unregisters it, the receiver lets other screens relabel the add button, reload, show
 * progress, request a video's deletion or redraw rows.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

/**
 * One instance serves one playlist, passed to the constructor and kept in the arguments, from which
 * a fragment that the system recreates through the no-argument constructor reads it back.
 */
@SuppressLint("ValidFragment")
public class PlaylistDetailFragment extends BaseFragment implements
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private Button backButton;
    private Button addPlaylistButton;

    private VideoListAdapter adapter;
    private LinearLayout loadMoreLayout;
    private YouTubeRepository repository;
    private ProgressBar progressBar;
    private FavoriteStore videoStore;
    private ArrayList<VideoEntity> videos;
    private TextView emptyView, nameView;
    private ListView listView;
    /**
     * Set at the end of bindViews. loadVideos does nothing while this is false, so a reload
     * broadcast that arrives before the views exist is ignored.
     */
    private boolean viewCreated = false;
    /**
     * The one task held for this screen, whether a full load or a page. Starting either one first
     * calls cancel on the task already held here.
     */
    BackgroundTask loadTask;
    private ChannelEntity playlist;
    /**
     * atBottom follows the latest onScroll. canLoadMore starts false, so no page is asked for
     * before the first load has finished.
     */
    private boolean atBottom = false, canLoadMore = false;
    private AppPreferences settings;
    private PlaylistDao playlistStore;

    public PlaylistDetailFragment(ChannelEntity playlist) {
        this.playlist = playlist;
        Bundle args = new Bundle();
        args.putSerializable("playlist", playlist);
        setArguments(args);
    }

    public PlaylistDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the no-argument constructor: the playlist comes back from
        // the arguments.
        if (playlist == null)
            playlist = (ChannelEntity) getArguments().getSerializable("playlist");
    }

    @Override
    protected void setupViews(View view) {
        bindViews(view);
        registerReceivers();
        loadVideos();
    }

    /**
     * Must run before loadVideos: it builds the adapter and stores that the list and button use,
     * and it sets viewCreated, which loadVideos checks.
     */
    private void bindViews(View view) {

        // Called first, because setAdapter below and the contains check at the end need the
        // adapter and playlistStore built here.
        initDependencies();

        backButton = (Button) view.findViewById(R.id.bt_back_playlist);
        backButton.setOnClickListener(this);

        addPlaylistButton = (Button) view
                .findViewById(R.id.bt_add_localplaylist);
        addPlaylistButton.setOnClickListener(this);

        emptyView = (TextView) view.findViewById(R.id.tv_nodata_details);
        emptyView.setText("");

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

        progressBar = (ProgressBar) view
                .findViewById(R.id.progressBar_details);
        progressBar.setVisibility(View.GONE);

        loadMoreLayout = (LinearLayout) view
                .findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        nameView = (TextView) view.findViewById(R.id.tv_name_details);
        nameView.setText("");
        // A marquee TextView only scrolls while selected, so long playlist titles move instead of
        // being cut.
        nameView.setSelected(true);
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        viewCreated = true;

        // The label names the action togglePlaylist will take. The receiver sets it again on each
        // refresh broadcast.
        if (playlistStore.contains(playlist)) {
            addPlaylistButton.setText("Remove Playlist");

        } else {
            addPlaylistButton.setText("Add as Playlist");
        }

    }

    /**
     * The repository is created only once per fragment, so its paging state survives. Preferences,
     * list, adapter and stores are built anew each time views are bound, so a rebuilt view starts
     * with an empty adapter.
     */
    private void initDependencies() {

        if (repository == null)
            repository = new YouTubeRepository(activity);

        settings = new AppPreferences(activity);
        videos = new ArrayList<VideoEntity>();

        adapter = new VideoListAdapter(activity);
        videoStore = new FavoriteStore(activity);

        playlistStore = new PlaylistDao(
                DatabaseHelper.getInstance(activity));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for instance when setupViews never ran. The catch keeps onDestroy from
        // failing in that case.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list with the playlist's first results. Called from setupViews and from
     * the reload broadcast, and it does nothing before the views are bound or without a playlist.
     */
    private void loadVideos() {
        if (viewCreated && playlist != null) {

            // Concatenating with an empty string shows a null title as the text null instead of
            // passing null to setText.
            nameView.setText(playlist.getTitle() + "");
            emptyView.setText("");
            progressBar.setVisibility(View.VISIBLE);
            loadMoreLayout.setVisibility(View.GONE);
            // No page is asked for while the list is reloaded; onPostExecute allows paging again.
            canLoadMore = false;

            if (loadTask != null)
                loadTask.cancel();

            loadTask = new BackgroundTask(activity) {
                // A list of the task's own, so the adapter and clicks keep the old list until
                // onPostExecute hands both the new one.
                private ArrayList<VideoEntity> loadedVideos = new ArrayList<VideoEntity>();

                @Override
                protected void doInBackground() {
                    // loadMorePlaylistVideos takes no arguments, so later pages continue from
                    // state the repository holds after this call.
                    loadedVideos = repository.loadPlaylistVideos(playlist.getUrl());

                    // Videos with a cache state above zero are written to the favorite store. The
                    // adapter looks videos up there to decide on the cache label.
                    for (VideoEntity video : loadedVideos) {
                        if (video.getCacheState() > 0) {
                            videoStore.insertVideo(video);
                        }

                    }

                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();

                    progressBar.setVisibility(View.GONE);
                    videos = loadedVideos;
                    // The adapter keeps this same list object, so pages it appends later also end
                    // up in videos, which onItemClick broadcasts.
                    adapter.setVideos(videos, playlist.getTitle());

                    // An empty or null result still reaches the adapter, which counts a null list
                    // as zero rows. Only the label tells the user that nothing came back.
                    if (videos != null && videos.size() > 0) {
                        emptyView.setText("");
                    } else {
                        emptyView.setText("No result");
                    }

                    canLoadMore = true;
                }
            };

            loadTask.start();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist_detail;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // With 20 as the first visible row, 5 rows visible and 25 in total, 20 + 5 = 25 marks the
        // bottom. An empty list gives 0 + 0 = 0, which also counts as the bottom.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is asked for only once scrolling has stopped at the end, and only while no load
        // is running.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && canLoadMore) {
            loadMore();
        }
    }

    private void loadMore() {
        // The flag is cleared before the checks, so repeated idle events cannot start parallel
        // loads. If the checks fail, it stays false until loadVideos has loaded the list again.
        canLoadMore = false;
        // Paging needs a page size of at least 25 and more total results than rows shown. With 100
        // results and 50 rows it loads; with 50 results and 50 rows it stops.
        if (viewCreated && repository != null
                && 25 <= repository
                .getPageSize()
                && repository.getTotalResults() > adapter.getCount()) {
            if (loadTask != null)
                loadTask.cancel();

            loadMoreLayout.setVisibility(View.VISIBLE);
            // post runs the scroll on a later pass of the UI thread, after this method has shown
            // the load-more row.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.smoothScrollToPosition(adapter.getCount());

                }
            });

            loadTask = new BackgroundTask(activity) {
                private ArrayList<VideoEntity> pageVideos = new ArrayList<VideoEntity>();

                @Override
                protected void doInBackground() {
                    pageVideos = repository.loadMorePlaylistVideos();

                    // the adapter shares the videos list and appends the page itself
                    for (VideoEntity video : pageVideos) {
                        if (video.getCacheState() > 0) {
                            videoStore.insertVideo(video);
                        }

                    }
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // Rows appear in the order pages arrive. Setting canLoadMore again lets the
                    // next idle stop at the bottom ask for another page.
                    adapter.appendVideos(pageVideos);
                    canLoadMore = true;
                    loadMoreLayout.setVisibility(View.GONE);
                }
            };

            loadTask.start();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Playback is left to whatever listens for this action. It receives the whole list,
        // including appended pages, and the tapped position.
        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
        intent.putParcelableArrayListExtra("ListPlay", videos);
        intent.putExtra("position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back_playlist:
                getFragmentManager().popBackStack();
                break;

            case R.id.bt_add_localplaylist:
                togglePlaylist();
                break;
        }
    }

    /**
     * A playlist is stored locally under its URL. find fills localPlaylist on a match, so a second
     * tap removes by the stored id.
     */
    public void togglePlaylist() {

        PlaylistEntity localPlaylist = new PlaylistEntity();

        if (!playlistStore.find(playlist.getUrl(), localPlaylist)) {

            // A second check against the playlist itself. When find misses but contains matches,
            // nothing is added and a toast says the playlist exists.
            if (!playlistStore.contains(playlist)) {
                // Local ids come from a counter in preferences: with a count of 4 the new playlist
                // gets id 4 and the count becomes 5. This code only raises the count, never lowers
                // it.
                localPlaylist.setId(settings.getPlaylistCount());
                settings.setPlaylistCount(settings.getPlaylistCount() + 1);
                localPlaylist.setName(playlist.getTitle());
                localPlaylist.setSubtitle(playlist.getUrl());
                localPlaylist.setCount(playlist.getVideoCount());

                playlistStore.insert(localPlaylist);

                Toast.makeText(
                        activity,
                        "Add " + playlist.getTitle() + "as local playlist successed",
                        Toast.LENGTH_SHORT).show();

                // The refresh broadcast also reaches this fragment's own receiver, which relabels
                // the add button to match the new state.
                activity.sendBroadcast(new Intent(
                        "intent.intentfilter.refesh.my.playlist"));
                activity.sendBroadcast(new Intent("intent.intentfilter.add.playlist"));

            } else {

                Toast.makeText(
                        getActivity(),
                        "This list is exits on Playlist",
                        Toast.LENGTH_SHORT).show();
            }

        } else {

            playlistStore.delete(localPlaylist.getId());

            Toast.makeText(
                    getActivity(),
                    "Remove Playlist "
                            + playlist.getTitle()
                            + " from Playlist",
                    Toast.LENGTH_SHORT).show();

            // As after adding, the refresh broadcast makes this fragment's receiver switch the
            // button label back.
            getActivity().sendBroadcast(
                    new Intent("intent.intentfilter.refesh.my.playlist"));
            getActivity().sendBroadcast(
                    new Intent("intent.intentfilter.remove.playlist"));

        }

    }

    /**
     * Handles actions from other screens while registered. An action that has no branch below,
     * such as the channel-playlist one in the filter, is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("intent.intentfilter.refesh.my.playlist".equals(action)) {

                if (playlistStore.contains(playlist)) {
                    addPlaylistButton.setText("Remove Playlist");

                } else {
                    addPlaylistButton.setText("Add as Playlist");
                }
            } else if ("action.fixbug.start.video.account".equals(action)) {
                // Shown only while the fragment is visible. Only the end of the next full load
                // hides it again.
                if (progressBar != null && isVisible()) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            } else if ("action.fixbug.reload.video.account".equals(action)) {

                loadVideos();
            } else if (action.equals("action.fixbug.remove.video.account")) {
                // The video arrives as a parcelable extra. Confirming and deleting it are left to
                // PlaylistDialogs, together with this screen's repository.
                VideoEntity videoObject = intent
                        .getParcelableExtra("videoObject");
                PlaylistDialogs.showDeleteVideoConfirm(context, repository,
                        videoObject);

            } else if ("intent.intentfilter.download.video.success"
                    .equals(action)) {
                // Redrawing makes getView look each video up in the store again, so a newly
                // downloaded video gets its cache label.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("intent.intentfilter.remove.file.sus"
                    .equals(action)) {
                if (adapter != null) {

                    // Setting the same list again notifies the adapter, so rows recheck their
                    // cache state after a file is removed.
                    adapter.setVideos(videos, playlist.getTitle());
                }
            }
        }

    };

    /**
     * Called from setupViews, so the receiver is registered only once views exist. onDestroy
     * unregisters it.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent.intentfilter.refesh.my.playlist");
        intentFilter.addAction("intent.intentfilter.view.video.channelplaylist");
        intentFilter.addAction("action.fixbug.remove.video.account");
        intentFilter.addAction("action.fixbug.reload.video.account");
        intentFilter.addAction("action.fixbug.start.video.account");
        intentFilter.addAction("intent.intentfilter.download.video.success");
        intentFilter.addAction("intent.intentfilter.remove.file.sus");
        // From API 33, a flag is passed saying the receiver is not exported, and before it the
        // app's signature permission is required, so other apps cannot deliver these actions.
        AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
    }
}
