package com.teltator.tools.allmusicvideo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; pages can still be selected in code (for
 * example from its tab strip).
 */
public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, touches are neither consumed nor intercepted, so child views still get
		// them. setCurrentItem keeps working.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	/**
	 * The change applies from the next touch event.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
