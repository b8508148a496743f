/*
 * Shows genre channels in a grid and opens a playlist fragment for the tapped genre. The grid's
 * column count depends on device size and orientation. setupViews builds the helpers and adapter,
 * registers a broadcast receiver, sets viewCreated and then calls loadGenres. loadGenres fetches
 * the genres on an ActivityTaskThread and hands them to the adapter in onPostExecute. Taps are
 * debounced by clickLocked, which a background thread clears after 1200 ms. popInnerPageOrPassBack
 * lets the host's back handling close an open playlist fragment first.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.teltator.tools.allmusicvideo.R;

import java.util.ArrayList;

public class GenreFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    ActivityTaskThread genreLoader;
    private GenreAdapter genreAdapter;
    private ArrayList<GenreItem> genres;
    private GridView gridView;

    /**
     * Base count for portrait, 4 on tablets and 3 otherwise; updateColumns adds 2 in landscape.
     */
    int columnCount = 0;

    private YouTubeHelper genreStore;
    private PlaylistOfGenreFragment playlistFragment;

    private FragmentTransactionHelper navigator;
    private boolean viewCreated;




    @Override
    protected void setupViews(View view) {
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootGenreFragment);
        genreStore = new YouTubeHelper(activity);
        genreAdapter = new GenreAdapter(activity);
        genres = new ArrayList<>();
        gridView = (GridView) view.findViewById(R.id.gridView);

        //Adjust column count for tablets
        columnCount = AppUtils.isTablet(activity) ? 4 : 3;
        gridView.setNumColumns(columnCount);


        gridView.setAdapter(genreAdapter);
        gridView.setOnItemClickListener(this);
        registerReceivers();
        // Must be set before loadGenres runs, because loadGenres does nothing while this flag is
        // false.
        viewCreated = true;

        loadGenres();
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateColumns(newConfig);
    }

    /**
     * Orientation is read from the activity's current resources. Example: a phone in landscape
     * gets 3 + 2 = 5 columns, a tablet 4 + 2 = 6. In portrait either device falls back to the base
     * count.
     */
    public void updateColumns(android.content.res.Configuration newConfig) {
        if (activity.getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(columnCount + 2);
        }
        else {
            gridView.setNumColumns(columnCount);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_genres;
    }

    public static GenreFragment newInstance(){
        return new GenreFragment();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    };

    private void registerReceivers(){
        IntentFilter filter = new IntentFilter();
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. The exception is only
        // printed, so super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }




    /**
     * Runs only after setupViews has finished. Any earlier loader is cancelled before a new one
     * starts.
     */
    public void loadGenres(){
        if(viewCreated){
            if(genreLoader != null){
                genreLoader.cancel();
            }

            // Reset before the task starts, so the field holds an empty list until doInBackground
            // replaces it with the helper's result.
            genres = new ArrayList<GenreItem>();
            genreLoader = new ActivityTaskThread(activity){

                @Override
                protected void doInBackground() {
                    genres = genreStore.getGenreChannels();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    genreAdapter.setGenres(genres);
                }
            };
            genreLoader.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap that arrives while the lock is held is dropped, so rapid taps add only one
        // playlist fragment.
        if(!clickLocked){
            clickLocked = true;
            GenreItem genre = genreAdapter.getGenre(position);


            // Kept in a field so popInnerPageOrPassBack can check whether it is showing.
            playlistFragment = new PlaylistOfGenreFragment(genre);

            navigator.addFragment(playlistFragment, true);

            unlockClickDelayed();
        }

    }


    private boolean clickLocked = false;

    /**
     * Clears the lock from a plain thread after sleeping 1200 ms. If the sleep is interrupted, the
     * stack trace is printed and the lock is cleared at once.
     */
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

    /**
     * Back handler
     *
     * @return false if the playlist fragment was closed, true otherwise
     */
    public boolean popInnerPageOrPassBack() {
        boolean canQuit = true;
        // Only a visible playlist fragment is popped. Otherwise true is returned and the caller
        // handles back itself.
        if (playlistFragment != null && playlistFragment.isVisible()) {
            canQuit = false;
            navigator.popBackStack();
        }

        return canQuit;
    }
}
