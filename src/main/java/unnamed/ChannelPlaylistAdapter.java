/*
 * Binds an in-memory list of channel playlists to list rows and offers a per-row options menu. The
 * list given to the constructor or setPlaylists is kept by reference, so getCount, getItem and
 * getView read the caller's own ArrayList, and addPlaylists grows that same list. getView fills a
 * recycled row and wires its right-hand area to showPlaylistOptions. Its choices either broadcast
 * the row position for a receiver to act on or hand the playlist to PlaylistDialogs.addPlaylist.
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

import java.util.ArrayList;

public class ChannelPlaylistAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<ChannelEntity> playlists;
    ImageLoader imageLoader;
    private int selectedIndex = -1;
    private String searchQuery = "";
    AppPreferences settings;

    @Override
    public Object getItem(int position) {
        // Overridden because the superclass is built without an object list, so ArrayAdapter's own
        // storage stays empty and items come from the playlists list instead.
        return getPlaylist(position);
    }

    public ChannelPlaylistAdapter(Context context, ArrayList<ChannelEntity> playlists) {
        super(context, R.layout.item_listview_playlist);
        this.context = context;
        // The list must not be null, because getCount calls size() on it without a check.
        setPlaylists(playlists);
        imageLoader = new ImageLoader(context);
        settings=new AppPreferences(context);
    }

    @Override
    public int getCount() {
        return getPlaylists().size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever entries before it are added or
        // removed.
        return position;
    }

    public ChannelEntity getPlaylist(int position) {
        return getPlaylists().get(position);
    }

    public ArrayList<ChannelEntity> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<ChannelEntity> playlists) {
        this.playlists = playlists;
        this.notifyDataSetChanged();
    }

    /**
     * Appends one by one to the stored list, which is the same object the caller supplied. An
     * empty newPlaylists still triggers a refresh.
     */
    public void addPlaylists(ArrayList<ChannelEntity> newPlaylists) {
        for (ChannelEntity playlist : newPlaylists) {
            this.playlists.add(playlist);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChannelPlaylistHolder holder;
        // A fresh row is inflated and its child views are cached in a holder set as the tag. A
        // recycled row must have come from this method, since its tag is cast to
        // ChannelPlaylistHolder.
        if (convertView == null) {
            holder = new ChannelPlaylistHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_listview_playlist, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_count_video);
            holder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
            convertView.setTag(holder);
        } else {
            holder = (ChannelPlaylistHolder) convertView.getTag();
        }
        final ChannelEntity playlist = getPlaylists().get(position);
        String url=playlist.getThumbnail();
        ImageView img=holder.thumbnailView;
        imageLoader.displayImage(url, img, -1);
        holder.titleView.setText(playlist.getTitle());
        holder.authorView.setText(playlist.getAuthor());
        // Only counts above one get the plural: 5 gives "5 videos", while 1 and 0 give "1 video"
        // and "0 video".
        if (playlist.getVideoCount() > 1) {
            holder.countView.setText(playlist.getVideoCount() + " videos");
        }else {
            holder.countView.setText(playlist.getVideoCount() + " video");
        }
        // The listener is replaced on every bind so a recycled row opens the menu for the playlist
        // and position it now shows, not the ones it was first built for.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPlaylistOptions(playlist, position);
            }
        });
        return convertView;
    }

    /**
     * The menu index maps straight to which: 0 broadcasts and 1 adds the playlist. Index 2
     * (Cancel) matches no case and only dismisses, and because the dialog is cancelable, back also
     * closes it.
     */
    public void showPlaylistOptions(final ChannelEntity playlist, final int position) {
        CharSequence menuItem[]=new CharSequence[]{
                "View Details",
                "Add as Playlist",
                "Cancel",
        };
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setTitle(playlist.getTitle());
        builder.setCancelable(true);
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        Intent iSearchPlaylist = new Intent("intent.intentfilter.view.video.playlist.search");
                        // Only the position travels, so the receiver has to resolve it against a
                        // list in the same order as this adapter's.
                        iSearchPlaylist.putExtra("position", position);
                        context.sendBroadcast(iSearchPlaylist);
                        break;
                    case 1:
                        PlaylistDialogs.addPlaylist(context,playlist);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
    public static class ChannelPlaylistHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView countView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }
}
