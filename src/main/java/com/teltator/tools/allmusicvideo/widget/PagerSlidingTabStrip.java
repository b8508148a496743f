/*
 * Shows a horizontally scrolling row of text tabs tied to a ViewPager and keeps the row in step
 * with the pager. Call setViewPager only after the pager has its adapter, because addTabs reads
 * the adapter's count and titles. setViewPager also sets PageListener as the pager's single
 * page-change listener, so other code registers through this class's setOnPageChangeListener and
 * receives every callback from there. PageListener stores the scrolling page and fraction, scrolls
 * the row and invalidates; onDraw uses those values to place the indicator. The style setters
 * store a value and then either redraw or restyle all tabs.
 */
package com.teltator.tools.allmusicvideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager: one tab per page, titled by the adapter's getPageTitle. Tapping
 * a tab selects its page; the indicator under the current tab follows the pager as it scrolls,
 * and the pager's page changes are passed on to the listener set here.
 * Heights and the text size are in pixels.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * The scroll view's only child, holding one TextView per page in page order, so the child at
	 * index i belongs to page i.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;

	private int tabCount;
	/**
	 * Page at the left of the current scroll, and the fraction from 0 to 1 moved toward the next
	 * page. onPageScrolled writes both and onDraw reads them.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	private Paint rectPaint;
	private Paint dividerPaint;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int textSize;
	private int textColor = 0xFF666666;
	private int textStyle = Typeface.BOLD;
	private boolean shouldExpand = false;
	private boolean textAllCaps = true;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport lets the container stretch to the strip's width when the tabs are
		// narrower, which gives the shouldExpand weights room. ViewGroups skip onDraw unless
		// setWillNotDraw is false, and the indicator is drawn in onDraw.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		// Converted once here; at density 2.0, for example, the indicator is 6 px tall and the tab
		// padding is 32 px.
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		dividerPadding = dp(12);
		tabPadding = dp(16);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dp(1));
	}

	/**
	 * Truncates to int: 1 dp at density 1.5 gives 1 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * getAdapter() is used in addTabs with no null check, so the adapter must be set first.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new PageListener());
		addTabs();
	}

	/**
	 * Can be set before or after setViewPager; null stops the forwarding.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Rebuilds every tab from scratch, so calling setViewPager again picks up a changed page
	 * count. Each click listener keeps its own final copy of the position.
	 */
	private void addTabs() {
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		// Starts from the pager's current page with no offset; if the pager is already on page 2,
		// the indicator is drawn under the third tab right away.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabStyles();
		selectTab(currentPosition);
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// With shouldExpand, width 0 and weight 1 split the row evenly, for example four tabs
			// in 400 px get 100 px each; otherwise each tab is as wide as its text.
			tab.setLayoutParams(shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// PX because textSize already holds pixels; passing it as sp would scale it a second
			// time.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTypeface(null, textStyle);
			tab.setTextColor(textColor);
			tab.setAllCaps(textAllCaps);
		}
		invalidate();
	}

	/**
	 * Marks only the given tab as selected, which lets state-list colours or backgrounds on the
	 * tabs react.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabCount; i++) {
			tabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Scrolls so the tab, moved by offset, sits centred. With a 400 px strip, a tab at left 300
	 * that is 100 px wide and offset 0, x = 300 − 150 = 150. For the first tabs x goes negative,
	 * and Math.max holds it at 0.
	 */
	private void scrollToChild(int position, int offset) {
		// Before setViewPager there are no children, and getChildAt would return null.
		if (tabCount == 0) {
			return;
		}
		View tab = tabsContainer.getChildAt(position);
		int x = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
		scrollTo(Math.max(x, 0), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skipped in the layout editor preview and while there are no tabs.
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		int height = getHeight();

		// the indicator, between the current tab and the next one while the pager scrolls
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		// The indicator's edges are interpolated toward the next tab. With the current tab
		// spanning 0–100, the next spanning 100–250 and an offset of 0.4, left = 40 and right =
		// 160. The last tab has no next tab, so its edges are left as they are.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		rectPaint.setColor(underlineColor);
		// Spans the container's full width, not the view's, so the underline runs under every tab
		// when the row is scrolled.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);

		dividerPaint.setColor(dividerColor);
		// tabCount − 1 dividers, one at the right edge of every tab except the last, inset by
		// dividerPadding at the top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Skips positions beyond the built tabs, which happens when the adapter gained pages
			// without setViewPager being called again, but still forwards the callback.
			if (position < tabCount) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				// Converts the fraction to pixels of the current tab's width: 0.5 of a 120 px tab
				// moves the centring by 60 px.
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
				invalidate();
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling stops, the row centres the current tab with no offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only the selected state changes here; the indicator's position comes from
			// onPageScrolled.
			selectTab(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}

	/**
	 * Takes a colour resource id, not an ARGB value.
	 */
	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineColorResource(int resId) {
		underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		dividerColor = getResources().getColor(resId);
		invalidate();
	}

	/**
	 * Pixels, used as given with no dp conversion.
	 */
	public void setIndicatorHeight(int indicatorLineHeightPx) {
		indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		underlineHeight = underlineHeightPx;
		invalidate();
	}

	/**
	 * Restyles the tabs that already exist; tabs built later get the stored value when addTabs
	 * calls updateTabStyles.
	 */
	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setAllCaps(boolean textAllCaps) {
		this.textAllCaps = textAllCaps;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColorResource(int resId) {
		textColor = getResources().getColor(resId);
		updateTabStyles();
	}

	/**
	 * A Typeface style such as Typeface.BOLD, applied with a null typeface so the default family
	 * is kept.
	 */
	public void setTextStyle(int style) {
		textStyle = style;
		updateTabStyles();
	}
}
