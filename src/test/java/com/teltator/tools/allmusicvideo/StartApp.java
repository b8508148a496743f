package com.teltator.tools.allmusicvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.teltator.tools.allmusicvideo.utils.ytube.LightServiceMusicPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInRule;

/**
 * Starts the app as the launcher does, under Robolectric, with the stand-in servers up: the
 * manifest's launcher activity, then the screen that it opens. Each screen is written to
 * target/screens/. Not a test (Surefire's default includes leave it out); run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * StandInRule keeps StandInServer up for the whole walk, so every screen's remote loads get
	 * answers.
	 */
	@Rule
	public StandInRule server = new StandInRule();

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity; the
		// loop then saves no screen.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Screen numbers start at 1 and prefix the file names, so the shots sort in launch order.
		// The loop ends at the first screen that opens no other.
		for (int screen = 1; intent != null; screen++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Mode 1's screen starts its player service, then binds it; Robolectric creates no started
			// service, so the host's part is done here: the service is created and its binder handed to
			// the bind, as Screens.startMode1 does.
			Activity activity = type == MainActivityNo2.class
					? Screens.startMode1(Robolectric.buildService(LightServiceMusicPlayer.class).create().get(), intent)
					: Robolectric.buildActivity(type, intent).setup().get();
			// Cleared so that the wait below can tell whether this screen started another one.
			intent = null;
			// The launch screen opens the next one once its settings have loaded; the main screen loads its genres.
			for (int i = 0; i < 150 && intent == null && !genresShown(activity); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				intent = shadowOf(activity).getNextStartedActivity();
			}
			// One more idle so that work posted during the last round is drawn in the shot.
			ShadowLooper.idleMainLooper();
			save(activity, screen + "-" + activity.getClass().getSimpleName());
		}
	}

	/**
	 * False when the screen has no R.id.gridView, no adapter yet, or an empty one.
	 */
	private static boolean genresShown(Activity activity) {
		GridView genres = (GridView) activity.findViewById(R.id.gridView);
		return genres != null && genres.getAdapter() != null && genres.getAdapter().getCount() > 0;
	}

	private static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Lays the decor view out again at its current size so that the bitmap matches it. A
		// zero-sized window makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The path is relative to the working directory; mkdirs makes the folder on first use.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
