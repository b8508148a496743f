/*
 * Hosts a FavoriteFragment and a HistoryFragment as two swipeable tabs with a styled tab strip.
 * setupPager creates both children and keeps every page alive by setting the offscreen limit to
 * the page count. On each page change it broadcasts the selected tab's title under a rename
 * action. A connectivity receiver is registered in setupViews and unregistered in onDestroy; its
 * onReceive is empty.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.widget.CustomViewPager;
import com.teltator.tools.allmusicvideo.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

public class FavoriteHistoryFragment extends BaseFragment {
	private ArrayList<BaseFragment> fragments;
	private CustomViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Indexed by page position, so the order must match the fragments list: 0 is Favorite and 1 is
	 * History; onPageSelected reads tabTitles[position].
	 */
	private String[] tabTitles = new String[] { "Favorite", "History" };

	@Override
	protected void setupViews(View v) {
		setupPager(v);
		registerReceivers();
	}

	private void setupPager(View v) {
		fragments = new ArrayList<BaseFragment>();
		favoriteFragment = FavoriteFragment.newInstance();
		historyFragment = HistoryFragment.newInstance();
		
		fragments.add(favoriteFragment);
		fragments.add(historyFragment);
		viewPager = (CustomViewPager) v.findViewById(R.id.viewPager);
		// With two pages the limit is 2, so both children stay attached while swiping and keep
		// their receivers active.
		viewPager.setOffscreenPageLimit(fragments.size());
		// The child fragment manager ties the pages to this fragment's lifecycle rather than the
		// activity's.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPagingEnabled(true);
		tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tapstrip);
		tabStrip.setViewPager(viewPager);
		tabStrip.setIndicatorColorResource(R.color.color_app);
		tabStrip.setDividerColorResource(R.color.divider_color);
		tabStrip.setIndicatorHeight(7);
		tabStrip.setUnderlineHeight(2);
		tabStrip.setShouldExpand(true);
		tabStrip.setUnderlineColorResource(R.color.divider_color);
		tabStrip.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.tab_trip_text_size));
		tabStrip.setTextColorResource(R.color.color_app);
		tabStrip.setAllCaps(false);
		tabStrip.setTextStyle(Typeface.NORMAL);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				// A normal broadcast, so any registered receiver of the rename action, not only
				// this app's fragments, gets the new title.
				Intent intent = new Intent("intent.intentfilter.rename.tabs");
				intent.putExtra("name", tabTitles[position]);
				activity.sendBroadcast(intent);

			}

		});
		viewPager.setCurrentItem(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	public static FavoriteHistoryFragment newInstance() {
		return new FavoriteHistoryFragment();
	}
	private FavoriteFragment favoriteFragment ;
	private HistoryFragment historyFragment ;
	private void registerReceivers() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		AppUtils.registerAppReceiver(getActivity(), receiver, intentfilter);

	}

	@Override
	public void onDestroy() {
		// Unlike the child fragments, super.onDestroy runs before unregistering; a failure to
		// unregister is printed and ignored.
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};
}
