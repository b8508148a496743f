/*
 * Serves requests for URIs with the file scheme whose first path segment is android_asset. It
 * opens the matching entry from the app's AssetManager and reports the image as loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
  private static final int ASSET_PREFIX_LENGTH =
      "file:///android_asset/".length();

  private final AssetManager assets;

  public AssetRequestHandler(Context context) {
    assets = context.getAssets();
  }

  @Override public boolean canHandle(Request data) {
    Uri uri = data.uri;
    return "file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0));
  }

  @Override public Result load(Request request, int networkPolicy) throws IOException {
    InputStream inputStream = assets.open(getAssetPath(request));
    return new Result(inputStream, ImageRequests.LoadedFrom.DISK);
  }

  static String getAssetPath(Request request) {
    return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
  }
}
