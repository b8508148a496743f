package unnamed;

import android.net.Uri;
import android.widget.ImageView;

/**
 * One image load made by ImageRequests.load: the image's address, its priority and the drawables
 * to show while it loads and when it fails.
 */
public class Request {

	private final ImageRequests requests;
	final Uri uri;
	/**
	 * NORMAL unless changed; the resource ids stay 0 until placeholder() or error() sets them.
	 */
	ImageRequests.Priority priority = ImageRequests.Priority.NORMAL;
	int placeholderResId;
	int errorResId;

	Request(ImageRequests requests, String url) {
		this.requests = requests;
		this.uri = Uri.parse(url);
	}

	public Request placeholder(int resId) {
		placeholderResId = resId;
		return this;
	}

	public Request error(int resId) {
		errorResId = resId;
		return this;
	}

	/**
	 * Nothing is loaded until into() hands the request to ImageRequests.
	 */
	public void into(ImageView view) {
		requests.submit(this, view);
	}
}
