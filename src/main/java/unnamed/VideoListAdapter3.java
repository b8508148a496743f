/*
 * Binds VideoEntity rows to a list item layout and opens one of four action menus from each row's
 * right-hand button. getView fills in the text and thumbnail, then looks the video up through
 * FavoriteStore. It copies the stored cache path and state onto the entity only when the row is
 * cached and the player and download settings allow it; otherwise it clears them. The click
 * handler picks a menu from selectedMode, that cache state and the settings. Each menu refreshes
 * the entity's bookmark key from storage, then sends an app-local broadcast, starts a share
 * chooser or calls PlaylistDialogs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class VideoListAdapter3 extends ArrayAdapter<VideoEntity> {
    private Context context;
    /**
     * Backing list read by getCount and getView in place of ArrayAdapter's own storage. setVideos
     * keeps the caller's list itself rather than a copy.
     */
    private ArrayList<VideoEntity> videos;
    ImageLoader imageLoader;
    AppPreferences settings;
    private FavoriteStore videoManager;
    /**
     * Positive values choose the playlist and downloaded menus; 0 or negative values choose the
     * cache and online menus. The constructor always overwrites the default -1.
     */
    int selectedMode = -1;

    public VideoListAdapter3(Context context, ArrayList<VideoEntity> videoList, int mode) {
        // Only the layout id goes to the superclass; item data comes from the overridden getCount
        // and getView.
        super(context, R.layout.item_listview_video);
        this.context = context;
        // Runs before imageLoader and settings are created; setVideos touches only the list and
        // notifyDataSetChanged.
        setVideos(videoList);
        imageLoader = new ImageLoader(context);
        settings = new AppPreferences(context);
        videoManager = new FavoriteStore(context);
        selectedMode = mode;
    }

    @Override
    public int getCount() {
        return this.getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids move when rows are inserted or removed.
        return position;
    }

    /**
     * Returns the live list. The Play action broadcasts this same list.
     */
    public ArrayList<VideoEntity> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoEntity> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Adds to the same list object the caller passed to setVideos, so that caller's list grows
     * too.
     */
    public void appendVideos(ArrayList<VideoEntity> videoList) {
        for (VideoEntity vid : videoList) {
            videos.add(vid);
        }
        // One notification after all adds rather than one per item.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row. Recycled rows reuse the holder saved in
        // the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the item root's layout params are not resolved
            // against the list.
            convertView = inflator.inflate(R.layout.item_listview_video, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvAuthor = (TextView) convertView.findViewById(R.id.tv_author);
            holder.tvViewCount = (TextView) convertView.findViewById(R.id.tv_view_count);
            holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.layoutRight = (LinearLayout) convertView.findViewById(R.id.layout_right);
            holder.tvCache = (TextView) convertView.findViewById(R.id.tv_cache);
            holder.tvDate= (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvDuration= (TextView) convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listener created below captures this row's entity and position.
        final VideoEntity video = this.getVideos().get(position);
        String url = video.getThumbnailUrl();
        ImageView thumbView = holder.imgThumbnail;
        imageLoader.displayImage(url, thumbView, -1);
        holder.tvName.setText(video.getTitle());
        holder.tvAuthor.setText(video.getChannelTitle());
        holder.tvViewCount.setText(TimeFormat.formatCount(video.getViewCount()) + "");
        holder.tvDuration.setText(TimeFormat.formatSeconds(video.getDuration()));
        holder.tvDate.setText(AppUtils.timeAgo(video.getPublishedAt()));

        // One database lookup for every bound row.
        VideoEntity stored = videoManager.getVideo(video.getVideoId());

        // Shows the cached label only when the stored id matches, the stored cache state is
        // positive, the player setting is 1 or 2, and the download setting is 1. Example: stored
        // state 2 with player 1 and download 1 passes this test.
        if (stored.getVideoId().equals(video.getVideoId()) && stored.getCacheState() > 0 && (settings.getEnablePlayer() == 1 || settings.getEnablePlayer() == 2) && settings.getIsDown() == 1) {
            //Đã được download rồi
            holder.tvCache.setVisibility(View.VISIBLE);
            video.setCachePath(stored.getCachePath());
            video.setCacheState(stored.getCacheState());
        } else {
            // Otherwise the entity's cache fields are cleared, so the menus below treat the video
            // as not cached.
            video.setCachePath("");
            video.setCacheState(0);
            holder.tvCache.setVisibility(View.GONE);
        }

        //Click on right button
        holder.layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: cache state 2 with player setting 1 and download setting 1 fails the
                // first test, which needs state exactly 1. It also fails the second, which needs
                // player 2. So the playlist or online menu opens.
                if (selectedMode > 0) {
                    //Mode select playlists

                    if (video.getCacheState() == 1 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
                        showDownloadedMenu(video, position);
                    } else if (video.getCacheState() > 0 && settings.getEnablePlayer() == 2 && settings.getIsDown() == 1) {
                        showDownloadedMenu(video, position);
                    } else {
                        showPlaylistMenu(video, position);
                    }

                } else {
                    //Mode select cached
                    if (video.getCacheState() == 1 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
                        showCacheMenu(video, position);
                    } else if (video.getCacheState() > 0 && settings.getEnablePlayer() == 2 && settings.getIsDown() == 1) {
                        showCacheMenu(video, position);
                    } else {
                        showOnlineMenu(video, position);
                    }

                }
            }
        });
        return convertView;
    }


    /**
     * Copies the stored favourite flag onto the entity before the menu opens, so Play and the
     * other actions carry it.
     */
    public void showPlaylistMenu(final VideoEntity video, final int position) {
        // A separate lookup from the one isBookmarked makes below; this one supplies the entity's
        // bookmark key.
        VideoEntity stored = videoManager.getVideo(video.getVideoId());

        // Copy the stored favourite flag
        video.setKeyBookmark(stored.getKeyBookmark());

        // Label order must match the switch cases 0 to 6. "Cancel" lands on default. The favorite
        // label reads "Remove" only when the stored video is a favourite.
        final CharSequence[] menuList = {"Play",
                "Add to Playlists",
                "Add to Youtube Account",
                (videoManager.isBookmarked(video.getVideoId())? "Remove from Favorite" : "Add to Favorite"),
                "Remove from Playlist",
                "Share",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        // which is the index of the tapped label in menuList.
        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //Play video
                        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
                        // The receiver gets the whole current list together with the index of the
                        // chosen entry.
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        // Setting the package limits delivery to receivers inside this app.
                        intent.setPackage(context.getPackageName());

                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        //Show playlists
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        //Add video to account
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        addToAccount.setPackage(context.getPackageName());
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        //Add video to favorite or remove it if already exist
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        PlaylistDialogs.removeVideoFromPlaylist(context, video);
                        break;
                    case 5:
                        //Intent send video
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the watch link built from the video id.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    default:
                        break;
                }
                // Dismissed for every choice, including Cancel, which falls to default.
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * The playlist menu with a delete entry inserted at index 5, which moves Share to 6 and Cancel
     * to 7, the default case.
     */
    public void showDownloadedMenu(final VideoEntity video, final int position) {
        VideoEntity stored = videoManager.getVideo(video.getVideoId());

        // Copy the stored favourite flag
        video.setKeyBookmark(stored.getKeyBookmark());

        // getView opens this menu only when the download setting is 1, so from there the delete
        // label reads "Delete cached file".
        final CharSequence[] menuList = {"Play",
                "Add to Playlists",
                "Add to Youtube Account",
                (videoManager.isBookmarked(video.getVideoId())? "Remove from Favorite" : "Add to Favorite"),
                "Remove from Playlist",
                (settings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file"),
                "Share",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Case numbers follow menuList: 5 is the delete entry, 6 is Share, and 7 (Cancel)
                // falls to default.
                switch (which) {
                    case 0:
                        //Play video
                        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        intent.setPackage(context.getPackageName());

                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        //Show playlists
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        //Add video to account
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        addToAccount.setPackage(context.getPackageName());
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        //Add video to favorite or remove it if already exist
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        PlaylistDialogs.removeVideoFromPlaylist(context, video);
                        break;
                    case 5:
                    //Delete video on disk
                    Intent removeIntent = new Intent("intent.intentfilter.remove.file");
                    ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();
                    videoList.add(video);
                    // The single video travels as a one-element list under the listRemove key.
                    removeIntent.putParcelableArrayListExtra("listRemove", videoList);
                    removeIntent.setPackage(context.getPackageName());

                    context.sendBroadcast(removeIntent);
                    break;
                    case 6:
                        //Intent send video
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Has no playlist-removal or cache entries, so Share is case 4 and Cancel at index 5 falls to
     * default.
     */
    public void showOnlineMenu(final VideoEntity video, final int position) {
        VideoEntity stored = videoManager.getVideo(video.getVideoId());

        // Copy the stored favourite flag
        video.setKeyBookmark(stored.getKeyBookmark());

        final CharSequence[] menuList = {"Play",
                "Add to Playlists",
                "Add to Youtube Account",
                (videoManager.isBookmarked(video.getVideoId())? "Remove from Favorite" : "Add to Favorite"),
                "Share",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Case numbers follow this shorter menuList: 4 is Share.
                switch (which) {
                    case 0:
                        //Play video
                        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        intent.setPackage(context.getPackageName());

                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        //Show playlists
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        //Add video to account
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        addToAccount.setPackage(context.getPackageName());
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        //Add video to favorite or remove it if already exist
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        //Intent send video
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Like the playlist menu, but index 4 removes the cache by sending the same remove-file
     * broadcast as the downloaded menu's delete entry.
     */
    public void showCacheMenu(final VideoEntity video, final int position) {
        VideoEntity stored = videoManager.getVideo(video.getVideoId());

        // Copy the stored favourite flag
        video.setKeyBookmark(stored.getKeyBookmark());

        final CharSequence[] menuList = {"Play",
                "Add to Playlists",
                "Add to Youtube Account",
                (videoManager.isBookmarked(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite"),
                "Remove cache",
                "Share",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Case numbers follow menuList: 4 is "Remove cache", 5 is Share, and 6 (Cancel)
                // falls to default.
                switch (which) {
                    case 0:
                        //Play video
                        Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        intent.setPackage(context.getPackageName());

                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        //Show playlists
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        //Add video to account
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        addToAccount.setPackage(context.getPackageName());
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        //Add video to favorite or remove it if already exist
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        //Remove cached on memory
                        Intent removeIntent = new Intent("intent.intentfilter.remove.file");
                        // Wrapped in a one-element list because the remove-file broadcast carries
                        // its videos under listRemove.
                        ArrayList<VideoEntity> videoList = new ArrayList<VideoEntity>();
                        videoList.add(video);
                        removeIntent.putParcelableArrayListExtra("listRemove", videoList);
                        removeIntent.setPackage(context.getPackageName());

                        context.sendBroadcast(removeIntent);
                        break;
                    case 5:
                        //Intent send video
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Child views of one row, looked up once at inflation and stored in the row's tag.
     */
    public static class ViewHolder {
        public TextView tvName;
        public TextView tvAuthor;
        public TextView tvViewCount;
        public ImageView imgThumbnail;
        /**
         * Its click listener is replaced on every bind, so it acts on the video and position bound
         * most recently.
         */
        LinearLayout layoutRight;
        public TextView tvCache;
        public TextView tvDate;
        public TextView tvDuration;
    }
  
}
