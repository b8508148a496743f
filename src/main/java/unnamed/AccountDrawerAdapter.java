/*
 * Supplies the six rows of an account navigation drawer, picking signed-in or signed-out titles
 * and icons by asking AppPreferences whether an account is connected. BaseDrawerAdapter's getView
 * inflates the row layout and calls createViewHolder, initViews and bindData here. Because of
 * that, each row bind re-reads the connection state, so a login or logout shows on the next
 * redraw. In the signed-in set, the last row shows the stored email in place of the arrow.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;

public class AccountDrawerAdapter extends BaseDrawerAdapter {

	private Context context;
	private AppPreferences accountStore;
	
	public AccountDrawerAdapter(Context context) {
		this.context = context;
		this.accountStore = new AppPreferences(context);
	}

    /**
     * Both title arrays hold six entries, and index i here lines up with index i in the other
     * title array and in both icon arrays; only the final entry differs.
     */
    public  String[] loggedOutTitles = {"What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions", "Login with Youtube"};
    public  String[] loggedInTitles  = {"What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions", "Logout"};
    
    /**
     * Icons pair with titles by index; the signed-in set ends with the sign-out drawable (Logout)
     * and the signed-out with the sign-in one (Login).
     */
    public  Integer[] loggedOutIcons = {R.drawable.ic_account_what_to_watch, R.drawable.ic_account_uploads, R.drawable.ic_account_likes, R.drawable.ic_account_playlists, R.drawable.ic_account_subscriptions, R.drawable.ic_account_signin};
    public  Integer[] loggedInIcons  = {R.drawable.ic_account_what_to_watch, R.drawable.ic_account_uploads, R.drawable.ic_account_likes, R.drawable.ic_account_playlists, R.drawable.ic_account_subscriptions, R.drawable.ic_account_signout};

	@Override
	public int getCount() {
		// The count comes from the signed-in array alone, which works only while both title arrays
		// have the same length of 6.
		return loggedInTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem answers with the title for the current state, so position 5 yields "Logout" or
		// "Login with Youtube".
		if (accountStore != null && accountStore.isConnected()) {
			return loggedInTitles[position];
		} else {
			return loggedOutTitles[position];
		}
	}

	@Override
	public long getItemId(int position) {
		// Rows are fixed, so the position itself serves as the stable id.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.youtube_drawer_list_item;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new AccountViewHolder();
	}

	/**
	 * Caches the four view lookups of one row, so recycled rows skip findViewById.
	 */
	class AccountViewHolder implements ViewHolder {

		TextView titleView;
		TextView emailView;
		ImageView thumbView;
		RelativeLayout arrowLayout;

		private AccountViewHolder() {
		}

		@Override
		public void initViews(View parent) {
			titleView = (TextView) parent.findViewById(R.id.tvTitle);
			emailView = (TextView) parent.findViewById(R.id.tvEmail);
			thumbView = (ImageView) parent.findViewById(R.id.imageThumb);

			arrowLayout = (RelativeLayout) parent.findViewById(R.id.layoutArrow);
		}

		@Override
		public void bindData(int position) {
			// This relies on accountStore having been set in the outer constructor.
			if (accountStore.isConnected()) {
				titleView.setText(loggedInTitles[position]);
				thumbView.setImageResource(loggedInIcons[position]);

				// The logout row is recognised by its title text, so renaming that string in
				// loggedInTitles would stop the email from showing.
				if (loggedInTitles[position].equals("Logout")) {
					arrowLayout.setVisibility(View.GONE);

					emailView.setVisibility(View.VISIBLE);
					emailView.setText("" + AppUtils.stripGmail(accountStore.getEmail()));
				} else {
					arrowLayout.setVisibility(View.VISIBLE);
					emailView.setVisibility(View.GONE);
					// The text is cleared and hidden so that a recycled logout row does not keep
					// its email on another row.
					emailView.setText("");
				}
			} else {
				// The arrow is shown again, as a recycled logout view has it hidden.
				arrowLayout.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.GONE);
				titleView.setText(loggedOutTitles[position]);
				thumbView.setImageResource(loggedOutIcons[position]);
			}
		}
	}

	
}
