/*
 * Styles the RadioButtons that are children of the group when inflation finishes: the group's own
 * background colour shows through its padding and through the gaps between buttons as the border
 * and dividers.
 */
package com.teltator.tools.allmusicvideo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltator.tools.allmusicvideo.R;

/**
 * A RadioGroup drawn as joined segments: the checked button filled with the app colour, the
 * others plain, all inside a thin border of that colour.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int appColor = getResources().getColor(R.color.color_app);
		int plainColor = getResources().getColor(R.color.white);
		int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		setBackgroundColor(appColor);
		// This 1 dp padding of app colour forms the outer border, and the left margin set below on
		// each later button forms the dividers.
		setPadding(border, border, border, border);
		int[] checked = new int[] { android.R.attr.state_checked };
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			RadioButton button = (RadioButton) child;
			StateListDrawable background = new StateListDrawable();
			// StateListDrawable uses the first state set that matches, so the checked entry must
			// come before the empty fallback.
			background.addState(checked, new ColorDrawable(appColor));
			background.addState(new int[0], new ColorDrawable(plainColor));
			button.setBackgroundDrawable(background);
			button.setButtonDrawable(null);
			button.setGravity(Gravity.CENTER);
			button.setPadding(0, 3 * border, 0, 3 * border);
			// The text colours are reversed from the background: white when checked, app colour
			// otherwise.
			button.setTextColor(new ColorStateList(new int[][] { checked, new int[0] }, new int[] { plainColor, appColor }));
			if (i > 0) {
				((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin = border;
			}
		}
	}
}
