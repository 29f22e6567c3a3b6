package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.Classes.mediaplayer.MediaPlayerHolder;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import a2.HashUtils;
import a2.RekogCallback;
import common.AccountHolder;
import a5.Analytics;
import ab.RekogLabel;
import ab.RekogLabelViews;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import b9.IgnoreErrorConsumer;
import cb.SwipeCallback;
import cb.ZoomTouchListener;
import db.HeaderBar;
import db.HttpServer;
import db.SeekBarController;
import eb.AppUtils;
import eb.DeleteEventRunnable;
import f2.ShareDataCallback;
import db.MediaVideoView;
import k9.EditSpan;
import k9.HomeActivity;
import k9.InfoClickListener;
import k9.PlaybackErrorListener;
import k9.PlaybackReadyListener;
import k9.PlaybackStateListener;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import k9.VideoUrlConsumer;
import k9.ServerListener;
import k9.StopRunnable;
import k9.ThumbnailLoadCallback;
import ka.AlertEvent;
import ka.AppSession;
import ka.CameraGroup;
import ka.CameraSettings;
import ka.ClipEventTracker;
import ka.ClipInfo;
import ka.ConfirmDialog;
import ka.HttpClient;
import ka.HttpServerTask;
import ka.ImageLoaders;
import ka.ThumbnailClickListener;
import ka.ThumbnailHolder;
import ka.ThumbnailLoadListener;
import na.EventRequest;
import accounts.Account;
import xa.ZoomableView;

import java.io.File;
import java.io.IOException;
import a5.AppConfig;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one alert event. It always reads the event from HomeActivity.selectedEvent and
 * the camera from HomeActivity.currentDevice, and swipeToEvent changes the selection in place.
 * Orientation 1 (portrait) shows the full detail panel. Orientation 2 (landscape) shows only the
 * video with an overlay bar.
 */
public class ActivityEventFlow extends HomeActivity implements SwipeCallback {
    /**
     * Holds only WRITE_EXTERNAL_STORAGE, set in onCreate; every share and download entry point
     * checks it with AppUtils.hasPermissions and requests it when it is missing.
     */
    public String[] permissions;
    /**
     * Created only in the portrait branch of onCreate; shareVideo and sharePicture check it for
     * null before posting their 200 ms alpha reset.
     */
    public Handler handler;
    /**
     * Content of the share popup, inflated again on every showShareOptions call; DownloadEventTask
     * reads its spinner and file icon from here, so it stays null until the popup has been shown
     * once.
     */
    public BubbleLayout bubbleLayout;

    public TextView dateText;
    public TextView durationText;
    public TextView timeText;
    public TextView motionScoreText;
    public TextView amText;
    public TextView pmText;
    public FrameLayout shareFrame;
    public FrameLayout downloadFrame;
    public FrameLayout deleteFrame;
    public TextView shareText;
    public TextView downloadText;
    public TextView deleteText;
    public TextView placeholderText;
    public LinearLayout shareClipButton;
    public RelativeLayout shareClipContainer;
    /**
     * The overlay bar inside the media cell, bound by createMediaCell; onConfigurationChanged and
     * the landscape branch of refreshEventViews dereference it, so a media cell must exist before
     * either runs.
     */
    public RelativeLayout eventDetailsBar = null;
    public LinearLayout upgradeButton;
    public TextView upgradeToCloudText;
    public ImageView infoIcon;
    public TextView onClipChartText;
    public Typeface typefaceMain;
    public Typeface typefaceSecondary;
    public TextView motionScoreLabel;
    public TextView editText;
    public TextView removeText;
    public ImageView eventTypeImage;
    public LinearLayout rekogLabelLayout;
    /**
     * Labels per event: keys are AlertEvent objects and values are Set<RekogLabel>.
     * refreshEventViews puts an empty set before it requests, and nothing here removes keys, so
     * each event is requested at most once per activity.
     */
    public final HashMap rekogLabelsByAlert = new HashMap<>();

    /**
     * Set by the pause button; while true, the play button resumes the existing player instead of
     * fetching the event again.
     */
    public boolean paused = false;
    public ProgressBar progressBar;
    /**
     * Locks out a second swipe while the slide animation runs; swipeToEvent sets it and
     * RemoveOldViewTask clears it.
     */
    public boolean swiping = false;

    /**
     * True from onCreate and onResume until onPause.
     */
    public boolean activityVisible = false;
    public PopupWindow sharePopup;
    public RelativeLayout rootLayout;
    public RelativeLayout mainRelativeLayout;
    public RelativeLayout transparentOverlay;
    /**
     * Proxy of the current playback; startPlayback replaces it, and stopPlayback and onDestroy
     * stop it.
     */
    public HttpServer httpServer;
    /**
     * This field and the ones below it to thumbnailImage point into the current media cell;
     * createMediaCell rebinds them on every call, which swipeToEvent makes on each swipe.
     */
    public MediaPlayerHolder mediaPlayer;
    public SeekBarController seekBarController;
    public ZoomTouchListener zoomTouchListener;
    public ImageView playButton;
    public ImageView pauseButton;
    public ImageView replayButton;
    public ImageView thumbnailImage;
    public LinearLayout shareLayout;

    /**
     * Wraps the header's right-hand ImageView and is created only in portrait; while it is null,
     * loadThumbnail does nothing.
     */
    public ThumbnailHolder thumbnailHolder;
    public TextView shareVideoText;
    public TextView sharePictureText;
    /**
     * Each tracker is created only while its field is null, so a repeated tap reuses a running
     * one; stopPlayback clears viewEventTracker and a finished picture share clears
     * shareEventTracker.
     */
    public ClipEventTracker viewEventTracker;
    public ClipEventTracker downloadEventTracker;
    public ClipEventTracker shareEventTracker;

    /**
     * Every share, download and permission-result path returns early while any of these three is
     * true. SharePictureTask sets downloadInProgress rather than sharePictureInProgress.
     */
    public boolean downloadInProgress = false;
    public boolean shareVideoInProgress = false;
    public boolean sharePictureInProgress = false;
    public long lastEventTime = 0L;
    /**
     * Both formats are built in onCreate with the default locale and time zone; refreshEventViews
     * formats with them, so it must not run before they are set.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    /**
     * Requests the selected event's data on an IO thread and hands the reply to VideoUrlConsumer
     * on the main thread, with errors passed to IgnoreErrorConsumer. The play button calls this on
     * a first play, and the subscription goes to the activity's addDisposable.
     */
    public static void requestEventData(ActivityEventFlow flow) {
        Observable<JSONObject> request = new EventRequest(AppSession.instance).forEvent(HomeActivity.currentDevice, HomeActivity.selectedEvent).request()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        VideoUrlConsumer requestConsumer = new VideoUrlConsumer(flow);
        IgnoreErrorConsumer errorConsumer = new IgnoreErrorConsumer();
        Disposable eventSubscriber = request.subscribe(requestConsumer, errorConsumer);
        flow.addDisposable(eventSubscriber);
    }

    /**
     * Returns the target File for a share or download: filesDir/sharedvideos inside the app, or
     * the public DCIM/Camera folder. Only the folder is touched here, and the file itself is not
     * created. For example, isAppFolder true with "1234.png" gives filesDir/sharedvideos/1234.png.
     */
    public static File getSharedFile(final ActivityEventFlow activityEventFlow, final String sTargetFile, final boolean isAppFolder) {
        File dcmmFolder;
        if (isAppFolder) {
            File fileDir = activityEventFlow.getFilesDir();
            dcmmFolder = new File(fileDir, "sharedvideos");
        } else {
            String sCameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
            dcmmFolder = new File(sCameraFolder);
        }
        // An existing app folder is emptied instead of mkdirs, and an IOException from
        // that call is swallowed. Every other case runs mkdirs, which does nothing if the folder
        // already exists.
        if (dcmmFolder.exists() && isAppFolder) {
            try {
                fileio.FileUtils.deleteRecursive(dcmmFolder);
            } catch (IOException e) {
                e.toString();
            }
        } else {
            dcmmFolder.mkdirs();
        }
        File tempFile = new File(dcmmFolder, sTargetFile);
        return tempFile;
    }

    /**
     * The order of steps matters here. zoomTouchListener must exist before createMediaCell writes
     * its zoom view into it, and the media cell must exist before loadAlertThumbnail loads into
     * its thumbnailImage. The date formats must be set before refreshEventViews runs.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_flow);
        permissions = new String[1];
        permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";

        Analytics.logScreenView("event_dtls_v");

        // In landscape the status bar goes black to match the full-screen video.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setStatusBarColor(Color.parseColor(getResources().getString(R.color.black)));
        }

        // createMediaCell stores the player view, the scale limits and the swipe callback in this
        // listener, so the listener is built first.
        zoomTouchListener = new ZoomTouchListener(this);

        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
        // Touches anywhere on the root go to the zoom listener, which acts on the player view.
        rootLayout.setOnTouchListener(zoomTouchListener);
        mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundColor(Color.BLACK);
            mainRelativeLayout.setBackgroundColor(Color.BLACK);
        }
        // The first media cell becomes child 0 of rootLayout; swipeToEvent later slides child 0
        // out as the old cell.
        rootLayout.addView(createMediaCell());

        // Loads into thumbnailImage, which createMediaCell bound on the line above.
        loadAlertThumbnail();

        typefaceSecondary = AppUtils.getTypeface(0);
        typefaceMain = AppUtils.getTypeface(1);
        final Typeface typefaceThin = AppUtils.getTypeface(0);
        final Typeface typefaceBold = AppUtils.getTypeface(2);

        // Only this branch binds the detail panel, the
        // share/download/delete frames, transparentOverlay and handler, so code that uses them
        // assumes portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.header);
            HeaderBar headerBar = new HeaderBar(headerLayout, this);
            headerBar.setMode(0);
            headerBar.setActionVisibility(View.VISIBLE);
            ImageView menuIcon = headerBar.mRightButton;
            // Clears the header's right button image; thumbnailHolder wraps this same view, so
            // loadThumbnail later puts the event thumbnail there.
            menuIcon.setImageBitmap(null);

            TextView tv = headerBar.titleView;
            tv.setText(AppUtils.getLocalizedString(this, R.string.events));
            thumbnailHolder = new ThumbnailHolder(menuIcon);
            transparentOverlay = (RelativeLayout)findViewById(R.id.transparentOverlay);
            transparentOverlay.setVisibility(View.GONE);
            dateText = (TextView)findViewById(R.id.date);
            durationText = (TextView)findViewById(R.id.duration);
            timeText = (TextView)findViewById(R.id.time);
            motionScoreText = (TextView)findViewById(R.id.score);
            amText = (TextView)findViewById(R.id.am);
            pmText = (TextView)findViewById(R.id.pm);
            shareFrame = (FrameLayout)findViewById(R.id.shareFrame);
            downloadFrame = (FrameLayout)findViewById(R.id.downloadFrame);
            deleteFrame = (FrameLayout)findViewById(R.id.deleteFrame);
            shareClipContainer = (RelativeLayout)findViewById(R.id.relativeLayout4);
            shareClipButton = (LinearLayout)findViewById(R.id.shareClipButton);
            // These two locals are the caption views next to the values and they shadow the fields
            // of the same name. The this.-qualified calls below style the value fields, and the
            // unqualified setTypeface calls near the end style these captions.
            TextView durationText = (TextView)findViewById(R.id.durationText);
            TextView motionScoreText = (TextView)findViewById(R.id.motionscoreText);
            TextView submitPublicClipText = (TextView)findViewById(R.id.submitPublicClipText);
            submitPublicClipText.setTypeface(typefaceMain);
            ProgressBar downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
            infoIcon = (ImageView)findViewById(R.id.infoIcon);
            onClipChartText = (TextView)findViewById(R.id.onClipChartText);
            editText = (TextView)findViewById(R.id.editText);
            removeText = (TextView)findViewById(R.id.removeText);
            eventTypeImage = (ImageView)findViewById(R.id.eventTypeImage);
            // The same view as the local motionScoreText caption; AppUtils.showEventType receives
            // it as the label.
            motionScoreLabel = (TextView)findViewById(R.id.motionscoreText);

            upgradeToCloudText = (TextView)findViewById(R.id.upgradeToCloudRecordingText);

            upgradeButton = (LinearLayout)findViewById(R.id.upgradeButton);
            shareText = (TextView)findViewById(R.id.shareText);
            downloadText = (TextView)findViewById(R.id.downloadText);
            deleteText = (TextView)findViewById(R.id.deleteText);
            rekogLabelLayout = (LinearLayout)findViewById(R.id.rekogLabelLayoutHolder);

            timeText.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));
            this.durationText.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));
            this.motionScoreText.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));

            // Enlarges the info icon's touch area through AppUtils by 40.
            AppUtils.expandTouchArea(infoIcon.getRootView(), infoIcon, 40);
            tv.setTypeface(typefaceBold);
            this.dateText.setTypeface(typefaceMain);
            this.durationText.setTypeface(typefaceMain);
            this.motionScoreText.setTypeface(typefaceMain);

            this.timeText.setTypeface(typefaceThin);
            this.amText.setTypeface(typefaceThin);
            this.pmText.setTypeface(typefaceThin);
            this.onClipChartText.setTypeface(typefaceMain);

            this.shareText.setTypeface(typefaceThin);
            this.downloadText.setTypeface(typefaceThin);
            this.deleteText.setTypeface(typefaceThin);

            durationText.setTypeface(typefaceMain, Typeface.BOLD);
            motionScoreText.setTypeface(typefaceMain, Typeface.BOLD);

            downloadProgressBar.setVisibility(View.GONE);
            int width = shareClipContainer.getWidth();
            shareClipButton.setMinimumWidth(width);

            infoIcon.setOnClickListener(new InfoClickListener(this));
            // Only this branch creates the handler, so in landscape it is null and the delayed
            // alpha resets are skipped.
            handler = new Handler();

            TimeZone tz = TimeZone.getDefault();
            // Weekday, abbreviated month and day, in the default locale.
            dateFormat = new SimpleDateFormat("EEEE, MMM d");
            // Both time patterns end in the am/pm marker; refreshEventViews uses that marker to
            // pick AM or PM and cuts it off the displayed time.
            if(DateFormat.is24HourFormat(this))
            {
                timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            }
            else {
                timeFormat = new SimpleDateFormat("h:mm:ss aa");
            }

            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);

            // Fills the panel now that all its views and both formats are bound.
            refreshEventViews();
        }
        else
        {
            // In landscape these fields point at the overlay bar inside the media cell; the
            // activity's findViewById finds them because the cell was added to rootLayout above.
            eventTypeImage = (ImageView)findViewById(R.id.eventBarRightImage);
            durationText = (TextView)findViewById(R.id.eventLength);
            dateText = (TextView)findViewById(R.id.eventDate);
            motionScoreText = (TextView)findViewById(R.id.motionScore);
            durationText.setTypeface(typefaceMain);
            motionScoreText.setTypeface(typefaceMain);
            dateText.setTypeface(typefaceThin);
            TimeZone tz = TimeZone.getDefault();
            dateFormat = new SimpleDateFormat("EEEE, MMM d");
            if(DateFormat.is24HourFormat(this))
            {
                timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            }
            else {
                timeFormat = new SimpleDateFormat("h:mm:ss aa");
            }

            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
            refreshEventViews();
        }

        // Runs after the portrait branch has created thumbnailHolder; in landscape the holder is
        // null and nothing loads.
        this.loadThumbnail();

        setViewMode("live", null);
        // Applies the layout for the starting orientation at once; this needs eventDetailsBar,
        // which createMediaCell has already bound.
        onConfigurationChanged(getResources().getConfiguration());
        activityVisible = true;
    }

    /**
     * Moves the video frame between layouts. In landscape eventFrameRoot goes into the window's
     * content frame, and in portrait it goes back into rootLayout, sized as a 4:3 box of the
     * screen width. onCreate and swipeToEvent also call this directly, and it ends by refreshing
     * the event views for the new orientation.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // A zoom from the previous layout would not match the new size, so zoom starts over.
        zoomTouchListener.resetZoom();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final View frame = findViewById(R.id.eventFrameRoot);
            // The frame is detached before it is re-added, because a View can have only one parent
            // and addView throws if it still has one.
            final ViewGroup root = (ViewGroup)frame.getParent();
            if (root != null) {
                root.removeView(frame);
            }
            final FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
            content.addView(frame);
            final RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout);
            final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            // In landscape the container fills the screen.
            relativeParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            relativeParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(relativeParams);
            if (this.thumbnailImage != null) {
                this.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The bar keeps its layout space in landscape, and refreshEventViews
            // still fills its texts.
            this.eventDetailsBar.setVisibility(View.INVISIBLE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Built in landscape, the screen has no portrait panel bound: it is built again.
            if (this.timeText == null) { recreate(); return; }
            final View frame = findViewById(R.id.eventFrameRoot);
            final ViewGroup root = (ViewGroup)frame.getParent();
            if (root != null) {
                root.removeView(frame);
            }
            final RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout);
            layout.addView(frame);
            final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            relativeParams.width = screenWidth;
            // Height keeps a 4:3 ratio: a 1080-pixel-wide screen gives 1080 / 1.3333334, which is
            // 810 pixels.
            relativeParams.height = (int)(screenWidth / 1.3333334f);
            layout.setLayoutParams(relativeParams);
            if (this.thumbnailImage != null) {
                this.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The portrait panel shows the same details instead.
            this.eventDetailsBar.setVisibility(View.GONE);
        }
        this.refreshEventViews();
    }

    /**
     * Code 2 comes from makePublicClip for an existing clip and copies the edited fields back into
     * the selected event's clip. Code 3 comes from the picture share chooser. Codes 3 and 4 revoke
     * the read and write grant on the shared file's URI.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from makePublicClip for a new clip. The edit and remove
        // texts get their spans again, and LinkMovementMethod lets taps reach those spans.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                refreshEventViews();
                SpannableString editSpan = new SpannableString(editText.getText());
                editSpan.setSpan(new EditSpan(this), 0, editText.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setText(editSpan);
                editText.setMovementMethod(LinkMovementMethod.getInstance());
                SpannableString removeSpan = new SpannableString(removeText.getText());
                removeSpan.setSpan(new RemoveSpan(this), 0, removeText.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                removeText.setText(removeSpan);
                removeText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                AlertEvent event = HomeActivity.selectedEvent;
                if (event != null) {
                    ClipInfo clip = event.clip;
                    if (clip != null) {
                        // A missing extra counts as 1.
                        clip.allowPelvilor = data.getIntExtra("allowPelvilor", 1);
                        HomeActivity.selectedEvent.clip.categoryId = data.getStringExtra("categoryId");
                        HomeActivity.selectedEvent.clip.title = data.getStringExtra("title");
                        HomeActivity.selectedEvent.clip.description = data.getStringExtra("description");
                    }
                }
                refreshEventViews();
            }
        }
        else if (requestCode == 3) {
            // The returned Intent or its extras can be null, so any failure while revoking is
            // ignored.
            try {
                if (resultCode == RESULT_OK) {
                    Uri sharedUri = (Uri) data.getExtras().get("android.intent.extra.STREAM");
                    PelvilorApplication.getContext().revokeUriPermission(sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            catch (Exception e) {
            }
        }
        else if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                Uri sharedUri = (Uri) data.getExtras().get("android.intent.extra.STREAM");
                PelvilorApplication.getContext().revokeUriPermission(sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Inflates a fresh media cell and rebinds the player, buttons, spinner, thumbnail, overlay bar
     * and seek bar fields to it, so the previous cell's views are no longer reachable through
     * these fields. Only the thumbnail starts out visible. The caller adds the returned view to
     * rootLayout. The player view must be a ZoomableView because the zoom listener is pointed at
     * it.
     */
    public final View createMediaCell() {
        LayoutInflater inflater = getLayoutInflater();
        View cell = inflater.inflate(R.layout.layout_pelvilor_media_cell, null);
        mediaPlayer = new MediaPlayerHolder((MediaVideoView)cell.findViewById(R.id.videoView1));
        playButton = (ImageView)cell.findViewById(R.id.imageView2);
        thumbnailImage = (ImageView)cell.findViewById(R.id.imageView1);
        progressBar = (ProgressBar)cell.findViewById(R.id.progressBar1);
        pauseButton = (ImageView)cell.findViewById(R.id.pause);
        replayButton = (ImageView)cell.findViewById(R.id.replayinbox);
        eventDetailsBar = (RelativeLayout)cell.findViewById(R.id.eventDetailsBar);
        seekBarController = new SeekBarController((SeekBar)cell.findViewById(R.id.media_controller_seek_bar));
        mediaPlayer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        thumbnailImage.setVisibility(View.VISIBLE);
        // A new cell starts unpaused, so the next play tap fetches the event again.
        paused = false;
        zoomTouchListener.zoomView = (ZoomableView) mediaPlayer.getPlayerView();
        zoomTouchListener.minScale = zoomTouchListener.zoomView.getMinScale();
        zoomTouchListener.maxScale = zoomTouchListener.zoomView.getMaxScale();
        // The activity itself is the zoom listener's SwipeCallback.
        zoomTouchListener.callback = this;
        return cell;
    }

    /**
     * Serves the selected event's video through a local HTTP proxy and starts the player on it.
     * The proxy gets the camera's server URL and uid, the event's start and end in seconds
     * (milliseconds / 1000), rom and alertId. It listens on a daemon thread, and the method throws
     * IOException if the bind fails.
     */
    public final void startPlayback() throws IOException {
        // Probing starts at 8002: if 8002 and 8003 are taken, the loop ends on 8004. Each probe
        // socket is closed again before the real bind below.
        int port = 8002;
        boolean found = false;
        // find the first free local port for the proxy server
        while (!found) {
            try {
                final ServerSocket ss = new ServerSocket(port);
                found = true;
                ss.close();
            }
            catch (IOException e) {
                e.getMessage();
                ++port;
            }
        }
        final CameraSettings camera = HomeActivity.currentDevice;
        final AlertEvent event = HomeActivity.selectedEvent;
        final HttpServer server = new HttpServer(port, camera.serverUrl, camera.uid, event.startTime / 1000L, event.endTime / 1000L, event.rom, event.alertId);
        server.listener = new ServerListener(this);
        // Bound to the loopback address, so only connections from this device reach the proxy.
        server.serverSocket = new ServerSocket();
        server.serverSocket.bind(new InetSocketAddress("127.0.0.1", server.port));
        server.listenerThread = new Thread(new HttpServerTask(server));
        // As a daemon thread, the listener does not keep the process alive.
        server.listenerThread.setDaemon(true);
        server.listenerThread.setName("NanoHttpd Main Listener");
        server.listenerThread.start();
        // The seek bar now drives the current cell's player.
        seekBarController.mediaController = mediaPlayer;
        httpServer = server;
        // The player reads the event's video from the local proxy.
        final String address = "http://127.0.0.1:" + server.port + "/" + HomeActivity.selectedEvent.alertId + ".mp4";
        Uri videoUri = Uri.parse(address);
        mediaPlayer.source = videoUri;
        mediaPlayer.errorListener = new PlaybackErrorListener(this);
        mediaPlayer.preparedListener = new PlaybackReadyListener(this);
        mediaPlayer.stateListener = new PlaybackStateListener(this, server);
        mediaPlayer.play();
        playButton.setVisibility(View.GONE);
        mediaPlayer.setVisibility(View.VISIBLE);
        // The spinner replaces the play button while the stream loads.
        progressBar.setVisibility(View.VISIBLE);
        // Event age for analytics is the current Unix second minus alertId, so alertId is treated
        // as a time in seconds: now 5000 and alertId 4400 give an event_age of "600".
        final long currentTime = System.currentTimeMillis() / 1000L;
        final long timeSinceStart = currentTime - HomeActivity.selectedEvent.alertId;
        final String timeSinceStartStr = Long.toString(timeSinceStart);
        final String alertID = Long.toString(HomeActivity.selectedEvent.alertId);
        final Bundle bundle = new Bundle();
        bundle.putString("content_type", "event");
        bundle.putString("item_id", alertID);
        bundle.putString("event_age", timeSinceStartStr);
        Analytics.logEvent(bundle, "view_event");
    }

    /**
     * Stops the proxy, posts StopRunnable with fullStop to the UI thread, then releases the
     * ExoPlayer and rewinds. Any exception in that part is swallowed so that the tracker below
     * still closes. The view tracker is marked cancel, plus the reason when it is not empty, then
     * stopped and cleared; reason must not be null. onPause and swipeToEvent call this method.
     */
    public final void stopPlayback(final String reason, boolean fullStop) {
        if (this.httpServer != null) {
            this.httpServer.stop();
        }
        runOnUiThread(new StopRunnable(this, fullStop));
        try {
            final MediaPlayerHolder holder = this.mediaPlayer;
            final SimpleExoPlayer player = holder.player;
            if (player == null) {
                // no player: nothing to stop
            }
            else {
                player.release();
                // Cleared so that neither this method nor the pause button touches a released
                // player.
                holder.player = null;
            }
            // Rewinds so that the next start begins at zero.
            this.mediaPlayer.seekTo(0);
        }
        catch (Exception e2) {
            e2.toString();
        }
        if (this.viewEventTracker != null) {
            this.viewEventTracker.mark("cancel");
            if (!reason.isEmpty()) {
                this.viewEventTracker.mark("reason: ".concat(reason));
            }
            this.viewEventTracker.stop();
            // Cleared so that the next first play starts a new tracker.
            this.viewEventTracker = null;
        }
    }

    /**
     * Each return to the screen refreshes the views, which also re-registers the playback
     * listeners.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.activityVisible = true;
        this.refreshEventViews();
        AppUtils.trackEvent("event_screen_opened", getScreenInfo(), true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.activityVisible = false;
        // Playback and the proxy end whenever the screen leaves the foreground, with fullStop
        // false.
        this.stopPlayback("onPause", false);
    }

    @Override
    public final synchronized void onDestroy() {
        super.onDestroy();
        if (this.httpServer != null) {
            this.httpServer.stop();
        }
    }

    /**
     * Builds the share popup afresh on each tap and places it above the tapped view. bubbleLayout
     * and both share texts are replaced on every call, so DownloadEventTask finds the current
     * popup's spinner. It shows transparentOverlay, which exists only in portrait.
     */
    public void showShareOptions(final View view) {
        Analytics.logButtonClick("event_dtls_share_b");
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        this.bubbleLayout = (BubbleLayout)layoutInflater.inflate(R.layout.custom_sharing_popup_distributor, (ViewGroup)null);
        this.sharePictureText = (TextView)this.bubbleLayout.findViewById(R.id.sharePictureText);
        this.shareVideoText = (TextView)this.bubbleLayout.findViewById(R.id.shareVideoText);
        this.sharePictureText.setTypeface(this.typefaceSecondary);
        this.shareVideoText.setTypeface(this.typefaceSecondary);
        final ProgressBar shareVideoProgressBar = (ProgressBar)this.bubbleLayout.findViewById(R.id.shareVideoProgressBar);
        this.shareLayout = (LinearLayout)this.findViewById(R.id.share);
        final ImageView mp4File = (ImageView)this.bubbleLayout.findViewById(R.id.mp4File);
        this.sharePopup = BubblePopupHelper.create(this, this.bubbleLayout);
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        this.bubbleLayout.setArrowDirection(BubbleLayout.ArrowDirection.BOTTOM);
        int shareViewHeight = this.shareLayout.getHeight();
        // The popup is lifted by the multiplier times the share row height, further on narrow
        // screens: at 400 dp wide with a 50-pixel row, the multiplier is 8 and the popup sits 400
        // pixels above the tap.
        int multiplier = 8;
        if (AppSession.instance.screenWidthDp >= 720.0f) {
            multiplier = 6;
        }
        else if (AppSession.instance.screenWidthDp >= 600.0f) {
            multiplier = 5;
        }
        else if (AppSession.instance.screenWidthDp >= 350.0f) {
            multiplier = 8;
        }
        else {
            multiplier = 9;
        }
        this.sharePopup.showAtLocation(view, 0, location[0], location[1] - multiplier * shareViewHeight);
        // While a video share is still running, the popup shows "preparing" with a spinner instead
        // of the file icon.
        if (this.shareVideoInProgress) {
            this.shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
            shareVideoProgressBar.setVisibility(View.VISIBLE);
            mp4File.setVisibility(View.GONE);
        }
        else {
            shareVideoProgressBar.setVisibility(View.GONE);
            mp4File.setVisibility(View.VISIBLE);
        }
        this.transparentOverlay.setVisibility(View.VISIBLE);
        // However the popup is dismissed, the overlay is hidden again.
        this.sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ActivityEventFlow.this.transparentOverlay.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Request codes are 0 for sharing video, 1 for sharing a picture and 2 for downloading, and
     * onRequestPermissionsResult maps them back to their actions. Download mode saves into the
     * public DCIM folder.
     */
    public void downloadVideo(final View view) {
        // Without the permission this only asks for it. Once granted, the action starts from
        // onRequestPermissionsResult with code 2.
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            // Runtime permission requests exist only from API 23; below that a missing permission
            // ends the tap with nothing shown.
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, this.permissions, 2);
            }
            return;
        }
        // While a download or share runs, the tap is dropped without feedback.
        if (this.downloadInProgress || this.shareVideoInProgress || this.sharePictureInProgress) {
            return;
        }
        Analytics.logButtonClick("event_dtls_download_b");
        new DownloadEventTask(false).execute(new String[0]);
    }

    /**
     * Dims the share-video text as tap feedback. When no action is busy, it starts a
     * DownloadEventTask in share mode; when one is busy, the text is brightened again after 200
     * ms. Without the permission it requests it with code 0.
     */
    public void shareVideo(final View view) {
        this.shareVideoText.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, this.permissions, 0);
            }
            return;
        }
        if (!this.downloadInProgress && !this.shareVideoInProgress && !this.sharePictureInProgress) {
            Analytics.logButtonClick("event_dtls_share_video_b");
            this.shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
            this.shareVideoText.setAlpha(1.0f);
            new DownloadEventTask(true).execute(new String[0]);
        }
        else if (this.handler != null) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityEventFlow.this.shareVideoText.setAlpha(1.0f);
                }
            }, 200L);
        }
    }

    /**
     * Follows the same pattern as shareVideo, with code 1 and SharePictureTask, which fetches a
     * still image instead of the video.
     */
    public void sharePicture(final View view) {
        this.sharePictureText.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, this.permissions, 1);
            }
            return;
        }
        if (!this.downloadInProgress && !this.shareVideoInProgress && !this.sharePictureInProgress) {
            Analytics.logButtonClick("event_dtls_share_picture_b");
            new SharePictureTask().execute(new String[0]);
        }
        else if (this.handler != null) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityEventFlow.this.sharePictureText.setAlpha(1.0f);
                }
            }, 200L);
        }
    }

    /**
     * Asks for confirmation while the canShowEventPopUp preference is true, which is the default;
     * otherwise it deletes at once. Both paths post DeleteEventRunnable for the selected alertId
     * and camera. The overlay appears only when the account's usesDialogOverlay returns true.
     */
    public void deleteEvent(View view) {
        Analytics.logPopupShown("event_dtls_delete_p");
        boolean eventShownBefore = AppSession.instance.prefs.getBoolean("canShowEventPopUp", true);
        if (eventShownBefore) {
            boolean eventsEnabled = ((Account) AccountHolder.get()).usesDialogOverlay();
            if (eventsEnabled) {
                transparentOverlay.setVisibility(View.VISIBLE);
            }
            this.showMessageWithAction(AppUtils.getLocalizedString(this, R.string.delete), AppUtils.getLocalizedString(this, R.string.event_permanently_deleted), 2, new ConfirmDialog.Callback() {
                @Override
                public void onSelect(int which) {
                    // Choice 0 confirms the delete, and choice 1 only hides the overlay.
                    if (which == 0) {
                        Analytics.logButtonClick("event_dtls_delete_b");
                        long alertId = HomeActivity.selectedEvent.alertId;
                        CameraSettings camera = HomeActivity.currentDevice;
                        ActivityEventFlow.this.runOnUiThread(new DeleteEventRunnable(ActivityEventFlow.this, alertId, camera, true));
                    }
                    if (which == 1) {
                        transparentOverlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
        else {
            Analytics.logButtonClick("event_dtls_delete_b");
            long alertId = HomeActivity.selectedEvent.alertId;
            CameraSettings camera = HomeActivity.currentDevice;
            runOnUiThread(new DeleteEventRunnable(ActivityEventFlow.this, alertId, camera, true));
        }
    }

    /**
     * Opens ActivityPublicClipCreation for the selected event. It opens as a new clip (result code
     * 1) when none of the camera's clips has the same alertId, or as an edit of the first matching
     * clip (result code 2). A null clips list counts as no match.
     */
    public void makePublicClip(View view) {
        long alertId = HomeActivity.selectedEvent.alertId;
        ClipInfo existingClip = null;
        if (HomeActivity.currentDevice.clips != null) {
            for (int index = 0; index < HomeActivity.currentDevice.clips.size(); ++index) {
                ClipInfo clip = HomeActivity.currentDevice.clips.get(index);
                if (alertId == clip.alertId) {
                    existingClip = clip;
                    break;
                }
            }
        }
        if (existingClip == null) {
            Analytics.logButtonClick("event_dtls_submit_clip_b");
            CameraSettings camera = HomeActivity.currentDevice;
            String serverUrl = camera.serverUrl;
            String uid = camera.uid;
            AlertEvent event = HomeActivity.selectedEvent;
            long eventAlertId = event.alertId;
            long startTime = event.startTime;
            long endTime = event.endTime;
            boolean rom = event.rom;
            // The new clip's preview is the camera server's still at the event start in seconds,
            // with the session token in the path.
            String stillUrl = serverUrl + "/getstill/" + uid + "/" + startTime / 1000L + "/" + AppSession.instance.token;
            Intent intent = new Intent(this, ActivityPublicClipCreation.class);
            intent.putExtra("uid", uid);
            intent.putExtra("logger", serverUrl);
            intent.putExtra("alertId", eventAlertId);
            intent.putExtra("stillUrl", stillUrl);
            intent.putExtra("startt", startTime);
            intent.putExtra("endt", endTime);
            intent.putExtra("rom", rom);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
        }
        else {
            // The clip found in the camera's clips is the event's clip from now on.
            HomeActivity.selectedEvent.clip = existingClip;
            CameraSettings camera = HomeActivity.currentDevice;
            String serverUrl = camera.serverUrl;
            String uid = camera.uid;
            ClipInfo clip = HomeActivity.selectedEvent.clip;
            String clipId = clip.clipId;
            long startTime = clip.start;
            long endTime = clip.end;
            int allowPelvilor = clip.allowPelvilor;
            int shared = clip.shared;
            String clipTitle = clip.title;
            // A null title, or the literal text "null", becomes an empty title.
            String title = clipTitle == null || clipTitle.equals("null") ? "" : clipTitle;
            ClipInfo currentClip = HomeActivity.selectedEvent.clip;
            String description = currentClip.description;
            String categoryId = currentClip.categoryId;
            int favourite = currentClip.favourite;
            // The existing clip's preview is the splash image under the clip CDN for this clipId.
            String stillUrl = AppSession.instance.clipCdn + "/clips/" + HomeActivity.selectedEvent.clip.clipId + "/splash.jpg";
            Intent intent = new Intent(this, ActivityPublicClipCreation.class);
            intent.putExtra("uid", uid);
            intent.putExtra("logger", serverUrl);
            intent.putExtra("clipId", clipId);
            intent.putExtra("startt", startTime);
            intent.putExtra("endt", endTime);
            intent.putExtra("stillUrl", stillUrl);
            intent.putExtra("allowPelvilor", allowPelvilor);
            intent.putExtra("shared", shared);
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("favourite", favourite);
            intent.putExtra("clipCreated", true);
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
        }
    }

    /**
     * Loads the thumbnail from serverUrl/getalertthumb/uid/alertId into thumbnailHolder's view and
     * makes that view clickable. This happens only when the holder exists and the event has a
     * thumbnail. The image is cached in memory and on disk, and nocamera shows for an empty URL or
     * a failed load.
     */
    public final void loadThumbnail() {
        final ThumbnailHolder holder = this.thumbnailHolder;
        if (holder != null && HomeActivity.selectedEvent.hasThumbnail) {
            ImageLoader imageLoader = ImageLoaders.getInstance();
            String thumb = HomeActivity.currentDevice.serverUrl + "/" + "getalertthumb" + "/" + HomeActivity.currentDevice.uid + "/" + HomeActivity.selectedEvent.alertId;
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.showImageForEmptyUri(R.drawable.nocamera);
            optionsBuilder.showImageOnFail(R.drawable.nocamera);
            optionsBuilder.extraForDownloader(ImageLoaders.getOptions());
            optionsBuilder.delayBeforeLoading(0);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            DisplayImageOptions options = optionsBuilder.build();
            ThumbnailLoadListener thumbnailLoadListener = new ThumbnailLoadListener(holder);
            ImageView thumbnail = holder.thumbnail;
            imageLoader.displayImage(thumb, thumbnail, options, thumbnailLoadListener);
            thumbnail.setOnClickListener(new ThumbnailClickListener(holder, this));
        }
    }

    /**
     * Wires play, pause and replay for the selected event; refreshEventViews calls it on every
     * refresh, so the listeners are replaced each time. A restricted event gets only an upgrade
     * message on play, and pause and replay do nothing. Otherwise a first play fetches the event
     * and starts a view tracker, and a play after a pause resumes the same player.
     */
    public final void setupPlaybackControls() {
        if (AppUtils.isEventRestricted(HomeActivity.currentDevice.events, HomeActivity.selectedEvent)) {
            this.replayButton.setOnClickListener(null);
            this.pauseButton.setOnClickListener(null);
            this.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logPopupShown("device_dtls_restricted_event_p");
                    ActivityEventFlow.this.showMessageWithAction(AppUtils.getLocalizedString(ActivityEventFlow.this, R.string.upgrade_to_view), AppUtils.getLocalizedString(ActivityEventFlow.this, R.string.upgrade_view_this_event), 1, new ConfirmDialog.Callback() {
                        @Override
                        public void onSelect(final int which) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            });
            // This uses the portrait-only action views; refreshEventViews wraps the whole method
            // in a catch-all.
            this.updateActionButtons();
        }
        else {
            // The controls start from position zero.
            if (this.seekBarController.seekBar != null) {
                this.seekBarController.seekBar.setProgress(0);
            }
            this.replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Analytics.logButtonClick("event_dtls_replay_b");
                    ActivityEventFlow.this.pauseButton.setVisibility(View.GONE);
                    ActivityEventFlow.this.replayButton.setVisibility(View.GONE);
                    // Replay rewinds and plays the same player without a new fetch.
                    ActivityEventFlow.this.mediaPlayer.seekTo(0);
                    ActivityEventFlow.this.mediaPlayer.play();
                }
            });
            this.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Analytics.logButtonClick("event_dtls_pause_b");
                    ActivityEventFlow.this.paused = true;
                    final SimpleExoPlayer player = ActivityEventFlow.this.mediaPlayer.player;
                    if (player == null) {
                        // no player: nothing to stop
                    }
                    else {
                        // Pausing keeps the player prepared, so play resumes at the same position.
                        player.setPlayWhenReady(false);
                    }
                    ActivityEventFlow.this.pauseButton.setVisibility(View.GONE);
                    ActivityEventFlow.this.replayButton.setVisibility(View.GONE);
                    ActivityEventFlow.this.playButton.setImageResource(R.drawable.playiconshadow);
                    ActivityEventFlow.this.playButton.setVisibility(View.VISIBLE);
                }
            });
            this.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Analytics.logButtonClick("event_dtls_play_b");
                    // The resume path makes no fetch and restarts the seek bar updates.
                    if (ActivityEventFlow.this.paused) {
                        ActivityEventFlow.this.mediaPlayer.play();
                        ActivityEventFlow.this.playButton.setVisibility(View.GONE);
                        ActivityEventFlow.this.seekBarController.startUpdates();
                        ActivityEventFlow.this.paused = false;
                    }
                    else {
                        try {
                            ActivityEventFlow.this.playButton.setVisibility(View.GONE);
                            ActivityEventFlow.this.progressBar.setVisibility(View.VISIBLE);
                            // On a first play, the spinner replaces the button while
                            // requestEventData fetches the event.
                            requestEventData(ActivityEventFlow.this);
                        }
                        catch (Exception e) {
                            e.toString();
                        }
                        // One view tracker per playback; stopPlayback clears it.
                        if (ActivityEventFlow.this.viewEventTracker == null) {
                            ActivityEventFlow.this.viewEventTracker = new ClipEventTracker(ActivityEventFlow.this);
                            ActivityEventFlow.this.viewEventTracker.start("view_event");
                            ActivityEventFlow.this.viewEventTracker.elapsed = 0.0;
                            final String eventServerID = HomeActivity.selectedEvent.sourceDeviceId;
                            final AppSession instance = AppSession.instance;
                            final HashMap cameraGroupMap = instance.cameraGroups;
                            CameraSettings cameraSettings = null;
                            // look up the camera that recorded this event across all camera groups
                            a:
                            for (final Object groupKey : cameraGroupMap.keySet()) {
                                final CameraGroup cameraGroup = (CameraGroup) cameraGroupMap.get(groupKey);
                                if (cameraGroup.cameras != null) {
                                    for (int index = 0; index < cameraGroup.cameras.size(); ++index) {
                                        final CameraSettings cameraSettingsCheck = cameraGroup.cameras.get(index);
                                        String cameraUID = cameraSettingsCheck.uid;
                                        if (cameraUID == null) {
                                            continue;
                                        }

                                        // A camera matches when its uid equals userId + "." + the
                                        // event's sourceDeviceId; user "u1" with source "cam7"
                                        // gives "u1.cam7". The labelled break leaves both loops at
                                        // the first match.
                                        String currentCameraUID = instance.userId + "." + eventServerID;
                                        if (cameraUID.equals(currentCameraUID)) {
                                            cameraSettings = cameraGroup.cameras.get(index);
                                            break a;
                                        }
                                    }
                                }
                            }
                            // With no matching camera, the source logger is sent as an empty
                            // string.
                            final String eventSourceLogger = (cameraSettings != null) ? cameraSettings.serverUrl : "";
                            final JSONObject Payload = new JSONObject();
                            try {
                                // The device value is the device key and the deviceId joined by a
                                // dot.
                                Payload.put("device", HomeActivity.currentDevice.getDeviceKey() + "." + HomeActivity.currentDevice.deviceId);
                                Payload.put("event", HomeActivity.selectedEvent.alertId);
                                Payload.put("eventSourceLogger", eventSourceLogger);
                            }
                            catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            ActivityEventFlow.this.viewEventTracker.payload = Payload;
                            ActivityEventFlow.this.viewEventTracker.send();
                        }
                    }
                }
            });
            this.seekBarController.start();
        }
    }

    /**
     * Loads the same getalertthumb URL into the media cell's thumbnailImage and reports to
     * ThumbnailLoadCallback. Unlike loadThumbnail, it does not check hasThumbnail, and any
     * exception is swallowed.
     */
    public final void loadAlertThumbnail() {
        try {
            String thumb = HomeActivity.currentDevice.serverUrl + "/" + "getalertthumb" + "/" + HomeActivity.currentDevice.uid + "/" + HomeActivity.selectedEvent.alertId;
            ImageLoader imageLoader = ImageLoaders.getInstance();
            ImageView thumbnail = thumbnailImage;
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.showImageForEmptyUri(R.drawable.nocamera);
            optionsBuilder.showImageOnFail(R.drawable.nocamera);
            optionsBuilder.extraForDownloader(ImageLoaders.getOptions());
            optionsBuilder.delayBeforeLoading(0);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            imageLoader.displayImage(thumb, thumbnail, optionsBuilder.build(), new ThumbnailLoadCallback(this));
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Restarts the action whose permission request has just ended, using the codes that shareVideo
     * (0), sharePicture (1) and downloadVideo (2) pass.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Nothing starts while another action runs. A denied (or cancelled: no results) request
        // starts no download into the shared DCIM folder; the shares write to the app's own folder.
        if (this.downloadInProgress || this.shareVideoInProgress || this.sharePictureInProgress
                || requestCode == 2 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        switch (requestCode) {
            case 0: {
                Analytics.logButtonClick("event_dtls_share_video_b");
                this.shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
                this.shareVideoText.setAlpha(1.0f);
                new DownloadEventTask(true).execute(new String[0]);
                break;
            }
            case 1: {
                Analytics.logButtonClick("event_dtls_share_picture_b");
                new SharePictureTask().execute(new String[0]);
                break;
            }
            case 2: {
                Analytics.logButtonClick("event_dtls_download_b");
                new DownloadEventTask(false).execute(new String[0]);
                break;
            }
        }
    }

    /**
     * Fills the event details for the current orientation, wires the playback controls and loads
     * labels. Portrait writes date, time, AM/PM, duration and event type into the panel and
     * updates the action buttons. Landscape writes the start time, duration and type into the
     * media cell's overlay bar. onCreate, onResume, onConfigurationChanged, onActivityResult and
     * swipeToEvent call this method.
     */
    public final void refreshEventViews() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the event's timestamp, while the landscape branch below shows
            // startTime.
            final Date date = new Date(HomeActivity.selectedEvent.timestamp);
            final Date time = new Date(HomeActivity.selectedEvent.timestamp);
            final String day = this.dateFormat.format(date);
            final Calendar today = Calendar.getInstance();
            final Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(date);

            final String recordedTime = this.timeFormat.format(time);

            // For example, "3:07:12 PM" in 12-hour mode has 'P' at index 8. PM gets #424143 and AM
            // gets #F0EFEF, and newLength 8 keeps "3:07:12 " with its trailing space. The last
            // matching letter wins, and with no match the last character is dropped.
            char[] amPMArray = new char[recordedTime.length()];
            int newLength = recordedTime.length() - 1;

            // highlight AM or PM and cut the marker off the displayed time
            for (int f = 0; f < recordedTime.length(); ++f) {
                if (recordedTime.charAt(f) == 'a' || recordedTime.charAt(f) == 'A') {
                    this.pmText.setTextColor(Color.parseColor("#F0EFEF"));
                    this.amText.setTextColor(Color.parseColor("#424143"));
                    newLength = f;
                }
                if (recordedTime.charAt(f) == 'p' || recordedTime.charAt(f) == 'P') {
                    this.amText.setTextColor(Color.parseColor("#F0EFEF"));
                    this.pmText.setTextColor(Color.parseColor("#424143"));
                    newLength = f;
                }
                amPMArray[f] = recordedTime.charAt(f);
            }

            char[] time24h = Arrays.copyOfRange(amPMArray, 0, newLength);
            timeText.setText(String.valueOf(time24h));

            // today now holds yesterday: a matching year and day-of-year shows "yesterday", then
            // the today check runs, and otherwise the formatted weekday and date show.
            today.add(Calendar.DAY_OF_YEAR, -1);

            if ((today.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR))) {
                dateText.setText(R.string.yesterday);
            } else if (DateUtils.isToday(HomeActivity.selectedEvent.timestamp)) {
                dateText.setText(R.string.today);
            } else {
                dateText.setText(day);
            }

            this.updateActionButtons();
            // Whole seconds, rounded down: a 12900 ms span shows "12s".
            this.durationText.setText(Long.toString((HomeActivity.selectedEvent.endTime - HomeActivity.selectedEvent.startTime) / 1000L) + "s");
            AppUtils.showEventType(this.eventTypeImage, this.motionScoreText, this.motionScoreLabel, HomeActivity.selectedEvent, Color.BLACK);
        }
        else {
            final Date date2 = new Date(HomeActivity.selectedEvent.startTime);
            String recordedTime = this.timeFormat.format(date2);

            // These views are looked up inside eventDetailsBar rather than the activity, so after
            // a swipe they are the new cell's views even before that cell is attached.
            TextView dateTV = (TextView)this.eventDetailsBar.findViewById(R.id.eventDate);
            TextView durationTV = (TextView)this.eventDetailsBar.findViewById(R.id.eventLength);
            TextView motionScoreTV = (TextView)this.eventDetailsBar.findViewById(R.id.motionScore);
            ImageView eventTypeIV = (ImageView)this.eventDetailsBar.findViewById(R.id.eventBarRightImage);

            dateTV.setText(recordedTime);
            durationTV.setText(Long.toString((HomeActivity.selectedEvent.endTime - HomeActivity.selectedEvent.startTime) / 1000L) + "s");

            AppUtils.showEventType(eventTypeIV, motionScoreTV, this.motionScoreLabel, HomeActivity.selectedEvent, Color.WHITE);
        }
        // A failure while wiring the controls is swallowed so that the labels below still load.
        try {
            this.setupPlaybackControls();
        }
        catch (Exception e) {
            e.toString();
        }

        // The analytics_enabled key in the camera's settings JSON decides when it is present, and
        // only the value 1 means on; otherwise the camera's analyticsEnabled field decides.
        boolean analyticsEnabled = (HomeActivity.currentDevice.settingsJson != null && HomeActivity.currentDevice.settingsJson.has("analytics_enabled")) ? (HomeActivity.currentDevice.settingsJson.optInt("analytics_enabled") == 1) : HomeActivity.currentDevice.analyticsEnabled;
        if(analyticsEnabled) {
            // Old label views are cleared first; the layout is null in landscape.
            if(rekogLabelLayout != null) rekogLabelLayout.removeAllViews();

            if(this.rekogLabelsByAlert.containsKey(HomeActivity.selectedEvent)) {
                Set<RekogLabel> thisEventLabels = (Set<RekogLabel>)this.rekogLabelsByAlert.get(HomeActivity.selectedEvent);

                for (RekogLabel label : thisEventLabels) {
                    if (rekogLabelLayout != null) rekogLabelLayout.addView(RekogLabelViews.createLabelView(this, label));
                }
            }
            else {
                // An empty set is stored before the request, so refreshes while it is pending, or
                // after it fails, show no labels and do not request again.
                this.rekogLabelsByAlert.put(HomeActivity.selectedEvent, new HashSet<>());

                final AppSession appSession = AppSession.instance;
                CameraSettings camera = HomeActivity.currentDevice;
                AlertEvent event = HomeActivity.selectedEvent;
                // GET on serverUrl/alert/rekog with uid, alertid and token as query parameters,
                // run on IO; the reply goes to RekogCallback on the main thread.
                Observable<String> rekogRequest = HashUtils.request("GET",
                        String.format("%s/alert/rekog?uid=%s&alertid=%s&token=%s",
                                camera.serverUrl,
                                camera.uid,
                                Long.valueOf(event.alertId),
                                appSession.token),
                        null, null, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
                RekogCallback rekogCallback = new RekogCallback(this);
                IgnoreErrorConsumer rekogErrorConsumer = new IgnoreErrorConsumer();
                Disposable rekogSubscriber = rekogRequest.subscribe(rekogCallback, rekogErrorConsumer);
                addDisposable(rekogSubscriber);
            }
        }
    }

    /**
     * Shows the portrait action row for restricted or normal events; it uses portrait-only views,
     * so it must not run in landscape. In both cases the info icon, the clip button and the
     * upgrade button stay hidden. Delete visibility goes through CameraSettings.applyVisibility
     * with the camera's cloudRecording flag.
     */
    public final void updateActionButtons() {
        // For a restricted event, share and download are hidden and the upgrade text is shown.
        if (AppUtils.isEventRestricted(HomeActivity.currentDevice.events, HomeActivity.selectedEvent)) {
            this.infoIcon.setVisibility(View.GONE);
            this.shareFrame.setVisibility(View.GONE);
            this.downloadFrame.setVisibility(View.GONE);
            boolean ifCamIsOnCloud = HomeActivity.currentDevice.cloudRecording;
            CameraSettings.applyVisibility(View.GONE, this.deleteFrame, ifCamIsOnCloud);
            this.shareClipButton.setVisibility(View.GONE);
            this.upgradeButton.setVisibility(View.GONE);
            this.upgradeToCloudText.setVisibility(View.VISIBLE);
        }
        else {
            this.infoIcon.setVisibility(View.GONE);
            this.shareClipButton.setVisibility(View.GONE);
            this.shareFrame.setVisibility(View.VISIBLE);
            this.downloadFrame.setVisibility(View.VISIBLE);
            this.deleteFrame.setVisibility(View.VISIBLE);
            boolean ifCamIsOnCloud = HomeActivity.currentDevice.cloudRecording;
            CameraSettings.applyVisibility(View.VISIBLE, this.deleteFrame, ifCamIsOnCloud);
            this.upgradeButton.setVisibility(View.GONE);
            this.upgradeToCloudText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to the neighbouring event with a slide animation. Direction 0 goes to index + 1 and
     * needs the current index below size - 1; direction 1 goes to index - 1 and needs the index
     * not to be 0. With 5 events at index 4, direction 0 is ignored. Nothing happens in landscape
     * or while a swipe is still animating.
     */
    public final void swipeToEvent(final int direction) {
        if ((direction != 0 || HomeActivity.getCurrentEventIndex() < HomeActivity.currentDevice.events.size() - 1) && (direction != 1 || HomeActivity.getCurrentEventIndex() != 0) && this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !this.swiping) {
            this.swiping = true;
            // The old cell's player and proxy are released before the fields are rebound to a new
            // cell.
            this.stopPlayback("swipe", false);
            int slideOutAnimation;
            int slideInAnimation;
            if (direction == 0) {
                final int selectedEventIndex = HomeActivity.currentDevice.events.indexOf(HomeActivity.selectedEvent);
                HomeActivity.selectedEvent = HomeActivity.currentDevice.events.get(selectedEventIndex + 1);
                slideOutAnimation = R.anim.slide_out_right;
                slideInAnimation = R.anim.slide_in_left;
            }
            else {
                final int selectedEventIndex = HomeActivity.currentDevice.events.indexOf(HomeActivity.selectedEvent);
                HomeActivity.selectedEvent = HomeActivity.currentDevice.events.get(selectedEventIndex - 1);
                slideOutAnimation = R.anim.slide_out_left;
                slideInAnimation = R.anim.slide_in_right;
            }
            // The cell on screen is child 0; the new one is added after it, so both exist while
            // the animation runs.
            final View oldView = this.rootLayout.getChildAt(0);
            final View newView = this.createMediaCell();
            // The new cell must be created first, because thumbnail loading, the refresh and the
            // layout pass all use the fields it rebinds.
            this.loadAlertThumbnail();
            this.refreshEventViews();
            this.onConfigurationChanged(this.getResources().getConfiguration());
            this.rootLayout.addView(newView);
            final Animation outAnimation = AnimationUtils.loadAnimation(this, slideOutAnimation);
            final Animation inAnimation = AnimationUtils.loadAnimation(this, slideInAnimation);
            // When the incoming slide ends, OldViewRemovalListener removes the old cell and allows
            // the next swipe.
            inAnimation.setAnimationListener(new OldViewRemovalListener(this, oldView));
            oldView.startAnimation(outAnimation);
            newView.startAnimation(inAnimation);
            this.loadThumbnail();
        }
    }

    public void shareLink(View view)
    {
        // The link of the event's public clip, when it has one.
        ClipInfo clip = HomeActivity.selectedEvent.clip;
        if (clip == null) return;
        Intent linkIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", "http://" + AppConfig.host + "/" + clip.clipId);
        startActivity(Intent.createChooser(linkIntent, getString(R.string.share)));
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        Analytics.logButtonClick("event_dtls_back_b");
    }

    /**
     * Opens the plan screen with the event's start time and alertId as strings and the reason
     * "alert_expired".
     */
    public void upgradeNow(View view) {
        Intent targetintent = new Intent(ActivityEventFlow.this, ActivityMyPlan.class);
        Bundle bundle = new Bundle();
        bundle.putString("EventStartTime", Long.toString(HomeActivity.selectedEvent.startTime));
        bundle.putString("AlertId", Long.toString(HomeActivity.selectedEvent.alertId));
        bundle.putString("UpgradeReason", "alert_expired");
        targetintent.putExtras(bundle);
        startActivity(targetintent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Downloads the still image at the event start and opens a share chooser for it as image/png.
     * It uses downloadInProgress as its busy flag, so every share and download check treats it as
     * a download. The chooser result arrives in onActivityResult with code 3.
     */
    public final class SharePictureTask extends AsyncTask<String, Void, String> {
        public long alertStartTimeS;
        public File imageFile = null;

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            ActivityEventFlow.this.downloadInProgress = true;

            // The share tracker starts only if none exists; a finished picture share sets it back
            // to null.
            if (ActivityEventFlow.this.shareEventTracker == null) {
                ActivityEventFlow.this.shareEventTracker = new ClipEventTracker(ActivityEventFlow.this);
                ActivityEventFlow.this.shareEventTracker.start("share_event");
                ActivityEventFlow.this.shareEventTracker.elapsed = 0.0;
                final JSONObject Payload = new JSONObject();
                try {
                    Payload.put("device", HomeActivity.currentDevice.deviceId);
                    Payload.put("event", HomeActivity.selectedEvent.alertId);
                    Payload.put("type", "picture");
                }
                catch (JSONException ex) {}
                ActivityEventFlow.this.shareEventTracker.payload = Payload;
                ActivityEventFlow.this.shareEventTracker.send();
            }
        }

        @Override
        public final String doInBackground(final String... sParms) {
            try {
                final String sServer = HomeActivity.currentDevice.serverUrl;
                final String sCameraUuid = HomeActivity.currentDevice.uid;
                alertStartTimeS = HomeActivity.selectedEvent.startTime / 1000L;
                // Named after the start second, for example 1234.png, in the app's sharedvideos
                // folder, which getSharedFile empties first when it exists.
                imageFile = ActivityEventFlow.getSharedFile(ActivityEventFlow.this, alertStartTimeS + ".png", true);
                final String sUrl = sServer + "/getstill/" + sCameraUuid + "/" + alertStartTimeS + "/" + AppSession.instance.token;
                // The File returned by the download replaces the target; any exception leaves
                // imageFile null.
                imageFile = HttpClient.download(sUrl, imageFile.getPath());
            }
            catch (Exception e) {
                // nothing to share: onPostExecute only frees the other actions
                imageFile = null;
            }
            return null;
        }

        @Override
        public final void onPostExecute(final String s) {
            if (this.imageFile == null) {
                ActivityEventFlow.this.downloadInProgress = false;
                return;
            }
            // The authority is the package name plus ".fileprovider" and must match the app's
            // FileProvider declaration, or getUriForFile throws.
            final String authority = ActivityEventFlow.this.getApplicationContext().getPackageName() + ".fileprovider";
            final Uri imageToShare = FileProvider.getUriForFile(ActivityEventFlow.this, authority, this.imageFile);
            imageToShare.toString();
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            // Read access to the URI is granted through AppUtils before sharing; onActivityResult
            // revokes it for code 3.
            AppUtils.grantReadAccess(imageToShare, sharingIntent);
            sharingIntent.putExtra("android.intent.extra.STREAM", imageToShare);
            sharingIntent.putExtra("android.intent.extra.SUBJECT", AppUtils.getLocalizedString(ActivityEventFlow.this, R.string.elvitec_picture));
            sharingIntent.setType("image/png");
            // The popup and the overlay close before the chooser opens.
            if (ActivityEventFlow.this.sharePopup != null) {
                ActivityEventFlow.this.sharePopup.dismiss();
            }
            if (ActivityEventFlow.this.transparentOverlay.getVisibility() == View.VISIBLE) {
                ActivityEventFlow.this.transparentOverlay.setVisibility(View.GONE);
            }
            ActivityEventFlow.this.startActivityForResult(Intent.createChooser(sharingIntent, ActivityEventFlow.this.getString(R.string.share)), 3);
            ActivityEventFlow.this.downloadInProgress = false;

            if (ActivityEventFlow.this.shareEventTracker != null) {
                // The marks are recorded in this order, then the tracker is stopped and cleared.
                ActivityEventFlow.this.shareEventTracker.mark("downloaded");
                ActivityEventFlow.this.shareEventTracker.mark("processed");
                ActivityEventFlow.this.shareEventTracker.mark("completed");
                ActivityEventFlow.this.shareEventTracker.completed = true;
                ActivityEventFlow.this.shareEventTracker.stop();
                ActivityEventFlow.this.shareEventTracker = null;
            }
        }
    }

    /**
     * Sends an edit of a clip's fields to the camera server's editclip endpoint, and the reply is
     * ignored. The constructor copies the clip's fields and removes the clip from the current
     * camera's clips at once, before any network call.
     */
    public final class EditClipTask extends AsyncTask<String, Void, String> {
        public final String clipId;
        public final String clipTitle;
        public final String clipDescription;
        public final String categoryId;
        public final int favourite;
        public final long startTime;
        public final long endTime;
        public final int duration;

        public EditClipTask(ClipInfo targetClip) {
            clipId = targetClip.clipId;
            clipTitle = targetClip.title;
            clipDescription = targetClip.description;
            categoryId = targetClip.categoryId;
            favourite = targetClip.favourite;
            startTime = targetClip.start;
            endTime = targetClip.end;
            // The span is in the clip's own units, cast to int: start 1000 and end 16000 give
            // 15000.
            duration = (int)(endTime - startTime);
            HomeActivity.currentDevice.clips.remove(targetClip);
        }

        @Override
        public final String doInBackground(String... firstArg) {

            String serverUrl = HomeActivity.currentDevice.serverUrl;
            String uid = HomeActivity.currentDevice.uid;
            String token = AppSession.instance.token;
            // shared and allowmanything are always sent as 0.
            int allowmanything = 0;
            int uploaded = 0;
            String urlEncodedTitle;
            String urlEncodedDescription;
            try {
                // Title and description must be non-null, because URLEncoder.encode throws on
                // null; categoryId is appended without encoding.
                urlEncodedTitle = URLEncoder.encode(clipTitle, "UTF-8");
                urlEncodedDescription = URLEncoder.encode(clipDescription, "UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return null;
            }
            // The token goes both in the query and in the x-token header.
            String url = serverUrl + "/editclip?uid=" + uid + "&id=" + clipId + "&title=" + urlEncodedTitle + "&description=" + urlEncodedDescription + "&categoryId=" + categoryId + "&shared=" + uploaded + "&allowmanything=" + allowmanything + "&user_favourite=" + favourite + "&startt=" + startTime + "&endt=" + endTime + "&duration=" + duration + "&token=" + token;
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("x-token", AppSession.instance.token);
            HttpClient.request(url, "GET", null, headers);
            return null;
        }

        @Override
        public final void onPostExecute(final String sOut) {
            super.onPostExecute(sOut);
        }
    }

    /**
     * Fetches the selected event's data for a download (false) or a video share (true).
     * onPreExecute sets the matching busy flag, starts a tracker and shows a spinner.
     * doInBackground only subscribes and returns, and the reply is handled by ShareDataCallback,
     * which receives this task. Nothing in this class clears the busy flag or hides the spinner.
     */
    public final class DownloadEventTask extends AsyncTask<String, Void, String> {
        public final ActivityEventFlow flow = ActivityEventFlow.this;
        public File videoFile;
        public final Intent shareIntent;
        public final boolean shareVideo;
        public String statusText;
        public final ProgressBar downloadProgressBar;
        public final LinearLayout downloadLayout;
        public ProgressBar shareVideoProgressBar;
        public ImageView mp4FileIcon;

        /**
         * Runs where execute is called, which AsyncTask requires to be the UI thread, and grabs
         * the views that onPreExecute changes. The popup views exist only after showShareOptions
         * has run, and share mode needs them.
         */
        public DownloadEventTask(boolean shareWhenFinished) {
            shareIntent = new Intent("android.intent.action.SEND");
            statusText = "";
            downloadProgressBar = (ProgressBar)ActivityEventFlow.this.findViewById(R.id.downloadProgressBar);
            downloadLayout = (LinearLayout)ActivityEventFlow.this.findViewById(R.id.download);
            shareVideo = shareWhenFinished;
            if (ActivityEventFlow.this.bubbleLayout != null) {
                shareVideoProgressBar = (ProgressBar)ActivityEventFlow.this.bubbleLayout.findViewById(R.id.shareVideoProgressBar);
                mp4FileIcon = (ImageView)ActivityEventFlow.this.bubbleLayout.findViewById(R.id.mp4File);
            }
        }

        @Override
        public final void onPreExecute() {
            if (shareVideo) {
                ActivityEventFlow.this.shareVideoInProgress = true;

                // The share tracker's payload uses the bare deviceId, while the download tracker's
                // payload below uses deviceKey.deviceId.
                if (ActivityEventFlow.this.shareEventTracker == null) {
                    ActivityEventFlow.this.shareEventTracker = new ClipEventTracker(ActivityEventFlow.this);
                    ActivityEventFlow.this.shareEventTracker.start("share_event");
                    ActivityEventFlow.this.shareEventTracker.elapsed = 0.0;
                    final JSONObject Payload = new JSONObject();
                    try {
                        Payload.put("device", HomeActivity.currentDevice.deviceId);
                        Payload.put("event", HomeActivity.selectedEvent.alertId);
                        Payload.put("type", "video");
                    }
                    catch (JSONException ex) {}
                    ActivityEventFlow.this.shareEventTracker.payload = Payload;
                    ActivityEventFlow.this.shareEventTracker.send();
                }
            }
            else {
                ActivityEventFlow.this.downloadInProgress = true;

                if (ActivityEventFlow.this.downloadEventTracker == null) {
                    ActivityEventFlow.this.downloadEventTracker = new ClipEventTracker(ActivityEventFlow.this);
                    ActivityEventFlow.this.downloadEventTracker.start("download_event");
                    ActivityEventFlow.this.downloadEventTracker.elapsed = 0.0;
                    final JSONObject Payload = new JSONObject();
                    try {
                        Payload.put("device", HomeActivity.currentDevice.getDeviceKey() + "." + HomeActivity.currentDevice.deviceId);
                        Payload.put("event", HomeActivity.selectedEvent.alertId);
                    }
                    catch (JSONException ex2) {}
                    ActivityEventFlow.this.downloadEventTracker.payload = Payload;
                    ActivityEventFlow.this.downloadEventTracker.send();
                }
            }

            // Share mode swaps the popup's file icon for its spinner; download mode swaps the
            // download row for its progress bar.
            if (shareVideo) {
                mp4FileIcon.setVisibility(View.GONE);
                shareVideoProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                downloadProgressBar.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public final String doInBackground(final String... videoUrl) {
            EventRequest eventRequest = null;
            try {
                eventRequest = new EventRequest(AppSession.instance);
                Observable<JSONObject> request = eventRequest.forEvent(HomeActivity.currentDevice, HomeActivity.selectedEvent).request();
                Scheduler scheduler = Schedulers.io();
                // Both subscribe and observe run on the IO scheduler, so ShareDataCallback runs
                // off the main thread.
                Observable<JSONObject> o = request.subscribeOn(scheduler).observeOn(scheduler);
                ShareDataCallback shareDataCallback = new ShareDataCallback(this);
                // A failed request reaches the callback as an empty reply, which reports the failure.
                io.reactivex.rxjava3.functions.Consumer<Throwable> errorConsumer = error -> shareDataCallback.accept(new JSONObject());
                Disposable eventSubscriber = o.subscribe(shareDataCallback, errorConsumer);
                // Registered with the activity; doInBackground then returns without waiting for
                // the reply.
                ActivityEventFlow.this.addDisposable(eventSubscriber);
            }
            catch (Exception ex) {
                ex.toString();
            }
            return null;
        }

        /**
         * Empty, because the reply arrives later through ShareDataCallback.
         */
        @Override
        public final void onPostExecute(final String sOutput) {
        }
    }
}
