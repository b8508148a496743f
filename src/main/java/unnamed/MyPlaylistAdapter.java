/*
 * Binds a caller-owned list of user playlists to rows showing name and video count, with a per-row
 * options menu behind the bookmark button. View Details broadcasts the position, playlist id and
 * name, while Delete and Rename hand the playlist and this adapter's PlaylistDao to
 * PlaylistDialogs. Nothing in this class reloads the list afterwards, so rows change only when
 * setPlaylists is called again or the caller's list is changed and notifyDataSetChanged runs.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;

import java.util.List;

public class MyPlaylistAdapter extends ArrayAdapter<PlaylistEntity> {

    private Context context;
    ImageLoader imageLoader;
    private List<PlaylistEntity> playlists;
    PlaylistDao playlistStore;
    private int selectedIndex = -1;
    private int checkedIndex = -1;

    public MyPlaylistAdapter(Context context, List<PlaylistEntity> playlists) {
        super(context, R.layout.items_listview_myplaylist);
        this.context = context;
        setPlaylists(playlists);
        imageLoader = new ImageLoader(context);
        // Built on the helper from DatabaseHelper.getInstance and passed into the delete and
        // rename dialogs, so they act on that store.
        playlistStore = new PlaylistDao(DatabaseHelper.getInstance(context));
    }

    @Override
    public int getCount() {
        // playlists must be non-null, because size() is called without a check.
        return getPlaylists().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyPlaylistHolder holder;
        // Views are found once per inflated row and cached in the tag, so a recycled row must
        // carry a MyPlaylistHolder.
        if (convertView == null) {
            holder = new MyPlaylistHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.items_listview_myplaylist, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.countView = (TextView) convertView.findViewById(R.id.tvNumberVideo);
            holder.bookmarkButton = (RelativeLayout) convertView.findViewById(R.id.bt_bookmark);
            convertView.setTag(holder);
        } else {
            holder = (MyPlaylistHolder) convertView.getTag();
        }
        final PlaylistEntity playlist = getPlaylists().get(position);
        int count = playlist.getCount();
        // Only counts above one take the plural: 3 gives "3 Videos", while 1 and 0 give "1 Video"
        // and "0 Video".
        if (count > 1) {
            holder.countView.setText(count + " Videos");
        } else {
            holder.countView.setText(count + " Video");
        }
        holder.nameView.setText(playlist.getName());
        // Rebound on each bind so a recycled row's button acts on its current playlist and
        // position.
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaylistOptions(playlist, position);
            }
        });
        return convertView;
    }

    public List<PlaylistEntity> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<PlaylistEntity> playlists) {
        this.playlists = playlists;
        this.notifyDataSetChanged();
    }

    public void showPlaylistOptions(final PlaylistEntity playlist, final int position) {
        // Index 3 (Cancel) matches no case and only dismisses. The other indices map straight to
        // the switch.
        CharSequence menuItem[] = new CharSequence[]{
                "View Details",
                "Delete",
                "Rename",
                "Cancel",
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(PlaylistDialogs.truncate(playlist.getName()));
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent("intent.intentfilter.view.video.channelplaylist");
                        intent.putExtra("position", position);
                        // The id is sent alongside the position so the receiver can identify the
                        // playlist without relying on list order.
                        intent.putExtra("myPlaylistId", playlist.getId());
                        intent.putExtra("playlistName", playlist.getName());
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        PlaylistDialogs.showDeletePlaylistDialog(context, playlistStore, playlist);
                        break;
                    case 2:
                        PlaylistDialogs.showRenamePlaylistDialog(context, playlist, playlistStore);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static class MyPlaylistHolder {
        public TextView nameView;
        public TextView countView;
        RelativeLayout bookmarkButton;
    }
}
