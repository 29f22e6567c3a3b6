/*
 * Runs the camera recording screen. onCreate resets the static state, builds a stream session with
 * AAC audio and H.264 video from the shared StreamOptions, wraps it in a StreamManager, and starts
 * one worker thread that the motion detector, sound detector and record button controller share;
 * startupDone is set last. Start and stop requests from the record button, schedules, settings and
 * the camera limit check all go through setRecordingState. That method stores the session flags,
 * starts or stops detection and the button display, and posts recording tasks to the stream
 * manager. Settings pass from applySettings to applyPreferenceChanges, which restarts recording
 * when a stream option changes. When a recording finishes, its metadata is written and queued or
 * the file is deleted, decided by the motion mode and by the alert state that startAlert and
 * stopAlert keep.
 */
package com.pelvilor.manythingrecorder.Activities;

import a5.AppConfig;
import a5.Analytics;
import a5.IoUtils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.autostart.PelvilorAutoStartService;
import com.pelvilor.manythingrecorder.Classes.ClassImageManager;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.utils.PreferenceKeys;
import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

import g9.EndAlertTask;
import g9.MotionDetector;
import g9.MotionListener;
import g9.MotionProcessor;
import g9.SetAutoSensitivityTask;
import g9.SetMaskTask;
import g9.SetSensitivityTask;
import g9.StartMotionTask;
import g9.StopMotionTask;

import i9.MaskUtils;

import j9.SoundDetector;
import j9.StartSoundTask;
import j9.StopSoundTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import k9.HomeActivity;

import ka.AppSession;
import ka.CameraSettings;
import ka.SettingsDialogFragmentHolder;
import ka.SettingsPreferenceLoader;

import nd.MediaStream;
import nd.StreamOptions;
import nd.StreamSession;

import net.majorkernelpanic.streaming.gl.SurfaceView;

import od.AudioSettings;
import od.AacAudioStream;
import od.AmrNbAudioStream;

import org.json.JSONException;
import org.json.JSONObject;

import u8.CrashProtectionDialogListener;
import u8.MiniThingClickListener;
import u8.MiniThingTouchListener;
import u8.RecordButtonClickListener;
import u8.SettingsClickListener;
import u8.SettingsTouchListener;
import u8.ShowProgressTask;
import u8.StatusTextUpdater;
import u8.SwapCameraClickListener;
import u8.UploadClient;
import u8.WarningTextUpdater;

import v8.AccountChecker;
import v8.CommandReceiver;
import v8.HideRecordingTask;
import v8.MovementTracker;
import v8.PushCredentials;
import v8.RecordButtonController;
import v8.RecordingInfo;
import v8.RecordingScheduler;
import v8.ScreenDimmer;
import v8.SessionReporter;
import v8.ShowRecordingTask;
import v8.StatusMonitor;

import vd.SetFocusModeTask;
import vd.StartRecordingTask;
import vd.StopCaptureTask;
import vd.StopRecordingTask;
import vd.StopStreamTask;
import vd.StreamManager;
import vd.SwitchCameraTask;
import vd.UpdateOrientationTask;

import wd.H263VideoStream;
import wd.CameraStream;
import wd.EncoderController;
import wd.H264VideoStream;
import wd.VideoSettings;

/**
 * This activity is responsible for controlling the camera surface and other hardware, for recording and displaying video of what camera sees.
 */
public class ActivityCamera extends HomeActivity
        implements
        CommandReceiver.Listener,
        SoundDetector.Listener,
        SurfaceView.b_2,
        StreamSession.Listener,
        StreamManager.Listener,
        SettingsDialogFragmentHolder.Listener,
        MotionListener,
        CameraStream.Callback,
        AppUtils.Listener {

    // permissions necessary for this activity
    public static final String[] requiredPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    };

    /**
     * Read once when the class is loaded; logMemoryStats asks AppUtils for the version again
     * rather than reading this field.
     */
    public static final String appVersion = AppUtils.getAppVersion();

    // UI lock object
    public final Object uiLock = new Object();

    /**
     * Static, so it outlives any one activity instance; onCreate resets it to false.
     */
    public static volatile boolean restartRequested = false;
    /**
     * Read when a recording finishes, where a paused recording is deleted at once, and by
     * updateStatusText, which shows "Recording paused" while recording is active. onCreate does
     * not reset it.
     */
    public static volatile boolean recordingPaused = false;
    public volatile boolean finishing = false;

    // to coordinate the back button pressed
    public boolean backPressed = false;
    /**
     * Loaded from "RecordOnMotionEnabled". In motion mode a finished recording is kept only if it
     * belongs to an alert, and scheduleRecordingSave waits motionRecordDelay rather than
     * recordDelay.
     */
    public static boolean recordOnMotion = PreferenceKeys.DEFAULT_RECORD_ON_MOTION;
    /**
     * Chooses between the cellular and WiFi quality keys in loadPreferences and the "connection"
     * value sent by updateConnectionState.
     */
    public static boolean onCellular = false;
    /**
     * Loaded from "AllowMobileData" in applySettings. When this is false and onCellular is true,
     * applySettings stops an active stream and getStatusMessage shows the cellular-off warning.
     */
    public static boolean allowMobileData = false;
    /**
     * Set from the result of the account check in startConnectionCheck, not from Android runtime
     * permissions. Starting a recording while it is false runs a connection check instead of the
     * camera limit check.
     */
    public static boolean permissionsGranted = false;
    /**
     * The on/off state that setRecordingState toggles. It gates motion detection,
     * stopMotionAlerts, scheduled start and stop, and the status text.
     */
    public static boolean recordingActive = false;
    /**
     * Set true only as the last step of onCreate. applySettings returns early and
     * checkCameraFacing does nothing while it is false, so both can be called before every field
     * exists.
     */
    public static boolean startupDone = false;
    /**
     * Written by updateStatusText: 0 when off, 2 for video with audio, 3 for muted stills, 4 for
     * stills with audio and 5 for muted video. The motion-mode text override does not change it.
     */
    public static int statusCode = 0;
    public static String lastStatusText = "";
    public static String lastDebugText = "";
    public static String ipAddress;
    public static int pendingStatusCode;
    public static int pendingFacingCode;
    public static int pendingLimitCode;
    public static int batteryLevel;
    public static int pendingScheduleCode;
    public static int[] encoderResolutionSizes;
    /**
     * Volatile because the waiting thread started by scheduleRecordingSave reads it after its
     * sleep, and so do the recorder callbacks.
     */
    public static volatile boolean alertActive;
    public static String alertFileName;
    /**
     * Wall-clock milliseconds at which the current session began; 0 means no session.
     * setRecordingState runs its session-start block only when it is 0, and applyPreferenceChanges
     * restarts recording after a motion-mode change only when it is non-zero.
     */
    public static long recordingStartTime;
    /**
     * The same session start in whole seconds, written as "session" into each recording's
     * metadata.
     */
    public static long sessionStartSeconds;
    public static long pendingTimestamp;
    /**
     * Set by applyPreferenceChanges when a change to a stream option forces the recording to
     * restart.
     */
    public static long lastConfigChangeTime;
    /**
     * Set only when the stop block of setRecordingState runs for a user-set stop.
     */
    public static long lastRecordStopTime;
    public static long lastEventTime = 0L;
    /**
     * Alert start in seconds. startAlert multiplies it by 1000 for the timeline. It serves as the
     * alertId of recordings tagged with the alert and as the "id" of the stop event, and stopAlert
     * resets it to 0.
     */
    public static long alertStartTime;
    /**
     * Together with lastLowTrimTime, holds the time of the last memory-pressure report so
     * onTrimMemory sends each kind at most once a minute.
     */
    public static long lastCriticalTrimTime;
    public static long lastLowTrimTime;
    public static boolean stopping = false;

    /**
     * Created in onCreate. refreshRecorderConfig fills in its token and credential and publishes
     * it as HomeActivity.currentDevice.
     */
    public CameraSettings preferencesHelper;
    /**
     * True while the account check keeps reporting errors. startConnectionCheck starts no new
     * AccountChecker while it is set, and a completed check clears it.
     */
    public boolean connecting = false;
    /**
     * When true, getStatusMessage returns the low-battery warning unless disk, cellular or network
     * warnings come first.
     */
    public boolean batteryLow = false;

    /**
     * This and the next few fields hold defaults only until loadPreferences replaces them in
     * onCreate.
     */
    public boolean muteAudio = PreferenceKeys.DEFAULT_MUTE_AUDIO;

    public boolean stillsOnly = PreferenceKeys.DEFAULT_STILLS_ONLY_MODE;
    /**
     * The initializer runs at construction and reads the static onCellular, which may still hold
     * the value a previous instance left, before onCreate resets it; loadPreferences later picks
     * the key from the current value.
     */
    public String videoQuality = onCellular ?
            PreferenceKeys.DEFAULT_BITRATE_CELLULAR : PreferenceKeys.DEFAULT_BITRATE_WIFI;

    public String encoderResolution = PreferenceKeys.DEFAULT_ENCODER_RESOLUTION;

    // preferences
    public boolean displayStreamInfo = false;
    /**
     * Set by applySettings from the "enableSoundDetection" key, falling back to the default when
     * the key is absent and to false when it cannot be read.
     */
    public boolean soundDetectionEnabled = PreferenceKeys.DEFAULT_ENABLE_RECORD_ON_SOUND;
    /**
     * Reset to 0 by stopAlert together with recordingModeCode and alertStartTime.
     */
    public int alertCount = 0;
    public int recordingModeCode = 0;
    // surface and preview related
    public SurfaceView cameraSurface;
    // internal fields
    public SharedPreferences.Editor preferencesEditor;
    // UI
    public TextView timerText;
    public TextView streamInfoText;
    public TextView recordingModeText;
    public TextView warningText;
    public ImageView recordButton;
    public ImageView settingsButton;
    public ImageView miniThingButton;
    public ImageView foregroundImage;
    // controllers
    public StreamSession streamController;
    public UploadClient uploadClient;
    /**
     * Receives every camera and recording task through post. onDestroy sets it to null, and most
     * callers check for null first.
     */
    public StreamManager streamManager;
    public MotionDetector motionDetector;
    public SoundDetector soundDetector;
    public SessionReporter sessionReporter;
    public RecordButtonController recordButtonController;
    public SettingsPreferenceLoader settingsLoader;
    /**
     * Number of consecutive checks that found the stream not live; checkStreamLive resets it
     * whenever the stream is live or not streaming.
     */
    public int liveCheckCount;
    // handlers
    public Handler workerHandler;
    /**
     * One background thread with its handler; the motion detector, sound detector and record
     * button controller all post to it, so their tasks run one at a time in posting order.
     * onDestroy quits it.
     */
    public HandlerThread workerThread;
    // view proportions
    public DisplayMetrics displayMetrics;
    // profiling
    public ActivityManager.MemoryInfo memoryInfo;
    public ActivityManager activityManager;
    // swap camera
    public ImageView swapCameraButton;
    public SharedPreferences preferences;
    /**
     * Takes the still interval in milliseconds, the no-network behaviour and the live command
     * times from applySettings and startStreamRecording.
     */
    public RecordingScheduler stillCaptureScheduler;
    public MovementTracker movementTracker;
    public ImageView stillHolder;
    public ScreenDimmer screenDimmer;
    /**
     * Volatile because the recorder callbacks replace it while startAlert, which may run on
     * another thread, tags it as part of an alert.
     */
    public volatile RecordingInfo currentFile;

    public ProgressBar progressBar;

    public final String uploadBaseUrl = "https://assets.camera";

    public final String uploadPath = ".example/android/mediaserver.mp4";

    public long lastStreamCheckTime = 0L;

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds. For example, 3,725,000 ms
     * gives 3725 s, 62 min and 1 h, which trims to 1 h, 2 min, 5 s and formats as "01:02:05".
     * Hours are never wrapped, so 100 hours prints as "100:00:00".
     */
    public static String formatDuration(long timeMillis) {
        // write up time in hours, minutes, and seconds
        long seconds = timeMillis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // trim off minutes/hours
        seconds = seconds % 60;
        // Hours keep their full count; only seconds and minutes wrap at 60.
        minutes = minutes % 60;
        // format it
        String str;

        // Each part is padded to at least two digits by prefixing "0" below 10.
        if (hours < 10)
            str = ("0" + Long.toString(hours));
        else
            str = (Long.toString(hours));
        str += ":";
        if (minutes < 10)
            str += ("0" + Long.toString(minutes));
        else
            str += (Long.toString(minutes));
        str += ":";
        if (seconds < 10)
            str += ("0" + Long.toString(seconds));
        else
            str += (Long.toString(seconds));

        return str;
    }

    // utility method to hide progress bar
    public final void hideProgressBar() {
        // Posting to the UI thread lets this be called from any thread, for example from the
        // account check listener in startConnectionCheck.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sends a "connection" event whose value is "none" when the network is unavailable, otherwise
     * "cellular" or "wifi". If the JSON cannot be filled in, the event is still sent. Called on
     * network changes and once a connection is ready.
     */
    public final void updateConnectionState() {

        if (HomeActivity.networkUnavailable) {
            StatusMonitor monitor = getStatusMonitor();
            JSONObject event = getStatusMonitor().events.create("connection");
            try {
                event.getJSONObject("value").put("connection", "none");
            } catch (JSONException exception) {
                exception.getMessage();
            }
            monitor.sendEvent(event, false);

        } else {
            StatusMonitor monitor = getStatusMonitor();
            // Any network that is not flagged as cellular is reported as wifi.
            String connection = onCellular ? "cellular" : "wifi";
            JSONObject event = getStatusMonitor().events.create("connection");
            try {
                event.getJSONObject("value").put("connection", connection);
            } catch (JSONException exception) {
                exception.getMessage();
            }
            monitor.sendEvent(event, false);
        }
    }

    /**
     * Counts stream checks that found the stream not live and tears the stream down after repeated failures
     *
     * @param live - true if the stream was live
     */
    public final void checkStreamLive(boolean live) {

        // Failures count only while the manager is actually streaming; in every other state the
        // counter goes back to zero.
        if (streamManager != null && streamManager.isStreaming()) {
            if (!live) {
                // Post-increment means the stream is torn down on the fifth consecutive not-live
                // check: the values 0 to 3 fail the test, and 4 passes it.
                if (liveCheckCount++ >= 4) {

                    // tear down the stream
                    StreamManager manager = streamManager;
                    // The stop runs on the stream manager's own thread; this method only queues
                    // it.
                    manager.post(new StopStreamTask(manager));

                    // report it
                    StatusMonitor monitor = getStatusMonitor();
                    JSONObject event = getStatusMonitor().events.create("stream");
                    try {
                        JSONObject value = event.getJSONObject("value");
                        value.put("action", "stream_not_live");
                        value.put("wowza", PushCredentials.instance.wowzaServer);
                    } catch (JSONException exception) {
                        exception.getMessage();
                    }
                    monitor.sendEvent(event, false);
                    // Reset after the teardown so that five more failures are needed before the
                    // next one.
                    liveCheckCount = 0;
                }

            } else {
                // A single live result clears any run of failures.
                liveCheckCount = 0;
            }

        } else {
            liveCheckCount = 0;
        }
    }

    /**
     * Stores the tracker's current immediate and past movement levels as floats in the shared app
     * preferences. commit writes each value synchronously. Nothing happens when no tracker exists.
     */
    public final void saveMotionThresholds() {

        if (movementTracker != null) {
            AppSession session = AppSession.instance;
            session.prefs.edit().putFloat("ImmediateMovement",
                    (float) movementTracker.getImmediateMovement()).commit();

            session.prefs.edit().putFloat("PastMovement",
                    (float) movementTracker.getPastMovement()).commit();
        }
    }

    /**
     * Helper to delete a recording's MP4 file
     *
     * @param startTime - the recording's start time, its file name
     */
    public final void deleteRecordingFile(long startTime) {

        // The file is looked up as "<startTime>.mp4" in the "mp4" directory. If the directory
        // cannot be resolved, FileNotFoundException is caught and nothing is deleted.
        try {

            // get directory name
            String directory = StatusMonitor.getDirectory("mp4").getPath();

            // build file path
            File videoFile = new File(directory, startTime + ".mp4");

            // delete it
            if (videoFile.exists()) {
                // The result of delete is not checked, so a file that cannot be removed stays
                // without any report.
                videoFile.delete();
            }

        } catch (FileNotFoundException exception) {
            exception.toString();
        }
    }

    /**
     * Ends the current motion alert, if recording is active.
     */
    public final void stopMotionAlerts() {

        // Does nothing while recording is off. The detector ends its alert on its own thread, and
        // the activity's alert state is closed with a stop time in seconds.
        if (recordingActive) {
            MotionDetector detector = motionDetector;
            if (detector != null) {
                detector.post(new EndAlertTask(detector));
            }

            if (alertActive) {
                // Seconds, to match alertStartTime and the "end" field of the alert stop event.
                stopAlert((System.currentTimeMillis() / 1000));
            }
        }
    }

    /**
     * Write recording metadata to a .dat file and queue it
     *
     * @param fileInfo  - recording to describe
     * @param cacheFile - whether to mark the recording as belonging to the current alert
     */
    public final void writeRecordingMetadata(RecordingInfo fileInfo, boolean cacheFile) {

        // The delayed path of scheduleRecordingSave passes true when an alert began during its
        // wait, tagging the recording with that alert's start time.
        if (cacheFile) {
            fileInfo.alert = true;
            fileInfo.alertId = alertStartTime;
        }

        // The monitor supplies the disk cleanup, the alert info and the upload queue used below.
        StatusMonitor monitor = getStatusMonitor();

        // make room on disk if allowed
        if (!AppUtils.hasFreeSpace(Boolean.FALSE)) {
            // When space is short, the metadata is written only if "DeleteWhenDiskFull" allows
            // freeing space first; otherwise the method returns and the recording is neither
            // described nor queued.
            if (!AppUtils.getBoolean(monitor.settingsLoader.preferences, "DeleteWhenDiskFull")) {
                return;
            }
            monitor.freeDiskSpace(3);
        }

        // endt comes from System.currentTimeMillis in the recording callback, and session is
        // sessionStartSeconds, which is in seconds.
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("uid", PushCredentials.instance.uid);
            metadata.put("codec", fileInfo.codec);
            metadata.put("session", sessionStartSeconds);
            metadata.put("version", "1.1");
            metadata.put("mode", AppConfig.getMode());
            metadata.put("startt", fileInfo.startTime);
            metadata.put("endt", fileInfo.endTime);
            metadata.put("bitrate", fileInfo.bitrate);
            // Only alert recordings get alert details, added by the monitor from the alert id and
            // alertFileName.
            if (fileInfo.alert) {
                monitor.addAlertInfo(fileInfo.alertId, alertFileName, metadata);
            }
        } catch (JSONException exception) {
            exception.getMessage();
        }

        // A missing "mp4files" directory ends up in the outer catch, so no file is written or
        // queued.
        try {
            StatusMonitor.getDirectory("mp4files");
            OutputStream stream = null;
            File metadataFile = null;
            try {
                // Named by the recording's start time, the same value deleteRecordingFile uses for
                // the video, with a .dat extension.
                metadataFile = new File(StatusMonitor.getDirectory("mp4files"), fileInfo.startTime + ".dat");
                stream = new BufferedOutputStream(new FileOutputStream(metadataFile));
                stream.write(metadata.toString().getBytes());
                // Closing before queuing flushes the buffered bytes before the file is handed on;
                // a file that could not be written whole is not queued.
                stream.close();
                monitor.queueFile(3, metadataFile.getPath());
            } catch (FileNotFoundException exception) {
                exception.getMessage();
            } catch (IOException exception) {
                exception.getMessage();
            } finally {
                // Runs on every path; after the explicit close it has nothing to do, but after a
                // write failure it releases the open file.
                IoUtils.closeQuietly(stream);
            }
        } catch (FileNotFoundException exception) {
            exception.toString();
        }
    }

    public final void handlePermissions(String[] grantedPermissions) {

        // Saves the listed preference keys through the settings loader and then calls
        // applySettings. startConnectionCheck passes null. When called from setRecordingState this
        // re-enters applySettings under the same activity lock.
        settingsLoader.savePreferences(grantedPermissions);
        // apply new settings if necessary
        applySettings();
    }

    // apply orientation changes
    public final void applyOverlayLayout(Configuration newConfig) {

        // remove in layout image
        foregroundImage.setImageBitmap(null);
        // Draws a full-screen tinted overlay with a transparent window cut out over the preview,
        // then moves the record button, timer, mode text and warning text for the orientation.
        // Orientations other than landscape and portrait leave the overlay cleared and the layouts
        // unchanged.
        View recordButtonLayout;

        // get current dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        // The display size is read again here rather than taken from the displayMetrics cached in
        // onCreate, because width and height swap when the device rotates.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        RectF rect = new RectF();
        Paint paint = new Paint();
        // The colour has no effect on the result: with the CLEAR transfer mode set below, every
        // pixel the shape covers becomes fully transparent.
        paint.setColor(getResources().getColor(android.R.color.transparent));
        // defines the image and scales it to the matching resource
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        // A translucent black tint over the whole bitmap; only the cleared window stays untinted.
        canvas.drawColor(Color.parseColor("#3C000000"));

        // the region inside
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // set renderer mode for layout
            cameraSurface.setPortrait(false);

            // get margins based on current dimensions
            int topMargin = (int) (canvas.getHeight() * 0.15);
            int rightMargin = canvas.getWidth();
            // The window spans the full width and 15% to 85% of the height; on a 1080-pixel-tall
            // canvas that is rows 162 to 918.
            int bottomMargin = (int) (canvas.getHeight() * 0.85);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            rect.set(0, topMargin, rightMargin, bottomMargin);
            canvas.drawRect(rect, paint);

            foregroundImage.setImageBitmap(bmOverlay);

            recordButtonLayout = findViewById(R.id.recordButtonLayout);
            RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Any value but 0 switches a rule on (RelativeLayout.TRUE is -1); 1 is used here.
            buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            // In landscape the button column sits at the right edge, centred vertically.
            buttonContainerParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            recordButtonLayout.setLayoutParams(buttonContainerParams);

            // timer text
            RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Timer centred at the bottom, raised by the dimension margin set below.
            timerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            timerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            // make it bit higher from bottom
            timerParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.activity_camera_timer_margin_bottom));
            timerText.setLayoutParams(timerParams);

            // recording mode text
            RelativeLayout.LayoutParams recordingModeParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Mode text at the bottom right; the warning text mirrors it at the bottom left, with
            // the same margins.
            recordingModeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            recordingModeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            recordingModeParams.setMargins(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.activity_camera_recordingMode_margin_right),
                    getResources().getDimensionPixelSize(R.dimen.activity_camera_recordingMode_margin_bottom));
            recordingModeText.setLayoutParams(recordingModeParams);

            // warning text
            RelativeLayout.LayoutParams warningParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            warningParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            warningParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            warningParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.activity_camera_recordingMode_margin_right), 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.activity_camera_recordingMode_margin_bottom));
            warningText.setLayoutParams(warningParams);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // set renderer mode for layout
            cameraSurface.setPortrait(true);

            // get margins based on current dimensions
            int leftMargin = (int) (canvas.getWidth() * 0.05);

            // square window as wide as the canvas minus both margins, centred vertically
            int stillWidth = canvas.getWidth() - (leftMargin * 2);
            int topMargin = (int) ((canvas.getHeight() / 2) - (stillWidth / 1.0F / 2.0F));

            // size and left = width of channel
            int rightMargin = (canvas.getWidth() - (leftMargin * 2)) + leftMargin;
            // Example for a 1080 × 1920 canvas: left 54, window width 972, top 960 − 486 = 474,
            // right 972 + 54 = 1026, bottom 474 + 972 = 1446, giving a 972-pixel square centred on
            // the screen.
            int bottomMargin = (int) (topMargin + (stillWidth / 1.0F));

            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            rect.set(leftMargin, topMargin, rightMargin, bottomMargin);

            // Corner radius of 10 pixels on both axes.
            canvas.drawRoundRect(rect, 10, 10, paint);

            foregroundImage.setImageBitmap(bmOverlay);

            recordButtonLayout = findViewById(R.id.recordButtonLayout);
            RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            buttonContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            recordButtonLayout.setLayoutParams(buttonContainerParams);

            // timer text
            RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            // In portrait the views stack from the top: settings, mode text, warning text; at the
            // bottom the timer sits just above the record button row.
            timerParams.addRule(RelativeLayout.ABOVE, R.id.recordButtonLayout);
            timerText.setLayoutParams(timerParams);

            // recording mode text
            RelativeLayout.LayoutParams recordingModeParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            recordingModeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            recordingModeParams.addRule(RelativeLayout.BELOW, R.id.settings);
            recordingModeText.setLayoutParams(recordingModeParams);

            // warning text
            RelativeLayout.LayoutParams warningParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            warningParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            warningParams.addRule(RelativeLayout.BELOW, R.id.recordingMode);
            warningText.setLayoutParams(warningParams);
        }

    }

    /**
     * Start generation of an alert.
     */
    public final void startAlert(long alertStartTime, String fileName) {

        // set shared values
        alertActive = true;

        // The parameter shadows the static field, so the class name is needed to assign the field.
        ActivityCamera.alertStartTime = alertStartTime;
        alertFileName = fileName;

        /**
         * If recording is occurring then mark it as part of the alert
         */
        if (currentFile != null) {
            // Tagging the file in progress makes onRecordingFinished keep it even in motion mode,
            // and its alertId ties it to this alert in the metadata.
            RecordingInfo recording = currentFile;
            recording.alert = true;
            recording.alertId = ActivityCamera.alertStartTime;
        }

        /**
         * Log the alerts
         */
        long startMillis = alertStartTime * 1000L;
        // Two timeline entries at the same moment in milliseconds: an "alert_still" entry and an
        // "alert" entry, both carrying stillsOnly. For example, an alert starting at 1000 s is
        // logged at 1,000,000 ms.
        getStatusMonitor().addTimelineEvent(0, startMillis, "alert_still", stillsOnly);
        getStatusMonitor().addTimelineEvent(1, startMillis, "alert", stillsOnly);

        // alert is occurring so update status
        updateStatusText();

        // notify the recorder of the alert state
        updateMotionStatus();
    }

    /**
     * Starts motion detection only while recording. Start, sensitivity and mask are posted in that
     * order to the detector's thread, so the settings apply to the detection just started.
     * motionDetector has no null check here, so it must already exist from onCreate.
     */
    public final void startMotionDetection() {

        if (recordingActive) {

            MotionDetector detector = motionDetector;
            detector.post(new StartMotionTask(detector));

            // pass in the sensitivity
            int sensitivity = AppUtils.getInt(preferences, "MotionSensitivity");
            detector.post(new SetSensitivityTask(detector, sensitivity));

            // pass in the detection mask
            // As in updateCameraFacing, the mask is mirrored only for the front camera.
            String detectionMask = MaskUtils.loadMask(settingsLoader.preferences);
            // settingsLoader.preferences is the same object onCreate stores in preferences, so the
            // mask and the facing flag come from one store.
            boolean[][] mask = MaskUtils.toGrid(AppUtils.getBoolean(preferences, "FrontFacingCamera") ?
                    MaskUtils.mirrorMask(detectionMask) : detectionMask);
            detector.post(new SetMaskTask(detector, mask));
        }
    }

    /**
     * Start stream recording if recording is already activated.
     */
    public final void startStreamRecording() {

        // if muting audio and only stills then nothing is recorded
        boolean nothingToRecord = stillsOnly && muteAudio;
        // Converted from seconds to milliseconds, so 5 becomes 5000. This happens even when
        // nothing is recorded.
        if (stillCaptureScheduler != null) {
            stillCaptureScheduler.stillInterval =
                    AppUtils.getInt(preferences, "StillImageInterval") * 1000;
        }

        // When stillsOnly and muteAudio are both set, nothingToRecord is true and no recording is
        // started.
        if (streamManager != null && streamManager.getRecorder() != null && !nothingToRecord) {
            // A recorder must already exist in the stream manager; otherwise the call is a no-op.
            try {
                StreamManager manager = streamManager;
                CameraStream.RecordingCallback callback = new CameraStream.RecordingCallback() {
                    @Override
                    public final void onRecordingStarted(long timestamp) {

                        // load important info about what we recorded in this file
                        currentFile = new RecordingInfo();

                        // start time of recording
                        currentFile.startTime = timestamp;

                        // codec label
                        RecordingInfo recording = currentFile;
                        // Snapshots of the current settings select the codec label written into
                        // the metadata.
                        boolean stills = stillsOnly;
                        boolean mute = muteAudio;
                        // Mute is tested before stills. The case where both are set never gets
                        // here, because of the guard on nothingToRecord above.
                        if (!stills && !mute) {
                            recording.codec = "AAC/H.264:Baseline(66) 3.0";
                        } else if (mute) {
                            recording.codec = "NOAUDIO/H.264:Baseline(66) 3.0";
                        } else if (stills) {
                            recording.codec = "AAC/NOVIDEO";
                        } else {
                            recording.codec = "NOAUDIO/NOVIDEO";
                        }

                        // write type of file and alert start time
                        RecordingInfo alertRecording = currentFile;
                        // A recording that begins while an alert is running is tagged as part of
                        // that alert from the start.
                        alertRecording.alert = alertActive;
                        alertRecording.alertId = alertStartTime;

                        // write video quality
                        currentFile.bitrate = EncoderController.parseQuality(videoQuality)[1];
                    }

                    // Decides the fate of the file that has just closed: write its metadata now,
                    // delete it, or let a delayed check decide.
                    @Override
                    public final void onRecordingFinished() {

                        // A missing currentFile means no start callback ran, so there is nothing
                        // to keep or delete.
                        if (currentFile != null) {

                            currentFile.endTime = System.currentTimeMillis();
                            RecordingInfo recording = currentFile;

                            if (recordingPaused) {

                                // A recording that ends while paused is deleted at once, whatever
                                // its length or alert state.
                                scheduleRecordingSave(recording, true);

                            } else if (!recordOnMotion && !RecordingScheduler.motionModeForced
                                    || recording.alert) {

                                // keep recordings longer than two seconds
                                if (System.currentTimeMillis() - recording.startTime > 2000) {


                                    // write now
                                    writeRecordingMetadata(recording, false);

                                } else {

                                    // In continuous mode or for alert recordings, clips of two
                                    // seconds or less are dropped; a clip of 1.5 s is deleted
                                    // here, while a clip of 3 s is written at once.
                                    scheduleRecordingSave(recording, true);
                                }

                            } else {

                                // keep only if an alert starts shortly
                                scheduleRecordingSave(recording, false);
                            }
                        }
                    }
                };

                // build file path
                String path = getStatusMonitor().getDirectory("mp4").getPath();
                // The settings are passed as they stand now; later changes reach the recorder only
                // through a restart such as the one in applyPreferenceChanges.
                manager.post(new StartRecordingTask(manager,
                        path,
                        callback,
                        recordOnMotion,
                        stillsOnly,
                        muteAudio,
                        videoQuality,
                        encoderResolution));

            } catch (FileNotFoundException e) {
                e.toString();
            }
        }
    }

    @Override
    public final void onSurfaceStateChanged(boolean stopping) {

    }

    /**
     * Stop generation of an alert.
     */
    public final void stopAlert(long alertStopTime) {

        // set shared values
        alertActive = false;

        // get final max
        MotionDetector detector = motionDetector;
        // The detector's highest level during the alert, or 0 when no detector or processor
        // exists, is reported and stored on the monitor.
        MotionProcessor processor;
        int finalMax;
        if (detector != null && (processor = detector.processor) != null) {
            finalMax = processor.state.maxLevel;
        } else {
            finalMax = 0;
        }

        StatusMonitor.EventFactory events = getStatusMonitor().events;
        long startTime = alertStartTime;
        JSONObject event = events.create("alert");
        getStatusMonitor().finalMax = finalMax;
        try {
            JSONObject value = event.getJSONObject("value");
            value.put("id", startTime);
            value.put("end", alertStopTime);
            value.put("e", "stop");
            // Formatted as at least two lowercase hex digits: 5 becomes "05", 26 becomes "1a", 300
            // becomes "12c".
            value.put("smx", String.format("%02x", Integer.valueOf(finalMax)));
        } catch (JSONException exception) {
            exception.getMessage();
        }
        // Sent with true as the second argument, unlike most events in this class, which pass
        // false.
        getStatusMonitor().sendEvent(event, true);

        // notify the encoder and the video stream
        if (streamManager != null) {
            // Each step of the chain is null-checked, so the notification is skipped quietly when
            // no session, encoder or video stream exists.
            StreamManager.Config config = streamManager.config;
            if (config != null) {
                StreamSession session = config.session;
                if (session != null) {
                    EncoderController encoder = session.encoder;
                    if (encoder != null) {
                        encoder.onAlertEnded();
                    }
                    CameraStream videoStream = session.videoStream;
                    if (videoStream != null) {
                        videoStream.onAlertEnded();
                    }
                }
            }
        }

        recordingModeCode = 0;

        /**reset**/
        alertCount = 0;
        // Alert bookkeeping goes back to its idle values before preferences are re-read.
        alertStartTime = 0;

        // update streaming system if new events will be recorded
        this.applyPreferenceChanges();

        // tell user what's happening
        updateStatusText();

        // notify the recorder of the alert state
        updateMotionStatus();
    }

    /**
     * Stop detection for motion.
     */
    public final void stopMotionCapture() {

        // Safe to call before the detector exists; the stop runs on the detector's thread.
        MotionDetector detector = motionDetector;
        if (detector != null) {
            detector.post(new StopMotionTask(detector));
        }
    }

    @Override
    public final void onStreamStopped() {

        // Nothing happens after onDestroy has cleared the manager.
        if (streamManager != null) {

            // if not in an alert then end motion alerts
            if (!alertActive) {
                // With no alert running, stopMotionAlerts only posts EndAlertTask and never
                // reaches stopAlert.
                stopMotionAlerts();
            }

            // stop capture
            StreamManager manager = streamManager;
            // Capture stops after the alert handling has been queued.
            manager.post(new StopCaptureTask(manager));
        }
    }

    /**
     * Sets the recording state of the application: 0 starts recording, 1 stops it.
     */
    public final synchronized void toggleRecording(int recordingState) {

        // Callers use this entry point, which treats every request as user-set, so a stop always
        // runs the session cleanup.
        setRecordingState(recordingState, true);

    }

    /**
     * Only 0 (start) and 1 (stop) change anything. userSet matters only when stopping: with false,
     * detection and recording still stop, but the stored session flags, auto-start and
     * recordingStartTime stay as they were.
     */
    public final synchronized void setRecordingState(int recordingState, boolean userSet) {

        // not ready
        if (streamManager == null || !streamManager.ready) {
            // Requests made before the stream manager is ready are dropped rather than queued.
            return;
        }

        // toggle state
        if (recordingState == 0 && !recordingActive) {
            // Starting while already on, stopping while already off, and any other value return
            // without side effects; two calls to toggleRecording(0) in a row leave only the first
            // in effect.
            recordingActive = true;
        } else {
            if (recordingState != 1 || !recordingActive) {
                return;
            }
            recordingActive = false;
        }

        // start streaming
        if (recordingState == 0 && recordingStartTime == 0L) {

            // remember the session in preferences
            preferencesEditor.putBoolean("sessionInProgress", true);
            // The value 1 acts as a second-based timestamp far in the past. While the start flag
            // holds 1, checkScheduledRecording turns recording back on whenever it finds it off;
            // the stop block sets the end flag to 1 in the same way.
            preferencesEditor.putLong("recordingCommandStart", 1L);
            preferencesEditor.putLong("recordingCommandEnd", 0L);
            preferencesEditor.putString("LastSetBy", settingsLoader.getLastSetBy());
            // commit writes synchronously, so handlePermissions and applySettings below read the
            // new values.
            preferencesEditor.commit();
            // applySettings runs checkScheduledRecording here, but recordingActive is already
            // true, so the flag just written does not toggle recording again.
            handlePermissions(new String[]{
                    "sessionInProgress", "recordingCommandStart", "recordingCommandEnd"
            });

            // start reboot listener
            BroadcastReceiver.setAutoStartEnabled(true);

            // tell server what we intend to do
            if (AppUtils.getInt(preferences, "NoNetworkBehaviour") == 0) {
                // The intent is sent only when "NoNetworkBehaviour" is 0.
                getStatusMonitor().notifyRecordingIntent(false);
            }

            // make note of time
            recordingStartTime = System.currentTimeMillis();
            // The same moment in milliseconds for session timing and in seconds for the metadata.
            sessionStartSeconds = System.currentTimeMillis() / 1000;

            try {
                // SessionReporter is created once and kept across sessions.
                if (sessionReporter == null) {
                    sessionReporter = new SessionReporter();
                }
                // A report is sent on every session start, even when sessionReporter already
                // existed.
                new SessionReporter.ReportTask().execute(new String[0]);
            } catch (Exception exception) {
                exception.toString();
            }

            // clear movement history
            if (movementTracker != null) {

                // Clearing both histories makes the movement values sent at stop cover only this
                // session.
                if (movementTracker.immediateSamples != null)
                    movementTracker.immediateSamples.clear();
                if (movementTracker.pastSamples != null)
                    movementTracker.pastSamples.clear();
            }

            // log session start
            getStatusMonitor().sendEvent(getStatusMonitor().events.createSessionStart(), true);

            // generate start event
            getStatusMonitor().addTimelineEvent(1, System.currentTimeMillis(),
                    null, stillsOnly);

            // keep the screen on
            setScreenTimeout(true);

            // stop recording
        } else if (recordingState == 1 && userSet) {

            lastRecordStopTime = System.currentTimeMillis();

            // The reverse of the start flags: the end timestamp is set to 1 and the start to 0, so
            // checkScheduledRecording keeps recording off.
            preferencesEditor.putBoolean("sessionInProgress", false);
            preferencesEditor.putLong("recordingCommandStart", 0L);
            preferencesEditor.putLong("recordingCommandEnd", 1L);
            preferencesEditor.putString("LastSetBy", settingsLoader.getLastSetBy());
            preferencesEditor.commit();
            handlePermissions(new String[]{
                    "sessionInProgress", "recordingCommandStart", "recordingCommandEnd"
            });

            // stop reboot listener
            BroadcastReceiver.setAutoStartEnabled(false);

            // reset start time
            recordingStartTime = 0L;

            // log motion thresholds
            StatusMonitor monitor = getStatusMonitor();
            StatusMonitor.EventFactory events = getStatusMonitor().events;
            // movementTracker is used without a null check; onCreate always creates it.
            double immediateMovement = movementTracker.getImmediateMovement();
            double pastMovement = movementTracker.getPastMovement();
            monitor.sendEvent(events.createMovement(immediateMovement, pastMovement), true);

            // generate stop event
            getStatusMonitor().addTimelineEvent(1, System.currentTimeMillis(),
                    null, stillsOnly);

            // restore the screen timeout
            setScreenTimeout(false);
        }

        // update status line
        updateStatusText();

        // starting recording
        if (recordingState == 0) {

            // With "OrientationLock" set, the screen stays in its current orientation while
            // recording; the stop path goes back to sensor rotation.
            if (AppUtils.getBoolean(preferences, "OrientationLock")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            updateStatusText();

            // we'll be recording so turn on motion
            startMotionDetection();

            // start sound detector
            if (recordingActive) {
                // Start is posted on the detector's own handler, and skipped when that handler is
                // null.
                SoundDetector detector = soundDetector;
                StartSoundTask startTask = new StartSoundTask(detector);
                Handler handler = detector.handler;
                if (handler != null) {
                    handler.post(startTask);
                }
            }

            // Recording starts after motion and sound detection have been queued.
            startStreamRecording();

            try {
                // Any exception while showing the recording state on the button is swallowed, so
                // it cannot prevent the start.
                RecordButtonController controller = recordButtonController;
                ShowRecordingTask showTask = new ShowRecordingTask(controller);
                Handler handler = controller.handler;
                if (handler != null) {
                    handler.post(showTask);
                }
            } catch (Exception exception) {
                exception.toString();
            }

            // start connection check if not connected yet, otherwise check the camera limit
            if (!permissionsGranted) {
                // A successful account check runs checkCameraLimit itself, so both branches end up
                // checking the limit.
                startConnectionCheck();
            } else {
                // CameraLimitListener calls toggleRecording(1) and shows an upgrade message when
                // the limit is reached.
                checkCameraLimit();
            }

        } else if (recordingState == 1) {

            // don't lock when not recording
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // stop motion capture
            stopMotionCapture();

            // stop sound detection
            SoundDetector detector = soundDetector;
            // Null-checked because stop can run on paths where the detector never started.
            if (detector != null) {
                StopSoundTask stopTask = new StopSoundTask(detector);
                Handler handler = detector.handler;
                if (handler != null) {
                    handler.post(stopTask);
                }
            }

            try {
                RecordButtonController controller = recordButtonController;
                HideRecordingTask hideTask = new HideRecordingTask(controller);
                Handler handler = controller.handler;
                if (handler != null) {
                    handler.post(hideTask);
                }
            } catch (Exception exception) {
                exception.toString();
            }

            // stop stream recording
            StreamManager manager = streamManager;
            if (manager != null) {
                // Stopping the recorder fires onRecordingFinished in the callback from
                // startStreamRecording, which decides what happens to the file.
                manager.post(new StopRecordingTask(manager));
            }

            getStatusMonitor().onRecordingStopped();

            // if alert active then generate a stop event
            if (alertActive) {
                // Stopping during an alert closes it with the current time in seconds; stopAlert
                // also calls applyPreferenceChanges.
                this.stopAlert(System.currentTimeMillis() / 1000);
            }
        }

        // update status line
        updateStatusText();
    }

    /**
     * Copies alertActive to the stream manager's recorder and to the static active MediaStream, so
     * both follow startAlert and stopAlert.
     */
    public final void updateMotionStatus() {

        if (streamManager != null && streamManager.getRecorder() != null) {
            streamManager.getRecorder().alertActive = alertActive;
        }

        if (MediaStream.activeStream != null) {
            MediaStream.activeStream.alertMode = alertActive;
        }
    }

    /**
     * Passes the detection mask to the motion detector, mirrored for the front camera
     */
    public final void updateCameraFacing(boolean frontFacing) {

        // The mask is loaded again from preferences on each call, mirrored for the front camera as
        // in startMotionDetection, and posted to the detector's thread.
        MotionDetector detector = motionDetector;
        if (detector != null) {
            if (frontFacing) {
                boolean[][] mask = MaskUtils.toGrid(
                        MaskUtils.mirrorMask(
                                MaskUtils.loadMask(preferences)));
                detector.post(new SetMaskTask(detector, mask));
            } else {
                boolean[][] mask = MaskUtils.toGrid(
                        MaskUtils.loadMask(preferences));
                detector.post(new SetMaskTask(detector, mask));
            }
        }
    }

    public final void updateIpAddress() {

        try {

            WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddressInt = wifiInfo.getIpAddress();
            // Formatter.formatIpAddress formats the packed IPv4 int as dotted text. Any exception,
            // such as a missing WiFi service, leaves the previous ipAddress.
            ipAddress = Formatter.formatIpAddress(ipAddressInt);

        } catch (Exception exception) {
            exception.toString();
        }
    }

    /**
     * Load preferences into the main activity
     */
    public final synchronized void loadPreferences() {
        // Reloads the five recording settings into fields. applyPreferenceChanges compares them
        // with their earlier values to decide on restarts.
        muteAudio = AppUtils.getBoolean(preferences, "MuteAudio");

        stillsOnly = AppUtils.getBoolean(preferences, "StillsOnly");

        recordOnMotion = AppUtils.getBoolean(preferences, "RecordOnMotionEnabled");

        // The key is chosen by the current network type, so switching between WiFi and cellular
        // needs another load to pick the other quality.
        boolean cellular = onCellular;
        videoQuality = AppUtils.getString(cellular ? "VideoQualityCellular" : "VideoQualityWiFi",
                preferences,
                cellular ? PreferenceKeys.DEFAULT_BITRATE_CELLULAR : PreferenceKeys.DEFAULT_BITRATE_WIFI);
        encoderResolution = AppUtils.getString("AndroidEncoderResolution",
                preferences, PreferenceKeys.DEFAULT_ENCODER_RESOLUTION);

    }

    /**
     * Applies the stored settings to the detectors, scheduler, stream and screen.
     */
    public final synchronized void applySettings() {

        // too soon
        if (!startupDone)
            return;

        // update motion detector
        MotionDetector detector = motionDetector;
        // The sensitivity, auto-adjust and mask updates queue on the detector's thread in that
        // order.
        if (detector != null) {

            // pass in the sensitivity
            int sensitivity = AppUtils.getInt(this.preferences, "MotionSensitivity");
            detector.post(new SetSensitivityTask(detector, sensitivity));

            // automatic sensitivity adjustment
            boolean autoAdjust = AppUtils.getBoolean(this.preferences, "AutoSensitivityAdjust");
            detector.post(new SetAutoSensitivityTask(detector, autoAdjust));

            // Reuses the facing preference so the mask is mirrored exactly when the front camera
            // is wanted.
            updateCameraFacing(AppUtils.getBoolean(this.preferences, "FrontFacingCamera"));
        }

        // The scheduler gets the same "NoNetworkBehaviour" value that setRecordingState checks
        // before announcing recording intent.
        if (stillCaptureScheduler != null) {
            // reset timeout behaviour
            stillCaptureScheduler.noNetworkBehaviour =
                    AppUtils.getInt(this.preferences, "NoNetworkBehaviour");
        }

        //
        // startup sound detection if it's enabled
        //
        SharedPreferences preferences = this.preferences;
        // Absent key: the default applies. Unreadable value: the catch falls back to false.
        boolean enableSoundDetection = PreferenceKeys.DEFAULT_ENABLE_RECORD_ON_SOUND;
        try {
            if (preferences.contains("enableSoundDetection")) {
                enableSoundDetection =
                        AppUtils.toBoolean(AppUtils.getValue(preferences, "enableSoundDetection"));
            }
        } catch (Exception ex) {
            ex.toString();
            enableSoundDetection = false;
        }
        // Stored before the detector reloads its settings.
        soundDetectionEnabled = enableSoundDetection;
        if (soundDetector != null) {
            soundDetector.reloadSettings();
        }

        // live commands and still interval
        if (stillCaptureScheduler != null) {
            SharedPreferences schedulerPreferences = this.preferences;
            stillCaptureScheduler.liveCommandStart =
                    AppUtils.getLong(schedulerPreferences, "liveCommandStart");
            stillCaptureScheduler.liveCommandEnd =
                    AppUtils.getLong(schedulerPreferences, "liveCommandEnd");
            // Seconds to milliseconds; 10 becomes 10000.
            stillCaptureScheduler.stillInterval =
                    AppUtils.getInt(schedulerPreferences, "StillImageInterval") * 1000;
        }

        // check
        allowMobileData = AppUtils.getBoolean(this.preferences, "AllowMobileData");
        // Only a stream that is running is stopped, and only on cellular without permission for
        // mobile data.
        if (onCellular && !allowMobileData) {
            if (streamManager != null && streamManager.isStreaming()) {

                // stop stream
                StreamManager manager = streamManager;
                manager.post(new StopStreamTask(manager));
            }
        }

        // do camera preferences require an immediate update
        this.checkScheduledRecording();

        // update remaining preferences
        this.applyPreferenceChanges();

        // adjust camera facing
        checkCameraFacing();

        // set camera focus if need be
        String newMode = AppUtils.getString("CameraFocusMode", this.preferences, PreferenceKeys.DEFAULT_CAMERA_FOCUS);
        SharedPreferences streamPreferences = streamController.videoStream.preferences;
        // The video stream's own preferences record the focus mode currently in use; "infinity" is
        // assumed when it has none.
        String previousMode = streamPreferences != null ? streamPreferences.getString("focusMode", "infinity") : "infinity";
        // The focus change is posted only when the wanted mode differs, so reapplying settings
        // does not reset the camera each time.
        if (!newMode.equals(previousMode)) {
            StreamManager manager = streamManager;
            manager.post(new SetFocusModeTask(manager, newMode));
        }

        // update screen dimmer settings
        if (screenDimmer != null) {
            try {
                // The value is in minutes: "2" becomes 120,000 ms. A value that does not parse
                // leaves the previous timeout.
                screenDimmer.timeoutMillis = (Long.parseLong(AppUtils.getString("ScreenDimmer",
                        this.preferences, "2")) * 60000L);
            } catch (NumberFormatException exception) {
                exception.toString();
            }
        }

        // Read again on every applySettings, so turning the option off takes effect at once.
        if (AppUtils.getBoolean(this.preferences, "DisplayStreamInfo")) {
            displayStreamInfo = true;
        } else {
            displayStreamInfo = false;
        }

        // update status and hint text based on change
        this.updateStatusText();
    }

    /**
     * Sets the camera stream status text and message views
     */
    public final void updateStatusText() {

        // Guarded by uiLock so calls from several threads compute and post their updates one at a
        // time; the view changes themselves run on the UI thread.
        synchronized (uiLock) {

            String streamStatus = "";

            try {

                // Stays 0 when recording is off.
                int code = 0;

                // update status
                if (!recordingActive) {
                    streamStatus = "Camera off";

                } else {
                    // Both stills cases show the same text; only the status code tells muted from
                    // unmuted.
                    if (stillsOnly && muteAudio) {
                        streamStatus = "Recording stills";
                        code = 3;

                    } else if (stillsOnly && !muteAudio) {
                        streamStatus =
                                "Recording stills";
                        code = 4;
                    } else if (!stillsOnly && muteAudio) {
                        streamStatus = "Recording video";
                        code = 5;

                    } else if (!stillsOnly && !muteAudio) {
                        streamStatus =
                                "Recording video";
                        code = 2;
                    }
                }

                // Motion mode overrides the text while recording: "Waiting for motion" until an
                // alert starts, then the recording kind.
                if (recordOnMotion || RecordingScheduler.motionModeForced) {
                    if (recordingActive) {

                        // add motion status
                        if (alertActive) {
                            streamStatus = "Recording "
                                    + (stillsOnly ? "stills" : "video");

                        } else {
                            streamStatus = "Waiting for motion";
                        }
                    }
                } else {
                    if (recordingActive) {
                        streamStatus = "Recording " + (stillsOnly ? "stills" : "video");
                    }
                }

                // paused recording
                String displayedStatus = recordingPaused && recordingActive ? "Recording paused" : streamStatus;

                try {

                    // The static code is updated before the text is posted, so readers may see the
                    // new code before the view changes.
                    statusCode = code;
                    runOnUiThread(new StatusTextUpdater(this, displayedStatus));

                } catch (Exception ex) {
                    ex.toString();
                }

                // An empty string means no warning applies.
                final String message = getStatusMessage();
                // update status display
                runOnUiThread(new WarningTextUpdater(this, message));

            } catch (Exception ex) {
                ex.toString();
            }
        }
    }

    @Override
    public final void onMotionSample(long currentElapsedTime,
                                     long rawLuma,
                                     long decimalLuma,
                                     float immediateChangeThreshold,
                                     float historicalChangeThreshold) {

        // Each detector sample goes to the monitor as one event, sent with false like most events
        // here.
        StatusMonitor monitor = getStatusMonitor();
        monitor.sendEvent(
                getStatusMonitor().events.createMotionSample(currentElapsedTime,
                        rawLuma,
                        decimalLuma,
                        immediateChangeThreshold,
                        historicalChangeThreshold),
                false);
    }

    /**
     * Puts a fresh startup token and the current credential on preferencesHelper, marks it loaded
     * and publishes it as HomeActivity.currentDevice. In onCreate this runs before settingsLoader
     * exists, so the null check skips the loader update; the loader receives preferencesHelper
     * through its constructor instead.
     */
    public final void refreshRecorderConfig() {

        // write startup token
        preferencesHelper.startupToken = AppUtils.getStartupToken();
        CameraSettings settings = preferencesHelper;
        settings.credential = PushCredentials.instance.credential;
        settings.loaded = true;

        HomeActivity.currentDevice = settings;
        SettingsDialogFragmentHolder loader = this.settingsLoader;
        if (loader != null) {
            loader.cameraSettings = settings;
        }
    }

    /**
     * Settings are reloaded first so the restarted recording uses the current options.
     */
    @Override
    public final void onStreamRestarted() {
        // re-align our parameters to desired recording mode
        applyPreferenceChanges();

        // restart recording if active
        if (recordingActive) {
            // Stop and start are posted one after the other to the same manager, so the new
            // recording begins after the old one is closed.
            StreamManager manager = streamManager;
            if (manager != null) {
                manager.post(new StopRecordingTask(manager));
            }

            getStatusMonitor().onRecordingStopped();

            startStreamRecording();
        }
    }

    @Override
    public final void onNetworkStatusChanged() {

        // stop the status thread
        StatusMonitor monitor = getStatusMonitor();
        // Clearing running asks the status thread to end; it is not restarted here, but
        // startConnectionCheck creates a new one because the flag is false.
        if (monitor != null) {
            StatusMonitor.StatusThread thread = monitor.statusThread;
            if (thread != null) {
                thread.running = false;
            }
        }

        // notify user
        updateStatusText();

        // write status update
        updateConnectionState();
    }

    @Override
    public final void onConnectionReady() {

        // Initialised before the connection check, which starts session services.
        AppUtils.initialize(this);

        // connect to the service
        startConnectionCheck();

        // update IP address
        updateIpAddress();

        // write connection state
        updateConnectionState();
    }

    /**
     * Settings changed elsewhere are pushed to the detectors, stream and screen through the same
     * path as a reload.
     */
    @Override
    public final void onSettingsChanged() {
        applySettings();
    }

    /**
     * The recorder config is refreshed each time the surface becomes ready.
     */
    @Override
    public final void onSurfaceReady() {

        // reload settings
        refreshRecorderConfig();
    }

    /**
     * Also called from onResume when camera or audio permission is missing, so losing a permission
     * leaves the screen the same way a back press does.
     */
    @Override
    public final void onBackPressed() {

        // save this state for use next time
        backPressed = true;

        // log user navigation event
        Analytics.logButton("camera_back_b");

        // Set before leaving; onCreate sets it back to false.
        HomeActivity.skipCrashProtection = true;

        // stop listening for boot close
        BroadcastReceiver.setAutoStartEnabled(false);

        // Goes to the function selection screen and then finishes, so this screen is not kept on
        // the back stack.
        Intent intent = new Intent(this, ActivitySelectFunction.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Runs when a configuration change is handled here rather than by recreating the activity.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        StreamManager manager = streamManager;
        // streamManager is used without a null check; it exists from onCreate until onDestroy.
        manager.post(new UpdateOrientationTask(manager));

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraSurface.setPortrait(false);
        }

        // applyOverlayLayout sets the portrait flag again for both orientations and redraws the
        // overlay for the new size.
        applyOverlayLayout(newConfig);
    }

    /**
     * The order matters: state reset, views, settings, scheduler and tracker, preferences, stream
     * setup, then worker thread and detectors, with startupDone last.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // call super
        super.onCreate(savedInstanceState);
        HomeActivity.skipCrashProtection = false;
        HomeActivity.crashCount = 0;
        // data
        recordOnMotion = PreferenceKeys.DEFAULT_RECORD_ON_MOTION;
        // Static fields keep their values after an activity is destroyed while the process lives,
        // so each is reset here for a fresh screen.
        onCellular = false;
        allowMobileData = false;
        permissionsGranted = false;
        recordingActive = false;
        startupDone = false;
        alertActive = false;
        restartRequested = false;
        lastStatusText = "";
        lastDebugText = "";
        pendingStatusCode = 0;
        pendingFacingCode = 0;
        batteryLevel = 0;
        pendingScheduleCode = 0;
        recordingStartTime = 0;
        sessionStartSeconds = 0;
        pendingTimestamp = 0;
        lastConfigChangeTime = 0;
        lastRecordStopTime = 0;
        alertStartTime = 0;
        lastCriticalTrimTime = 0;
        lastLowTrimTime = 0;
        // The colour is read as a string resource and parsed, which assumes the resource resolves
        // to a "#..." colour string.
        String statusBarColor = getResources().getString(R.color.black);
        getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
        setContentView(R.layout.activity_camera);
        // audit this event
        Analytics.logView("camera_v");
        StatusMonitor monitor = getStatusMonitor();
        // Logged once per creation, through the monitor and through Analytics.
        monitor.sendEvent(getStatusMonitor().events.createMessage("camera_screen_loaded"), false);

        AppSession session = AppSession.instance;
        // commit writes the screen marker synchronously.
        session.editor.putInt("lastScreen", 2);
        session.editor.commit();

        timerText = (TextView) findViewById(R.id.timer);
        streamInfoText = (TextView) findViewById(R.id.streamInfo);
        streamInfoText.setShadowLayer(2, 2, 2, Color.BLACK);
        recordingModeText = (TextView) findViewById(R.id.recordingMode);
        warningText = (TextView) findViewById(R.id.warningMessage);
        recordButton = (ImageView) findViewById(R.id.recordButton);
        settingsButton = (ImageView) findViewById(R.id.settings);
        miniThingButton = (ImageView) findViewById(R.id.miniThing);

        foregroundImage = (ImageView) findViewById(R.id.foreground);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.panel);
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame);

        cameraSurface = (SurfaceView) findViewById(R.id.surface);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        swapCameraButton = (ImageView) findViewById(R.id.swapcamera);
        stillHolder = (ImageView) findViewById(R.id.stillHolder);
        cameraSurface.setSurfaceViewCallback(this);
        cameraSurface.z = 480;
        cameraSurface.A = 360;

        // set a custom shader
        cameraSurface.setShaderMode(1);

        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // layout dimensions
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // for these text elements choose regular font
        Typeface buttonFont = AppUtils.getTypeface(0);
        timerText.setTypeface(buttonFont);
        streamInfoText.setTypeface(buttonFont);
        recordingModeText.setTypeface(buttonFont);
        warningText.setTypeface(buttonFont);

        // create
        preferencesHelper = new CameraSettings();

        // Runs before settingsLoader exists; see refreshRecorderConfig.
        this.refreshRecorderConfig();

        // load preferences from file
        settingsLoader = new SettingsPreferenceLoader(
                preferencesHelper,
                this,
                this);

        // Gives the monitor this screen's settings loader and makes this activity the receiver for
        // incoming commands.
        getStatusMonitor().settingsLoader = settingsLoader;
        // Commands that arrive from now on are delivered to this activity.
        getStatusMonitor().commandReceiver.listener = this;

        // create preferences editor for writing preferences
        preferencesEditor = settingsLoader.preferences.edit();

        // The same store that preferencesEditor writes to, so commits made by setRecordingState
        // are seen by later reads.
        preferences = settingsLoader.preferences;

        // The scheduler and tracker must exist before loadPreferences and the first applySettings.
        stillCaptureScheduler = new RecordingScheduler(this);
        movementTracker = new MovementTracker();

        // load preferences
        this.loadPreferences();

        // Auto-start stays enabled only while the stored session flag says a session is in
        // progress.
        if (preferences.getBoolean("sessionInProgress", false) == true) {
            // start reboot listener
            BroadcastReceiver.setAutoStartEnabled(true);

        } else {
            // stop reboot listener
            BroadcastReceiver.setAutoStartEnabled(false);
        }
        // The auto-start service is started on every creation, whatever the session flag.
        startService(new Intent(this, PelvilorAutoStartService.class));

        ClassImageManager.appMode = 1;

        // hide progress
        hideProgressBar();

        // Sizes the still image holder to a 4:3 frame. Landscape, with displayHeight 1080: width
        // 810 and height equal to the display width. Portrait, with displayWidth 1080: width 1080,
        // height 810.
        int stillWidth;
        int stillHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            stillWidth = (int) (session.displayHeight / 1.3333333);
            stillHeight = session.displayWidth;
        } else {
            stillWidth = session.displayWidth;
            stillHeight = (int) (stillWidth / 1.3333333);
        }
        stillHolder.getLayoutParams().width = stillWidth;
        stillHolder.getLayoutParams().height = stillHeight;

        // update IP address
        updateIpAddress();

        // button listeners
        ((RelativeLayout) findViewById(R.id.recordButtonLayout))
                .setOnClickListener(new RecordButtonClickListener(this));
        swapCameraButton.setOnClickListener(new SwapCameraClickListener(this));
        settingsButton.setOnTouchListener(new SettingsTouchListener(this));
        settingsButton.setOnClickListener(new SettingsClickListener(this));
        miniThingButton.setOnTouchListener(new MiniThingTouchListener(this));
        miniThingButton.setOnClickListener(new MiniThingClickListener(this));

        // show message to user after an automatic restart
        if (SettingsDialogFragmentHolder.getPreferences()
                .getBoolean("auto_restart_in_progress", false)) {

            // The flag is cleared before the message is shown, so it appears once per automatic
            // restart.
            SettingsDialogFragmentHolder.getPreferences().edit().
                    putBoolean("auto_restart_in_progress", false).commit();

            // show message
            Analytics.logPopup("camera_crash_prot_p");
            this.showMessageWithAction(
                    AppUtils.getLocalizedString(this,
                            R.string.activity_camera_pelvilor_restarting_title),
                    AppUtils.getLocalizedString(this,
                            R.string.activity_camera_crash_protection_mode_text),
                    12,
                    new CrashProtectionDialogListener(this));
        }

        // get encoder resolution and orientation
        int[] size = CameraStream.parseResolution(
                AppUtils.getString(
                        "AndroidEncoderResolution",
                        preferences,
                        PreferenceKeys.DEFAULT_ENCODER_RESOLUTION));
        // parseResolution returns width then height.
        int width = size[0];
        int height = size[1];
        // Preview rotation in degrees: 0 for landscape, 90 for any other orientation.
        int orientation =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        0 : 90;
        // set value to rotate and dimensions to determine key params
        StreamOptions options = StreamOptions.getInstance();
        // The shared options point at this activity; onDestroy releases them only if they still
        // point here.
        options.context = this;

        options.videoListener = this;
        options.encoderWidth = width;
        options.encoderHeight = height;
        options.videoQuality = new VideoSettings(1280, 720, 15, 200000);
        // 5 selects the AAC branch of the audio switch below.
        options.audioEncoder = 5;
        options.audioQuality = new AudioSettings(44100, 16000);
        // 1 selects the H.264 branch of the video switch below.
        options.videoEncoder = 1;
        options.surfaceView = cameraSurface;
        options.orientation = orientation;
        options.listener = this;

        // session built from the options
        streamController = new StreamSession();
        // The session is filled in field by field from the options rather than through a builder.
        streamController.origin = options.origin;
        streamController.destination = options.destination;
        streamController.timeToLive = options.timeToLive;
        streamController.listener = options.listener;

        // configure audio stream
        switch (options.audioEncoder) {
            // Each audio branch stops and drops any existing stream before installing the new one.
            // Values other than 3 and 5 leave audioStream unchanged.
            case 3:
                AmrNbAudioStream amrAudioSource = new AmrNbAudioStream();
                if (streamController.audioStream != null) {
                    streamController.audioStream.stop();
                    streamController.audioStream = null;
                }
                streamController.audioStream = amrAudioSource;
                break;

            case 5:
                AacAudioStream compressedAudioSource =
                        new AacAudioStream();
                if (streamController.audioStream != null) {
                    streamController.audioStream.stop();
                    streamController.audioStream = null;
                }
                streamController.audioStream = compressedAudioSource;
                if (options.context != null) {
                    // The AAC stream is given the default shared preferences when a context is
                    // set.
                    compressedAudioSource.preferences =
                            PreferenceManager.getDefaultSharedPreferences(options.context);
                }
                break;
        }

        // configure video stream
        switch (options.videoEncoder) {
            // The H.264 stream gets the default shared preferences too; applySettings reads its
            // "focusMode" from them.
            case 1:
                H264VideoStream cameraSource = new H264VideoStream(options.camera);
                if (options.context != null) {
                    cameraSource.preferences = PreferenceManager.getDefaultSharedPreferences(options.context);
                }
                streamController.setVideoStream(cameraSource);
                break;

            // The H.263 stream gets no preferences, so applySettings then compares against
            // "infinity".
            case 2:
                H263VideoStream h263Source = new H263VideoStream(options.camera);
                streamController.setVideoStream(h263Source);
                break;
        }

        // construct encoder
        if (streamController.encoder != null) {
            // Any previous encoder is released before the new one replaces it.
            streamController.encoder.release();
            streamController.encoder = null;
        }
        streamController.encoder = new EncoderController();

        // update video stream
        if (streamController.videoStream != null) {
            synchronized (streamController.videoStream) {

            }
            if (!streamController.videoStream.videoQuality.equals(options.videoQuality)) {
                streamController.videoStream.videoQuality = options.videoQuality.clone();
            }
            // Surface, orientation, listener, ports and encoder size are copied from the options.
            streamController.videoStream.setSurfaceView(options.surfaceView);
            streamController.videoStream.setPreviewOrientation(options.orientation);
            streamController.videoStream.videoListener = options.videoListener;
            // Video uses ports 5006 and 5007, audio uses 5004 and 5005, so the four ports are
            // distinct.
            streamController.videoStream.dataPort = 5006;
            streamController.videoStream.controlPort = 5007;
            streamController.videoStream.encoderWidth = options.encoderWidth;
            streamController.videoStream.encoderHeight = options.encoderHeight;
        }

        // update audio stream
        if (streamController.audioStream != null) {
            streamController.audioStream.audioQuality = options.audioQuality;
            streamController.audioStream.dataPort = 5004;
            streamController.audioStream.controlPort = 5005;
        }

        streamManager = new StreamManager();
        // The manager drives the session built above through its config.
        StreamManager.Config config = streamManager.config;
        config.session = streamController;
        streamManager.listener = this;
        config.mode = 1;
        streamManager.enabled = true;
        CameraStream videoStream = streamController.videoStream;
        // The video stream is dereferenced without a check; it exists because videoEncoder was set
        // to 1 above.
        videoStream.frameInterval = 5;
        videoStream.frameListener = this;

        // Needs cameraSurface, which was found earlier in onCreate.
        setDeviceOrientation();

        /*
        Handlers
         */
        workerThread = new HandlerThread("ActivityCamera");
        workerThread.start();
        // The handler is bound to the new thread's looper, so posted tasks run on that thread and
        // not on the UI thread.
        workerHandler = new Handler(workerThread.getLooper());

        // Both detectors read the same preferences and post to the same worker handler.
        motionDetector = new MotionDetector(preferences,
                this, workerHandler);
        soundDetector =
                new SoundDetector(preferences, this, workerHandler);

        recordButtonController = new RecordButtonController(this, timerText, recordButton, workerHandler);
        // Set last, so applySettings calls made earlier in setup return early.
        startupDone = true;
    }

    /**
     * Sets device orientation
     */
    private void setDeviceOrientation() {

        // determine device rotation
        int orientation = getResources().getConfiguration().orientation;
        // The surface receives the display rotation and this activity first, then the portrait
        // flag; each step is skipped while cameraSurface is null.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (cameraSurface != null) {
            cameraSurface.setDeviceRotation(rotation);
            cameraSurface.setActivity(this);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (cameraSurface != null) {
                cameraSurface.setPortrait(false);
            }

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (cameraSurface != null) {
                cameraSurface.setPortrait(true);
            }

        }
    }

    /**
     * Tears down the worker thread, the stream manager and the session streams, then frees the
     * shared options if this activity still owns them.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();

        // The thread reference is cleared, but its looper is still reached through workerHandler
        // below.
        workerThread.interrupt();
        workerThread = null;

        // Pending tasks are removed before the looper quits, so queued detector or button work
        // does not run after teardown.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
        workerHandler = null;

        // The listener is cleared so the released manager no longer calls back into this activity.
        if (streamManager != null) {
            streamManager.release();
            streamManager.listener = null;
            streamManager = null;
        }

        // streamController itself is kept; only its streams and listener are cleared.
        if (streamController != null) {
            if (streamController.audioStream != null) {
                streamController.audioStream.stop();
                streamController.audioStream = null;
            }

            if (streamController.videoStream != null) {
                // Stopped while holding the stream's lock; any other code that locks the stream
                // waits until the stop is done.
                synchronized (streamController.videoStream) {
                    streamController.videoStream.stop();
                }
                streamController.videoStream = null;
            }
            // Quits the looper of the session's handler; the handler is assumed to exist.
            streamController.handler.getLooper().quit();
            streamController.listener = null;
        }

        // The shared options singleton lets go of this screen, unless a newer one holds it.
        StreamOptions options = StreamOptions.getInstance();
        // A newer instance that has already claimed the options in its onResume keeps them.
        if (options.context == this) {
            options.context = null;
            options.listener = null;
            options.videoListener = null;
            options.surfaceView = null;
        }
    }

    /**
     * Clears "ActivityCameraActive" and reports the pause; onResume sets the flag again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Read by the ADM push handler: no alert notifications while this screen records
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ActivityCameraActive", false).apply();
        StatusMonitor monitor = getStatusMonitor();
        monitor.sendEvent(getStatusMonitor().events.createMessage("camera_activity_paused"), false);
    }

    @Override
    public final void onResume() {

        super.onResume();
        // apply writes asynchronously, unlike the commit calls used elsewhere.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ActivityCameraActive", true).apply();

        StatusMonitor monitor = getStatusMonitor();
        monitor.sendEvent(getStatusMonitor().events.createMessage("camera_activity_resumed"), false);

        // Redrawn on each resume so the overlay matches the current size and orientation.
        applyOverlayLayout(getResources().getConfiguration());

        // This instance claims the shared options, so an older instance's onDestroy will not clear
        // them.
        StreamOptions.getInstance().listener = null;
        StreamOptions.getInstance().context = null;
        StreamOptions.getInstance().listener = this;
        StreamOptions.getInstance().context = this;

        // re-confirm permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checked only on API 23 and later, where permissions can be revoked at runtime.
            if (!AppUtils.hasPermissions(this, requiredPermissions)) {
                onBackPressed();
            }
        }
    }

    /**
     * Only the running-low and running-critical levels are reported; every other level is ignored.
     */
    @Override
    public final void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            // report at most once a minute
            boolean reportDue =
                    AppUtils.hasElapsed(60000L, lastLowTrimTime);

            // Each level keeps its own last-report time, so a low report does not hold back a
            // critical one.
            if (reportDue) {

                // The time is stored before sending, so the next report of this level needs
                // another minute to pass.
                lastLowTrimTime = System.currentTimeMillis();

                StatusMonitor monitor = getStatusMonitor();
                monitor.sendEvent(
                        getStatusMonitor().events.createMessage("TRIM_MEMORY_RUNNING_LOW"),
                        false);
            }
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {

            // report at most once a minute
            boolean reportDue =
                    AppUtils.hasElapsed(60000L, lastCriticalTrimTime);

            // The critical level is throttled against lastCriticalTrimTime, separately from the
            // low level.
            if (reportDue) {

                lastCriticalTrimTime = System.currentTimeMillis();

                StatusMonitor monitor = getStatusMonitor();
                monitor.sendEvent(
                        getStatusMonitor().events.createMessage("TRIM_MEMORY_RUNNING_CRITICAL"),
                        false);
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decorView = getWindow().getDecorView();
        // Losing focus does nothing; gaining it schedules an update of the decor view.
        if (hasFocus) {
            // new Handler() uses the calling thread's looper, which here is the UI thread; the
            // update runs 5 ms later.
            new Handler().postDelayed(new DecorViewUpdater(decorView), 5L);
        }
    }

    /**
     * Check camera facing
     */
    public final void checkCameraFacing() {

        // A NullPointerException, such as a missing session or video stream, is caught and the
        // check is skipped.
        try {

            // Skipped while a switch or restart is in progress and before startup completes, so
            // requests do not pile up.
            if (CameraStream.switching == false &&
                    CameraStream.restarting == false &&
                    startupDone) {

                boolean stopStream = false;
                // Stays -1 when the open camera already matches the preference; in that case no
                // switch is posted.
                int facing = -1;

                // compare the wanted camera with the open one
                boolean frontWanted =
                        AppUtils.getBoolean(preferences, "FrontFacingCamera");
                // cameraId 1 is taken as the front camera. facing 0 asks for the back camera and
                // 1 for the front.
                boolean frontOpen = streamController.videoStream.cameraId == 1;
                // Example: front camera open (cameraId 1) while the back one is wanted gives
                // facing 0.
                if (frontOpen && !frontWanted) {
                    stopStream = true;
                    facing = 0;

                } else if (!frontOpen && frontWanted) {
                    stopStream = true;
                    facing = 1;
                }

                // update stream if camera facing has changed
                if (stopStream && this.streamManager != null) {

                    // Any alert is closed before the camera changes.
                    stopMotionAlerts();
                    StreamManager manager = streamManager;
                    manager.post(new SwitchCameraTask(manager, facing));

                    // The detector gets a mask mirrored to match the camera now wanted.
                    updateCameraFacing(frontWanted);
                }
            }

        } catch (NullPointerException exception) {
            exception.toString();
        }
    }

    /**
     * Check the scheduled recording status if necessary
     */
    public final void checkScheduledRecording() {

        // All three values are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Example: start 1000, end 1500, now 2000, recording off: the first check starts recording
        // and the second stops it within one call. If the stream is not ready, the start is
        // dropped and the stop check does not fire.
        long startTime = AppUtils.getLong(preferences, "recordingCommandStart");
        long endTime = AppUtils.getLong(preferences, "recordingCommandEnd");

        // time to start recording
        if (startTime > 0 &&
                startTime <= now &&
                recordingActive == false) {

            // turn on
            this.toggleRecording(0);
        }

        // time to stop
        if (endTime > 0 &&
                endTime <= now &&
                recordingActive == true) {

            // turn off
            this.toggleRecording(1);
        }

    }

    /**
     * Gathers system and heap memory figures, movement levels, battery and network quality into
     * one "android_memory_debug" event.
     */
    public final void logMemoryStats() {

        activityManager.getMemoryInfo(memoryInfo);
        long totalSystemRam = memoryInfo.totalMem;
        long availableSystemRam = memoryInfo.availMem;
        long backgroundKillThreshold = memoryInfo.threshold;
        long availableAppRam = 0;
        long totalAppRam = 0;
        long maxBeforeError = 0;
        long usedAppRam;
        long suggestedAppRAM;
        long freeMemoryBeforeError;

        // read memory into long
        try {
            // If any heap reading fails, the catch reports used memory as -1 and the derived
            // values as 0.
            Runtime vMRuntime = Runtime.getRuntime();
            availableAppRam = vMRuntime.freeMemory();
            totalAppRam = vMRuntime.totalMemory();
            maxBeforeError = vMRuntime.maxMemory();
            int suggestedMemoryForApp = activityManager.getMemoryClass();
            usedAppRam = totalAppRam - availableAppRam;
            // Headroom until the heap limit: maxMemory minus the heap in use.
            freeMemoryBeforeError = maxBeforeError - usedAppRam;
            // The memory class is in megabytes; 256 becomes 268,435,456 bytes.
            suggestedAppRAM = suggestedMemoryForApp * 1024L * 1024L;
        } catch (Exception ex) {
            usedAppRam = -1;
            freeMemoryBeforeError = 0;
            suggestedAppRAM = 0;
        }

        StatusMonitor monitor = getStatusMonitor();
        StatusMonitor.EventFactory events = getStatusMonitor().events;
        double movement = movementTracker.getImmediateMovement();
        double pastMovement = movementTracker.getPastMovement();
        JSONObject event = events.create("android_memory_debug");
        try {
            JSONObject value = event.getJSONObject("value");
            value.put("TotalSystemRAM", totalSystemRam);
            value.put("AvailableSystemRAM", availableSystemRam);
            value.put("AvailableAppRAM", availableAppRam);
            value.put("TotalAppRAM", totalAppRam);
            value.put("UsedAppRAM", usedAppRam);
            value.put("MaxBeforeError", maxBeforeError);
            value.put("SuggestedMax", suggestedAppRAM);
            value.put("FreeMemoryBeforeError", freeMemoryBeforeError);
            value.put("backgroundKillThreshold", backgroundKillThreshold);
            value.put("extraMessage", "---");
            // The level is sent as a fraction; 85 becomes 0.85.
            value.put("batLv", batteryLevel / 100.0);
            value.put("app_version", AppUtils.getAppVersion());
            value.put("device_model", Build.MODEL);
            value.put("os_version", Build.VERSION.RELEASE);
            value.put("movement", movement);
            value.put("pastMovement", pastMovement);
            value.put("videoQ", RecordingScheduler.networkQuality);
        } catch (JSONException exception) {
            exception.getMessage();
        }
        monitor.sendEvent(event, false);

    }

    /**
     * Check the camera limit according to current rules
     **/
    public final void checkCameraLimit() {

        // CameraLimitListener stops recording and shows an upgrade message when the check reports
        // that the limit is reached.
        AccountChecker verifyCameraLimit;

        // and report back number of cameras we are allowed
        verifyCameraLimit = (new AccountChecker(new CameraLimitListener(this)));

        synchronized (verifyCameraLimit) {
            // The task runs asynchronously; this method returns before the result arrives.
            verifyCameraLimit.new LimitTask().execute(new Void[0]);
        }
    }

    /**
     * Apply most recent preference changes.
     */
    public final synchronized void applyPreferenceChanges() {

        // A forced motion mode rewrites the stored preference before it is reloaded below, so
        // recordOnMotion comes out true.
        if (PushCredentials.instance.forceMotionMode) {
            preferences.edit().putBoolean("RecordOnMotionEnabled", true).commit();
        }

        // The old values are kept so that changes can be detected after the reload.
        boolean oldMuteAudio = muteAudio;
        boolean oldStillsOnly = stillsOnly;
        boolean oldRecordOnMotion = recordOnMotion;
        String oldQuality = videoQuality;
        String oldResolution = encoderResolution;

        // update settings if not in motion mode
        if (!alertActive) {
            // While an alert runs the fields are not reloaded; stopAlert calls this method again
            // so that deferred changes then apply.
            loadPreferences();
        }
        boolean newMuteAudio = muteAudio;
        boolean newStillsOnly = stillsOnly;
        boolean newRecordOnMotion = recordOnMotion;
        String newQuality = videoQuality;
        String newResolution = encoderResolution;

        // check for change that would require us to reset stream
        boolean streamOptionsChanged =
                (oldMuteAudio != newMuteAudio || oldStillsOnly != newStillsOnly);

        // quality changes also require a reset
        if (newQuality != null && oldQuality != null) {
            // Works as an OR with the earlier result. Example: audio and stills unchanged, quality
            // from "a" to "b": the result is true. If either quality is null, the earlier result
            // is kept.
            if (streamOptionsChanged || !newQuality.equals(oldQuality))
                streamOptionsChanged = true;
            else
                streamOptionsChanged = false;
        }

        // resolution changes also require a reset
        if (oldResolution != null && newResolution != null) {
            // Same OR rule for resolution.
            if (streamOptionsChanged || !newResolution.equals(oldResolution))
                streamOptionsChanged = true;
            else
                streamOptionsChanged = false;
        }

        // The session's flags are updated on every call, even when nothing changed.
        if (streamManager != null) {
            StreamManager.Config config = streamManager.config;
            if (config != null) {
                StreamSession session = config.session;
                if (session != null) {
                    session.stillsOnly = stillsOnly;
                    session.muteAudio = muteAudio;
                }
            }
        }

        // read encoder resolution
        encoderResolutionSizes = CameraStream.parseResolution(encoderResolution);

        // A motion-mode change during a session stops and restarts through the user path, which
        // ends the session (clears recordingStartTime and the stored flags) and immediately starts
        // a new one.
        if (oldRecordOnMotion != newRecordOnMotion &&
                recordingStartTime != 0L) {

            // restart recording so changes take immediate effect
            toggleRecording(1);
            // Runs after the stop, while recordingStartTime is back at 0, so the full
            // session-start block runs again.
            toggleRecording(0);

            //
            // if stream needs restart
            //
        } else if (streamOptionsChanged && !alertActive && recordingActive) {

            // Only reached when no alert is running and recording is active, so an alert's file is
            // never cut by a settings change.
            lastConfigChangeTime = System.currentTimeMillis();

            if (recordingActive) {

                // restart stream
                StreamManager manager = streamManager;
                if (manager != null) {
                    // The restart follows the same stop-then-start order as onStreamRestarted.
                    manager.post(new StopRecordingTask(manager));
                }

                getStatusMonitor().onRecordingStopped();

                startStreamRecording();
            }
        }
    }

    /**
     * Gets default status message text string
     *
     * @return status message
     */
    public final String getStatusMessage() {

        // Warnings are checked in a fixed priority order: disk, cellular, network, battery,
        // network quality. The first match wins and an empty string means none applies.
        boolean hasFreeSpace = AppUtils.hasFreeSpace(Boolean.TRUE);

        // disk space is full no recording
        if (!hasFreeSpace)
            return getResources().getString(R.string.device_status_disk_full);

            // mobile data not allowed
        else if (allowMobileData == false && onCellular == true)
            return getResources().getString(R.string.device_status_cellular_off);

            // no network
        else if (HomeActivity.networkUnavailable)
            return getResources().getString(R.string.device_status_network_off);

            // battery
        else if (batteryLow)
            return getResources().getString(R.string.device_status_battery_low);

            // poor network
        else if (RecordingScheduler.networkQuality > 250)
            return getResources().getString(R.string.device_status_network_bad);

            // no  message
        else
            return "";
    }

    @Override
    public final void onSettingsReloaded() {
        // distribute changes
        applySettings();

    }

    /**
     * Connects to the service once, unless already connected or connecting
     */
    public final void startConnectionCheck() {

        // Once the account has been verified, only the status thread and session services need
        // checking, and settings are saved and reapplied.
        if (permissionsGranted) {

            StatusMonitor monitor = getStatusMonitor();
            if (monitor != null) {
                if (monitor.statusThread == null ||
                        monitor.statusThread.running == false) {
                    // A thread that has stopped is replaced rather than restarted;
                    // prepareStatusThread runs before start.
                    monitor.statusThread = monitor.new StatusThread();
                    monitor.prepareStatusThread();
                    monitor.statusThread.start();
                }
            }

            // Starts the session services on every call in this branch.
            HomeActivity.startSessionServices();

            // null key list; the call mainly triggers applySettings again.
            handlePermissions(null);

        } else if (connecting == false) {

            // Without verification, a new check starts only when none is already retrying.
            AccountChecker verifyCredentials =
                    (new AccountChecker(new AccountChecker.Listener() {

                        @Override
                        public final void onLimitCheck(boolean success) {

                            // A failed check leaves the account unverified; the status thread and
                            // UI updates below still run.
                            if (!success) {
                                permissionsGranted = false;

                            } else {
                                // On success the monitor is told first; then services, settings,
                                // the camera limit check and the recorder config follow.
                                getStatusMonitor().onConnected();
                                permissionsGranted = true;
                                HomeActivity.startSessionServices();

                                handlePermissions(null);

                                checkCameraLimit();

                                refreshRecorderConfig();
                            }

                            // restart the status thread if it isn't running
                            StatusMonitor monitor = getStatusMonitor();
                            if (monitor != null) {
                                // Both outcomes make sure a status thread is running.
                                if (monitor.statusThread == null ||
                                        monitor.statusThread.running == false) {
                                    monitor.statusThread = monitor.new StatusThread();
                                    monitor.prepareStatusThread();
                                    monitor.statusThread.start();
                                }
                            }

                            // Goes through the UI-thread helper, since this listener may be called
                            // off the UI thread.
                            hideProgressBar();

                            // update status text
                            updateStatusText();

                            // done
                            connecting = false;

                        }

                        @Override
                        public final void onLimitError() {
                            // Marks a check as in progress so later calls to startConnectionCheck
                            // start no second checker.
                            connecting = true;

                            // notify user
                            runOnUiThread(new ShowProgressTask(ActivityCamera.this));
                            // The connecting text replaces the normal status until the check
                            // completes.
                            final String message = getString(R.string.connecting___);

                            // update GUI
                            runOnUiThread(new StatusTextUpdater(ActivityCamera.this, message));
                        }
                    }));

            // Starts the check; its result arrives through the listener above.
            verifyCredentials.start();
        }
    }

    /**
     * Sends an "app_debug" event with the action string; the event is sent even if the JSON cannot
     * be filled in.
     */
    public final void sendDebugAction(String action) {

        StatusMonitor monitor = getStatusMonitor();
        JSONObject event = getStatusMonitor().events.create("app_debug");
        try {
            event.getJSONObject("value").put("action", action);
        } catch (JSONException exception) {
            exception.getMessage();
        }
        monitor.sendEvent(event, false);
    }

    /**
     * Every name becomes a message event. The surface-frozen text must match exactly to be
     * forwarded to CameraStream.
     */
    public final void logEvent(String eventName) {

        StatusMonitor monitor = getStatusMonitor();
        monitor.sendEvent(getStatusMonitor().events.createMessage(eventName), false);

        if ("Surface frozen for 15 seconds.".equals(eventName)) {
            CameraStream.onSurfaceFrozen(eventName);
        }
    }

    /**
     * deleteNow true deletes the file at once. False waits, then keeps the file only if an alert is
     * active by then.
     */
    public final void scheduleRecordingSave(final RecordingInfo recording, final boolean deleteNow) {

        // wait for the alert window plus two seconds
        final long delay = (((recordOnMotion) ?
                AppConfig.motionRecordDelay : AppConfig.recordDelay) * 1000) + (2 * 1000);

        // delete the recording right away
        if (deleteNow)
            deleteRecordingFile(recording.startTime);

            // decide later on a different thread
        else {

            // One new thread per recording waits out the delay. The delay is computed even when
            // the file is deleted at once. Example: if motionRecordDelay were 10, the wait in
            // motion mode would be 12,000 ms.
            Thread writeTask = new Thread() {

                @Override
                public final void run() {

                    // An interrupt ends the sleep early; the decision below is then made straight
                    // away.
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                    }

                    // an alert started while waiting
                    if (alertActive) {

                        // record
                        writeRecordingMetadata(recording, true);

                        // not in an alert delete the recording.
                    } else {

                        // delete file
                        deleteRecordingFile(recording.startTime);
                    }
                }
            };

            // start up thread
            writeTask.start();
        }
    }

    /**
     * Stop screen from auto-shutting off
     *
     * @param onOff
     */
    public final void setScreenTimeout(boolean onOff) {

        // Only below API 23; on later versions nothing happens in either direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (onOff) {
                try {
                    // The original timeout is saved only once, so repeated starts do not overwrite
                    // it with the extended value.
                    if (!preferences.contains("sleepTimeOririginal")) {
                        int originalTimeout = Settings.System.
                                getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                        // The key is used under this exact spelling; restoring and removing below
                        // must match it.
                        preferences.edit().putInt("sleepTimeOririginal", originalTimeout).commit();
                    }
                } catch (Settings.SettingNotFoundException exception) {
                    exception.toString();
                }

                // 90 × 60,000 = 5,400,000 ms, a 90-minute screen timeout while recording.
                Settings.System.
                        putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 90 * 60000);
            } else {

                // -33 marks that no original timeout was saved, in which case the system value is
                // left untouched.
                int originalTimeout = preferences.getInt("sleepTimeOririginal", -33);
                if (originalTimeout != -33)
                    Settings.System.putInt(
                            getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, originalTimeout);
                // The saved value is removed so the next start records the timeout as it is then.
                preferences.edit().remove("sleepTimeOririginal").commit();
            }
        }
    }

}
