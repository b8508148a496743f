/*
 * Wraps Intent.makeMainActivity to build a main-activity intent for a component.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;

class MainIntents {
  public static Intent makeMainActivityIntent(ComponentName name) {
    return Intent.makeMainActivity(name);
  }
}
