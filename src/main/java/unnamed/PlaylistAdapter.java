/*
 * Binds a list of ChannelEntity rows into a list view and opens a per-row options menu. The
 * adapter keeps its own ArrayList instead of handing items to ArrayAdapter, so getCount, getItem
 * and getView all read that field. setPlaylists and addPlaylists replace or append to it and then
 * call notifyDataSetChanged so the list redraws. Each row's right-hand area opens a dialog whose
 * choices either broadcast the row position or pass the channel to PlaylistDialogs.addPlaylist.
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

public class PlaylistAdapter extends ArrayAdapter {

	ImageLoader imageLoader;
	private Context context;
	private int selectedPosition = -1;
	private String keyword = "";
	private ArrayList<ChannelEntity> playlists;

	/**
	 * ArrayAdapter's own item store stays empty because the constructor passes it no objects, so
	 * this override routes lookups to the playlists field.
	 */
	@Override
	public Object getItem(int position) {
		return getPlaylist(position);
	}

	public PlaylistAdapter(Context context, ArrayList<ChannelEntity> playlists) {
		super(context, R.layout.item_listview_playlist);
		this.context = context;
		this.setPlaylists(playlists);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return getPlaylists().size();
	}

	@Override
	public long getItemId(int position) {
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
		notifyDataSetChanged();
	}

	/**
	 * Appends into the list object already held, so the list the caller gave to setPlaylists grows
	 * too; a null argument throws NullPointerException from the loop.
	 */
	public void addPlaylists(ArrayList<ChannelEntity> playlists) {
		for (ChannelEntity item : playlists) {
			this.playlists.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		PlaylistViewHolder playlistViewHolder;
		// A null view means no recycled row is available: inflate once, cache the child views in a
		// holder on the tag, and let later calls reuse them through getTag.
		if (view == null) {
			playlistViewHolder = new PlaylistViewHolder();
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_listview_playlist,
					null);

			playlistViewHolder.nameView = (TextView) view
					.findViewById(R.id.tv_name);
			playlistViewHolder.countView = (TextView) view
					.findViewById(R.id.tv_count_video);
			playlistViewHolder.authorView = (TextView) view
					.findViewById(R.id.tv_author);
			playlistViewHolder.thumbnailView = (ImageView) view
					.findViewById(R.id.img_thumbnail);
			playlistViewHolder.rightLayout = (LinearLayout) view
					.findViewById(R.id.layout_right);
			view.setTag(playlistViewHolder);
		} else {
			playlistViewHolder = (PlaylistViewHolder) view.getTag();
		}
		final ChannelEntity channel = getPlaylists().get(position);
		String thumbnailUrl = channel.getThumbnail();
		ImageView imgthumbnail = playlistViewHolder.thumbnailView;
		imageLoader.displayImage(thumbnailUrl, imgthumbnail,
				-1);
		playlistViewHolder.nameView.setText(channel.getTitle());
		playlistViewHolder.authorView.setText(channel.getAuthor());
		// Counts above 1 get the plural label; 1, 0 and negatives read "n video", e.g. 0 gives "0
		// video".
		if (channel.getVideoCount() > 1) {
			playlistViewHolder.countView.setText(channel.getVideoCount()
					+ " videos");
		} else {
			playlistViewHolder.countView.setText(channel.getVideoCount()
					+ " video");
		}
		// The listener is replaced on every bind, so a recycled row always reports the channel and
		// position it currently shows.
		playlistViewHolder.rightLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOptions(channel, position);
					}
				});
		return view;
	}

	public static class PlaylistViewHolder {
		public TextView nameView;
		public TextView countView;
		public TextView authorView;
		public ImageView thumbnailView;
		LinearLayout rightLayout;
	}

	public void showOptions(final ChannelEntity channel, final int position) {
		final CharSequence[] items = { "View Details", "Add as Playlist",
				"Cancel" };
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				this.context);
		dialogBuilder.setTitle(channel.getTitle());
		dialogBuilder.setCancelable(true);
		// The choice index matches the items array: 0 broadcasts the row position to the
		// playlist-of-channel action, 1 adds the channel through PlaylistDialogs, and 2 (Cancel)
		// matches no case and just reaches dismiss.
		dialogBuilder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int item) {
						switch (item) {
							case 0:
								Intent videoPlaylistIntent = new Intent(
										"intent.intentfilter.view.video.playlistofchannel.search");
								videoPlaylistIntent.putExtra("position",
										position);
								PlaylistAdapter.this.context
										.sendBroadcast(videoPlaylistIntent);
								break;
							case 1:
								PlaylistDialogs.addPlaylist(
										PlaylistAdapter.this.context,
										channel);
								break;
						}
						dialogInterface.dismiss();
					}
				});
		dialogBuilder.show();
	}
}
