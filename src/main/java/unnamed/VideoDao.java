/*
 * Stores VideoEntity objects as rows of one SQLite table keyed by video id, and reads them back as
 * bookmark, history, cached and playlist lists. createTable must run on the database before any
 * other call. insertVideo adds a row once per id, and the update methods then change the bookmark,
 * history or cache fields in place. Every read maps cursor columns by position, so it depends on
 * the column order declared in createTable; query errors are caught, and whatever list was built
 * so far is returned.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

public class VideoDao
{
    Context context;
    /**
     * Final, set once by the constructor and shared by all queries on this object.
     */
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db)
    {
        // This column order fixes the cursor indexes used by every reader: idCount 0, name 1,
        // publisher 2, image 3, ytId 4, keyBookmark 5, keyHistory 6, date 7, duration 8, ViewCount
        // 9, likeCount 10, dislikeCount 11, Category 12, linkSave 13, cacher 14. Because ytId is
        // the primary key, there is one row per video id.
        db.execSQL("Create Table tableVideos(idCount integer,name text,publisher text,image text,ytId text primary key,keyBookmark integer,keyHistory integer,date text,duration integer,ViewCount integer,likeCount integer,dislikeCount integer,Category text,linkSave text,cacher integer)");
    }

    /**
     * Uses a database that is already open; this class never closes it.
     */
    public VideoDao(SQLiteDatabase database, Context context)
    {
        this.database = database;
        this.context = context;
    }

    public long insertVideo(VideoEntity video)
    {
        // Copies each of the fifteen VideoEntity fields into its column, for example getTitle into
        // name and getCachePath into linkSave.
        ContentValues values = new ContentValues();
        values.put("idCount", video.getIdCount());
        values.put("name", video.getTitle());
        values.put("publisher", video.getChannelTitle());
        values.put("image", video.getThumbnailUrl());
        values.put("ytId", video.getVideoId());
        values.put("keyBookmark", video.getKeyBookmark());
        values.put("keyHistory", video.getKeyHistory());
        values.put("date", video.getPublishedAt());
        values.put("duration", video.getDuration());
        values.put("ViewCount", video.getViewCount());
        values.put("likeCount", video.getLikeCount());
        values.put("dislikeCount", video.getDislikeCount());
        values.put("Category", video.getCategory());
        values.put("linkSave", video.getCachePath());
        values.put("cacher", video.getCacheState());
        // CONFLICT_IGNORE: inserting an existing ytId keeps
        // the old row unchanged and returns -1, so later state changes must go through the update
        // methods.
        return this.database.insertWithOnConflict("tableVideos", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<VideoEntity> getBookmarkedVideos()
    {
        ArrayList localArrayList = new ArrayList();
        Cursor localObject = null;
        try
        {
            // A positive keyBookmark marks a bookmark, and larger values come first, so a video
            // with key 5 is listed above one with key 3; 0 or a negative value means the video is
            // not bookmarked.
            localObject = this.database.rawQuery("SELECT * FROM tableVideos WHERE keyBookmark > 0 ORDER BY keyBookmark DESC", null);
            // moveToFirst returns false on an empty result, so the loop is skipped and an empty
            // list is returned.
            if (localObject.moveToFirst()) {
                do
                {
                    VideoEntity localVideoEntity = new VideoEntity();
                    localVideoEntity.setIdCount(localObject.getInt(0));
                    localVideoEntity.setTitle(localObject.getString(1));
                    localVideoEntity.setChannelTitle(localObject.getString(2));
                    localVideoEntity.setThumbnailUrl(localObject.getString(3));
                    localVideoEntity.setVideoId(localObject.getString(4));
                    localVideoEntity.setKeyBookmark(localObject.getInt(5));
                    localVideoEntity.setKeyHistory(localObject.getInt(6));
                    localVideoEntity.setPublishedAt(localObject.getString(7));
                    localVideoEntity.setDuration(localObject.getInt(8));
                    localVideoEntity.setViewCount(localObject.getLong(9));
                    localVideoEntity.setLikeCount(localObject.getLong(10));
                    localVideoEntity.setDislikeCount(localObject.getLong(11));
                    localVideoEntity.setCategory(localObject.getString(12));
                    localVideoEntity.setCachePath(localObject.getString(13));
                    localVideoEntity.setCacheState(localObject.getInt(14));
                    localArrayList.add(localVideoEntity);
                } while (localObject.moveToNext());
            }
        }
        catch (Exception localException)
        {
            // A failed query or read returns the rows mapped so far, and finally still closes the
            // cursor before this return completes.
            return localArrayList;
        }
        finally
        {
            // The cursor is null when rawQuery itself threw before it was assigned.
            if (localObject != null) {
                localObject.close();
            }
        }
        return localArrayList;
    }

    public ArrayList<VideoEntity> getCachedVideos()
    {
        ArrayList localArrayList = new ArrayList();
        Cursor localObject = null;
        try
        {
            // Selects only ytId for rows whose cacher is 1, so each returned entity has only its
            // video id set from the database.
            localObject = this.database.rawQuery("SELECT ytId FROM tableVideos WHERE cacher = 1", null);
            if (localObject.moveToFirst()) {
                do
                {
                    VideoEntity localVideoEntity = new VideoEntity();
                    localVideoEntity.setVideoId(localObject.getString(0));
                    localArrayList.add(localVideoEntity);
                } while (localObject.moveToNext());
            }
        }
        catch (Exception localException)
        {
            return localArrayList;
        }
        finally
        {
            if (localObject != null) {
                localObject.close();
            }
        }
        return localArrayList;
    }

    public ArrayList<VideoEntity> getHistoryVideos()
    {
        ArrayList localArrayList = new ArrayList();
        Cursor localObject = null;
        try
        {
            // Uses the same mapping as getBookmarkedVideos, but filters and orders by keyHistory,
            // highest first.
            localObject = this.database.rawQuery("SELECT * FROM tableVideos WHERE keyHistory > 0 ORDER BY keyHistory DESC", null);
            if (localObject.moveToFirst()) {
                do
                {
                    VideoEntity localVideoEntity = new VideoEntity();
                    localVideoEntity.setIdCount(localObject.getInt(0));
                    localVideoEntity.setTitle(localObject.getString(1));
                    localVideoEntity.setChannelTitle(localObject.getString(2));
                    localVideoEntity.setThumbnailUrl(localObject.getString(3));
                    localVideoEntity.setVideoId(localObject.getString(4));
                    localVideoEntity.setKeyBookmark(localObject.getInt(5));
                    localVideoEntity.setKeyHistory(localObject.getInt(6));
                    localVideoEntity.setPublishedAt(localObject.getString(7));
                    localVideoEntity.setDuration(localObject.getInt(8));
                    localVideoEntity.setViewCount(localObject.getLong(9));
                    localVideoEntity.setLikeCount(localObject.getLong(10));
                    localVideoEntity.setDislikeCount(localObject.getLong(11));
                    localVideoEntity.setCategory(localObject.getString(12));
                    localVideoEntity.setCachePath(localObject.getString(13));
                    localVideoEntity.setCacheState(localObject.getInt(14));
                    localArrayList.add(localVideoEntity);
                } while (localObject.moveToNext());
            }
        }
        catch (Exception localException)
        {
            return localArrayList;
        }
        finally
        {
            if (localObject != null) {
                localObject.close();
            }
        }
        return localArrayList;
    }

    public ArrayList<VideoEntity> getPlaylistVideos(int playlistId)
    {
        ArrayList localArrayList = new ArrayList();
        Cursor localCursor = null;
        try
        {
            // playlistId is an int, so the concatenation adds only digits; the rows come from
            // joining tableVideos with VPJoiner on ytId = videoId, highest idCount first.
            String str = "SELECT * FROM tableVideos INNER JOIN VPJoiner ON ytId = videoId WHERE playlistId = " + playlistId + " ORDER BY idCount DESC";
            // Null selection arguments are fine here because the query has no ? placeholders.
            localCursor = this.database.rawQuery(str,null);
            if (localCursor.moveToFirst()) {
                do
                {
                    VideoEntity localVideoEntity = new VideoEntity();
                    // With SELECT * over the join, the tableVideos columns fill indexes 0 to 14
                    // and the joined table's columns follow from 15.
                    localVideoEntity.setIdCount(localCursor.getInt(0));
                    localVideoEntity.setTitle(localCursor.getString(1));
                    localVideoEntity.setChannelTitle(localCursor.getString(2));
                    localVideoEntity.setThumbnailUrl(localCursor.getString(3));
                    localVideoEntity.setVideoId(localCursor.getString(4));
                    localVideoEntity.setKeyBookmark(localCursor.getInt(5));
                    localVideoEntity.setKeyHistory(localCursor.getInt(6));
                    localVideoEntity.setPublishedAt(localCursor.getString(7));
                    localVideoEntity.setDuration(localCursor.getInt(8));
                    localVideoEntity.setViewCount(localCursor.getLong(9));
                    localVideoEntity.setLikeCount(localCursor.getLong(10));
                    localVideoEntity.setDislikeCount(localCursor.getLong(11));
                    localVideoEntity.setCategory(localCursor.getString(12));
                    localVideoEntity.setCachePath(localCursor.getString(13));
                    localVideoEntity.setCacheState(localCursor.getInt(14));
                    // first column of the joined VPJoiner row
                    localVideoEntity.setPlaylistItemId(localCursor.getInt(15));
                    localArrayList.add(localVideoEntity);
                } while (localCursor.moveToNext());
            }
        }
        catch (Exception localException)
        {
            return localArrayList;
        }
        finally
        {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return localArrayList;
    }

    /**
     * Writes only keyHistory and cacher to the row whose ytId equals the entity's id, and returns
     * the number of rows changed, which is 0 if the video was never inserted.
     */
    public int updateHistory(VideoEntity video)
    {
        ContentValues values = new ContentValues();
        values.put("keyHistory", video.getKeyHistory());
        values.put("cacher", video.getCacheState());
        return this.database.update("tableVideos", values, "ytId = ?", new String[]{String.valueOf(video.getVideoId())});
    }

    /**
     * Writes linkSave and cacher together, so a cache path and its state change in one update.
     */
    public int updateLinkSave(VideoEntity video)
    {
        ContentValues values = new ContentValues();
        values.put("linkSave", video.getCachePath());
        values.put("cacher", video.getCacheState());
        return this.database.update("tableVideos", values, "ytId = ?", new String[]{String.valueOf(video.getVideoId())});
    }

    /**
     * Changes only keyBookmark; setting it to 0 removes the video from getBookmarkedVideos without
     * deleting the row, since that query needs keyBookmark above 0.
     */
    public int updateBookmark(VideoEntity video)
    {
        ContentValues values = new ContentValues();
        values.put("keyBookmark", video.getKeyBookmark());
        return this.database.update("tableVideos", values, "ytId = ?", new String[]{String.valueOf(video.getVideoId())});
    }

    /**
     * Returns a new VideoEntity even when nothing matches, so a miss cannot be detected by
     * checking for null; only the fields of the first matching row are filled.
     */
    public VideoEntity findVideo(String id)
    {
        Cursor localObject = null;
        VideoEntity video = new VideoEntity();
        try
        {
            String str = "SELECT * FROM tableVideos where ytId like ?";
            // The id is bound as a parameter inside % wildcards, so LIKE matches any ytId that
            // contains it, for example "abc" matches "xabcy"; when several rows match, only the
            // first is read.
            localObject = this.database.rawQuery(str, new String[]{"%" + id + "%"});
            if (localObject.moveToFirst())
            {
                video.setIdCount(localObject.getInt(0));
                video.setTitle(localObject.getString(1));
                video.setChannelTitle(localObject.getString(2));
                video.setThumbnailUrl(localObject.getString(3));
                video.setVideoId(localObject.getString(4));
                video.setKeyBookmark(localObject.getInt(5));
                video.setKeyHistory(localObject.getInt(6));
                video.setPublishedAt(localObject.getString(7));
                video.setDuration(localObject.getInt(8));
                video.setViewCount(localObject.getLong(9));
                video.setLikeCount(localObject.getLong(10));
                video.setDislikeCount(localObject.getLong(11));
                video.setCategory(localObject.getString(12));
                video.setCachePath(localObject.getString(13));
                video.setCacheState(localObject.getInt(14));
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (localObject != null) {
                localObject.close();
            }
        }
        return video;
    }
}
