package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the image of a Request from one kind of source, e.g. AssetRequestHandler from the app's
 * assets.
 */
public abstract class RequestHandler {

	/**
	 * The image's bytes and where they came from.
	 */
	public static class Result {
		final InputStream stream;
		final ImageRequests.LoadedFrom loadedFrom;

		public Result(InputStream stream, ImageRequests.LoadedFrom loadedFrom) {
			this.stream = stream;
			this.loadedFrom = loadedFrom;
		}
	}

	/**
	 * Tells whether this handler reads the request's kind of source.
	 */
	public abstract boolean canHandle(Request data);

	/**
	 * networkPolicy is passed through as given; the bytes come back in Result.stream.
	 */
	public abstract Result load(Request request, int networkPolicy) throws IOException;
}
