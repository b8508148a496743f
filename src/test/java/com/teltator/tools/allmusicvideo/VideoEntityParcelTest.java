/*
 * Checks that a list of VideoEntity objects survives being put into an Intent, written to a Parcel
 * and read back, as a broadcast playlist with a position is. Two entities with every field set are
 * sent, and the Intent is rebuilt through Intent.CREATOR. The entity at the sent position is then
 * compared field by field with what was set.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEntityParcelTest {

	@Test
	public void playListSurvivesAnIntentParcelRoundTrip() {
		ArrayList<VideoEntity> list = new ArrayList<VideoEntity>();
		// Values differ by index so that a field read from the wrong entity shows up; entity 1 has
		// duration 101 and like count 8.
		for (int i = 0; i < 2; i++) {
			VideoEntity video = new VideoEntity();
			video.setVideoId("id" + i);
			video.setTitle("Title " + i);
			video.setChannelTitle("Channel");
			video.setThumbnailUrl("http://img/" + i);
			video.setPublishedAt("2014-01-0" + (i + 1) + "T00:00:00.000Z");
			video.setDuration(100 + i);
			// This is above the int range, so the view count must travel as a long to come back as
			// 5000000001.
			video.setViewCount(5000000000L + i);
			video.setLikeCount(7 + i);
			video.setCachePath("/sd/VideosCacher/id" + i + ".mp4");
			video.setCacheState(1);
			video.setKeyBookmark(3);
			video.setKeyHistory(4);
			video.setPlaylistItemId("UExpdGVt" + i);
			video.setSdUrl("http://sd/" + i);
			video.setHdUrl("http://hd/" + i);
			video.setRating("like");
			list.add(video);
		}
		Intent intent = new Intent("intent.intentfilter.item.listview.clicked");
		intent.putParcelableArrayListExtra("ListPlay", list);
		intent.putExtra("position", 1);

		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start; otherwise createFromParcel would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Gives the unparcelled extras a class loader that can find VideoEntity.
		received.setExtrasClassLoader(VideoEntity.class.getClassLoader());

		ArrayList<VideoEntity> got = received.getParcelableArrayListExtra("ListPlay");
		assertEquals(2, got.size());
		VideoEntity video = got.get(received.getIntExtra("position", 0));
		assertEquals("id1", video.getVideoId());
		assertEquals("Title 1", video.getTitle());
		assertEquals("Channel", video.getChannelTitle());
		assertEquals("http://img/1", video.getThumbnailUrl());
		assertEquals("2014-01-02T00:00:00.000Z", video.getPublishedAt());
		assertEquals(101, video.getDuration());
		assertEquals(5000000001L, video.getViewCount());
		assertEquals(8, video.getLikeCount());
		assertEquals("/sd/VideosCacher/id1.mp4", video.getCachePath());
		assertEquals(1, video.getCacheState());
		assertEquals(3, video.getKeyBookmark());
		assertEquals(4, video.getKeyHistory());
		assertEquals("UExpdGVt1", video.getPlaylistItemId());
		assertEquals("http://sd/1", video.getSdUrl());
		assertEquals("http://hd/1", video.getHdUrl());
		assertEquals("like", video.getRating());
		// Also checks the first entry, so the list keeps its order as well as its size.
		assertEquals("id0", got.get(0).getVideoId());
	}
}
