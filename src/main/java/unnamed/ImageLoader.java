/*
 * Loads images into ImageViews from a memory cache, a file cache or the network. displayImage runs
 * on the UI thread: a memory hit is shown at once; on a miss it shows a placeholder and queues a
 * task on a five-thread pool. That task reads or downloads the file, decodes it downsampled,
 * stores it in memory and posts it back to the activity's UI thread. The imageViews map records
 * the latest URL asked for each view. Every step checks that map, so a view rebound to another URL
 * never gets a stale image.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.teltator.tools.allmusicvideo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	
	MemoryCache memoryCache=new MemoryCache();
	FileCache fileCache;
	/**
	 * Weak keys let views that are collected drop out. The map is synchronized because pool
	 * threads read it while the UI thread writes it.
	 */
	Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executor;

	/**
	 * Shared field that is overwritten by each displayImage call. Each PhotoToLoad copies its
	 * value when it is created, so later calls do not change the placeholder of a task already
	 * queued.
	 */
	int defaultImageRes = 0;

	
	public ImageLoader(Context context){
		fileCache=new FileCache(context);
		executor=Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Types 0 to 3 share one thumbnail. Any other type leaves the previous value in place: type 7
	 * after type 5 still holds the avatar.
	 */
	public void setPlaceholder(int type){
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
			defaultImageRes = R.drawable.thumb_default;
			break;
		case 4:
			defaultImageRes = R.drawable.channels4_banner; 
			break;
		case 5:
			defaultImageRes = R.drawable.default_user_avatar;
			break;
		}
	}
	
	public void displayImage(String url, ImageView pImgV, int type){
		
		setPlaceholder(type);
		
		// Recorded before the cache lookup, so an older task still queued for this view sees a
		// different URL and drops its result.
		imageViews.put(pImgV, url); // synchronize theo duong dan image va image view
		Bitmap bitmap=memoryCache.get(url); // lay bitmap tu memory cache
		if(bitmap!=null)
			pImgV.setImageBitmap(bitmap);
		else
		{
			queuePhoto(url, pImgV);
				// The placeholder was already chosen by setPlaceholder above. A type outside 0 to
				// 5 clears the view instead.
				if(type >= 0 && type <= 5)
					pImgV.setImageResource(defaultImageRes);
			else
				pImgV.setImageBitmap(null);
		}
	}
		
	private void queuePhoto(String url, ImageView imageView)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		executor.submit(new PhotosLoader(p));
	}

	/**
	 * Tries the file cache first. On a miss it streams the download into that same file and
	 * decodes from the file, so both paths are downsampled the same way. On OutOfMemoryError it
	 * empties the memory cache; on any other failure it deletes the file. Either way it returns
	 * null.
	 */
	Bitmap getBitmap(String url) // cache bitmap
	{
		File f = fileCache.getFile(url); // lay ten tam cho image qua hashcode.da~ luu? bitmap vao file
		//from SD cache
		Bitmap b=decodeFile(f);// decode file thanh bitmap
		if(b!=null)
			return b;
		
		//from web
		try {
			Bitmap bitmap=null;
			URL imageUrl = new URL(url);
			HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
			// Both connecting and reading give up after 30 seconds each.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			try (InputStream is=conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
				StreamUtils.copy(is, os);// copy is to os
			} finally {
				conn.disconnect();
			}
			bitmap = decodeFile(f);
			return bitmap;
		} catch (Throwable ex){
		   if(ex instanceof OutOfMemoryError)
			   memoryCache.clear();
		   else
			   f.delete(); // a partly written file would be decoded from the file cache next time
		   return null;
		}
	}

	//decode file thanh bitmap:
	private Bitmap decodeFile(File f){
		try {
			//Read the bounds first, then pick a power-of-two sample size keeping both sides at least 150px
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream stream1 = new FileInputStream(f);
	        BitmapFactory.decodeStream(stream1,null,o);
	        stream1.close();
	        // Halves both sides while the halves stay at least 150. For a 1000x600 image: 500x300
	        // gives scale 2, 250x150 gives scale 4, then 125 stops it, so the decode is about
	        // 250x150.
	        int scale=1;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        while(true){
	            if(width_tmp/2<150 || height_tmp/2<150) 
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        FileInputStream stream2 = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
	        stream2.close();
	        return bitmap;
	        
	    } catch (FileNotFoundException e) {
	    } catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//Task for the queue
	class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		/**
		 * The field initializer runs at construction, so the value is taken from the outer loader
		 * at queue time.
		 */
		public int placeholder = defaultImageRes; // the placeholder of the displayImage call that queued it
		
		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
		}
	}
	
	class PhotosLoader implements Runnable { // loads one image in the background
		PhotoToLoad photoToLoad;
		PhotosLoader(PhotoToLoad photoToLoad){
			this.photoToLoad=photoToLoad;
		}
		
		@Override
		public void run() {
			try{
				// The first check skips the download when the view has been rebound since
				// queueing. The second check, after the download, skips posting; the bitmap is
				// still kept in the memory cache.
				if(isImageViewReused(photoToLoad))
					return;
				Bitmap bmp=getBitmap(photoToLoad.url);
				memoryCache.put(photoToLoad.url, bmp);
				if(isImageViewReused(photoToLoad))
					return;
				BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
				// The view's context is cast to Activity to reach its UI thread. A non-Activity
				// context throws, and the catch below logs it.
				Activity a=(Activity)photoToLoad.imageView.getContext();
				a.runOnUiThread(bd);
			}catch (Throwable th){
				th.printStackTrace();
			}
		}
	}
	
	/**
	 * A view counts as reused when it is missing from the map or its latest URL differs from this
	 * task's. Example: a view asked for A, then B, makes the A task return true.
	 */
	boolean isImageViewReused(PhotoToLoad photoToLoad){
		
		String tag=imageViews.get(photoToLoad.imageView);
		if(tag==null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}
	
	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photo;
		public BitmapDisplayer(Bitmap b, PhotoToLoad p){
			bitmap=b;
			photo=p;
		}
		
		@Override
		public void run()
		{
			// Checked again on the UI thread, because the view can be rebound between posting and
			// running.
			if(isImageViewReused(photo))
				return;
			if(bitmap!=null){
				photo.imageView.setImageBitmap(bitmap);
			}
			else{
				if (bitmap != null)
					photo.imageView.setImageBitmap(bitmap);
				else
				{
					// A failed load shows the placeholder captured for this request, not the
					// current shared one.
					photo.imageView.setImageResource(photo.placeholder);
				}
			}
				
		}
	}

}
