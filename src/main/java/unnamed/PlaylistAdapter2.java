/*
 * Binds a list of ChannelEntity playlists into a ListView using item_listview_playlist rows, each
 * with a per-row options dialog. The adapter keeps its own playlists list, which getCount and
 * getView read; setPlaylists replaces it and addPlaylists appends to it, and both trigger
 * notifyDataSetChanged. The dialog's edit, delete and view choices are sent as broadcasts carrying
 * the row position, which PlaylistsFragment receives and maps back to a playlist.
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

/**
 * The superclass gets no items, so counts and rows come only from the playlists field, which is
 * null until setPlaylists.
 */
public class PlaylistAdapter2 extends ArrayAdapter<ChannelEntity> {
	private ArrayList<ChannelEntity> playlists;
	private int selected = -1;
	private String query = "";
	private Context context;
	ImageLoader imageLoader;

	public PlaylistAdapter2(Context context) {
		super(context, R.layout.item_listview_playlist);
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView can show before the first load completes.
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<ChannelEntity> getPlaylists() {
		return playlists;
	}

	/**
	 * The list is stored by reference, so PlaylistsFragment's own playlists field and this adapter
	 * share one list after a load, and addPlaylists grows both.
	 */
	public void setPlaylists(ArrayList<ChannelEntity> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	/**
	 * Needs setPlaylists to have supplied a non-null list, since it appends in place.
	 */
	public void addPlaylists(ArrayList<ChannelEntity> newPlaylists) {
		for (ChannelEntity playlist : newPlaylists)
			playlists.add(playlist);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder = null;
		// Inflation and view lookups happen once per row view, after which the holder travels as
		// the view's tag.
		if (convertView == null) {
			holder = new PlaylistViewHolder();
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.item_listview_playlist, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_name);
			holder.videoCount = (TextView) convertView.findViewById(R.id.tv_count_video);
			holder.author = (TextView) convertView.findViewById(R.id.tv_author);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
			convertView.setTag(holder);
		} else
			holder = (PlaylistViewHolder) convertView.getTag();
		final ChannelEntity playlist = getPlaylists().get(position);
		String url = playlist.getThumbnail();
		ImageView imageView = holder.thumbnail;
		imageLoader.displayImage(url, imageView, -1);
		holder.title.setText(playlist.getTitle());
		holder.author.setText(playlist.getAuthor());
		// Only counts above 1 get "videos", so 0 shows as "0 video".
		if (playlist.getVideoCount() > 1)
			holder.videoCount.setText(playlist.getVideoCount() + " videos");
		else
			holder.videoCount.setText(playlist.getVideoCount() + " video");

		// Re-set on each bind so a recycled row acts on the playlist it now shows, not a previous
		// one.
		holder.rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions(playlist, position);
			}
		});
		return convertView;
	}

	public static class PlaylistViewHolder {
		public TextView title;
		public TextView author;
		public TextView videoCount;
		public ImageView thumbnail;
		LinearLayout rightLayout;
	}

	/**
	 * Index mapping: 0 broadcasts view details with "position", 1 adds via PlaylistDialogs, and 2
	 * (edit) and 3 (delete) broadcast with "key_positions", which are the keys PlaylistsFragment
	 * reads for those actions; 4 (Cancel) does nothing, and every choice dismisses the dialog.
	 */
	public void showOptions(final ChannelEntity channel, final int position) {
		CharSequence[] names = { "View Details", "Add as Playlist", "Edit", "Delete", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(channel.getTitle());
		builder.setCancelable(true);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent("intent.intentfilter.view.video.channelplaylist.youtube");
					intent.putExtra("position", position);
					context.sendBroadcast(intent);
					break;
				case 1:
					PlaylistDialogs.addPlaylist(context, channel);
					break;
				case 2:
					Intent intent2 = new Intent("action.fixbug.edit.youtube.playlist");
					intent2.putExtra("key_positions", position);
					context.sendBroadcast(intent2);
					break;
				case 3:
					Intent intent3 = new Intent("action.fixbug.delete.youtube.playlist");
					intent3.putExtra("key_positions", position);
					context.sendBroadcast(intent3);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
