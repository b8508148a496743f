/*
 * Runs a subclass's doInBackground on this thread, then posts onPostExecute to the given
 * Activity's UI thread unless cancel was called. Cancel sets a volatile flag and interrupts, so
 * work already running in doInBackground still finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public abstract class ActivityTaskThread extends Thread {
	private volatile boolean cancelled = false;
	private Context activity;

	public ActivityTaskThread(Activity activity) {
		this.activity = activity;
		cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		if (!cancelled) {
			doInBackground();
		}

		if (!cancelled && activity != null) {
			((Activity) activity).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPostExecute();
				}
			});
		}
	}

	protected abstract void doInBackground();

	protected void onPostExecute() {

	}

	public void cancel() {
		cancelled = true;
		interrupt();
	}
}
