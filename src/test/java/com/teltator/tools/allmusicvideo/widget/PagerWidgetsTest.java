/*
 * Checks two widgets on a three-page pager whose adapter makes one TextView per page and takes
 * titles from a fixed array. A PagerSlidingTabStrip bound to the pager must build one tab per
 * page, turn the pager on a tab click, mark the pager's current page as selected and pass page
 * changes on to its own listener. CustomViewPager must turn the page on a swipe only while paging
 * is enabled. setUp builds a new activity and pager before each test, so the tests share no state.
 */
package com.teltator.tools.allmusicvideo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PagerWidgetsTest {

	private Activity activity;
	private CustomViewPager pager;

	@Before
	public void setUp() {
		// setup() takes the activity through creation to resume, so views can be attached to a
		// running window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The pager is not attached here; only the swipe test sets it as the content view so that
		// it gets a size.
		pager = new CustomViewPager(activity, null);
		pager.setAdapter(new PagerAdapter() {
			private final String[] titles = { "Videos", "Playlists", "Channels" };

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are their own keys: instantiateItem returns the TextView it added, so the
				// pager matches a view to its object by identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Undoes the addView in instantiateItem, so a page the pager drops leaves the
				// container.
				container.removeView((View) object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// The strip reads these titles as tab labels, so position 1 gives the "Playlists"
				// tab asserted below.
				return titles[position];
			}
		});
	}

	@Test
	public void tabStripAndPagerFollowEachOther() {
		PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity, null);
		strip.setViewPager(pager);
		final List<Integer> selected = new ArrayList<Integer>();
		// The listener is set on the strip, not on the pager: the strip has to pass the pager's
		// changes on, so selected records every page selected, whether by tab or by
		// setCurrentItem.
		strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		// The strip's first child holds the tab views, one per adapter page, in page order.
		ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		assertEquals("Playlists", ((TextView) tabs.getChildAt(1)).getText().toString());

		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(2).isSelected());

		// Turning the pager directly must move the strip's selection as well; selected then holds
		// 2 from the click and 0 from here, in that order.
		pager.setCurrentItem(0);
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(2).isSelected());
		assertEquals(Arrays.asList(2, 0), selected);
	}

	@Test
	public void swipeTurnsThePageOnlyWhilePagingIsEnabled() {
		// Attaching the pager and idling the looper lays it out, so swipeLeft gets a non-zero
		// width to work from.
		activity.setContentView(pager);
		ShadowLooper.idleMainLooper();

		pager.setPagingEnabled(false);
		swipeLeft();
		assertEquals(0, pager.getCurrentItem());

		pager.setPagingEnabled(true);
		swipeLeft();
		assertEquals(1, pager.getCurrentItem());
	}

	/**
	 * For a width of 1000, x goes from 900 on down, through 800, 700 … 100 on the eighth move (0.9
	 * - 0.1 × 8 = 0.1), and lifts at 100 after 90 ms.
	 */
	private void swipeLeft() {
		long start = SystemClock.uptimeMillis();
		float width = pager.getWidth();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			// Every event shares the down time start, so the pager reads them as one gesture.
			pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - 0.1f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
	}
}
