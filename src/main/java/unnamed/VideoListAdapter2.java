/*
 * Shows VideoEntity rows with thumbnail, title, channel, view count, duration and age, highlights
 * one selected row, and opens one of two option menus per row. Each bind looks the video up in
 * FavoriteStore and, depending on the AppPreferences player mode and isDown flag, either copies
 * the stored cache path and state onto the in-memory VideoEntity or clears them. The row's click
 * handler then reads those copied fields to choose between the plain and the cached menu, so
 * getView must run before the click. Menu choices either call PlaylistDialogs and AppUtils
 * directly or send broadcasts with the video attached.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class VideoListAdapter2 extends ArrayAdapter<VideoEntity> {

	ImageLoader imageLoader;
	private FavoriteStore database;
	AppPreferences settings;
	private Context context;
	private ArrayList<VideoEntity> videos;
	/**
	 * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	/**
	 * The superclass gets the layout id but no objects; item count and lookups come from the
	 * videos field through the overrides below.
	 */
	public VideoListAdapter2(Context context, ArrayList<VideoEntity> videos) {
		super(context, R.layout.item_listview_video);
		this.context = context;
		this.setVideos(videos);
		imageLoader = new ImageLoader(context);
		settings = new AppPreferences(context);
		database = new FavoriteStore(context);
	}

	@Override
	public int getCount() {
		return getVideos().size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		VideoViewHolder videoViewHolder;
		// Nine child views are looked up once per inflated row and stored on the tag; recycled
		// rows skip the findViewById calls.
		if (view == null) {
			videoViewHolder = new VideoViewHolder();
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_listview_video,
					null);
			videoViewHolder.rootLayout = (LinearLayout) view
					.findViewById(R.id.root_items);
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
			videoViewHolder = (VideoViewHolder) view.getTag();
		}
		final VideoEntity video = getVideos()
				.get(position);
		String thumbnailUrl = video.getThumbnailUrl();
		ImageView imgthumbnail = videoViewHolder.thumbnailView;
		// Player mode below 2 loads with ImageLoader; mode 2 and above uses the ImageRequests
		// chain, which shows the thumb background shape while loading and on error.
		if (settings.getEnablePlayer() < 2) {
			imageLoader.displayImage(thumbnailUrl, imgthumbnail,
					-1);
		} else {
			ImageRequests
					.with(context)
					.load(thumbnailUrl)
					.placeholder(R.drawable.shape_thumb_background)
					.error(R.drawable.shape_thumb_background)
					.into(imgthumbnail);
		}
		videoViewHolder.nameView.setText(video.getTitle());
		videoViewHolder.authorView.setText(video.getChannelTitle());
		videoViewHolder.viewCountView.setText(TimeFormat.formatCount(video.getViewCount())
				+ "");
        videoViewHolder.durationView.setText(TimeFormat.formatSeconds(video.getDuration())
                + "");
		videoViewHolder.dateView.setText(AppUtils.timeAgo(video.getPublishedAt()));
		// Both branches set the text and background colour because a recycled row may still carry
		// the highlight from the position it showed before.
		if (selectedPosition == position) {
			videoViewHolder.nameView.setTextColor(this.context.getResources()
					.getColor(R.color.color_selected));
			videoViewHolder.rootLayout.setBackgroundColor(this.context
					.getResources().getColor(R.color.highlight_listview));
		} else {
			videoViewHolder.nameView.setTextColor(this.context.getResources()
					.getColor(R.color.color_text));
			videoViewHolder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		// Fetched on every bind, so store changes show when the row is next drawn. In the test
		// below, the id comparison means only a record for this same video drives the badge. For
		// example, player mode 2, isDown 1 and stored state 1 show the badge and copy the path and
		// state, while player mode 0 clears both even if a cached copy is stored.
		final VideoEntity stored = database.getVideo(video
				.getVideoId());
		// Show the cache badge only for a stored cached copy while caching is enabled
		if (stored.getVideoId().equals(video.getVideoId()) && stored.getCacheState() > 0 && (settings.getEnablePlayer() == 1 || settings.getEnablePlayer() ==2) && settings.getIsDown() == 1) {
			videoViewHolder.cacheView.setVisibility(View.VISIBLE);
			video.setCachePath(stored.getCachePath());
			video.setCacheState(stored.getCacheState());
		}
		else {
			// Clearing the fields makes the click handler below pick the plain menu, since both
			// cached branches need a positive cache state.
			video.setCachePath("");
			video.setCacheState(0);
			videoViewHolder.cacheView.setVisibility(View.GONE);
		}
		videoViewHolder.rightLayout
				.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Mode 1 opens the cached menu only for cache state
										// exactly 1, and mode 2 for any positive state; e.g. mode
										// 1 with state 2 shows the badge yet opens showOptions.
										if (video.getCacheState() == 1 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1)
										{
											showCachedOptions(video, position);
										}
										else if(video.getCacheState() > 0 && settings.getEnablePlayer() == 2 && settings.getIsDown() == 1)
										{
											showCachedOptions(video, position);
										}else{
											showOptions(video, position);
										}
									}
								});

		return view;
	}

	public ArrayList<VideoEntity> getVideos() {
		return videos;
	}

	/**
	 * Keeps the caller's list object itself and redraws immediately.
	 */
	public void setVideos(ArrayList<VideoEntity> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Any previously highlighted row loses its colours on the redraw, because getView compares
	 * every row with this single index; passing -1 clears the highlight.
	 */
	public void setSelectedPosition(int position, String color) {
		// Update the selected position and refresh the view
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public static class VideoViewHolder {
		public TextView nameView;
		public TextView authorView;
		public TextView cacheView;
        public TextView durationView;
		public TextView dateView;
		public TextView viewCountView;
		public ImageView thumbnailView;
		LinearLayout rightLayout;
		public LinearLayout rootLayout;
	}

	/**
	 * Copies the stored favourite flag onto the video before the dialog opens, so handlers pass it
	 * on. The switch indices must match the array order: 0 playlists, 1 account, 2 favourite
	 * toggle, 3 share, 4 app page, and 5 Cancel only dismisses.
	 */
	public void showOptions(final VideoEntity video, final int position) {
		int bookmark = database.getVideo(video
				.getVideoId()).getKeyBookmark();
		video.setKeyBookmark(bookmark);
		String[] items = new String[6];
		items[0] = "Add to Playlists";
		items[1] = "Add to Youtube Account";
		// The label reflects the store at the moment the menu opens; index 2 calls toggleBookmark
		// either way.
		if (database.isBookmarked(video.getVideoId()))
			items[2] = "Remove from Favorite";
		else
			items[2] = "Add to Favorite";
		items[3] = "Share Video";
		items[4] = "Download Ringtone";
		items[5] = "Cancel";
		// Wrapping the context in the Holo Light dialog theme styles the menu apart from the
		// hosting context's theme.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
		dialogBuilder.setTitle(PlaylistDialogs.truncate(video
				.getTitle()));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int item) {
						switch (item) {
						case 0:
                            PlaylistDialogs.showAddToPlaylistDialog(context, video);
							break;
						case 1:
                            // The whole VideoEntity travels as the videoObject extra; whichever
                            // receiver listens for this action does the work.
                            Intent addToAccount = new Intent("action.fixbug.add.video.account");
                            addToAccount.putExtra("videoObject", video);
                            context.sendBroadcast(addToAccount);
                            break;
						case 2:
							PlaylistDialogs.toggleBookmark(context, video);
							break;
						case 3:
                            AppUtils.shareVideo(context, video);
							break;
						case 4:
                            AppUtils.openAppPage(context);
							break;
						}
						dialogInterface.dismiss();
					}
				});
		// The dialog is created first because getWindow needs a built dialog, and the window type
		// must be set before show adds the window.
		AlertDialog dialog = dialogBuilder.create();
		dialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

    /**
     * Same flow as showOptions, with a delete entry inserted at index 3 so every later index
     * shifts by one: 4 shares, 5 calls openAppPage, and 6 Cancel only dismisses. The stored
     * bookmark flag is copied onto the video first for the same reason as in showOptions.
     */
    public void showCachedOptions(final VideoEntity video, final int position) {
        int bookmark = database.getVideo(video.getVideoId())
                .getKeyBookmark();
        video.setKeyBookmark(bookmark);
        String[] items = new String[7];
        items[0] = "Add to Playlists";
        items[1] = "Add to Youtube Account";
        if (database.isBookmarked(video.getVideoId()))
            items[2] = "Remove from Favorite";
        else
            items[2] = "Add to Favorite";
        // When reached from the row button, isDown was 1 at click time, so the "Delete cached
        // file" label is the one shown there; the other label appears only for direct callers
        // while isDown is 0.
        if(settings.getIsDown() == 0)
            items[3] = "Delete on memory";
        else
            items[3] = "Delete cached file";
        items[4] = "Share";
        items[5] = "Download Ringtone";
        items[6] = "Cancel";
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setTitle(PlaylistDialogs.truncate(video.getTitle()));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int item) {
                        switch (item) {
                            case 0:
                                PlaylistDialogs.showAddToPlaylistDialog(context,video);
                                break;
                            case 1:
                                Intent addToAccount = new Intent("action.fixbug.add.video.account");
                                addToAccount.putExtra("videoObject", video);
                                context.sendBroadcast(addToAccount);
                                break;
                            case 2:
                                PlaylistDialogs.toggleBookmark(context, video);
                                break;
                            case 3:
                                // The remove action carries a list under listRemove, so the single
                                // video is wrapped in a one-element list.
                                ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
                                list.add(video);
                                Intent intent = new Intent(
                                        "intent.intentfilter.remove.file");
                                intent.putParcelableArrayListExtra("listRemove",
                                        list);
                                context.sendBroadcast(intent);
                                break;
                            case 4:
                                AppUtils.shareVideo(context, video);
                                break;
                            case 5:
                                AppUtils.openAppPage(context);
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

}
