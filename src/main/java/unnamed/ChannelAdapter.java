/*
 * Shows a list of ChannelEntity rows, each with a thumbnail, title, author, subscriber count and
 * video count, and opens an options dialog from a row's right-hand area. The adapter keeps the
 * list it is given rather than a copy, so addChannels appends to the caller's list, and getCount,
 * getItem and getView all read that same list. Choosing an option either broadcasts the row
 * position or passes the channel to PlaylistDialogs.addPlaylist.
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

public class ChannelAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<ChannelEntity> channels;
    private int selectedPosition = -1;
    private String filterText = "";
    ImageLoader imageLoader;

    /**
     * Overridden because the superclass was built without its own item list, so its own getItem
     * would not see channels.
     */
    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public ChannelAdapter(Context context, ArrayList<ChannelEntity> channels) {
        super(context, R.layout.item_listview_channel);
        this.context = context;
        setChannels(channels);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return getChannels().size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public ChannelEntity getChannel(int i) {
        return getChannels().get(i);
    }

    public ArrayList<ChannelEntity> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelEntity> channels) {
        // The list must not be null, because getCount calls size() on it; notifyDataSetChanged
        // redraws the rows from the new list.
        this.channels = channels;
        notifyDataSetChanged();
    }

    public void addChannels(ArrayList<ChannelEntity> newChannels) {
        // Appends items one by one to the held list, which is the caller's own list object; the
        // single notify after the loop redraws once for the whole batch.
        for (ChannelEntity channel : newChannels) {
            channels.add(channel);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ChannelViewHolder holder;
        // recycling views
        if (view == null) {
            // A new row inflates the layout once and caches its child views in a holder stored as
            // the view tag, so recycled rows skip the findViewById calls.
            holder = new ChannelViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.item_listview_channel, null);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.subscriberText = (TextView) view.findViewById(R.id.tv_subscriber);
            holder.authorText = (TextView) view.findViewById(R.id.tv_author);
            holder.videoCountText = (TextView) view.findViewById(R.id.tv_count_video);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            holder.rightLayout = (LinearLayout) view.findViewById(R.id.layout_right);
            view.setTag(holder);
        } else {
            holder = (ChannelViewHolder) view.getTag();
        }

        final ChannelEntity channel = getChannels().get(position);

        String curThumbnail = channel.getThumbnail();
        ImageView imgThumbnail = holder.thumbnail;
        imageLoader.displayImage(curThumbnail, imgThumbnail, -1);

        holder.nameText.setText(channel.getTitle());
        // An empty or null author falls back to the title, so the author line shows the channel
        // title instead.
        if (TextUtils.isEmpty(channel.getAuthor())) {
            holder.authorText.setText(channel.getTitle());
        } else {
            holder.authorText.setText(channel.getAuthor());
        }
        holder.subscriberText.setText(TimeFormat.formatCount(channel.getSubscriberCount()) + " subscribers");
        // Counts above 1 go through TimeFormat.formatCount with a plural label, while 0 and 1 are
        // printed raw with the singular label, giving "0 video" or "1 video".
        if (channel.getVideoCount() > 1) {
            holder.videoCountText.setText(TimeFormat.formatCount(channel.getVideoCount()) + " videos");
        } else {
            holder.videoCountText.setText(channel.getVideoCount() + " video");
        }

        // A new listener is set on every bind, so a recycled row's click uses this row's channel
        // and position and not those of the row it showed before.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptions(channel, position);
            }
        });
        return view;
    }

    public void showOptions(final ChannelEntity channel, final int position) {
        // The option order matters: indexes 0 and 1 are handled in the switch below, and 2
        // (Cancel) only dismisses the dialog.
        CharSequence options[] = new CharSequence[]{"View Details", "Add as Playlist", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(channel.getTitle());
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Only the position is sent in the broadcast, not the channel
                                // object itself.
                                Intent myIntent = new Intent("intent.intentfilter.view.video.channel.search");
                                myIntent.putExtra("position", position);
                                context.sendBroadcast(myIntent);
                                break;
                            case 1:
                                PlaylistDialogs.addPlaylist(context, channel);
                                break;
                        }
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    public static class ChannelViewHolder {
        LinearLayout rightLayout;
        public ImageView thumbnail;
        public TextView nameText;
        public TextView authorText;
        public TextView subscriberText;
        public TextView videoCountText;
    }
}
