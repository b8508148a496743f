/*
 * Drives the launch activity TouchAAMain under Robolectric and checks what it leaves behind: the
 * intent of the screen it opens, the settings stored in AppPreferences, the cache folder on
 * external storage and the cache state of favourites in FavoriteStore. Each test seeds a favourite
 * row marked cached before launching. It then either runs StandInServer so the settings arrive, or
 * deletes the hosts file so no lookup succeeds. launch polls the activity's started intents, and
 * waitForCacheStatus polls the store. tearDown stops the server and resets the test database so
 * rows do not carry into the next test.
 */
package com.teltator.tools.allmusicvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import unnamed.AppPreferences;
import unnamed.FavoriteStore;
import unnamed.TestDatabase;

/**
 * The launch screen: it loads the remote settings (from the stand-in), resets cache rows whose file
 * is gone, makes the cache folder and opens the main screen of the stored player mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchAAMainTest {

	/**
	 * Set up before each test against that test's own Robolectric application.
	 */
	private Context context;
	private AppPreferences settings;
	private FavoriteStore store;
	private File cacheFolder;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		settings = new AppPreferences(context);
		store = new FavoriteStore(context);
		// The folder name matches the one cachedFavourite puts into the cache path, so the
		// launch's stale-file check looks here.
		cacheFolder = new File(Environment.getExternalStorageDirectory(), "VideosCacher");
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		TestDatabase.reset();
	}

	@Test
	public void launchStoresTheRemoteSettingsResetsStaleCacheAndOpensTheirPlayerScreen() throws Exception {
		// No matching .mp4 exists in the folder, so the launch must reset this row's cache state
		// from 1 to 0.
		store.insertVideo(cachedFavourite("noraVale001"));
		StandInServer.start();

		Intent next = launch();

		// The stand-in's settings name player mode 1.
		assertEquals(MainActivityNo2.class.getName(), next.getComponent().getClassName());
		assertEquals("0;com.teltator.tools.allmusicvideo;All Music Video;You have the latest version.;https://i.ytimg.com/img/no_thumbnail.png",
				next.getStringExtra("strVersionApp"));
		assertEquals(1, settings.getEnablePlayer());
		assertEquals(0, settings.getAdmobEnable());
		assertEquals(1, settings.getIsDown());
		assertEquals(1, settings.getIsHd());
		assertEquals("https://www.youtube.com/get_video_info?html5=1&hl=en_US&video_id=", settings.getInfo());
		assertTrue(settings.getYoutubeApiKey().startsWith("standin-key-"));
		assertTrue(cacheFolder.isDirectory());
		// Waits up to about 20 seconds (200 tries of 100 ms) and returns the last value read, so a
		// timeout shows up as 1 in the failure.
		assertEquals(0, waitForCacheStatus("noraVale001", 0));
	}

	@Test
	public void withoutNetworkTheStoredModeOpensAndCachedFilesStay() throws Exception {
		// No name resolves: the stand-in's hosts file is gone.
		new File(System.getProperty("jdk.net.hosts.file")).delete();
		cacheFolder.mkdirs();
		// Creates the file that the row's cache path names, so this row is not stale and its state
		// 1 must survive the launch.
		new File(cacheFolder, "noraVale002.mp4").createNewFile();
		store.insertVideo(cachedFavourite("noraVale002"));

		// Mode 2 is stored before the first launch and mode 0 before the second; each launch must
		// open that mode's screen with an empty version extra, since no settings could be fetched.
		settings.setEnablePlayer(2);
		Intent next = launch();
		assertEquals(FloatMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", next.getStringExtra("strVersionApp"));
		settings.setEnablePlayer(0);
		next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", next.getStringExtra("strVersionApp"));
		// The offline launch keeps the stored mode instead of overwriting it.
		assertEquals(0, settings.getEnablePlayer());
		assertEquals(1, store.getVideo("noraVale002").getCacheState());
	}

	/**
	 * Builds a bookmarked row marked cached (state 1) whose path sits under the cache folder; for
	 * example, id x gives /VideosCacher/x.mp4.
	 */
	private static VideoEntity cachedFavourite(String id) {
		VideoEntity video = new VideoEntity();
		video.setVideoId(id);
		video.setKeyBookmark(1);
		video.setCachePath("/VideosCacher/" + id + ".mp4");
		video.setCacheState(1);
		return video;
	}

	/** Starts the launch screen and gives the intent of the screen that it opens. */
	private Intent launch() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(TouchAAMain.class).setup().get();
		// Up to 300 rounds of idle and sleep, about 30 seconds, because the settings load runs off
		// the main looper; the first started intent ends the wait.
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				// The launch screen must finish itself once it has opened the next screen.
				assertTrue(activity.isFinishing());
				return next;
			}
			Thread.sleep(100);
		}
		// Always fails with this message, so a launch that opens nothing ends the test here; the
		// return below is never reached.
		assertNotNull("no screen opened", null);
		return null;
	}

	/** The reset runs on a thread of its own. */
	private int waitForCacheStatus(String id, int status) throws InterruptedException {
		// Reads the row anew on each try; the row must exist, since the result of getVideo is
		// dereferenced.
		for (int i = 0; i < 200 && store.getVideo(id).getCacheState() != status; i++) {
			Thread.sleep(100);
		}
		return store.getVideo(id).getCacheState();
	}
}
