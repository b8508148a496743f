package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
	
	private File cacheDir;
	
	/**
	 * Uses a folder on external storage when it is mounted, otherwise the app's private cache
	 * directory.
	 */
	public FileCache(Context context){
		//Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),"Pologi");
		else
			cacheDir=context.getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	public File getFile(String url){
		//Images are identified by the hash code of their URL
		String filename=String.valueOf(url.hashCode());
		// URLs with equal hash codes map to the same file.
		File f = new File(cacheDir, filename);
		return f;
		
	}

}
