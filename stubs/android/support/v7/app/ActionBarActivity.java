// Stand-in for appcompat v7's ActionBarActivity: support-v4's FragmentActivity whose support action
// bar is the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		// Never null here; AppCompat's returns null when the window has no action bar.
		return new ActionBar(getActionBar());
	}
}
