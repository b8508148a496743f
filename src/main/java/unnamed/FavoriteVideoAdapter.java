/*
 * Shows favorite videos from a caller-owned ArrayList and, while binding each row, merges cache
 * details from FavoriteStore into the listed entity. getView looks up the stored record by video
 * id and either copies its cache path and state or resets them, depending on the stored state and
 * two AppPreferences values. The row's tap handler then reads those fields to choose between the
 * plain and the cached options menu. Menu actions go out as broadcasts, PlaylistDialogs calls,
 * FavoriteStore.updateBookmark writes or a share chooser, so the visible list changes only when
 * setVideos is called again or a receiver reloads it.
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

public class FavoriteVideoAdapter extends ArrayAdapter<VideoEntity> {

    private Context context;
    private ArrayList<VideoEntity> videos;
    ImageLoader imageLoader;
    AppPreferences settings;
    private FavoriteStore database;

    public FavoriteVideoAdapter(Context context, ArrayList<VideoEntity> videos) {
        // The superclass gets no object list, so every read goes through videos, which must be
        // non-null before getCount runs.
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
        // Row ids are positions, so they are not stable across changes to the list.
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
        FavoriteVideoHolder holder;
        // Child views are looked up once per inflated row and kept in the tag, so recycled rows
        // must carry a FavoriteVideoHolder tag.
        if (convertView == null) {
            holder = new FavoriteVideoHolder();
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
            holder = (FavoriteVideoHolder) convertView.getTag();
        }
        final VideoEntity video = getVideos().get(position);
        String url=video.getThumbnailUrl();
        ImageView img= holder.thumbnailView;
        imageLoader.displayImage(url, img, -1);
        holder.titleView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());
        holder.durationView.setText(TimeFormat.formatSeconds(video.getDuration()));
        holder.dateView.setText(AppUtils.timeAgo(video.getPublishedAt()));
        holder.viewCountView.setText(TimeFormat.formatCount(video.getViewCount()));
        // Queried on every bind, so scrolling costs one store lookup per row shown. The result is
        // dereferenced without a null check, so getVideo must return an entity with a non-null id.
        // The id comparison then rejects a record for a different video.
        VideoEntity stored=database.getVideo(video.getVideoId());
        // The badge needs a matching id, a stored state above zero, getEnablePlayer of 1 or 2 and
        // getIsDown of 1. Example: stored state 2, player 1 and isDown 1 show the badge and copy
        // the fields. The click handler below, though, needs state exactly 1 when the player
        // setting is 1, so that row opens the plain menu.
        if(stored.getVideoId().equals(video.getVideoId())&&stored.getCacheState()>0&&(settings.getEnablePlayer()==1||settings.getEnablePlayer()==2)&&settings.getIsDown()==1){
            holder.cacheView.setVisibility(View.VISIBLE);
            video.setCachePath(stored.getCachePath());
            video.setCacheState(stored.getCacheState());
        }else {
            // Resetting matters because the entity lives in the shared list. Without it, cache
            // fields from an earlier bind would carry into the Play broadcast and the click check.
            video.setCachePath("");
            video.setCacheState(0);
            holder.cacheView.setVisibility(View.GONE);
        }
        // Rebound on every call so a recycled row acts on its current video and position.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Traced: state 1, player 1 and isDown 1 take the first branch, and state 3,
                // player 2 and isDown 1 take the second. Any isDown other than 1 falls to
                // showOptions.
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
        // Seven entries, and the case numbers index this array directly, so inserting an item
        // means renumbering the switch. Index 6 (Cancel) has no case and only dismisses.
        CharSequence menuItem[] = new CharSequence[] {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                "Remove from Favorite",
                "Remove all Favorite",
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
                        // The whole list is sent with the tapped position, so the receiver gets
                        // every favorite plus which one was tapped.
                        iPlayer.putParcelableArrayListExtra("ListPlay", getVideos());
                        iPlayer.putExtra("position", position);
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
                        // Clears the favorite flag and persists it. The entity stays in this
                        // adapter's list until the receiver of the following broadcast reloads it.
                        video.setKeyBookmark(0);
                        database.updateBookmark(video);
                        context.sendBroadcast(new Intent("intent.intentfilter.remove.bookmark"));
                        break;
                    case 4:
                        // One updateBookmark per entry, then a single broadcast. An empty list
                        // writes nothing but still broadcasts.
                        for (int i=0;i<getVideos().size();i++) {
                            VideoEntity video=getVideos().get(i);
                            video.setKeyBookmark(0);
                            database.updateBookmark(video);
                        }
                        context.sendBroadcast(new Intent("intent.intentfilter.remove.bookmark"));
                        break;
                    case 5:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is a watch URL built from the video id alone.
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

    public void showCachedOptions(final VideoEntity video, final int position) {
        // Offers the same actions as showOptions plus one extra entry at index 5, which pushes
        // Share to 6 and Cancel to 7, so the switch below is numbered for this array, not the
        // plain one. When reached from a row tap, getIsDown is 1, so the extra entry reads "Remove
        // cached file".
        CharSequence menuItem[] = new CharSequence[] {
                "Play",
                "Add to Playlists",
                "Add to Youtube Account",
                "Remove from Favorite",
                "Remove all Favorite",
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
                        iPlayer.putParcelableArrayListExtra("ListPlay", getVideos());
                        iPlayer.putExtra("position", position);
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
                        video.setKeyBookmark(0);
                        database.updateBookmark(video);
                        context.sendBroadcast(new Intent("intent.intentfilter.remove.bookmark"));
                        break;
                    case 4:
                        for (int i=0;i<getVideos().size();i++) {
                            VideoEntity video=getVideos().get(i);
                            video.setKeyBookmark(0);
                            database.updateBookmark(video);
                        }
                        context.sendBroadcast(new Intent("intent.intentfilter.remove.bookmark"));
                        break;
                    case 5:
                        // The single video is wrapped in a list because the remove broadcast
                        // carries its videos as a parcelable ArrayList extra.
                        ArrayList<VideoEntity>videos=new ArrayList();
                        videos.add(video);
                        Intent removeIntent = new Intent("intent.intentfilter.remove.file");
                        removeIntent.putParcelableArrayListExtra("listRemove", videos);
                        context.sendBroadcast(removeIntent);
                        break;
                    case 6:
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
    public static class FavoriteVideoHolder {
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
