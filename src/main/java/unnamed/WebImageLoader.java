/*
 * Downloads one image over HTTP with Apache HttpClient and decodes it into a Bitmap. Any exception
 * is logged and yields null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebImageLoader {
	public static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;


	public static Bitmap downloadBitmap(String url) {
		Bitmap bitm = null;
		try {
			
			Log.e("urls asyncTask", url + "");   
			URL newurl = new URL(url);
			
			HttpGet httpRequest = new HttpGet(newurl.toURI());
            
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
			// The whole response body is buffered in memory before decoding.
			BufferedHttpEntity bufHttpEntity= new BufferedHttpEntity(entity);
			InputStream in = bufHttpEntity.getContent();
			Log.e("getImageFromWeb 1 = ", "getImageFromWeb1");  
			// decodeStream returns null when the body is not a decodable image, so that also
			// yields null.
			bitm= BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("getImageFromWeb 2 = ", "getImageFromWeb2");  
		}
		return bitm;
	}
	
	
}
