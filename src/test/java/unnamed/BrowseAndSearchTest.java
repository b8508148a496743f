/*
 * Drives the genre, search and channel screens in Robolectric against the servers that StandInRule
 * runs for each test, with the API key stored in AppPreferences before each test and
 * TestDatabase.reset after it. A test adds a fragment to the activity and taps tabs, rows and sort
 * buttons. It then polls the list adapters with waitForRows, because screens load on their own
 * threads and post results to the main thread, which the test idles in 20 ms slices between
 * sleeps. Other tests rebuild a screen from saved instance state, or use reflection to swap a
 * page's private repository so that one search is held back until a later one has finished.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.Screens;
import com.teltator.tools.allmusicvideo.VideoEntity;
import com.teltator.tools.allmusicvideo.widget.CustomViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInRule;

/**
 * The genre and search tabs against the stand-in YouTube Data API: genres to a genre's playlists
 * to a playlist's videos, a video search in another sort order with its next page, playlist and
 * channel searches in another sort order (the catalogue holds too few for a next page), and a
 * channel row opening the channel's videos and playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {

	@Rule
	public StandInRule server = new StandInRule();

	private FragmentActivity activity;

	@Before
	public void setUp() {
		// Frames wait for the clock, so the lists' smooth scrolls move on as the test waits.
		ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The key the screens send with each request; the overtaken and channel-recreation tests
		// pass the same value to YouTubeHelper directly.
		new AppPreferences(activity).setYoutubeApiKey("standin-key-1");
	}

	@After
	public void tearDown() throws Exception {
		TestDatabase.reset();
	}

	@Test
	public void genreOpensItsPlaylistsAndAPlaylistItsVideos() throws Exception {
		GenreFragment genres = show(GenreFragment.newInstance());
		GridView grid = (GridView) genres.getView().findViewById(R.id.gridView);
		waitForRows(grid, 3);
		GenreAdapter genreRows = (GenreAdapter) grid.getAdapter();
		assertEquals("Pop Music", genreRows.getGenre(0).getName());

		// The click stacks the genre's playlist screen in the genre tab's root container;
		// topScreen then takes that container's last child.
		click(grid, 0);
		ListView playlists = (ListView) topScreen(genres, R.id.rootGenreFragment).findViewById(R.id.listview);
		waitForRows(playlists, 2);
		PlaylistAdapter playlistRows = (PlaylistAdapter) playlists.getAdapter();
		assertEquals("Pop Hits", playlistRows.getPlaylist(0).getTitle());
		assertEquals("New Pop", playlistRows.getPlaylist(1).getTitle());

		click(playlists, 0);
		ListView videos = (ListView) topScreen(genres, R.id.rootGenreFragment).findViewById(R.id.listview);
		waitForRows(videos, 5);
		// The videos come in the playlist's own order, not sorted by id: 001, 002, 005, 003, 008.
		assertEquals("[noraVale001, noraVale002, noraVale005, noraVale003, noraVale008]",
				ids(((VideoPlayAdapter) videos.getAdapter()).getVideos()));
	}

	@Test
	public void searchSortsByViewsAndLoadsTheNextPageAtTheEnd() throws Exception {
		SearchFragment search = show(new SearchFragment());
		AutoCompleteTextView input = (AutoCompleteTextView) search.getView().findViewById(R.id.auto_text);
		input.setText("Official");
		// Submitting through onEditorAction with IME_ACTION_SEARCH starts the search; the videos
		// tab is page 0 of the search pager.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		CustomViewPager pager = (CustomViewPager) search.getView().findViewById(R.id.viewPagerSearch);
		VideoSearchFragment videosTab = (VideoSearchFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(0);
		ListView list = (ListView) videosTab.getView().findViewById(R.id.listview);
		waitForRows(list, 20);

		((RadioGroup) videosTab.getView().findViewById(R.id.segment_text)).check(R.id.rb_view_count);
		// The list first empties and then refills; waiting for 0 before 20 ensures that the 20
		// rows read next are in the new sort, not the old page still on screen.
		waitForRows(list, 0);
		waitForRows(list, 20);
		ArrayList<VideoEntity> shown = ((VideoPlayAdapter) list.getAdapter()).getVideos();
		assertEquals("noraVale001", shown.get(0).getVideoId());
		// Each row's view count is at least the next row's, so the order is descending.
		for (int i = 1; i < shown.size(); i++) {
			assertTrue(shown.get(i - 1).getViewCount() >= shown.get(i).getViewCount());
		}

		// Reports a scroll whose last visible row (first 10 + 10 visible = 20) reaches the total
		// of 20, followed by an idle state; the test expects this to append the next page, giving
		// 21 rows.
		videosTab.onScroll(list, 10, 10, 20);
		videosTab.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 21);
		// shown was taken before the scroll; the test reads the appended row at index 20 from that
		// same list.
		assertEquals("blueHour006", shown.get(20).getVideoId());
	}

	@Test
	public void playlistSearchSortsByTitle() throws Exception {
		View tab = searchTab(new SearchFragment(), 1, "pop");
		ListView list = (ListView) tab.findViewById(R.id.listview);
		waitForRows(list, 2);
		ChannelPlaylistAdapter rows = (ChannelPlaylistAdapter) list.getAdapter();
		assertEquals("Pop Hits", rows.getPlaylist(0).getTitle());

		// rb_two is the second sort button; in this tab it puts New Pop ahead of Pop Hits.
		tab.findViewById(R.id.rb_two).performClick();
		waitForRows(list, 2);
		assertEquals("New Pop", rows.getPlaylist(0).getTitle());
		assertEquals("Pop Hits", rows.getPlaylist(1).getTitle());
	}

	@Test
	public void channelSearchSortsByRating() throws Exception {
		View tab = searchTab(new SearchFragment(), 2, "pop");
		ListView list = (ListView) tab.findViewById(R.id.listview);
		waitForRows(list, 2);
		ChannelAdapter rows = (ChannelAdapter) list.getAdapter();
		assertEquals("Pop Music", rows.getChannel(0).getTitle());

		// In the channel tab, rb_two places Nora Vale above Pop Music.
		tab.findViewById(R.id.rb_two).performClick();
		waitForRows(list, 2);
		assertEquals("Nora Vale", rows.getChannel(0).getTitle());
		assertEquals("Pop Music", rows.getChannel(1).getTitle());
	}

	@Test
	public void channelRowOpensTheChannelsVideosAndPlaylists() throws Exception {
		SearchFragment search = new SearchFragment();
		// Searching tab 2 for the channel's name gives one row; clicking it opens the channel
		// screen on top of the search root.
		ListView channels = (ListView) searchTab(search, 2, "Nora Vale").findViewById(R.id.listview);
		waitForRows(channels, 1);
		click(channels, 0);

		View channel = topScreen(search, R.id.rootSearchFragment);
		// The channel screen has its own pager: page 0 lists the channel's videos and page 1 its
		// playlists.
		CustomViewPager pager = (CustomViewPager) channel.findViewById(R.id.viewPagerChannel);
		ListView videos = (ListView) page(pager, 0).findViewById(R.id.listview);
		waitForRows(videos, 8);
		assertEquals("noraVale008", ((VideoPlayAdapter) videos.getAdapter()).getVideos().get(0).getVideoId());

		// Taps tab 1 on the channel screen's own strip, which must turn its pager to page 1.
		tapTab(channel, 1);
		assertEquals(1, pager.getCurrentItem());
		ListView playlists = (ListView) page(pager, 1).findViewById(R.id.listview);
		waitForRows(playlists, 1);
		assertEquals("Nora Vale - Singles", ((PlaylistAdapter) playlists.getAdapter()).getPlaylist(0).getTitle());
	}

	@Test
	public void aPlaylistsVideosComeBackWhenTheSystemRecreatesTheScreen() throws Exception {
		ChannelEntity playlist = new ChannelEntity();
		playlist.setTitle("Pop Hits");
		playlist.setUrl("PLpop_hits_standin");
		// Both screens are built from the same entity; after recreation each must show its title
		// and reload 5 videos, so the entity has to come back from the saved state.
		for (BaseFragment screen : new BaseFragment[] { new VideoListFragment2(playlist), new VideoDetailsFragment(playlist) }) {
			View shown = recreated(screen).getView();
			assertEquals("Pop Hits", ((TextView) shown.findViewById(R.id.tv_name)).getText().toString());
			waitForRows((ListView) shown.findViewById(R.id.listview), 5);
		}
	}

	@Test
	public void aSearchOvertakenByAnotherSortShowsOnlyTheNewerResults() throws Exception {
		SearchFragment search = show(new SearchFragment());
		String key = new AppPreferences(activity).getYoutubeApiKey();
		BaseFragment videos = overtaken(search, 0, "Official", R.id.rb_published);
		// Compares against a direct search in sort order 2, the order the test takes rb_published
		// to request; only the later sort's results may be shown, even though the held sort-0
		// reply arrives after them.
		assertEquals(ids(new YouTubeHelper(activity).searchVideos("Official", key, 2)),
				ids(((VideoPlayAdapter) ((ListView) videos.getView().findViewById(R.id.listview)).getAdapter()).getVideos()));

		BaseFragment playlists = overtaken(search, 1, "pop", R.id.rb_two);
		ListView list = (ListView) playlists.getView().findViewById(R.id.listview);
		assertEquals("New Pop", ((ChannelPlaylistAdapter) list.getAdapter()).getPlaylist(0).getTitle());
	}

	/**
	 * Searches in the tab with the reply in the first sort order held back until a search in
	 * another sort order has come in, then lets it come.
	 */
	private BaseFragment overtaken(SearchFragment search, int tab, String query, int sortButton) throws Exception {
		AutoCompleteTextView input = (AutoCompleteTextView) search.getView().findViewById(R.id.auto_text);
		input.setText("");
		tapTab(search.getView(), tab);
		// The tab's page fragment, which exists once its tab has been tapped; its repository field
		// is replaced below.
		BaseFragment page = (BaseFragment) ((TabPagerAdapter) ((CustomViewPager) search.getView().findViewById(R.id.viewPagerSearch)).getAdapter()).getItem(tab);
		final CountDownLatch held = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// A YouTubeHelper that blocks any sort-0 search until release is counted down; every other
		// sort order goes straight through.
		field(page, "repository").set(page, new YouTubeHelper(activity) {
			@Override
			public ArrayList<VideoEntity> searchVideos(String search, String apiKey, int sortOrder) {
				hold(sortOrder);
				return super.searchVideos(search, apiKey, sortOrder);
			}

			@Override
			public ArrayList<ChannelEntity> searchPlaylists(String search, String apiKey, int sortOrder) {
				hold(sortOrder);
				return super.searchPlaylists(search, apiKey, sortOrder);
			}

			// Counts held down so the test knows the sort-0 request is in flight, then waits; the
			// loop waits again after an interrupt, so the hold lasts until release.
			private void hold(int sortOrder) {
				if (sortOrder == 0) {
					held.countDown();
				}
				while (sortOrder == 0 && release.getCount() > 0) {
					try {
						release.await();
					} catch (InterruptedException cancelled) {
					}
				}
			}
		});
		input.setText(query);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// loadTask read straight after submitting is the thread running the sort-0 search; after
		// the sort click it names the newer thread, so the first one is kept now.
		Thread first = (Thread) field(page, "loadTask").get(page);
		// Waits up to 10 s until the first search is held inside the repository, so the sort click
		// below comes strictly after it.
		assertTrue(held.await(10, TimeUnit.SECONDS));
		// The sort click starts a second load; joining its thread lets it finish before the first
		// search is released.
		page.getView().findViewById(sortButton).performClick();
		((Thread) field(page, "loadTask").get(page)).join(10000);
		// Only now does the older search return; first.join and the idle below deliver whatever it
		// posts, which the callers check is not shown.
		release.countDown();
		first.join(10000);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return page;
	}

	/**
	 * getDeclaredField searches only the runtime class itself, so the named field must be declared
	 * on the fragment's own class; setAccessible allows private fields to be read and set.
	 */
	private static Field field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void channelScreensAndTheirTabsComeBackWhenTheActivityIsRecreated() throws Exception {
		ChannelEntity nora = new YouTubeHelper(activity).searchChannels("Nora Vale", "standin-key-1", 0).get(0);
		// The two channel screen classes are each checked with their own pair of tab classes.
		checkTabs(recreated(new ChannelDetailsFragment(nora)), ChannelVideosFragment.class, ChannelPlaylistsFragment.class);
		checkTabs(recreated(new ChannelDetailFragment(nora)), ChannelVideoFragment.class, ChannelPlaylistFragment.class);
	}

	/**
	 * Shows the screen in an activity of its own, which the system then recreates (as on a rotation).
	 */
	private static BaseFragment recreated(BaseFragment screen) {
		// Adds the screen in a throwaway activity, saves its state, destroys it, and sets up a new
		// activity from that Bundle; the restored fragment is found by its container id.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		Bundle state = new Bundle();
		// State is saved before pause, stop and destroy, so the Bundle holds the fragment as the
		// system would keep it.
		controller.saveInstanceState(state).pause().stop().destroy();
		FragmentActivity again = Robolectric.buildActivity(FragmentActivity.class).setup(state).get();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return (BaseFragment) again.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void checkTabs(BaseFragment channel, Class<? extends BaseFragment> videosTab,
			Class<? extends BaseFragment> playlistsTab) throws InterruptedException {
		assertEquals("Nora Vale", ((TextView) channel.getView().findViewById(R.id.tvChannel)).getText().toString());
		// Screens.find looks the tab up by class in the channel screen's child fragment manager,
		// so the restored tabs must live there.
		ListView videos = (ListView) Screens.find(channel.getChildFragmentManager(), videosTab).getView().findViewById(R.id.listview);
		waitForRows(videos, 8);
		assertEquals("noraVale008", ((VideoPlayAdapter) videos.getAdapter()).getVideos().get(0).getVideoId());
		ListView playlists = (ListView) Screens.find(channel.getChildFragmentManager(), playlistsTab).getView().findViewById(R.id.listview);
		waitForRows(playlists, 1);
		assertEquals("Nora Vale - Singles", ((PlaylistAdapter) playlists.getAdapter()).getPlaylist(0).getTitle());
	}

	/**
	 * Taps the search screen's tab, then types the query and submits it, which searches in that tab.
	 */
	private View searchTab(SearchFragment search, int tab, String query) {
		show(search);
		tapTab(search.getView(), tab);
		AutoCompleteTextView input = (AutoCompleteTextView) search.getView().findViewById(R.id.auto_text);
		input.setText(query);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return page((CustomViewPager) search.getView().findViewById(R.id.viewPagerSearch), tab);
	}

	private static void tapTab(View screen, int tab) {
		// The strip's first child holds the tab views; clicking the child at tab acts as a user's
		// tap.
		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.tapstrip);
		((ViewGroup) strip.getChildAt(0)).getChildAt(tab).performClick();
	}

	private static View page(CustomViewPager pager, int tab) {
		return ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView();
	}

	private <F extends BaseFragment> F show(F fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return fragment;
	}

	/**
	 * The screen a tab opened last, on top in its container.
	 */
	private static View topScreen(BaseFragment tab, int rootId) {
		ViewGroup root = (ViewGroup) tab.getView().findViewById(rootId);
		// The last child is the screen added most recently.
		return root.getChildAt(root.getChildCount() - 1);
	}

	private void click(AdapterView<?> list, int position) {
		// performItemClick needs a row view, so one is built from the adapter; the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		activity.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	private static String ids(ArrayList<VideoEntity> videos) {
		ArrayList<String> ids = new ArrayList<String>();
		for (VideoEntity video : videos) {
			ids.add(video.getVideoId());
		}
		return ids.toString();
	}

	/**
	 * The screens load on their own threads and post the result to the main thread.
	 */
	private static void waitForRows(AdapterView<?> list, int count) throws InterruptedException {
		// Up to 500 rounds, each idling 20 ms of looper time and sleeping 20 ms; the count must
		// match exactly, so overshooting fails too, and when rounds run out the final assert
		// reports the actual count.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (list.getAdapter() != null && list.getAdapter().getCount() == count) {
				return;
			}
			Thread.sleep(20);
		}
		assertEquals(count, list.getAdapter().getCount());
	}
}
