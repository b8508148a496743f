/*
 * Lists VideoEntity rows for playback and opens a per-row menu whose first choice broadcasts the
 * adapter's entire list together with the tapped position. It keeps its own list and looks each
 * video up in FavoriteStore during getView. Depending on AppPreferences, it copies or clears the
 * cache path and state on the VideoEntity, and the row click reads those fields to pick
 * showPlayOptions or showCachedPlayOptions. Thumbnails always load through ImageLoader, and no row
 * is highlighted.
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

public class VideoPlayAdapter extends ArrayAdapter<VideoEntity> {
	ImageLoader imageLoader;
	private FavoriteStore database;
	AppPreferences settings;
	private Context context;
	private ArrayList<VideoEntity> videos;

	/**
	 * ArrayAdapter gets only the layout id; the rows live in the videos field.
	 */
	public VideoPlayAdapter(Context context, ArrayList<VideoEntity> videos) {
		super(context, R.layout.item_listview_video);
		this.context = context;
		this.setVideos(videos);
		imageLoader = new ImageLoader(context);
		settings = new AppPreferences(context);
		database = new FavoriteStore(context);
	}

	@Override
	public int getCount() {
		// The null check lets the adapter report zero rows while no list is set, e.g. after
		// construction with a null list.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<VideoEntity> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoEntity> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Appends into the list already held, which is the same object the caller gave to setVideos;
	 * throws NullPointerException if no list has been set.
	 */
	public void addVideos(ArrayList<VideoEntity> videos) {
		for (VideoEntity item : videos) {
			this.videos.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		PlayVideoViewHolder videoViewHolder;
		// Inflation and the eight findViewById lookups happen once per new row; recycled rows
		// reuse the holder stored as the tag.
		if (view == null) {
			videoViewHolder = new PlayVideoViewHolder();
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_listview_video,
					null);
			videoViewHolder.nameView = (TextView) view
					.findViewById(R.id.tv_name);
			videoViewHolder.authorView = (TextView) view
					.findViewById(R.id.tv_author);
			videoViewHolder.viewCountView = (TextView) view
					.findViewById(R.id.tv_view_count);
			videoViewHolder.thumbnailView = (ImageView) view
					.findViewById(R.id.img_thumbnail);
			videoViewHolder.rightLayout = (LinearLayout) view
					.findViewById(R.id.layout_right);
			videoViewHolder.cacheView = (TextView) view
					.findViewById(R.id.tv_cache);
			videoViewHolder.dateView = (TextView) view
					.findViewById(R.id.tv_date);
			videoViewHolder.durationView = (TextView) view
					.findViewById(R.id.tv_duration);
			view.setTag(videoViewHolder);
		} else {
			videoViewHolder = (PlayVideoViewHolder) view.getTag();
		}
		// position comes from the list view and stays below getCount, which reads this same list.
		final VideoEntity video = getVideos().get(position);
		String thumbnailUrl = video.getThumbnailUrl();
		ImageView imgthumbnail = videoViewHolder.thumbnailView;
		imageLoader.displayImage(thumbnailUrl, imgthumbnail,
				-1);
		videoViewHolder.nameView.setText(video.getTitle());
		videoViewHolder.authorView.setText(video.getChannelTitle());
		videoViewHolder.viewCountView.setText(TimeFormat.formatCount(video.getViewCount())
				+ "");
		videoViewHolder.dateView.setText(AppUtils.timeAgo(video.getPublishedAt()));
		videoViewHolder.durationView.setText(TimeFormat
				.formatSeconds(video.getDuration()));
		// Read on every bind. For example, player mode 1, isDown 1 and a stored record for this id
		// with state 1 show the badge and copy the stored path. With isDown 0, both fields are
		// cleared and the click below then opens showPlayOptions.
		final VideoEntity stored = database.getVideo(video.getVideoId());
		// Show the cache badge only for a stored cached copy while caching is enabled
		if (stored.getVideoId().equals(video.getVideoId()) && stored.getCacheState() > 0 && (settings.getEnablePlayer() == 1 || settings.getEnablePlayer() == 2) && settings.getIsDown() == 1) {
			videoViewHolder.cacheView.setVisibility(View.VISIBLE);
			video.setCachePath(stored.getCachePath());
			video.setCacheState(stored.getCacheState());
		} else {
			video.setCachePath("");
			video.setCacheState(0);
			videoViewHolder.cacheView.setVisibility(View.GONE);
		}
		// Both cached branches need a positive cache state and isDown 1; they differ only in
		// player mode, 1 or 2, and open the same menu. Any other combination, such as mode 0 or a
		// cleared state, opens showPlayOptions.
		videoViewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (video.getCacheState() > 0 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
					showCachedPlayOptions(video, position);
				} else if (video.getCacheState() > 0 && settings.getEnablePlayer() == 2 && settings.getIsDown() == 1) {
					showCachedPlayOptions(video, position);
				} else {
					showPlayOptions(video, position);
				}
			}
		});
		return view;
	}

	public static class PlayVideoViewHolder {
		public TextView nameView;
		public TextView authorView;
		public TextView durationView;
		public TextView cacheView;
		public TextView dateView;
		public TextView viewCountView;
		public ImageView thumbnailView;
		LinearLayout rightLayout;
	}

	/**
	 * Copies the stored favourite flag onto the video so toggleBookmark receives it, then builds
	 * seven entries whose indices drive the switch: 0 play, 1 playlists, 2 account, 3 favourite
	 * toggle, 4 share, 5 openAppPage, and 6 Cancel only dismisses.
	 */
	public void showPlayOptions(final VideoEntity video, final int position) {
		int keyBookmark = database.getVideo(video
				.getVideoId()).getKeyBookmark();
		video.setKeyBookmark(keyBookmark);
		String[] addtoPlaylistString = new String[7];
		addtoPlaylistString[0] = "Play";
		addtoPlaylistString[1] = "Add to Playlists";
		addtoPlaylistString[2] = "Add to Youtube Account";
		if (database.isBookmarked(video.getVideoId()))
			addtoPlaylistString[3] = "Remove from Favorite";
		else
			addtoPlaylistString[3] = "Add to Favorite";
		addtoPlaylistString[4] = "Share";
		addtoPlaylistString[5] = "Download Ringtone";
		addtoPlaylistString[6] = "Cancel";
		final CharSequence[] items = addtoPlaylistString;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				switch (item) {
					case 0:
						// Sends the list the adapter currently holds plus the tapped position, so
						// the receiver can start at that index; e.g. tapping the third row sends
						// position 2 along with every row's video.
						Intent videoPlayIntent = new Intent(
								"intent.intentfilter.item.listview.clicked");
						ArrayList<VideoEntity> videos = getVideos();
						videoPlayIntent.putParcelableArrayListExtra("ListPlay",
								videos);
						videoPlayIntent.putExtra("position", position);
						context.sendBroadcast(videoPlayIntent);
						break;
					case 1:
						PlaylistDialogs.showAddToPlaylistDialog(context, video);
						break;
					case 2:
						Intent i = new Intent("action.fixbug.add.video.account");
						i.putExtra("videoObject", video);
						context.sendBroadcast(i);
						break;
					case 3:
						PlaylistDialogs.toggleBookmark(context, video);
						break;
					case 4:
						// Shares a YouTube watch link built from the video id as plain text,
						// through a system chooser titled with the send_to string.
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT,
								"https://www.youtube.com/watch?v="
										+ video.getVideoId());
						sendIntent.setType("text/plain");
						context.startActivity(Intent.createChooser(sendIntent,
								context.getResources().getText(R.string.send_to)));
						break;
					case 5:
						AppUtils.openAppPage(context);
						break;
				}
				dialogInterface.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Same as showPlayOptions with a delete entry inserted at index 4, so share moves to 5,
	 * openAppPage to 6 and Cancel to 7.
	 */
	public void showCachedPlayOptions(final VideoEntity video, final int position) {
		int keyBookmark = database.getVideo(video.getVideoId()).getKeyBookmark();
		video.setKeyBookmark(keyBookmark);
		String[] addtoPlaylistString = new String[8];
		addtoPlaylistString[0] = "Play";
		addtoPlaylistString[1] = "Add to Playlists";
		addtoPlaylistString[2] = "Add to Youtube Account";
		if (database.isBookmarked(video.getVideoId()))
			addtoPlaylistString[3] = "Remove from Favorite";
		else
			addtoPlaylistString[3] = "Add to Favorite";
		// From the row button, isDown is 1 when the menu opens, so the "Delete cached file" label
		// is the one shown there.
		if (settings.getIsDown() == 0)
			addtoPlaylistString[4] = "Delete on memory";
		else
			addtoPlaylistString[4] = "Delete cached file";
		addtoPlaylistString[5] = "Share";
		addtoPlaylistString[6] = "Download Ringtone";
		addtoPlaylistString[7] = "Cancel";
		final CharSequence[] items = addtoPlaylistString;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				switch (item) {
					case 0:
						Intent videoPlayIntent = new Intent(
								"intent.intentfilter.item.listview.clicked");
						ArrayList<VideoEntity> videos = getVideos();
						videoPlayIntent.putParcelableArrayListExtra("ListPlay",
								videos);
						videoPlayIntent.putExtra("position", position);
						context.sendBroadcast(videoPlayIntent);
						break;
					case 1:
						PlaylistDialogs.showAddToPlaylistDialog(context, video);
						break;
					case 2:
						Intent i = new Intent("action.fixbug.add.video.account");
						i.putExtra("videoObject", video);
						context.sendBroadcast(i);
						break;
					case 3:
						PlaylistDialogs.toggleBookmark(context, video);
						break;
					case 4:
						// Wrapped as a one-element list because the remove action carries a list
						// under listRemove.
						ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
						list.add(video);
						Intent intent = new Intent(
								"intent.intentfilter.remove.file");
						intent.putParcelableArrayListExtra("listRemove", list);
						context.sendBroadcast(intent);
						break;
					case 5:
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT,
								"https://www.youtube.com/watch?v="
										+ video.getVideoId());
						sendIntent.setType("text/plain");
						context.startActivity(Intent.createChooser(sendIntent,
								context.getResources().getText(R.string.send_to)));
						break;
					case 6:
						AppUtils.openAppPage(context);
						break;
				}
				dialogInterface.dismiss();
			}
		});
		dialogBuilder.show();
	}
}
