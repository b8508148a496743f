/*
 * Feeds a fragment pager from the caller's list of pages, with tab titles taken from three fixed
 * strings by position.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class PlayerPagerAdapter extends FragmentStatePagerAdapter {

	private final String[] titles = { "Related", " Info ", "Comments"};
	private List<BaseFragment> pages;

	public PlayerPagerAdapter(FragmentManager fm, List<BaseFragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles exist only for positions 0 to 2; a fourth page would throw here.
		return titles[position];
	}

}
