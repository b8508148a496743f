/*
 * Works like ActivityTaskThread but reports completion through a Handler. run calls
 * doInBackground, then, if not cancelled and a context was given, sends a message with status 1;
 * handleMessage calls onPostExecute only for that status. The Handler uses the no-argument
 * constructor, so it binds to the looper of the thread that constructs this object.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerTaskThread extends Thread {

	private volatile boolean cancelled = false;
	private Context context;

	public HandlerTaskThread(Context context) {
		this.context = context;
		cancelled = false;
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int status = data.getInt("status");

			if (status == 1) {
				onPostExecute();
			}
		};
	};
	/**
	 * Other status values are delivered but ignored by handleMessage.
	 */
	public void sendMessage(int status){
		Message msgObj = new Message();
		Bundle data = new Bundle();
		data.putInt("status", status);
		msgObj.setData(data);
		handler.sendMessage(msgObj);
	}

	@Override
	public void run() {
		super.run();
		if (!cancelled) {
			doInBackground();
		}

		if (!cancelled && context != null) {
			sendMessage(1);
		}
	}

	protected abstract void doInBackground();

	public void onPostExecute() {

	}

	public void cancel() {
		cancelled = true;
		interrupt();
	}
}
