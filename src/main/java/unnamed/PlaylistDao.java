package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Local playlists. subtitle "" marks a list of stored videos (rows of VPJoiner with its id as
 * playlistId); any other subtitle is the id of a YouTube playlist saved by the user. The id is
 * given by the caller (0 is the "Quick list", the others come from AppPreferences'
 * playlist counter).
 */
public class PlaylistDao {

	private final SQLiteDatabase database;

	public static void createTables(SQLiteDatabase db) {
		// id is not autoincrement. Callers give it, and a repeated id makes insert fail and return
		// -1.
		db.execSQL("Create Table tablePlaylists(id integer primary key,name text,image text,subtitle text,count integer)");
		// VPJoiner's first column is read by VideoDao.getPlaylistVideos as the entry id (index 15)
		db.execSQL("Create Table VPJoiner(id integer primary key autoincrement,videoId text,playlistId integer)");
	}

	public PlaylistDao(SQLiteDatabase database) {
		this.database = database;
	}

	public ArrayList<PlaylistEntity> getAll() {
		ArrayList<PlaylistEntity> playlists = new ArrayList<PlaylistEntity>();
		Cursor cursor = database.rawQuery("SELECT id,name,image,subtitle,count FROM tablePlaylists ORDER BY id", null);
		try {
			while (cursor.moveToNext()) {
				// The first argument is the row's position in the id-ordered result, not the id.
				playlists.add(new PlaylistEntity(cursor.getPosition(), cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
			}
		} finally {
			cursor.close();
		}
		return playlists;
	}

	public long insert(PlaylistEntity playlist) {
		ContentValues values = new ContentValues();
		values.put("id", playlist.getId());
		values.put("name", playlist.getName());
		values.put("image", playlist.getImage());
		values.put("subtitle", playlist.getSubtitle());
		values.put("count", playlist.getCount());
		return database.insert("tablePlaylists", null, values);
	}

	/**
	 * Removes the playlist and the video entries that belong to it.
	 */
	public void delete(int id) {
		String[] args = new String[]{String.valueOf(id)};
		// The playlist's entries are removed first, then the playlist row.
		database.delete("VPJoiner", "playlistId = ?", args);
		database.delete("tablePlaylists", "id = ?", args);
	}

	/**
	 * Copies the playlist saved for this YouTube playlist id into result; false if there is none.
	 */
	public boolean find(String url, PlaylistEntity result) {
		// Matches on subtitle. If several rows share it, only the first is copied.
		Cursor cursor = database.rawQuery("SELECT id,name,image,subtitle,count FROM tablePlaylists WHERE subtitle = ?", new String[]{url});
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			result.setId(cursor.getInt(0));
			result.setName(cursor.getString(1));
			result.setImage(cursor.getString(2));
			result.setSubtitle(cursor.getString(3));
			result.setCount(cursor.getInt(4));
			return true;
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when the YouTube playlist (its id is getUrl()) is saved as a local playlist.
	 */
	public boolean contains(ChannelEntity playlist) {
		// The found row goes into a throwaway entity; only the boolean is used.
		return find(playlist.getUrl(), new PlaylistEntity());
	}

	/**
	 * Puts the video in the local playlist and counts it; false when the list already holds it.
	 */
	public boolean addVideo(int playlistId, String videoId) {
		String[] args = new String[]{videoId, String.valueOf(playlistId)};
		// Duplicate check: through this method, a video appears at most once per list.
		Cursor cursor = database.rawQuery("SELECT id FROM VPJoiner WHERE videoId = ? AND playlistId = ?", args);
		try {
			if (cursor.moveToFirst()) {
				return false;
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("playlistId", playlistId);
		database.insert("VPJoiner", null, values);
		// Keeps count in step with the VPJoiner rows, one more per added video.
		database.execSQL("UPDATE tablePlaylists SET count = count + 1 WHERE id = ?", new Object[]{playlistId});
		return true;
	}

	/**
	 * Removes one entry of a local playlist (its VPJoiner id) and lowers the playlist's count.
	 */
	public void removeVideo(String entryId) {
		String[] args = new String[]{entryId};
		Cursor cursor = database.rawQuery("SELECT playlistId FROM VPJoiner WHERE id = ?", args);
		try {
			// An unknown entry id removes nothing and leaves the count unchanged.
			if (!cursor.moveToFirst()) {
				return;
			}
			database.delete("VPJoiner", "id = ?", args);
			// The count > 0 condition keeps the count from going below zero.
			database.execSQL("UPDATE tablePlaylists SET count = count - 1 WHERE id = ? AND count > 0", new Object[]{cursor.getInt(0)});
		} finally {
			cursor.close();
		}
	}

	public void rename(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// An unknown id updates no row.
		database.update("tablePlaylists", values, "id = ?", new String[]{String.valueOf(id)});
	}
}
