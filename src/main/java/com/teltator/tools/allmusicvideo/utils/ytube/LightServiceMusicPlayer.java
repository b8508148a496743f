/*
 * Plays a playlist of videos through a single MediaPlayer inside an Android service that clients
 * both bind to and start. Clients drive it two ways: they call public methods through the
 * LocalBinder, and they send broadcast actions to a receiver that is registered on the first bind
 * or start command. The service answers with broadcasts of its own. Playing an index runs
 * playPosition and then preparePlayer, which uses a cached file, a stored stream URL, or a
 * background loading thread that later calls preparePlayer again. MediaPlayer callbacks move
 * playerState and drive a one-second progress loop. The main thread and worker threads both read
 * and write fields such as currentVideo, pendingVideo, loadingThread and playerState.
 */
package com.teltator.tools.allmusicvideo.utils.ytube;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.VideoCacher;
import unnamed.FavoriteStore;
import unnamed.VideoNotifier;
import unnamed.YouTubeHelper;

/**
 * The service registers itself as every listener on each new MediaPlayer in preparePlayer, so all
 * player callbacks arrive here.
 */
public class LightServiceMusicPlayer extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    //status của player
    public static enum PlayerState {
        /**
         * END means no player exists, which is the initial state and the state after release. IDLE
         * means a fresh player has no prepared source yet. LOADING_MORE covers both buffering and
         * a seek in progress. isActiveState counts PREPARED, STARTED, PAUSED and LOADING_MORE as
         * usable.
         */
        IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
    }

    // Binder given to clients
    private LocalBinder binder = new LocalBinder();

    /**
     * This is the entity the latest loading thread works on. After a load, its video id is
     * compared with currentVideo so that results for a video the user has left are dropped.
     */
    private VideoEntity pendingVideo = new VideoEntity();
    /**
     * The list-click broadcast replaces this list wholesale, and currentIndex indexes into it.
     */
    private List<VideoEntity> playlist = new ArrayList<VideoEntity>();

    /**
     * The state starts at END because no MediaPlayer has been created yet.
     */
    private PlayerState playerState = PlayerState.END;

    //index hiện tại trong danh sách phát
    private int currentIndex = 0;

    /**
     * This is created in registerActionReceiver, so it stays null until onBind or onStartCommand
     * has run. preparePlayer, playNext, playPrevious, onCompletion and the loading threads all
     * read it.
     */
    private AppPreferences playerSettings;

    /**
     * The field is null whenever the player has been released. preparePlayer builds a new instance
     * for every video or reload.
     */
    private MediaPlayer mediaPlayer;

    /**
     * attachDisplay sets this holder. While it is null, the progress loop keeps asking clients to
     * supply a surface.
     */
    private SurfaceHolder surfaceHolder;

    private Random random = new Random();

    /**
     * The handler is created when the service is constructed, so its runnables run on that thread.
     * Only the progress loop posts to it, which lets stopProgressTimer clear all of its callbacks.
     */
    private Handler handler = new Handler();

    /**
     * startProgressTimer checks this flag so that a second self-reposting chain is not started
     * while one is running.
     */
    private boolean progressRunning = false;

    // Position to seek to once the player is ready
    private int pendingSeek = 0;

    /**
     * The flag is true when the current video plays from a cached file. The quality actions are
     * refused while it is set, and playPosition clears it.
     */
    private boolean playingFromCache = false;

    // thread xử lý loading dữ liệu của youtube
    private Thread loadingThread;

    // download video manager
    private VideoCacher downloadManager;

    /**
     * The notification helper is created in registerActionReceiver and is used by hideNotification
     * and updateNotification.
     */
    private VideoNotifier notificationHelper;

    //Dùng để lắng nghe các sự kiện gửi lên từ client
    private BroadcastReceiver receiver;

    /**
     * registerActionReceiver runs on every bind and every start command. This flag keeps the
     * receiver from being registered more than once.
     */
    private boolean receiverRegistered = false;

    /**
     * playPosition checks this store and, when it holds the video, swaps the playlist entry for
     * the stored copy.
     */
    private FavoriteStore videoDatabase;
    //VideoEntity đang được phát
    private VideoEntity currentVideo = new VideoEntity();

    String placeholder = "";
    //Quality Mode: Trạng thái SD(0)-HD(1) của video đang được phát
    private int qualityMode = 1;

    //Quality Video cần xử lý
    private YouTubeHelper.Quality quality = YouTubeHelper.Quality.High;

    /**
     * A loading thread sets this to the failed video. checkInternetFailure then compares it with
     * currentVideo after its delay.
     */
    private VideoEntity selectedVideo = new VideoEntity();

    /**
     * This monitor is shared by the waiting display thread in attachDisplay and by
     * notifyLoadingDone.
     */
    private Object lock = new Object();

    /**
     * This is the last position in milliseconds reported by a client. It is reused as the seek
     * target after a quality change or a finished download.
     */
    int currentTime = 0;

    int failureCount = 0;

    //Số lần thử lại
    int retryCount = 0;

    public boolean autoPlay = false;

    /**
     * onBind returns this binder, which gives in-process clients direct access to the service
     * instance.
     */
    public class LocalBinder extends Binder {
        public LightServiceMusicPlayer getService() {
            return LightServiceMusicPlayer.this;
        }
    }

    /**
     * The receiver is registered before the binder is returned, so clients that only bind still
     * have their broadcasts handled.
     */
    @Override
    public IBinder onBind(Intent intent) {
        registerActionReceiver();
        return binder;
    }

    /**
     * No bounds check happens here. playPosition wraps out-of-range values when it is next called.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * While this is false, play, pause and playPosition skip notification updates.
     */
    private boolean notificationActive = false;

    /**
     * This runs after a load failed without network. It waits 5 seconds on a Handler for the
     * calling thread. If the failed video is still the current one, it reports the failure and
     * advances with playNext. For example, if the user picks another video within those 5 seconds,
     * the ids differ and nothing happens.
     */
    private void checkInternetFailure() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Comparing ids makes the delayed action a no-op once the user has switched videos
                // during the wait.
                if (currentVideo.getVideoId().equals(getSelectedVideo().getVideoId())) {
                    sendBroadcast(new Intent("intent.intentfilter.send.internet.fail"));
                    playNext();
                }
            }
        }, 5000);
    }

    //Register ACTION
    private void registerActionReceiver() {
        // These helpers are recreated on every call, including calls where the receiver is already
        // registered.
        notificationHelper = new VideoNotifier(this);
        playerSettings = new AppPreferences(getApplicationContext());
        videoDatabase = new FavoriteStore(getApplicationContext());

        // The filter and receiver are built only once. Later calls skip straight past this block.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.intentfilter.reload.bookmark");
            intentFilter.addAction("intent.intentfilter.play.next.video");
            intentFilter.addAction("intent.intentfilter.play.back.video");
            intentFilter.addAction("intent.intentfilter.set.repeat");
            intentFilter.addAction("intent.intentfilter.cancel.repeat");
            intentFilter.addAction("intent.intentfilter.cancel.shuffle");
            intentFilter.addAction("intent.intentfilter.set.shuffle");
            intentFilter.addAction("intent.intentfilter.video.sd360");
            intentFilter.addAction("intent.intentfilter.video.hd720");
            intentFilter.addAction("intent.intentfilter.play.first.position");
            intentFilter.addAction("intent.intentfilter.notification.play.pause");
            intentFilter.addAction("intent.intentfilter.notification.close");
            intentFilter.addAction("intent.intentfilter.refesh.for.error");
            intentFilter.addAction("intent.intentfilter.string.repond.null");
            intentFilter.addAction("intent.intentfilter.item.listview.clicked");
            intentFilter.addAction("intent.intentfilter.play.this.position");
            intentFilter.addAction("intent.intentfilter.download.video.success");
            intentFilter.addAction("intent.intentfilter.send.curentseekbar");
            // Each action is dispatched on the main thread. Actions that play a new video go
            // through playPosition, which resets the per-video counters.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    //Play next video
                    if ("intent.intentfilter.play.next.video".equals(action)) {
                        // The progress chain is stopped before switching so that it does not
                        // broadcast a position from the outgoing video.
                        stopProgressTimer();
                        playNext();
                    }
                    //Play back video
                    else if ("intent.intentfilter.play.back.video".equals(action)) {
                        stopProgressTimer();
                        playPrevious();
                    } else if ("intent.intentfilter.send.curentseekbar".equals(action)) {
                        // Only the stored position changes here. A later quality change or
                        // finished download seeks to it.
                        currentTime = intent.getIntExtra("currentTime", 0);
                    }
                    //Video SD AND 360
                    else if ("intent.intentfilter.video.sd360".equals(action)) {
                        // A cached file has a single quality, so switching is refused.
                        if (playingFromCache)
                            Toast.makeText(getApplicationContext(), "Can't change video quality.",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            // The switch happens only from HD (1) to SD (0). The player is rebuilt
                            // at Low quality, and onPlayerReady resumes at pendingSeek, which the
                            // progress loop has kept at the last position.
                            if (getQualityMode() == 1) {
                                currentTime = intent.getIntExtra("currentTime", 0);
                                qualityMode = 0;
                                setQualityMode(qualityMode);
                                setQuality(YouTubeHelper.Quality.Low);
                                preparePlayer();
                                seekTo(currentTime);

                            } else {
                                Toast.makeText(getApplicationContext(), "You are playing Video Quality: 360 SD",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    //Video HD AND 720
                    else if ("intent.intentfilter.video.hd720".equals(action)) {
                        if (playingFromCache)
                            Toast.makeText(getApplicationContext(), "Can't change video quality.",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            // This mirrors the SD branch. It switches only from SD (0) to HD (1)
                            // and rebuilds the player at High quality.
                            if (getQualityMode() == 0) {
                                currentTime = intent.getIntExtra("currentTime", 0);
                                qualityMode = 1;
                                setQualityMode(qualityMode);
                                setQuality(YouTubeHelper.Quality.High);
                                preparePlayer();
                                seekTo(currentTime);
                            } else {
                                Toast.makeText(getApplicationContext(), "You are playing Video Quality 720 HD",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    //Lắng nghe khi Click Play mới
                    else if ("intent.intentfilter.item.listview.clicked".equals(action)) {
                        // The position defaults to 0 when the extra is absent.
                        int position = intent.getIntExtra("position", 0);
                        // The client's list replaces the current playlist before the index is
                        // played.
                        playlist = intent.getParcelableArrayListExtra("ListPlay");
                        playPosition(position);
                    }
                    // Play from the first index
                    else if ("intent.intentfilter.play.first.position".equals(action)) {
                        // Index 0 is played directly. playPosition still returns at once when the
                        // playlist is empty.
                        currentIndex = 0;
                        playPosition(currentIndex);
                    }
                    //Lắng nghe khi click vào button noty
                    else if ("intent.intentfilter.notification.play.pause".equals(action)) {
                        // The notification's play/pause button reaches the same toggle that
                        // clients use.
                        togglePlayPause();
                    }
                    // Reload the current video after an error
                    else if ("intent.intentfilter.refesh.for.error".equals(action)) {
                        // This local shadows the field. The reload position comes from the
                        // "isTime" extra, not from currentTime.
                        int currentTime = intent.getIntExtra("isTime", 0);
                        refreshOnError(currentTime);
                    }
                    // kiểm tra coi player có đang chạy không
                    else if ("intent.intentfilter.string.repond.null".equals(action)) {
                        // A failed reload has released the player itself; a load that resetPlayer
                        // interrupted keeps loadingThread set, and its failure is ignored.
                        if (mediaPlayer != null || loadingThread == null)
                            checkInternetFailure();
                    } else if ("intent.intentfilter.play.this.position".equals(action)) {
                        // The index is wrapped by playPosition, for example -1 becomes the last
                        // entry.
                        int position = intent.getIntExtra("position", 0);
                        playPosition(position);
                    }

                    // kiểm tra xem có phải tải cache từ trên youtube vè phát luôn
                    else if ("intent.intentfilter.download.video.success".equals(action)) {
                        // The saved file path becomes the cache path. preparePlayer then takes its
                        // file branch, as long as the path contains "/VideosCacher/" and the file
                        // exists.
                        String link = intent.getStringExtra("linkSave");
                        currentVideo.setCachePath(link);

                        preparePlayer();
                        seekTo(currentTime);
                        // The flag is set after the rebuild, so later quality actions are refused
                        // for this video.
                        playingFromCache = true;
                    }
                }

            };

            // From Android 13 the receiver is registered as not exported, and before that with the
            // app's signature permission, so it receives only broadcasts from this app.
            AppUtils.registerAppReceiver(this, receiver, intentFilter);
            // This flag is what later prevents a second registration and lets onDestroy unregister
            // the receiver.
            receiverRegistered = true;
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The receiver is
     * also registered here for clients that start the service without binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerActionReceiver();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Caching is turned off and the receiver is unregistered, but only if it was registered.
        super.onDestroy();
        downloadManager = VideoCacher.getInstance(getApplicationContext());
        downloadManager.setCaching(false);
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Stop this service. This will release the mediaPlayer first.
     */
    public void shutdown() {
        // The player is released before stopSelf so that no MediaPlayer outlives the service.
        releasePlayer();
        stopSelf();
    }

    /**
     * Stop playing and reset the mediaPlayer.
     */
    public void resetPlayer() {
        // The order is release, then stop caching, then interrupt the loader. The interrupted
        // thread keeps loadingThread set, because each loader clears the field only when the
        // thread it references is not interrupted.
        releasePlayer();

        downloadManager = VideoCacher.getInstance(getApplicationContext());
        downloadManager.setCaching(false);

        if (loadingThread != null) {
            loadingThread.interrupt();
        }
    }


    /**
     * This builds a fresh player for currentVideo. A cached file under "/VideosCacher/" that
     * exists on disk wins. Otherwise a stored URL from getPlayUrl is used. Otherwise
     * loadVideoAsync fetches URLs and calls back here, and this time getPlayUrl finds them.
     * Preparation is asynchronous, and onPrepared continues the flow.
     */
    private void preparePlayer() {
        // Interrupt loading thread first.
        if (loadingThread != null) {
            // The previous loader is interrupted so that its success path does not clear the field
            // for a new load.
            loadingThread.interrupt();
        }
        // Releasing first keeps at most one MediaPlayer alive and resets the state to END.
        releasePlayer();

        // Nếu video mà không có thông tin thì tự động error.
        if (currentVideo != null) {
            // An empty video id is reported through onError, which sets ERROR, stops progress and
            // broadcasts feedback. No player is created in that case.
            if (TextUtils.isEmpty(currentVideo.getVideoId())) {
                onError(mediaPlayer, 0, 0);
                Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            mediaPlayer = new MediaPlayer();
            // IDLE keeps isActiveState false until onPrepared sets PREPARED, so play and seekTo
            // ignore the player until then.
            playerState = PlayerState.IDLE;

            // Looping applies only when repeat is 1 and shuffle is off. This is the same test
            // onCompletion uses.
            if (playerSettings.getRepeat() == 1 && !playerSettings.isRandom()) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
            }

            //Set ClassListener
            mediaPlayer.setOnCompletionListener(this);
            // The remaining listeners route buffering, preparation, errors, info, seeks and size
            // changes to this service.
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            // Display mediaPlayer
            if (surfaceHolder != null) {
                // Attaching the display is attempted before a data source is set. A failure is
                // only logged, and playback continues without a display.
                try {
                    mediaPlayer.setDisplay(surfaceHolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Set streaming mediaPlayer.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Both conditions must hold. A path without the "/VideosCacher/" marker, or a file
                // that has been deleted, falls through to streaming.
                String rootCache = currentVideo.getCachePath();
                if (rootCache.contains("/VideosCacher/") && isFileExists(rootCache)) {
                    mediaPlayer.setDataSource(rootCache);
                    mediaPlayer.prepareAsync();
                } else {
                    // An empty URL, for example after playVideoWithRetry cleared both URLs, defers
                    // playback to a loading thread. That thread leaves this player in IDLE and
                    // calls preparePlayer again later.
                    String playUrl = getPlayUrl();
                    if (TextUtils.isEmpty(playUrl)) {
                        loadVideoAsync(currentVideo);
                    } else {
                        mediaPlayer.setDataSource(this, Uri.parse(playUrl));
                        mediaPlayer.prepareAsync();
                    }
                }
                // Both broadcasts are sent in all three branches, including when loading is
                // deferred.
                sendBroadcast(new Intent("intent.intentfilter.media.waiting.for.loading"));
                sendBroadcast(new Intent("intent.intentfilter.get.videosize"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only existence is checked, not whether the file is readable or complete.
     */
    public boolean isFileExists(String rootCache) {
        File file = new File(rootCache);
        return file.exists();
    }

    /**
     * The URL comes from the current quality first. If that is empty, it falls back by qualityMode
     * and updates quality to match. For example, with mode 1, quality Low, an empty SD URL and HD
     * set to "x", the first lookup gives "", the fallback picks "x", and quality becomes High. The
     * result is empty only when the fallback URL is empty too.
     */
    private String getPlayUrl() {
        String url = "";
        VideoEntity sourceFile = getCurrentVideo();
        if (sourceFile != null) {
            // getCurrentVideo returned non-null above, so the lookup below cannot see a missing
            // video.
            url = getUrlByQuality(quality);
            if (TextUtils.isEmpty(url)) {
                if (getQualityMode() == 1) {
                    if (TextUtils.isEmpty(sourceFile.getHdUrl())) {
                        url = sourceFile.getSdUrl();
                    } else {
                        url = sourceFile.getHdUrl();
                    }

                    quality = YouTubeHelper.Quality.High;
                    setQuality(YouTubeHelper.Quality.High);
                } else {
                    if (TextUtils.isEmpty(sourceFile.getHdUrl())) {
                        url = sourceFile.getSdUrl();
                    } else {
                        url = sourceFile.getSdUrl();
                    }

                    quality = YouTubeHelper.Quality.Low;
                    setQuality(YouTubeHelper.Quality.Low);
                }
            }
        }

        return url;
    }

    /**
     * The switch reads the field quality, which is also the value the only caller passes. High
     * maps to the HD URL, while Medium and Low both map to the SD URL.
     */
    private String getUrlByQuality(YouTubeHelper.Quality quality) {
        String url = "";
        VideoEntity fileEntity = getCurrentVideo();
        switch (this.quality) {
            case High:
                url = fileEntity.getHdUrl();
                break;
            case Medium:
                url = fileEntity.getSdUrl();
                break;
            case Low:
                url = fileEntity.getSdUrl();
                break;

            default:
                break;
        }
        return url;
    }

    /**
     * A background thread runs AppUtils.loadStreamsWithRetry on the entity. On success it checks
     * whether the URL for the current quality mode contains "signature". If it does, it prepares
     * the player and may start caching. If not, it hands off to playVideoWithRetry.
     */
    private void loadVideoAsync(VideoEntity entity) {
        // pendingVideo is a field, so a later call replaces the entity that any still-running
        // thread reads.
        pendingVideo = entity;

        loadingThread = new Thread(new Runnable() {

            @Override
            public void run() {

                boolean success = AppUtils.loadStreamsWithRetry(getApplicationContext(), pendingVideo);
                if (success) {
                    // The field is cleared only when the thread it references is not interrupted,
                    // so an interrupt from resetPlayer or preparePlayer leaves it set.
                    if (loadingThread != null && !loadingThread.isInterrupted()) {
                        loadingThread = null;
                    }

                    // Results for a video the user has already left are dropped.
                    if (pendingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        if (getQualityMode() == 1) {
                            if (!pendingVideo.getHdUrl().contains("signature")) {
                                playVideoWithRetry(pendingVideo);
                            } else {
                                // preparePlayer runs again on this worker thread. getPlayUrl now
                                // finds the loaded URLs and prepares the stream.
                                preparePlayer();

                                // When getIsDown returns 1, the video is also cached through
                                // VideoCacher. A later download-success broadcast switches
                                // playback to the saved file.
                                boolean isDown = playerSettings.getIsDown() == 1;
                                if (isDown) {
                                    // Tải xuống.
                                    downloadManager = VideoCacher.getInstance(getApplicationContext());
                                    downloadManager.startCaching(pendingVideo);
                                }
                            }
                        } else {
                            if (!pendingVideo.getSdUrl().contains("signature")) {
                                playVideoWithRetry(pendingVideo);
                            } else {
                                //Day vao player
                                preparePlayer();

                                boolean isDown = playerSettings.getIsDown() == 1;

                                // Tải xuống
                                if (isDown) {
                                    downloadManager = VideoCacher.getInstance(getApplicationContext());
                                    downloadManager.startCaching(pendingVideo);
                                }
                            }
                        }
                    }
                } else {
                    if (loadingThread != null && !loadingThread.isInterrupted()) {
                        loadingThread = null;
                    }

                    if (pendingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        // Reload attempts happen only while the network is connected. Without a
                        // network, the failure is handed to the receiver, which calls
                        // checkInternetFailure.
                        if (AppUtils.isNetworkConnected(getApplicationContext())) {
                            playVideoWithRetry(pendingVideo);
                        } else {
                            setSelectedVideo(pendingVideo);
                            sendBroadcast(new Intent("intent.intentfilter.string.repond.null"));
                        }
                    }
                }
            }
        });
        // Starting the thread returns at once. preparePlayer has already broadcast the waiting
        // signal.
        loadingThread.start();
    }

    public VideoEntity getSelectedVideo() {
        return selectedVideo;
    }

    public void setSelectedVideo(VideoEntity selectedVideo) {
        this.selectedVideo = selectedVideo;
    }

    /**
     * The player is released, caching stops and both URLs are cleared before AppUtils.loadStreams
     * runs again on a new thread. Each result without "signature" adds one to retryCount. Counts 1
     * to 3 start another run, and the fourth such result broadcasts feedback and resets the count
     * to 0. For example, four unsigned results in a row mean the initial run plus three reruns,
     * then feedback.
     */
    private void playVideoWithRetry(VideoEntity entity) {
        releasePlayer();

        downloadManager = VideoCacher.getInstance(getApplicationContext());
        downloadManager.setCaching(false);
        // Clearing both URLs keeps getPlayUrl from reusing the previous URLs if preparePlayer runs
        // before the new load finishes.
        entity.setHdUrl("");
        entity.setSdUrl("");
        pendingVideo = entity;
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = AppUtils.loadStreams(getApplicationContext(), pendingVideo);

                if (success) {
                    if (loadingThread != null && !loadingThread.isInterrupted()) {
                        loadingThread = null;
                    }

                    if (pendingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        if (getQualityMode() == 1) {
                            if (!pendingVideo.getHdUrl().contains("signature")) {
                                // playPosition resets retryCount, so the limit of three reruns
                                // applies per video.
                                retryCount++;
                                if (retryCount <= 3) {
                                    playVideoWithRetry(pendingVideo);
                                } else {
                                    sendBroadcast(new Intent("intent.intentfilter.send.feedback"));
                                    retryCount = 0;
                                }
                            } else {
                                preparePlayer();

                                boolean isDown = playerSettings.getIsDown() == 1;
                                if (isDown) {
                                    // Tải xuống.
                                    downloadManager = VideoCacher.getInstance(getApplicationContext());
                                    downloadManager.startCaching(pendingVideo);
                                }

                            }
                        } else {
                            if (!pendingVideo.getSdUrl().contains("signature")) {
                                retryCount++;
                                if (retryCount <= 3) {
                                    playVideoWithRetry(pendingVideo);
                                } else {
                                    sendBroadcast(new Intent("intent.intentfilter.send.feedback"));
                                    retryCount = 0;
                                }
                            } else {
                                // This SD path matches the HD path above but tests the SD URL for
                                // "signature".
                                preparePlayer();

                                boolean isDown = playerSettings.getIsDown() == 1;

                                if (isDown) {
                                    downloadManager = VideoCacher.getInstance(getApplicationContext());
                                    downloadManager.startCaching(pendingVideo);
                                }
                            }
                        }
                    }
                } else {

                    if (loadingThread != null && !loadingThread.isInterrupted()) {
                        loadingThread = null;
                    }

                    // Unlike loadVideoAsync, this path does not check the network. Any failure for
                    // the current video goes straight to the receiver's failure handling.
                    if (pendingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        setSelectedVideo(pendingVideo);
                        sendBroadcast(new Intent("intent.intentfilter.string.repond.null"));
                    }
                }
            }
        });
        loadingThread.start();
    }

    /**
     * This posts one runnable for 1 second later. While the state is STARTED or LOADING_MORE and
     * progressRunning is set, it stores the position in pendingSeek, reposts itself and broadcasts
     * progress. In any other state the chain simply ends. A rebuilt player resumes from
     * pendingSeek in onPlayerReady.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE)
                        && progressRunning) {
                    pendingSeek = getCurrentPosition();
                    scheduleProgressUpdate();
                    sendBroadcast(new Intent("intent.intentfilter.media.progress.updated"));

                    // Without a surface, clients are asked once per tick to provide one through
                    // attachDisplay.
                    if (surfaceHolder == null) {
                        sendBroadcast(new Intent("intent.intentfilter.update.surface.view"));
                    }
                }
            }
        }, 1000);
    }

    /**
     * A reload happens only when a player exists and the current video is valid. An error that has
     * already released the player is ignored here.
     */
    private void refreshOnError(int currentTime) {
        if (mediaPlayer != null && getCurrentVideo() != null) {
            preparePlayer();
            seekTo(currentTime);
        }
    }

    /**
     * The flag prevents two chains from each reposting every second.
     */
    private void startProgressTimer() {
        if (!progressRunning) {
            progressRunning = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressTimer() {
        // Passing null removes every pending runnable on this handler, which only the progress
        // loop uses.
        handler.removeCallbacksAndMessages(null);
        progressRunning = false;
    }

    /**
     * This returns true only when a player in an active state exists. start runs on a worker
     * thread, but the state becomes STARTED and the timer starts immediately, without waiting for
     * it. The screen-bright broadcast is sent even when the method returns false.
     */
    public boolean play() {
        sendBroadcast(new Intent("intent.intentfilter.screen.bright.on"));

        boolean loaded = false;
        if (mediaPlayer != null && isActiveState()) {
            if (!mediaPlayer.isPlaying()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(new Intent("intent.intentfilter.media.controller.ui.reloaded"));
                    }
                }).start();
            }
            // This is set even when the player was already playing, which also moves LOADING_MORE
            // or PREPARED to STARTED.
            playerState = PlayerState.STARTED;
            startProgressTimer();

            if (notificationActive) {
                updateNotification();
            }
            loaded = true;
        }
        return loaded;
    }

    /**
     * This returns true only from STARTED or LOADING_MORE with a player present. The progress
     * timer and the screen-off broadcast happen in every case. The state becomes PAUSED before the
     * worker thread actually pauses the player.
     */
    public boolean pause() {
        sendBroadcast(new Intent("intent.intentfilter.screen.bright.off"));
        stopProgressTimer();
        if ((playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE)
                && mediaPlayer != null) {
            playerState = PlayerState.PAUSED;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendBroadcast(new Intent("intent.intentfilter.media.controller.ui.reloaded"));
                }
            }).start();

            // Update notification.
            if (notificationActive) {
                updateNotification();
            }
            return true;
        }
        return false;
    }

    /**
     * Nothing happens without a player in an active state. The choice between pause and play
     * follows MediaPlayer.isPlaying, not playerState.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null && isActiveState()) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * The state becomes END only when there was a player to release. Without one, the state keeps
     * its current value.
     */
    public void releasePlayer() {
        stopProgressTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = PlayerState.END;
        }
    }

    /**
     * The seek is ignored unless a player in an active state exists. Otherwise pendingSeek is
     * stored first, and a worker thread marks LOADING_MORE, seeks and stops the timer.
     * onSeekComplete then restarts the timer and sets STARTED, unless the player is paused.
     */
    public void seekTo(int msec) {
        if (mediaPlayer != null && isActiveState()) {
            pendingSeek = msec;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The state stays LOADING_MORE until onSeekComplete sets it back to STARTED; a
                    // paused player stays PAUSED.
                    if (playerState != PlayerState.PAUSED) {
                        playerState = PlayerState.LOADING_MORE;
                    }
                    try {
                        mediaPlayer.seekTo(msec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stopProgressTimer();
                }
            }).start();
        }
    }

    /**
     * This returns -1 when there is no player or the state is IDLE, END, ERROR or STOP.
     */
    public int getDuration() {
        int duration = -1;
        if (mediaPlayer != null) {
            if (playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
                    || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) {
                duration = mediaPlayer.getDuration();
            }
        }
        return duration;
    }

    /**
     * This returns 0 when there is no player or the state is not PAUSED, STARTED or LOADING_MORE.
     * PREPARED is excluded here, unlike in getDuration.
     */
    public int getCurrentPosition() {
        int position = 0;
        if (mediaPlayer != null) {
            if (playerState == PlayerState.PAUSED || playerState == PlayerState.STARTED
                    || playerState == PlayerState.LOADING_MORE) {
                position = mediaPlayer.getCurrentPosition();
            }
        }
        return position;
    }

    /**
     * The index is wrapped before playing. With 5 entries, index 5 or 6 plays 0, and index -1
     * plays 4. Per-video counters and the cache flag are reset and caching stops. The loading
     * thread reference is dropped without an interrupt, and any result that thread produces is
     * discarded by its video-id check.
     */
    public void playPosition(int index) {
        // An empty list has no index to wrap around to.
        if (playlist.isEmpty()) {
            return;
        }
        // The counters restart for each new video, so the retry limit applies per video.
        failureCount = 0;
        playingFromCache = false;
        retryCount = 0;
        downloadManager = VideoCacher.getInstance(getApplicationContext());
        downloadManager.setCaching(false);

        // Drop the current loading thread.
        if (loadingThread != null && !loadingThread.isInterrupted()) {
            loadingThread = null;
        }

        // Play
        if (index > playlist.size()) {
            currentIndex = 0;
            playPosition(currentIndex);

        } else if (index < 0) {
            currentIndex = playlist.size() - 1;
            playPosition(currentIndex);
        } else if (index == playlist.size()) {
            //NextVideo
            setCurrentIndex(0);
            playPosition(0);
        } else {

            currentVideo = playlist.get(index);
            currentIndex = index;

            // Nếu nằm trong list -> update cache.
            if (videoDatabase.isVideoStored(currentVideo.getVideoId())) {
                currentVideo = videoDatabase.getVideo(currentVideo.getVideoId());
            }

            stopProgressTimer();
            // Zeroing pendingSeek makes onPlayerReady start the new video from the beginning
            // instead of the previous position.
            pendingSeek = 0;
            playerState = PlayerState.IDLE;

            // Play media.
            preparePlayer();

            // Update
            Intent intentVideo = new Intent("intent.intentfilter.get.info.video");
            intentVideo.putExtra("name_video", currentVideo.getTitle());
            intentVideo.putExtra("position", index);
            intentVideo.putExtra("youtubeId", currentVideo.getVideoId());
            sendBroadcast(intentVideo);

            // The notification is refreshed only when it is active, and it shows the new title
            // with the current play state.
            if (notificationActive) {
                updateNotification();
            }

            //Update seekbar
            if (currentVideo.getCachePath().contains("/VideosCacher/")) {
                Intent intentChange = new Intent("intent.intentfilter.update.seekbar");
                intentChange.putExtra("percen", 100);
                sendBroadcast(intentChange);

                Intent intentFromCache = new Intent("intent.intentfilter.media.buffering.updated");
                intentFromCache.putExtra("percen", 100);
                sendBroadcast(intentFromCache);
                playingFromCache = true;
            }
        }
    }

    /**
     * With shuffle on, any index from 0 to size-1 may be picked, including the current one.
     * Without shuffle, playPosition wraps currentIndex+1 past the end back to 0.
     */
    public void playNext() {
        if (playlist != null && playlist.size() > 0) {
            if (playerSettings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playPosition(currentIndex);
            } else {
                playPosition(currentIndex + 1);
            }
        }
    }

    /**
     * Without shuffle, currentIndex-1 below 0 wraps to the last entry in playPosition.
     */
    public void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (playerSettings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playPosition(currentIndex);
            } else {
                playPosition(currentIndex - 1);
            }
        }
    }

    /**
     * This returns null when the playlist is empty or currentIndex is past its end. Otherwise it
     * returns currentVideo, which may be the stored copy rather than the list element.
     */
    public VideoEntity getCurrentVideo() {
        VideoEntity result = null;
        if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size()) {
            result = currentVideo;
        }
        return result;
    }

    public PlayerState getState() {
        return playerState;
    }

    /**
     * These are the states in which play, seekTo and togglePlayPause accept the player.
     */
    public boolean isActiveState() {
        return playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
                || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * The holder is stored in every case, but the method returns true only when a player exists.
     * During LOADING_MORE the display is attached later from a worker thread. If the surface is
     * missing or invalid, the player is rebuilt, and it resumes at pendingSeek.
     */
    public boolean attachDisplay(SurfaceHolder holder) {
        boolean valid = false;
        this.surfaceHolder = holder;
        if (mediaPlayer != null) {
            valid = true;
            // While buffering, wait until loading is done before attaching the display.
            if (playerState == PlayerState.LOADING_MORE) {
                // While buffering, the display is attached from a worker thread. That thread
                // blocks on lock until notifyLoadingDone runs from onSeekComplete or from the end
                // of buffering, unless loading has already ended when it takes the lock.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // The state is checked while lock is held. wait releases lock, so
                        // notifyLoadingDone can take it and wake this thread.
                        synchronized (lock) {
                            sendBroadcast(new Intent("intent.intentfilter.media.waiting.for.loading"));
                            try {
                                if (playerState == PlayerState.LOADING_MORE) {
                                    lock.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                            mediaPlayer.setDisplay(surfaceHolder);
                        }
                    }
                }).start();

            } else {
                mediaPlayer.setDisplay(surfaceHolder);

                if (surfaceHolder != null) {
                    // A missing or invalid surface rebuilds the player through preparePlayer.
                    if (surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
                        // preparePlayer again for reload Display.
                        preparePlayer();
                    }
                }
            }
        }
        return valid;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is set to STARTED before choosing what plays next. playPosition then sets IDLE
        // for the next video.
        playerState = PlayerState.STARTED;
        // With repeat 1 and shuffle off, the same index plays again from 0. Otherwise clients are
        // told the video completed and playNext advances.
        if (playerSettings.getRepeat() == 1 && !playerSettings.isRandom()) {
            playPosition(currentIndex);
        } else {
            sendBroadcast(new Intent("intent.intentfilter.media.completed"));
            playNext();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and the playlist does not advance. The player is kept, not released, so refreshOnError can
     * still rebuild it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerState = PlayerState.ERROR;
        stopProgressTimer();

        sendBroadcast(new Intent("intent.intentfilter.send.feedback"));

        return true;
    }

    /**
     * This is reached once the player is prepared and reports a video height, from onPrepared or
     * from onVideoSizeChanged. It restores pendingSeek when that is above 0 but does not start
     * playback, so clients call play after the ready broadcast.
     */
    private void onPlayerReady() {
        sendBroadcast(new Intent("intent.intentfilter.media.ready"));

        getCurrentVideo();
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A size change counts as readiness only while the state is still PREPARED.
        if (playerState == PlayerState.PREPARED) {
            onPlayerReady();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // When the height is still 0, readiness waits for onVideoSizeChanged.
        playerState = PlayerState.PREPARED;

        if (mediaPlayer.getVideoHeight() > 0) {
            onPlayerReady();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only values from 1 to 99 are forwarded. playPosition sends 100 itself for cached files.
        if (percent > 0 && percent < 100) {
            Intent intentPercent = new Intent("intent.intentfilter.media.buffering.updated");
            intentPercent.putExtra("percen", percent);
            sendBroadcast(intentPercent);
        }
    }

    /**
     * A separate thread takes lock and wakes every waiter, so the player callback thread does not
     * block while another thread holds lock.
     */
    private void notifyLoadingDone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }).start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Clients are told the player is ready. A paused player stays PAUSED with no timer, and
        // any other state returns to STARTED with the timer restarted.
        sendBroadcast(new Intent("intent.intentfilter.media.ready"));
        if (playerState != PlayerState.PAUSED) {
            playerState = PlayerState.STARTED;
            startProgressTimer();
        }
        notifyLoadingDone();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The start of buffering marks LOADING_MORE, so attachDisplay defers the display and the
        // progress loop keeps running.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("intent.intentfilter.media.waiting.for.loading"));
            playerState = PlayerState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // The end of buffering sets STARTED and wakes any thread in attachDisplay that is
            // waiting on lock.
            sendBroadcast(new Intent("intent.intentfilter.media.ready"));
            playerState = PlayerState.STARTED;
            notifyLoadingDone();
        }
        // Returning true reports every info event as handled, including the ones ignored here.
        return true;
    }

    public void setQuality(YouTubeHelper.Quality quality) {
        // Only the stored quality changes. The player is not rebuilt until preparePlayer runs.
        if (this.quality != quality) {
            this.quality = quality;
        }
    }

    public int getQualityMode() {
        return qualityMode;
    }

    public void setQualityMode(int qualityMode) {
        this.qualityMode = qualityMode;
    }


    /**
     * Notification
     */

    public void setNotificationActive(boolean notificationActive) {
        // While the flag is false, play, pause, playPosition and updateNotification leave the
        // notification alone.
        this.notificationActive = notificationActive;
    }

    public void hideNotification() {
        // The notification is cancelled before the flag is cleared, so no later update reposts it.
        notificationHelper.cancelNotification();
        setNotificationActive(false);
    }

    public void updateNotification() {
        // The notification is drawn as playing for STARTED and LOADING_MORE, and as paused for any
        // other state.
        if (notificationActive) {
            if (getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE) {
                notificationHelper.showNotification(getCurrentVideo(), true);
            } else {
                notificationHelper.showNotification(getCurrentVideo(), false);
            }
        }
    }

    public boolean isPlaying() {
        // This is false when there is no player. Otherwise it follows MediaPlayer.isPlaying, not
        // playerState.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
