package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

/**
 * Chooses one implementation by SDK level in the static initializer; every call then goes through
 * it.
 */
public class LauncherIntents {
    /**
     * A version-robust way to create a intent that start your LuncherActivity.
     *
     * @param mainActivityName the full qualified class name of LuncherActivity
     * @return the launch intent
     */
    public static Intent makeMainActivityIntent(ComponentName mainActivityName) {
        // impl is always set by the static block before this method can run.
        return impl.createIntent(mainActivityName);
    }

    private static IntentImpl impl;

    static {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            impl = new IntentImplApi15();
        } else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new IntentImplApi11();
        } else {
            impl = new IntentImplBase();
        }
    }

    interface IntentImpl {
        /**
         * make a intent that launch your application's LauncherActivity
         * @param mainActivityName ComponentName(packageName, LauncherActivity className)
         * @return the launch intent
         */
        Intent createIntent(ComponentName mainActivityName);
    }

    static class IntentImplBase implements IntentImpl {
        @Override
        public Intent createIntent(ComponentName mainActivityName) {
            // ACTION_MAIN with CATEGORY_LAUNCHER aimed at the given component, like a launcher
            // tap.
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(mainActivityName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }
    }

    /**
     * From API 11 on, building the intent is delegated to MainIntents.makeMainActivityIntent.
     */
    static class IntentImplApi11 extends IntentImplBase {
        @Override
        public Intent createIntent(ComponentName mainActivityName) {
        	return MainIntents.makeMainActivityIntent(mainActivityName);
        }
    }

    /**
     * Adds nothing, so API 15 and later behave exactly like API 11.
     */
    static class IntentImplApi15 extends IntentImplApi11 {
    }
}
