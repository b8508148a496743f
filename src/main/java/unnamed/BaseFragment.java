/*
 * Base for fragments that supply a layout ID and a setup hook: onCreateView inflates that layout
 * and passes it to setupViews, calling onPreCreate first only when a saved-state bundle exists,
 * and onAttach stores the host activity for subclasses.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class BaseFragment extends Fragment {

	protected Activity activity;

	protected void onPreCreate(Bundle bundle) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		if (bundle != null) {
			onPreCreate(bundle);
		}
		View view = inflater.inflate(getLayoutId(), container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	abstract protected int getLayoutId();

	abstract protected void setupViews(View v);
}
