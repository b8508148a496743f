package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The search-videos job: YouTubeHelper asks the YouTube Data API (the stand-in, answering from its
 * catalogue) for one page of matching videos in the order chosen, fills in their details, and
 * loads the next page on request.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeHelperSearchTest {

	@Rule
	public StandInRule server = new StandInRule();

	@Test
	public void searchVideosGivesMatchingVideosInTheOrderAskedAndLoadMoreVideosTheNextPage() {
		YouTubeHelper helper = new YouTubeHelper(RuntimeEnvironment.getApplication());

		// Sort 1 is by view count; 21 catalogue videos have "official" in their titles.
		ArrayList<VideoEntity> first = helper.searchVideos("Official", "standin-key-1", 1);
		// A page holds 20, so 21 matches leave exactly one for loadMoreVideos.
		assertEquals(20, first.size());
		assertEquals(21, helper.getTotalSearchResults());
		VideoEntity top = first.get(0);
		assertEquals("noraVale001", top.getVideoId());
		assertEquals("Nora Vale - Glass Harbor (Official Music Video)", top.getTitle());
		assertEquals("Nora Vale", top.getChannelTitle());
		// Duration is in seconds: 3:41 is 221.
		assertEquals(3 * 60 + 41, top.getDuration());
		assertEquals(18432001L, top.getViewCount());
		assertEquals("https://i.ytimg.com/vi/noraVale001/mqdefault.png", top.getThumbnailUrl());
		for (int i = 1; i < first.size(); i++) {
			assertTrue(first.get(i).getTitle().contains("Official"));
			assertTrue(first.get(i - 1).getViewCount() >= first.get(i).getViewCount());
		}

		// No query is passed: this continues the last searchVideos, so it must follow one.
		ArrayList<VideoEntity> next = helper.loadMoreVideos("standin-key-1", 1);
		assertEquals(1, next.size());
		assertEquals("blueHour006", next.get(0).getVideoId());
		assertEquals(330987L, next.get(0).getViewCount());

		// Sort 2 is by date, newest first.
		ArrayList<VideoEntity> byDate = helper.searchVideos("harbor", "standin-key-1", 2);
		ArrayList<String> ids = new ArrayList<String>();
		for (VideoEntity video : byDate) {
			ids.add(video.getVideoId());
		}
		assertEquals("[samListn001, noraVale007, blueHour005, ironLant006, noraVale001]", ids.toString());
	}
}
