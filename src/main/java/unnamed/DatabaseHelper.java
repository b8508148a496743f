package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database, shared by the whole process: tableVideos (VideoDao), the
 * playlists (PlaylistDao) and VPJoiner, which ties videos to local playlists. getInstance gives
 * the open database; it stays open for the life of the process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "allmusicvideo.db";
	/**
	 * onUpgrade is empty, so raising this version runs it without altering any table.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		// The application context is kept, so the process-wide instance holds no activity.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so concurrent callers cannot create two helpers.
	 */
	public static synchronized SQLiteDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		VideoDao.createTable(db);
		PlaylistDao.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
