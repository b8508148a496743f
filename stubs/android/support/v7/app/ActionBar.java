// Stand-in for appcompat v7's ActionBar: passes each call on to the platform action bar, and does
// nothing when the window has none (no title).
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void hide() {
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public void setTitle(CharSequence title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(showHome);
		}
	}

	public void setHomeButtonEnabled(boolean enabled) {
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(enabled);
		}
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	public void setBackgroundDrawable(Drawable drawable) {
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(drawable);
		}
	}
}
