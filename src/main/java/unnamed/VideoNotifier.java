/*
 * Posts one ongoing media-control notification for the current video under a fixed id, so each new
 * post replaces the last. showNotification fetches the video's thumbnail on a new thread and falls
 * back to the launcher icon. It then builds either custom RemoteViews layouts on Jelly Bean and
 * later or a compact notification with action buttons on older versions. Previous, play/pause,
 * next and close controls fire broadcast intents, and cancelNotification removes the notification.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.teltator.tools.allmusicvideo.FloatMainActivity;
import com.teltator.tools.allmusicvideo.MainActivityNo2;
import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.VideoEntity;

@SuppressLint("NewApi")
public class VideoNotifier {
	/**
	 * Every post and cancel here uses this one id, so showing again replaces the notification and
	 * cancelling removes it.
	 */
	private static int		notificationId	= 1;
	private Context			context;
	private Bitmap			largeIcon;
	private NotificationManager	notificationManager;
	public static boolean active = false;

	public VideoNotifier(final Context context) {
		// Keeps the application context so the notifier holds no activity.
		this.context = context.getApplicationContext();
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Launcher icon as the first large icon; showNotification overwrites it with the
		// thumbnail.
		this.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
	}

	public void showNotification(final VideoEntity video, final boolean isPlaying) {
		
		active = true;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The thumbnail is downloaded here, off the caller's thread, and the shared field
				// is overwritten on each call.
				largeIcon = WebImageLoader.downloadBitmap(video.getThumbnailUrl());
				
				if (largeIcon == null)
					largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

				// Custom collapsed and expanded layouts are used from Jelly Bean on, where
				// bigContentView exists; earlier versions get standard action buttons.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					buildExpandedNotification(video, largeIcon, isPlaying);
				} else {
					buildCompactNotification(video, largeIcon, isPlaying);
				}

			}
		});

		t.start();
	}

	public void buildExpandedNotification(final VideoEntity video, Bitmap largeIcon, boolean isPlaying) {

		Intent contentIntent = null;
		AppPreferences settings = new AppPreferences(context);
		// enablePlayer 1 opens MainActivityNo2 and 2 opens FloatMainActivity, each sent as a
		// launcher MAIN intent.
		if (settings.getEnablePlayer() == 1)
			contentIntent = new Intent(context, MainActivityNo2.class);
		else if (settings.getEnablePlayer() == 2)
			contentIntent = new Intent(context, FloatMainActivity.class);

		contentIntent.setAction("android.intent.action.MAIN");
		contentIntent.addCategory("android.intent.category.LAUNCHER");

		// Request code 100 with FLAG_UPDATE_CURRENT updates the same content pending intent on
		// each post.
		PendingIntent intent = PendingIntent.getActivity(context, 100, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(video.getTitle())
				.setContentTitle(video.getTitle()).setContentIntent(intent).setAutoCancel(false).setContentIntent(intent)
				.setPriority(NotificationCompat.PRIORITY_MAX);

		Intent previous = new Intent("intent.intentfilter.play.back.video");
		Intent pause = new Intent("intent.intentfilter.notification.play.pause");
		Intent next = new Intent("intent.intentfilter.play.next.video");
		Intent close = new Intent("intent.intentfilter.notification.close");

		// Codes 1 to 4 give each control its own pending intent; FLAG_UPDATE_CURRENT updates them
		// in place on repeat posts.
		PendingIntent btPrevious = PendingIntent.getBroadcast(context, 1, previous, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent btPause = PendingIntent.getBroadcast(context, 2, pause, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent btNext = PendingIntent.getBroadcast(context, 3, next, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent btClose = PendingIntent.getBroadcast(context, 4, close, PendingIntent.FLAG_UPDATE_CURRENT);

		// Collapsed layout: thumbnail, title, a play or pause icon matching isPlaying, and the
		// four control click targets.
		RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification);
		if (largeIcon != null)
			expandedView.setImageViewBitmap(R.id.imageView1, largeIcon);

		expandedView.setTextViewText(R.id.tvTitle, video.getTitle());
		if (isPlaying)
			expandedView.setImageViewResource(R.id.btnPlay, R.drawable.selector_controller_pause);
		else
			expandedView.setImageViewResource(R.id.btnPlay, R.drawable.selector_controller_play);

		expandedView.setOnClickPendingIntent(R.id.btnNext, btNext);
		expandedView.setOnClickPendingIntent(R.id.btnPrevious, btPrevious);
		// The whole play area, not just its icon, toggles play and pause.
		expandedView.setOnClickPendingIntent(R.id.layoutPlay, btPause);
		expandedView.setOnClickPendingIntent(R.id.btnClose, btClose);

		Notification note = builder.build();
		// Replacing contentView after build swaps the builder's standard layout for the custom
		// one.
		note.contentView = expandedView;

		// The expanded layout mirrors the collapsed one and uses the same pending intents.
		RemoteViews expandedView2 = new RemoteViews(context.getPackageName(), R.layout.notification_expand);
		if (largeIcon != null)
			expandedView2.setImageViewBitmap(R.id.imageView1, largeIcon);

		expandedView2.setTextViewText(R.id.tvTitle, video.getTitle());
		if (isPlaying)
			expandedView2.setImageViewResource(R.id.btnPlay, R.drawable.selector_controller_pause);
		else
			expandedView2.setImageViewResource(R.id.btnPlay, R.drawable.selector_controller_play);

		expandedView2.setOnClickPendingIntent(R.id.btnPrevious, btPrevious);
		expandedView2.setOnClickPendingIntent(R.id.btnNext, btNext);
		expandedView2.setOnClickPendingIntent(R.id.layoutPlay, btPause);
		expandedView2.setOnClickPendingIntent(R.id.btnClose, btClose);

		note.bigContentView = expandedView2;
		// FLAG_NO_CLEAR stops clear-all from removing it, and setAutoCancel(false) keeps it after
		// a tap.
		note.flags |= Notification.FLAG_NO_CLEAR;

		notificationManager.notify(notificationId, note);
	}

	public void buildCompactNotification(final VideoEntity video, Bitmap largeIcon, boolean isPlaying) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(video.getTitle())
				.setLargeIcon(largeIcon).setPriority(NotificationCompat.PRIORITY_MAX);

		// This version always opens MainActivityNo2, whatever enablePlayer holds.
		Intent contentIntent = new Intent(context, MainActivityNo2.class);
		contentIntent.setAction("android.intent.action.MAIN");
		contentIntent.addCategory("android.intent.category.LAUNCHER");

		PendingIntent intent = PendingIntent.getActivity(context, 100, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int play_button = R.drawable.selector_controller_play;
		if (isPlaying)
			play_button = R.drawable.selector_controller_pause;
		Intent previous = new Intent("intent.intentfilter.play.back.video");
		Intent pause = new Intent("intent.intentfilter.notification.play.pause");
		Intent next = new Intent("intent.intentfilter.play.next.video");
		Intent close = new Intent("intent.intentfilter.notification.close");

		PendingIntent btPrevious = PendingIntent.getBroadcast(context, 1, previous, PendingIntent.FLAG_UPDATE_CURRENT);
		// Codes 2 and 3 are paired with pause and next the other way round from the expanded
		// version; the actions differ, so the pending intents stay distinct.
		PendingIntent btPause = PendingIntent.getBroadcast(context, 3, pause, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent btNext = PendingIntent.getBroadcast(context, 2, next, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent btClose = PendingIntent.getBroadcast(context, 4, close, PendingIntent.FLAG_UPDATE_CURRENT);

		// Actions appear in the order added: previous, play/pause, next, close; with empty titles
		// only the icons identify them.
		builder.addAction(R.drawable.selector_controller_previous_chapter, "", btPrevious);
		builder.addAction(play_button, "", btPause);
		builder.addAction(R.drawable.selector_controller_next_chapter, "", btNext);
		// The close action shows the app's close icon.
		builder.addAction(R.drawable.ic_close, "", btClose);

		builder.setContentIntent(intent);

		Notification note = builder.build();

		note.flags |= Notification.FLAG_NO_CLEAR;

		notificationManager.notify(notificationId, note);
	}

	public void cancelNotification() {
		// Removes whatever notification is posted under the shared id, whichever builder made it.
		notificationManager.cancel(notificationId);
	}

}
