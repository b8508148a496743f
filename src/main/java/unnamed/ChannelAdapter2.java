/*
 * Binds a list of ChannelEntity rows into a ListView, one inflated item_listview_channel view per
 * row, and gives each row an options dialog. The adapter keeps its own list rather than
 * ArrayAdapter's storage, so getCount, getItem and getView all read getChannels(). setChannels and
 * addChannels replace or grow that list and call notifyDataSetChanged so the list redraws. Tapping
 * a row's right-hand area opens showOptions, which either calls PlaylistDialogs directly or
 * broadcasts the row position for another component to act on.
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

import java.util.ArrayList;

/**
 * The superclass is given no items, so every count and lookup goes through the channels field,
 * which stays null until setChannels runs.
 */
public class ChannelAdapter2 extends ArrayAdapter {
	private ArrayList<ChannelEntity> channels;
	private int selected = -1;
	private String query = "";
	private Context context;
	ImageLoader imageLoader;

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	public ChannelAdapter2(Context context) {
		super(context, R.layout.item_listview_channel);
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView can be attached before setChannels is
		// called.
		return getChannels() == null ? 0 : getChannels().size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * There is no bounds or null check, so position must be below getCount() and setChannels must
	 * already have supplied a list.
	 */
	public ChannelEntity getChannel(int position) {
		return getChannels().get(position);
	}

	public ArrayList<ChannelEntity> getChannels() {
		return channels;
	}

	/**
	 * The list is kept by reference, not copied, so a later addChannels appends into the caller's
	 * own list too.
	 */
	public void setChannels(ArrayList<ChannelEntity> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	/**
	 * Needs a non-null list from setChannels first, since it appends in place.
	 */
	public void addChannels(ArrayList<ChannelEntity> newChannels) {
		for (ChannelEntity channel : newChannels)
			channels.add(channel);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChannelViewHolder holder = null;
		// A recycled row already carries its ChannelViewHolder as its tag, so the findViewById
		// lookups run only once per inflated view.
		if (convertView == null) {
			holder = new ChannelViewHolder();
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.item_listview_channel, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.subscriberCount = (TextView) convertView.findViewById(R.id.tv_subscriber);
			holder.author = (TextView) convertView.findViewById(R.id.tv_author);
			holder.videoCount = (TextView) convertView.findViewById(R.id.tv_count_video);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
			convertView.setTag(holder);
		} else
			holder = (ChannelViewHolder) convertView.getTag();
		final ChannelEntity channel = getChannels().get(position);
		String url = channel.getThumbnail();
		ImageView imageView = holder.thumbnail;
		imageLoader.displayImage(url, imageView, -1);
		holder.name.setText(channel.getTitle());
		// TextUtils.isEmpty is true for both null and empty text, and in either case the title
		// stands in for the author.
		if (TextUtils.isEmpty(channel.getAuthor()))
			holder.author.setText(channel.getTitle());
		else
			holder.author.setText(channel.getAuthor());
		holder.subscriberCount.setText(TimeFormat.formatCount(channel.getSubscriberCount()) + " subscribers");
		// Only counts above 1 get the plural and formatCount; 0 or 1 show the raw number, so 0
		// becomes "0 video".
		if (channel.getVideoCount() > 1)
			holder.videoCount.setText(TimeFormat.formatCount(channel.getVideoCount()) + " videos");
		else
			holder.videoCount.setText(channel.getVideoCount() + " video");
		// The listener is set on every bind, not only at inflation, so a recycled row captures the
		// current channel and position rather than those of the row it last showed.
		holder.rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions(channel, position);
			}
		});
		return convertView;
	}

	public static class ChannelViewHolder {
		public TextView name, subscriberCount, author, videoCount;
		public ImageView thumbnail;
		LinearLayout rightLayout;
	}

	/**
	 * Dialog items map by index: 0 broadcasts a view request with a "position" extra, 1 asks
	 * PlaylistDialogs to add the channel, 2 broadcasts a removal with "position", and 3 (Cancel)
	 * falls to default; every choice then dismisses the dialog.
	 */
	public void showOptions(final ChannelEntity channel, final int position) {
		CharSequence[] names = { "View Details", "Add as Playlist", "Unsubscription", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(channel.getTitle());
		builder.setCancelable(true);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Only the index is sent, so whatever receives it has to resolve it against a
					// list in the same order as this adapter's.
					Intent intent = new Intent("intent.intentfilter.view.video.channelplaylist.youtube");
					intent.putExtra("position", position);
					context.sendBroadcast(intent);
					break;
				case 1:
					PlaylistDialogs.addPlaylist(context, channel);
					break;
				case 2:
					Intent intent2 = new Intent("action.fixbug.remove.subscription.account");
					intent2.putExtra("position", position);
					context.sendBroadcast(intent2);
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
