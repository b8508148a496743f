/*
 * Shows watched-history videos from a caller-owned ArrayList and copies each row's cache path and
 * state from FavoriteStore while binding. The row's tap handler uses those fields and two
 * AppPreferences values to pick the plain or the cached options menu. Both menus read the favorite
 * state from the store before choosing their favorite label. Actions go out as broadcasts,
 * PlaylistDialogs calls, FavoriteStore.updateVideo writes or a share chooser, so the list on
 * screen changes only after setVideos or a receiver's reload.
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

public class HistoryVideoAdapter extends ArrayAdapter<VideoEntity> {

    private Context context;
    private ArrayList<VideoEntity> videos;
    ImageLoader imageLoader;
    private boolean enabled = false;
    AppPreferences settings;
    /**
     * Serves both the cache lookups during binding and the history and favorite reads and writes
     * in the menus.
     */
    private FavoriteStore database;

    public HistoryVideoAdapter(Context context, ArrayList<VideoEntity> videos) {
        // No object list goes to the superclass, so reads use videos, which must be non-null
        // before getCount runs.
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        imageLoader = new ImageLoader(context);
        settings= new AppPreferences(context);
        database=new FavoriteStore(context);
    }

    @Override
    public int getCount() {
        return getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when entries before an item change.
        return position;
    }

    public ArrayList<VideoEntity> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoEntity> videos) {
        this.videos = videos;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryVideoHolder holder;
        // Child views are found once per inflated row and cached in the tag, so recycled rows must
        // carry a HistoryVideoHolder.
        if (convertView == null) {
            holder = new HistoryVideoHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_listview_video, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
            holder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
            holder.cacheView=(TextView)convertView.findViewById(R.id.tv_cache);
            holder.dateView=(TextView)convertView.findViewById(R.id.tv_date);
            holder.durationView=(TextView)convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (HistoryVideoHolder) convertView.getTag();
        }
        // This entity is the one held in the list, so the cache fields set below are also what
        // Play sends.
        final VideoEntity video = getVideos().get(position);
        String url=video.getThumbnailUrl();
        ImageView img= holder.thumbnailView;
        imageLoader.displayImage(url, img, -1);
        holder.titleView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());
        holder.durationView.setText(TimeFormat.formatSeconds(video.getDuration()));
        holder.dateView.setText(AppUtils.timeAgo(video.getPublishedAt()));
        holder.viewCountView.setText(TimeFormat.formatCount(video.getViewCount()));
        // Looked up on every bind. getVideo must return a non-null entity with a non-null id,
        // since both are dereferenced here and in the check below.
        VideoEntity stored=database.getVideo(video.getVideoId());
        // The cache fields follow the stored record in both cases, so a history update keeps them.
        video.setCachePath(stored.getCachePath());
        video.setCacheState(stored.getCacheState());
        // The badge is shown only for a matching id, a stored state above zero, getEnablePlayer of
        // 1 or 2 and getIsDown of 1. Example: stored state 1 with isDown 0 keeps the copied state
        // 1 on the entity but hides the badge.
        if(stored.getVideoId().equals(video.getVideoId())&&stored.getCacheState()>0&&(settings.getEnablePlayer()==1||settings.getEnablePlayer()==2)&&settings.getIsDown()==1){
            holder.cacheView.setVisibility(View.VISIBLE);
        }else {
            // The click handler still falls through to the plain menu. The badge from a recycled
            // row is hidden.
            holder.cacheView.setVisibility(View.GONE);
        }
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: state 1, player 1 and isDown 1 open the cached menu. State 2 with
                // player 1 fails both checks and opens the plain one, and state 2, player 2 and
                // isDown 1 take the second branch.
                if (video.getCacheState()==1&&settings.getEnablePlayer()==1&&settings.getIsDown()==1) {
                    showCachedOptions(video, position);
                }else if(video.getCacheState()>0&&settings.getEnablePlayer()==2&&settings.getIsDown()==1) {
                    showCachedOptions(video, position);
                }else{
                    showOptions(video, position);
                }
            }
        });
        return convertView;
    }

    public void showOptions(final VideoEntity video, final int position) {
        // The entity's favorite flag is refreshed from the store first, so toggleBookmark in case
        // 3 starts from the stored state. The label of item 3 is chosen by isBookmarked.
        video.setKeyBookmark(database.getVideo(video.getVideoId()).getKeyBookmark());
        // Eight entries, and the case numbers index this array directly. Index 7 (Cancel) has no
        // case and only dismisses.
        CharSequence menuItem[] = new CharSequence[] {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                database.isBookmarked(video.getVideoId())?"Remove from Favorite":"Add to Favorite",
                "Remove from history",
                "Remove all history",
                "Share",
                "Cancel",
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Sends the whole history list plus the tapped position.
                        Intent iPlayer = new Intent("intent.intentfilter.item.listview.clicked");
                        iPlayer.putExtra("position", position);
                        iPlayer.putParcelableArrayListExtra("ListPlay", getVideos());
                        context.sendBroadcast(iPlayer);
                        break;
                    case 1:
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        // Flips the favorite flag through PlaylistDialogs, which receives the
                        // entity carrying the flag just read from the store.
                        PlaylistDialogs.toggleBookmark(context,video);
                        break;
                    case 4:
                        // Clears the history flag and saves the whole entity with updateVideo. The
                        // entity stays in this list until the refresh broadcast leads a receiver
                        // to reload.
                        video.setKeyHistory(0);
                        database.updateVideo(video);
                        context.sendBroadcast(new Intent("intent.intentfilter.refresh.history"));
                        break;
                    case 5:
                        // One updateVideo per entry, then a single refresh broadcast. With an
                        // empty list nothing is written, but the broadcast still goes out.
                        for (int i=0;i<getVideos().size();i++) {
                            VideoEntity video=getVideos().get(i);
                            video.setKeyHistory(0);
                            database.updateVideo(video);
                        }
                        context.sendBroadcast(new Intent("intent.intentfilter.refresh.history"));
                        break;
                    case 6:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is a watch URL built only from the video id.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Refreshes the favorite flag the same way as showOptions before building its menu.
     */
    public void showCachedOptions(final VideoEntity video, final int position) {
        video.setKeyBookmark(database.getVideo(video.getVideoId()).getKeyBookmark());
        // Nine entries: the cache entry at index 6 pushes Share to 7 and Cancel to 8, so this
        // switch is numbered differently from showOptions. From a row tap getIsDown is 1, so index
        // 6 reads "Remove cached file".
        CharSequence menuItem[] = new CharSequence[] {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                database.isBookmarked(video.getVideoId())?"Remove from Favorite":"Add to Favorite",
                "Remove from history",
                "Remove all history",
                settings.getIsDown()==0?"Remove on memory":"Remove cached file",
                "Share",
                "Cancel",
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent iPlayer = new Intent("intent.intentfilter.item.listview.clicked");
                        iPlayer.putExtra("position", position);
                        iPlayer.putParcelableArrayListExtra("ListPlay", getVideos());
                        context.sendBroadcast(iPlayer);
                        break;
                    case 1:
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent addToAccount = new Intent("action.fixbug.add.video.account");
                        addToAccount.putExtra("videoObject", video);
                        context.sendBroadcast(addToAccount);
                        break;
                    case 3:
                        // Toggles from the flag refreshed at the top of this method.
                        PlaylistDialogs.toggleBookmark(context,video);
                        break;
                    case 4:
                        video.setKeyHistory(0);
                        database.updateVideo(video);
                        context.sendBroadcast(new Intent("intent.intentfilter.refresh.history"));
                        break;
                    case 5:
                        for (int i=0;i<getVideos().size();i++) {
                            VideoEntity video=getVideos().get(i);
                            video.setKeyHistory(0);
                            database.updateVideo(video);
                        }
                        context.sendBroadcast(new Intent("intent.intentfilter.refresh.history"));
                        break;
                    case 6:
                        // A one-element list, because the remove broadcast carries its videos as a
                        // parcelable ArrayList extra.
                        ArrayList<VideoEntity>videos=new ArrayList();
                        videos.add(video);
                        Intent removeIntent = new Intent("intent.intentfilter.remove.file");
                        removeIntent.putParcelableArrayListExtra("listRemove", videos);
                        context.sendBroadcast(removeIntent);
                        break;
                    case 7:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent,
                                context.getResources().getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Holds the row's child views so getView skips findViewById on recycled rows.
     */
    public static class HistoryVideoHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView durationView;
        public TextView viewCountView;
        public TextView dateView;
        public TextView cacheView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }
}
