/*
 * Binds a list of YoutubeComment objects to rows that show an icon, the comment text and the user
 * name, reusing recycled rows through a view holder kept in the view tag. The adapter keeps the
 * list it is given and not a copy, so addComments appends to the caller's list. Both setComments
 * and addComments trigger a redraw.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;

import java.util.Iterator;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<YoutubeComment>
{
    private Context context;
    private List<YoutubeComment> comments;
    ImageLoader imageLoader;

    public CommentAdapter(Context context, List<YoutubeComment> comments)
    {
        super(context, R.layout.item_comment);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.comments = comments;
    }

    /**
     * Reads the held list and not the superclass's own list, which stays empty because the
     * constructor passes no items; the held list must not be null.
     */
    @Override
    public int getCount()
    {
        return getComments().size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CommentViewHolder holder;
        // Inflation and the findViewById calls run only for a new row; recycled rows take the
        // cached holder from the tag.
        if (convertView == null)
        {
            holder = new CommentViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_comment, null);
            holder.iconView = ((ImageView)convertView.findViewById(R.id.ivIcon));
            holder.commentView = ((TextView)convertView.findViewById(R.id.tvComment));
            holder.nameView = ((TextView)convertView.findViewById(R.id.tvName));
            convertView.setTag(holder);
        }
        else
        {
            holder = (CommentViewHolder)convertView.getTag();
        }
        final YoutubeComment comment = getComments().get(position);
        ImageView imgThumbnail = holder.iconView;
        // The comment id is passed to the image loader as the icon source, so the icon depends on
        // what getAuthorImageUrl holds.
        String commentId = comment.getAuthorImageUrl();
        imageLoader.displayImage(commentId, imgThumbnail, -1);

        holder.commentView.setText(comment.getComment());
        holder.nameView.setText(comment.getUserName());
        return convertView;
    }

    public List<YoutubeComment> getComments()
    {
        return this.comments;
    }

    public void setComments(List<YoutubeComment> comments)
    {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void addComments(List<YoutubeComment> newComments)
    {
        // Adds the items in order to the end of the held list and notifies once after the loop.
        Iterator<YoutubeComment> iterator = newComments.iterator();
        while (iterator.hasNext())
        {
            YoutubeComment comment = iterator.next();
            this.comments.add(comment);
        }
        notifyDataSetChanged();
    }

    /**
     * A non-static inner holder whose fields are filled once per inflated row and reused on every
     * rebind.
     */
    class CommentViewHolder
    {
        ImageView iconView;
        TextView commentView;
        TextView nameView;

        private CommentViewHolder() {}
    }
}
