/*
 * Drives DialogActivity under Robolectric. The intent's extras fill the app-name and description
 * views. The OK button starts an ACTION_VIEW intent on the Play Store details page, built from the
 * packageNew extra, and then finishes the activity. With no extras at all, both text views stay
 * empty, and OK still opens the store address with nothing after the id and finishes.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The update dialog that the main screens open from the remote settings' versionApp: it names the
 * app and sends the user to its store page.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	@Test
	public void okOpensTheStorePageOfTheGivenPackage() {
		Intent intent = new Intent()
				.putExtra("packageNew", "com.example.newer")
				.putExtra("nameApp", "Newer App")
				.putExtra("description", "A newer version is out.")
				.putExtra("linkImage", "https://i.ytimg.com/img/no_thumbnail.png");
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		assertEquals("Newer App", ((TextView) activity.findViewById(R.id.tv_appName)).getText().toString());
		assertEquals("A newer version is out.", ((TextView) activity.findViewById(R.id.tv_description)).getText().toString());

		// performClick runs the click listener straight away, so the started intent and the
		// finishing flag can be read on the next lines.
		activity.findViewById(R.id.bt_ok).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.newer", store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutExtrasItShowsNoTextAndOkStillLeaves() {
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
		assertEquals("", ((TextView) activity.findViewById(R.id.tv_appName)).getText().toString());
		assertEquals("", ((TextView) activity.findViewById(R.id.tv_description)).getText().toString());

		activity.findViewById(R.id.bt_ok).performClick();
		// The package name is appended as given, so with no packageNew extra the address ends in
		// "id=" with nothing after it.
		assertEquals("https://play.google.com/store/apps/details?id=", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
}
