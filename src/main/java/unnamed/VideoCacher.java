/*
 * Downloads one video at a time into an mp4 file in a VideosCacher folder on external storage, on
 * one background thread reached through getInstance. startCaching records the video, sets the
 * volatile caching flag and starts the thread the first time. run keeps calling cacheVideo, and
 * downloadVideo streams the file, broadcasting progress and stopping once caching is cleared or
 * the current video changes. On success the cache path is stored through FavoriteStore and success
 * and message broadcasts are sent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoCacher extends Thread {

	private static VideoCacher		instance;
	private volatile boolean		caching		= false;
	public String					savePath	= "";
	private Context					context;
	private volatile VideoEntity	video;
	private FavoriteStore			dao;
	AppPreferences					settings;

	public VideoCacher(Context context) {
		this.context = context;
		dao = new FavoriteStore(this.context);
		settings = new AppPreferences(this.context);
	}

	public static VideoCacher getInstance(Context context) {
		if (instance == null) {
			instance = new VideoCacher(context);
		}
		return instance;
	}

	@Override
	public void run() {
		super.run();
		// Retries cacheVideo until a successful download sets caching to false or
		// setCaching(false) is called from outside, waiting two seconds after each failed try.
		while (caching == true && video != null) {
			cacheVideo(video);
			if (caching == true) {
				try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		// Clearing the singleton lets the next getInstance call build a fresh thread, since a
		// finished Thread cannot be started again.
		instance = null;
	}

	private void cacheVideo(VideoEntity video) {
		// Skips videos with neither an SD nor an HD URL; the address to fetch then comes from
		// AppUtils.getStreamUrl.
		if (!video.getSdUrl().equals("") || !video.getHdUrl().equals("")) {
			String urlDownload = AppUtils.getStreamUrl(video);

			if (this.downloadVideo(video, urlDownload) == true) {
				video.setCacheState(1);
				video.setCachePath(savePath);
				dao.updateCachePath(video);
				Intent i = new Intent("intent.intentfilter.download.video.success");
				i.putExtra("youtubeId", video.getVideoId());
				i.putExtra("linkSave", savePath);
				context.sendBroadcast(i);
				// Setting caching to false here is what ends the loop in run after a successful
				// download.
				caching = false;
				Intent j = new Intent("intent.intentfilter.show.message");
				j.putExtra("show", "Cached");
				j.putExtra("name", video.getTitle());
				context.sendBroadcast(j);
			}
		}
	}

	private boolean downloadVideo(VideoEntity video, String urlDownload) {

		try {
			// Downloads only while caching is on and the passed video is still the one last set by
			// startCaching.
			if (caching == true && video.getVideoId().equals(this.video.getVideoId())) {
				URL url = new URL(urlDownload);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lenghtOfFile = connection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				final String youtubeId = video.getVideoId();
				File pathLocal = new File(Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/" + youtubeId + ".mp4");
				// savePath is shared state: cacheVideo stores it after success, and the failure
				// paths delete the file it names.
				savePath = pathLocal.getAbsolutePath();
				OutputStream output = new FileOutputStream(pathLocal.getAbsolutePath());
				byte data[] = new byte[1024];

				long total = 0;
				int count;
				int i = 1;
				int percen = 0;
				while ((count = input.read(data)) != -1) {
					if (caching == true && video.getVideoId().equals(this.video.getVideoId())) {
						total += count;
						// Percent of the reported content length read so far, e.g. 512000 of
						// 2048000 bytes gives 25.
						percen = (int) ((total * 100) / lenghtOfFile);
						// i grows by one per update, so a jump from 0 to 5 percent sends one
						// update per following chunk until i exceeds the percentage.
						if ((percen >= (i * 1))) {
							i++;
							Intent in = new Intent("intent.intentfilter.update.seekbar");
							in.putExtra("percen", percen);
							context.sendBroadcast(in);
						}
						output.write(data, 0, count);
					} else {
						// If caching was cleared or another video was set mid-download, the
						// partial file is deleted and false returned, so run either stops or moves
						// on to the new video.
						AppUtils.deleteFile(savePath);
						output.flush();
						output.close();
						return false;
					}
				}
				output.flush();
				output.close();
				input.close();
				return true;
			} else {
				return false;
			}
		}
		catch (Exception e) {
			// Any failure, such as a network or file error, deletes the file at savePath and
			// returns false, so run tries again after its pause.
			AppUtils.deleteFile(savePath);
			return false;
		}

	}

	public void setCaching(boolean caching) {
		this.caching = caching;
	}

	public void startCaching(VideoEntity video) {
		this.video = video;
		caching = true;
		// Relies on the static instance, so this object should be the one from getInstance; on a
		// thread that is already running, only the video and flag change, and the download loop
		// picks that up.
		if (instance.getState() == Thread.State.NEW) {
			Intent j = new Intent("intent.intentfilter.show.message");
			j.putExtra("show", "Start caching");
			j.putExtra("name", video.getTitle());
			context.sendBroadcast(j);
			instance.start();
		}
	}
}
