/*
 * Holds one pending image request with its target, memory and network policies, retry count, error
 * drawable, cache key and tag, and leaves the completion and error handling to subclasses. The
 * target is held weakly through a TargetReference registered on the picasso field's
 * referenceQueue. When the target is collected, the reference that shows up on that queue still
 * points back to its action.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class RequestAction<T> {
	final ImageRequests			picasso;
	final Request					request;
	final WeakReference<T>			target;
	final int						memoryPolicy;
	final int						networkPolicy;
	final int						retryCount;
	final Drawable					errorDrawable;
	final String					key;
	final Object					tag;
	boolean							cancelled;
	boolean							aborted;
	final boolean skipMemoryCache;

	RequestAction(ImageRequests picasso, T target, Request request, int memoryPolicy, int networkPolicy, int retryCount, Drawable errorDrawable, String key, Object tag, boolean skipMemoryCache) {
		this.picasso = picasso;
		this.request = request;
		this.target = target == null ? null : new TargetReference<T>(this, target, picasso.referenceQueue);
		this.memoryPolicy = memoryPolicy;
		this.networkPolicy = networkPolicy;
		this.skipMemoryCache = skipMemoryCache;
		this.retryCount = retryCount;
		this.errorDrawable = errorDrawable;
		this.key = key;
		// Falls back to the action itself, so every action has a non-null tag.
		this.tag = (tag != null ? tag : this);
	}

	void cancel() {
		cancelled = true;
	}

	Request getRequest() {
		return request;
	}
	
	T getTarget() {
		// Returns null both when no target was given and when the weakly held target has been
		// collected.
		return target == null ? null : target.get();
	}

	String getKey() {
		return key;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isAborted() {
		return aborted;
	}

	int getMemoryPolicy() {
		return memoryPolicy;
	}

	int getNetworkPolicy() {
		return networkPolicy;
	}

	ImageRequests getPicasso() {
		return picasso;
	}

	ImageRequests.Priority getPriority() {
		return request.priority;
	}

	Object getTag() {
		return tag;
	}

	abstract void complete(Bitmap result, ImageRequests.LoadedFrom from);

	abstract void error();

	static class TargetReference<M> extends WeakReference<M> {
		final RequestAction action;

		public TargetReference(RequestAction action, M target, ReferenceQueue<? super M> queue) {
			super(target, queue);
			this.action = action;
		}
	}
}
