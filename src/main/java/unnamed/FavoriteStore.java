/*
 * Wraps VideoDao in single-call methods that store, list, update and look up saved video records
 * by video id. The two insert methods wrap their writes in DatabaseManager.openDatabase and
 * closeDatabase. The read and update methods call the DAO without those calls. The three
 * is-methods each fetch a record with findVideo and differ only in the extra test they apply to
 * it. getVideo returns that record unchanged, for callers that need its stored fields.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call builds a fresh VideoDao on DatabaseManager's database.
 */
public class FavoriteStore {
    /**
     * Used only to build each DAO and to reach DatabaseManager's database.
     */
    private Context context;

    public FavoriteStore(Context context) {
        this.context = context;
    }

    /**
     * Opens the database once for the whole list and closes it after the last insert, so n videos
     * cost one open/close pair rather than n. An empty list still opens and closes.
     */
    public void insertVideos(List<VideoEntity> videoList) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        DatabaseManager.openDatabase();

        for (int i = 0, len = videoList.size(); i < len; i++)
            videoDao.insertVideo(videoList.get(i));

        DatabaseManager.closeDatabase();
    }

    public void insertVideo(VideoEntity video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        DatabaseManager.openDatabase();
        videoDao.insertVideo(video);
        DatabaseManager.closeDatabase();
    }

    public ArrayList<VideoEntity> getBookmarkedVideos() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getBookmarkedVideos();
    }

    public ArrayList<VideoEntity> getHistoryVideos() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getHistoryVideos();
    }


    public ArrayList<VideoEntity> getCachedVideos() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getCachedVideos();
    }

    public void updateVideo(VideoEntity video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        videoDao.updateHistory(video);
    }

    public void updateBookmark(VideoEntity video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        videoDao.updateBookmark(video);
    }

    public void updateCachePath(VideoEntity video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        videoDao.updateLinkSave(video);
    }

    /**
     * True only when a row with a non-empty id exists and its bookmark key is above 0. The
     * adapter uses this to pick the favorite label.
     */
    public boolean isBookmarked(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        VideoEntity foundVideo = videoDao.findVideo(videoId);
        // An empty or null id on the entity returned by findVideo means no row matched. A matching
        // row whose bookmark key is 0 or negative counts as not bookmarked.
        return !TextUtils.isEmpty(foundVideo.getVideoId()) && foundVideo.getKeyBookmark() > 0;

    }

    public boolean isVideoStored(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        VideoEntity foundVideo = videoDao.findVideo(videoId);
        // Besides being non-empty, the found id must equal the requested id exactly.
        return !TextUtils.isEmpty(foundVideo.getVideoId()) && foundVideo.getVideoId().equals(videoId);
    }

    public boolean isVideoCached(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        VideoEntity foundVideo = videoDao.findVideo(videoId);
        // Cached means the stored cache path contains the /VideosCacher/ segment. A matching row
        // with any other path, including an empty one, returns false.
        return !TextUtils.isEmpty(foundVideo.getVideoId()) && foundVideo.getVideoId().equals(videoId) && foundVideo.getCachePath().contains("/VideosCacher/");
    }

    public VideoEntity getVideo(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.findVideo(videoId);
    }
}
