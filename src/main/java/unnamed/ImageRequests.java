package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.ReferenceQueue;

/**
 * Loads images into views: with(context).load(url).placeholder(id).error(id).into(view). The
 * placeholder shows at once, the image replaces it when loaded, and the error drawable shows when
 * the load fails. The work is ImageLoader's: its memory cache, its file cache and download, its
 * worker threads and its record of the latest URL asked for each view, so a recycled row never
 * gets an older image.
 */
public class ImageRequests {

	public enum Priority {
		LOW, NORMAL, HIGH
	}

	public enum LoadedFrom {
		MEMORY, DISK, NETWORK
	}

	private static ImageRequests singleton;

	final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
	private final ImageLoader loader;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageRequests(Context context) {
		loader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * The context is used only on the first call, and only its application context is kept.
	 */
	public static synchronized ImageRequests with(Context context) {
		if (singleton == null) {
			singleton = new ImageRequests(context);
		}
		return singleton;
	}

	public Request load(String url) {
		return new Request(this, url);
	}

	void submit(final Request request, final ImageView view) {
		final String url = request.uri.toString();
		// The URL is recorded before any loading, so a result for an older URL that arrives later
		// is dropped.
		loader.imageViews.put(view, url);
		Bitmap cached = loader.memoryCache.get(url);
		// A memory hit is shown at once, without the placeholder or a worker thread.
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (request.placeholderResId != 0) {
			view.setImageResource(request.placeholderResId);
		}
		loader.executor.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on an ImageLoader worker thread. The view is touched only on the main
				// thread through mainHandler.
				final Bitmap bitmap = loader.getBitmap(url);
				if (bitmap != null) {
					loader.memoryCache.put(url, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view has been given another URL since this load started, so this
						// result is dropped.
						if (!url.equals(loader.imageViews.get(view))) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else if (request.errorResId != 0) {
							view.setImageResource(request.errorResId);
						}
					}
				});
			}
		});
	}
}
