/*
 * Handler holding its target weakly; getRef returns null once the target is garbage-collected.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> ref;

	public WeakHandler(T t) {
		super();
		this.ref = new WeakReference<T>(t);
	}

	public T getRef() {
		return ref.get();
	}
}
