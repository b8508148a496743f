/*
 * Adds fragments to one container of a FragmentActivity with slide animations and pops its back
 * stack, all through the support FragmentManager taken at construction, so every call acts on that
 * activity's fragments.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.teltator.tools.allmusicvideo.R;

public class FragmentTransactionHelper {

	private static String TAG = "FragmentTransactionHelper";

	private FragmentActivity activity;
	private FragmentManager fragmentManager;
	private int containerId;

	public FragmentTransactionHelper(FragmentActivity activity,
			int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	public void addFragment(Fragment fragment, boolean isStack) {
		if (activity.getSupportFragmentManager() != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Argument order is enter, exit, pop enter, pop exit.
			transaction.setCustomAnimations(
					R.anim.slide_in_from_right, //enter
					R.anim.stack_push, //exit
					R.anim.stack_pop, //pop enter
					R.anim.slide_out_to_right); //pop exit
			if (isStack) {
				// With isStack the add joins the back stack, so Back or popBackStack removes the
				// fragment again; without it the fragment stays until removed another way.
				transaction.add(containerId, fragment).addToBackStack(null)
						.commit();
			} else {
				Log.i(TAG, "addFragmentToView - not stack");
				transaction.add(containerId, fragment).commit();
			}
		}
	}

	public void popBackStack() {
		// Popping only when an entry exists avoids a call on an empty back stack; popBackStack is
		// queued and runs later.
		if (activity.getSupportFragmentManager() != null
				&& fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
	}
}
