package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * FavoriteStore's access to the shared database of DatabaseHelper. openDatabase/closeDatabase
 * bracket a batch of writes; closing leaves the database open, because the screens keep DAOs on
 * the same instance.
 */
public class DatabaseManager {

	private static SQLiteDatabase database;

	/**
	 * Must be called before openDatabase, which returns null until then.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		database = DatabaseHelper.getInstance(context);
		return database;
	}

	public static synchronized SQLiteDatabase openDatabase() {
		return database;
	}

	/**
	 * Does nothing. The shared database stays open for the other DAOs.
	 */
	public static synchronized void closeDatabase() {
	}
}
