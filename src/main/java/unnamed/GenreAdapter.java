/*
 * Binds a list of GenreItem objects to rows that show a name and an image; the list can be absent
 * until setGenres supplies one. Rows are recycled through a holder kept in the view tag, and
 * images are loaded through ImageLoader.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;

import java.util.ArrayList;

public class GenreAdapter extends BaseAdapter
{
    ArrayList<GenreItem> genres;
    private Context context;
    private ImageLoader imageLoader;

    public GenreAdapter(Context context)
    {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount()
    {
        // Returns 0 while genres is null, so an adapter attached before setGenres shows no rows
        // instead of failing.
        return getGenres() == null ? 0 : getGenres().size();
    }

    public GenreItem getGenre(int position)
    {
        // Unlike getCount, this does not check for a null list, so setGenres must have been called
        // first.
        return getGenres().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getGenre(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup){
        GenreViewHolder holder;
        // recycling views
        if (view == null){
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.item_genres, null);
            holder = new GenreViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.txt_name);
            holder.thumbnail = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        }
        else
        {
            holder = (GenreViewHolder) view.getTag();
        }

        final GenreItem genre = getGenres().get(position);

        holder.nameText.setText(genre.getName());
        imageLoader.displayImage(genre.getImageUrl(),holder.thumbnail,-1);
        return view;
    }

    public ArrayList<GenreItem> getGenres()
    {
        return this.genres;
    }

    public void setGenres(ArrayList<GenreItem> genres)
    {
        // Keeps the given list itself and redraws; later changes to that list appear only after
        // another notify.
        this.genres = genres;
        notifyDataSetChanged();
    }

    public class GenreViewHolder
    {
        public TextView nameText;
        public ImageView thumbnail;
    }
}
