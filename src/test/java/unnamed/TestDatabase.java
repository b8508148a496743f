package unnamed;

import java.lang.reflect.Field;

/**
 * DatabaseHelper keeps one database for the process; each Robolectric test has a new application,
 * so the tests drop the shared instance after each test.
 */
public class TestDatabase {

	public static void reset() throws Exception {
		// Renaming the field in DatabaseHelper makes this throw NoSuchFieldException in every
		// teardown.
		Field field = DatabaseHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		DatabaseHelper helper = (DatabaseHelper) field.get(null);
		if (helper != null) {
			helper.close();
		}
		field.set(null, null);
	}
}
