/*
 * Implements row recycling for drawer list adapters: subclasses supply the context, the row layout
 * and a holder factory. getView inflates and initialises a holder only when no recycled view is
 * passed, and stores the holder in the view's tag. Every call then binds the position through that
 * holder.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseDrawerAdapter extends BaseAdapter {

	protected abstract Context getContext();
	protected abstract int getLayoutResId();
	protected abstract ViewHolder createViewHolder();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
			holder = createViewHolder();
			holder.initViews(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled view must be one this adapter created, or its tag will not be a
			// ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.bindData(position);
		return convertView;
	}

	public interface ViewHolder {

		void initViews(View parent);
		void bindData(int position);
	}
}
