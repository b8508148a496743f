/*
 * Draws the rows of a video list and opens an action menu for each row. The list is the one given
 * to setVideos, kept by reference, so counts and rows follow it and appendVideos grows it in
 * place. getView fills a row and aligns its video's cache path and state with the favorite store
 * and the player and download settings. A tap on the row's right part then picks one of four menus
 * from that cache state and the category name. Menu choices send broadcasts or call
 * PlaylistDialogs, AppUtils or the share chooser.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<VideoEntity> {

    ImageLoader imageLoader;
    private Context context;
    /**
     * Held by reference from setVideos. It stays null until then, and getCount reports that as
     * zero rows.
     */
    private ArrayList<VideoEntity> videos;
    /**
     * The title given with the list. Five fixed names pick the menus without a delete entry; any
     * other name appears in the delete entry's label.
     */
    private String category = "";
    AppPreferences settings;
    private FavoriteStore videoStore;

    /**
     * ArrayAdapter is given only the row layout and no items. getCount and getView below read the
     * videos field instead.
     */
    public VideoListAdapter(Context context) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.settings = new AppPreferences(this.context);
        this.videoStore = new FavoriteStore(context);

    }

    @Override
    public int getCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id moves with its row whenever the list changes.
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView authorView;
        public TextView viewCountView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
        public TextView cacheView;
        public TextView dateView, durationView;
    }

    public ArrayList<VideoEntity> getVideos() {
        return videos;
    }

    /**
     * Stores the caller's list itself, not a copy. Changes made later by either side show after
     * the next notify.
     */
    public void setVideos(ArrayList<VideoEntity> videos, String category) {
        this.videos = videos;
        this.category = category;
        notifyDataSetChanged();
    }

    /**
     * Requires setVideos to have given a non-null list. The page goes on the end of that shared
     * list, and the rows are redrawn once.
     */
    public void appendVideos(ArrayList<VideoEntity> pageVideos) {
        for (VideoEntity video : pageVideos) {
            videos.add(video);

        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // cached. Otherwise the holder comes back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the inflater ignores the layout_ attributes on the row's root
            // view.
            convertView = inflater.inflate(R.layout.item_listview_video, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
            holder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
            holder.cacheView = (TextView) convertView.findViewById(R.id.tv_cache);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);

            holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // position indexes the adapter's list directly, so it must stay below getCount.
        final VideoEntity video = getVideos().get(position);
        String url = video.getThumbnailUrl();
        ImageView image = holder.thumbnailView;

        imageLoader.displayImage(url, image, -1);

        holder.nameView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());

        holder.viewCountView.setText(TimeFormat.formatCount(video.getViewCount()) + "");
        holder.dateView.setText(AppUtils.timeAgo(video.getPublishedAt()));

        holder.durationView.setText(TimeFormat.formatSeconds(video.getDuration()));

        /**
         * cache label visibility
         */

        VideoEntity stored = videoStore.getVideo(video.getVideoId());

        // The label shows only if the store holds this video with a cache state above zero, the
        // player setting is 1 or 2 and the download setting is 1. The row's video then takes the
        // stored path and state; otherwise both are cleared to "" and 0. Every drawn video thus
        // carries the current cache state, and so does the list handed out by Play broadcasts.
        if (stored.getVideoId().equals(video.getVideoId()) && stored.getCacheState() > 0
                && (settings.getEnablePlayer() == 1 || settings.getEnablePlayer() == 2) && settings.getIsDown() == 1) {

            holder.cacheView.setVisibility(View.VISIBLE);

            video.setCachePath(stored.getCachePath());
            video.setCacheState(stored.getCacheState());
        } else {

            video.setCachePath("");
            video.setCacheState(0);
            holder.cacheView.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, so a recycled row always acts on the video and
        // position it currently shows.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Player settings 1 and 2 lead to the same cache menu. A cache state of 0, a
                // download setting other than 1 or any other player value gives the plain menu.
                // getView has just aligned the cache state with the label's condition, so a row
                // showing the label opens the cache menu unless settings changed since.
                if (video.getCacheState() > 0 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1)
                    showCacheMenuSelector(video, position);
                else if (video.getCacheState() > 0 && settings.getEnablePlayer() == 2 && settings.getIsDown() == 1)
                    showCacheMenuSelector(video, position);

                else
                    showMenu(video, position);
            }
        });

        return convertView;
    }

    /**
     * Five category names are treated as account lists and get the menu without a delete entry.
     * Any other name, including the empty default, gets the playlist menu.
     */
    private void showMenu(VideoEntity video, int position) {

        if (category.equals("What To Watch")
                || category.equals("Watch Later")
                || category.equals("Uploaded")
                || category.equals("Liked Videos")
                || category.equals("History"))

            showBasicMenu(video, position);

        else
            showPlaylistMenu(video, position);

    }

    /**
     * Same category split as showMenu, for videos whose cache label is shown.
     */
    private void showCacheMenuSelector(VideoEntity video, int position) {

        if (category.equals("What To Watch")
                || category.equals("Watch Later")
                || category.equals("Uploaded")
                || category.equals("Liked Videos")
                || category.equals("History"))

            showCacheMenu(video, position);

        else
            showPlaylistCacheMenu(video, position);

    }

    /**
     * The stored bookmark key is copied onto the video first, so the video passed to
     * toggleBookmark carries the key held by the store.
     */
    public void showBasicMenu(final VideoEntity video, final int position) {

        VideoEntity stored = videoStore.getVideo(video.getVideoId());

        video.setKeyBookmark(stored.getKeyBookmark());

        // Dialog indices follow this array: 0 is Play, up to 5 for Download Ringtone. Cancel at 6
        // has no case below and only dismisses.
        final CharSequence[] menuItems = {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                videoStore.isBookmarked(video.getVideoId()) ? "Remove from Favorite"
                        : "Add to Favorite",
                "Share",
                "Download Ringtone",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));

        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:

                        // Sends the whole current list with the tapped position, the same
                        // broadcast the fragment sends on a row click.
                        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);

                        break;

                    case 1:

                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;

                    case 2:

                        // The video travels as an extra under videoObject to whichever receiver
                        // handles this action.
                        Intent intent1 = new Intent("action.fixbug.add.video.account");
                        intent1.putExtra("videoObject", video);
                        context.sendBroadcast(intent1);

                        break;

                    case 3:
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;

                    case 4:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;

                    case 5:
                        // Download Ringtone only calls AppUtils.openAppPage.
                        AppUtils.openAppPage(context);
                        break;

                }
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Like showBasicMenu but with a delete entry at index 3, so every later index shifts by one:
     * Favorite is 4, Share 5, Download Ringtone 6 and Cancel 7.
     */
    public void showPlaylistMenu(final VideoEntity video, final int position) {

        VideoEntity stored = videoStore.getVideo(video.getVideoId());
        video.setKeyBookmark(stored.getKeyBookmark());
        String textDelete, textFavorite;
        textFavorite = videoStore.isBookmarked(video.getVideoId()) ? "Remove from Favorite"
                : "Add to Favorite";
        // An empty category reads Delete from Playlist, while a category named Mix reads Delete
        // from Mix.
        if (TextUtils.isEmpty(category))
            textDelete = "Delete from Playlist";
        else
            textDelete = "Delete from " + category;

        final CharSequence[] menuItems = {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                textDelete, textFavorite,
                "Share",
                "Download Ringtone",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));

        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:

                        Intent intent = new Intent(
                                "intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra(
                                "ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);

                        break;

                    case 1:

                        PlaylistDialogs.showAddToPlaylistDialog(context, video);

                        break;

                    case 2:

                        Intent intent1 = new Intent(
                                "action.fixbug.add.video.account");
                        intent1.putExtra("videoObject", video);
                        context.sendBroadcast(intent1);

                        break;
                    case 3:

                        // PlaylistDetailFragment's receiver handles this action by opening the
                        // delete confirmation through PlaylistDialogs.
                        Intent removeVideo = new Intent(
                                "action.fixbug.remove.video.account");
                        removeVideo.putExtra("videoObject", video);
                        context.sendBroadcast(removeVideo);

                        break;

                    case 4:
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;

                    case 5:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;

                    case 6:
                        AppUtils.openAppPage(context);
                        break;

                }
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Account-list menu for a cached video. Index 3 toggles Favorite and 4 removes the cached
     * file, followed by Share at 5, Download Ringtone at 6 and Cancel at 7.
     */
    public void showCacheMenu(final VideoEntity video, final int position) {
        VideoEntity stored = videoStore.getVideo(video.getVideoId());
        video.setKeyBookmark(stored.getKeyBookmark());
        String textFavorite;
        textFavorite = videoStore.isBookmarked(video.getVideoId()) ? "Delete from Favorite"
                : "Add to Favorite";
        String textCache;
        // From a row tap the download setting is 1, so this reads Delete cached file. A setting of
        // 0 gives Delete on memory.
        textCache = settings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file";

        final CharSequence[] menuItems = {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                textFavorite,
                textCache,
                "Share",
                "Download Ringtone",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));

        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:

                        Intent intent = new Intent(
                                "intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra(
                                "ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);

                        break;

                    case 1:

                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;

                    case 2:

                        Intent intent1 = new Intent(
                                "action.fixbug.add.video.account");
                        intent1.putExtra("videoObject", video);
                        context.sendBroadcast(intent1);

                        break;
                    case 3:
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;

                    case 4:
                        // The removal broadcast carries a list under listRemove, even for a single
                        // video.
                        ArrayList<VideoEntity> videoRemoves = new ArrayList<>();
                        videoRemoves.add(video);

                        Intent removeIntent = new Intent(
                                "intent.intentfilter.remove.file");
                        removeIntent.putParcelableArrayListExtra(
                                "listRemove", videoRemoves);
                        context.sendBroadcast(removeIntent);
                        break;

                    case 5:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;

                    case 6:
                        AppUtils.openAppPage(context);
                        break;

                }
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Playlist menu for a cached video, with both delete entries. Index 3 removes from the
     * playlist, 4 toggles Favorite, 5 removes the cached file, 6 shares and 7 opens the app page.
     * Cancel at 8 only dismisses.
     */
    public void showPlaylistCacheMenu(final VideoEntity video, final int position) {
        VideoEntity stored = videoStore.getVideo(video.getVideoId());
        video.setKeyBookmark(stored.getKeyBookmark());
        String textDelete, textFavorite, textCache;
        textFavorite = videoStore.isBookmarked(video.getVideoId()) ? "Delete from Favorite"
                : "Add to Favorite";
        textCache = settings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file";
        // Same label rule as in showPlaylistMenu.
        if (TextUtils.isEmpty(category))
            textDelete = "Delete from Playlist";
        else
            textDelete = "Delete from " + category;

        final CharSequence[] menuItems = {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                textDelete, textFavorite, textCache,
                "Share",
                "Download Ringtone",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));

        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:

                        Intent intent = new Intent(
                                "intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra(
                                "ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);

                        break;

                    case 1:

                        PlaylistDialogs.showAddToPlaylistDialog(context, video);

                        break;

                    case 2:
                        Intent intent1 = new Intent(
                                "action.fixbug.add.video.account");
                        intent1.putExtra("videoObject", video);
                        context.sendBroadcast(intent1);

                        break;
                    case 3:

                        // Goes to the fragment's receiver for a delete confirmation, as in
                        // showPlaylistMenu.
                        Intent removeVideo = new Intent(
                                "action.fixbug.remove.video.account");
                        removeVideo.putExtra("videoObject", video);
                        context.sendBroadcast(removeVideo);

                        break;
                    case 4:
                        PlaylistDialogs.toggleBookmark(context, video);

                        break;
                    case 5:

                        // Sent as a one-element list under listRemove, as from showCacheMenu.
                        ArrayList<VideoEntity> videoRemoves = new ArrayList<VideoEntity>();
                        videoRemoves.add(video);

                        Intent removeIntent = new Intent(
                                "intent.intentfilter.remove.file");
                        removeIntent.putParcelableArrayListExtra(
                                "listRemove", videoRemoves);
                        context.sendBroadcast(removeIntent);

                        break;
                    case 6:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;

                    case 7:
                        AppUtils.openAppPage(context);
                        break;

                }
                dialog.dismiss();
            }

        });
        builder.show();
    }

}
