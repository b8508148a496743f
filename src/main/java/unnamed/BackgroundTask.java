package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Convenience class which represents a background task or job.
 */
public abstract class BackgroundTask extends Thread {

	private Context activity;
	private volatile boolean cancelled = false;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
		cancelled = false;
	}

	/**
	 * Runs the task on this thread, then posts onPostExecute to the UI thread unless cancelled.
	 */
	@Override
	public void run() {
		super.run();

		// Cancel is a flag, so work already started in doInBackground still finishes; only the
		// callback is skipped.
		if (!cancelled) {
			doInBackground();
		}

		// The cast requires an Activity; the check also fails if cancel arrives after
		// doInBackground.
		if (!cancelled && activity != null) {
			((Activity)activity).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPostExecute();		
				}
			});
		}
	}

	/**
	 * Override this method to provide the implementation of your task.
	 */
	protected abstract void doInBackground();

	/**
	 * Override this method in order to do UI stuff after your task completes.
	 */
	protected void onPostExecute() {
		// do nothing in post task by default
	}
	
	public void cancel() {
		cancelled = true;
		// Interrupt wakes blocking sleeps or waits in the task; code that ignores it keeps
		// running.
		this.interrupt();
	}

}
