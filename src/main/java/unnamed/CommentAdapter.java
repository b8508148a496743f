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

/**
 * Comment list adapter. As in ChannelAdapter, items are kept in a separate list, so getCount is
 * overridden.
 */
public class CommentAdapter extends ArrayAdapter<YoutubeComment>
{
    private Context context;
    private List<YoutubeComment> comments;
    ImageLoader imageLoader;

    /**
     * comments is stored by reference and must not be null before the first getCount call.
     */
    public CommentAdapter(Context context, List<YoutubeComment> comments)
    {
        super(context, R.layout.item_comment);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.comments = comments;
    }

    @Override
    public int getCount()
    {
        return getComments().size();
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View reuseAbleView, ViewGroup viewGroup)
    {
        CommentViewHolder localCommentViewHolder;
        if (reuseAbleView == null)
        {
            localCommentViewHolder = new CommentViewHolder();
            // "layout_inflater" equals Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
            reuseAbleView = layoutInflater.inflate(R.layout.item_comment, null);
            localCommentViewHolder.iconView = ((ImageView)reuseAbleView.findViewById(R.id.ivIcon));
            localCommentViewHolder.commentView = ((TextView)reuseAbleView.findViewById(R.id.tvComment));
            localCommentViewHolder.nameView = ((TextView)reuseAbleView.findViewById(R.id.tvName));
            reuseAbleView.setTag(localCommentViewHolder);
        }
        else
        {
            localCommentViewHolder = (CommentViewHolder)reuseAbleView.getTag();
        }
        final YoutubeComment comment = getComments().get(i);
        ImageView imgThumbnail = localCommentViewHolder.iconView;
        // The comment id is passed to the image loader as the icon source, so the icon depends on
        // what getAuthorImageUrl holds.
        String commentId = comment.getAuthorImageUrl();
        imageLoader.displayImage(commentId, imgThumbnail, -1);

        localCommentViewHolder.commentView.setText(comment.getComment());
        localCommentViewHolder.nameView.setText(comment.getUserName());
        return reuseAbleView;
    }

    public List<YoutubeComment> getComments()
    {
        return this.comments;
    }

    public void setComments(List<YoutubeComment> paramList)
    {
        this.comments = paramList;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list given earlier, then refreshes; comments must be a mutable list.
     */
    public void addComments(List<YoutubeComment> comments2)
    {
        Iterator localIterator = comments2.iterator();
        while (localIterator.hasNext())
        {
            YoutubeComment localYoutubeComment = (YoutubeComment)localIterator.next();
            this.comments.add(localYoutubeComment);
        }
        notifyDataSetChanged();
    }

    class CommentViewHolder
    {
        ImageView iconView;
        TextView commentView;
        TextView nameView;

        private CommentViewHolder() {}
    }
}
