/*
 * Runs a one-second loop on the main looper that reschedules itself. It begins in the constructor
 * and ends once the activity is destroyed. On each tick it reopens the camera preview when
 * recording needs it, matches the live stream to the command window in liveCommandStart and
 * liveCommandEnd, takes a still when one is due, and refreshes the info line. Starting and
 * stopping the stream are passed to the StreamManager's post rather than done directly in the
 * tick.
 */
package v8;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import java.io.File;
import java.io.FileOutputStream;

import nd.StreamSession;
import vd.StopStreamTask;
import vd.StreamManager;
import wd.CameraStream;

/**
 * Once a second on the main thread: starts and stops the live stream by liveCommandStart/End (s),
 * counts whether it is live, takes a still every stillInterval ms in stills mode, and shows the
 * stream info line.
 */
public class RecordingScheduler implements Runnable {

    public static boolean motionModeForced;
    /** Round trip of the last status round (ms). */
    public static int networkQuality;

    public final ActivityCamera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between stills; a value of 0 or less turns stills off.
     */
    public long stillInterval;
    public int noNetworkBehaviour;
    /**
     * Seconds since the epoch. A start of 0 means no live stream is wanted, and an end of 0 means
     * the window has no end.
     */
    public long liveCommandStart, liveCommandEnd;
    public long lastStillTime;
    /**
     * ticks counts loop runs for the ten-second liveness check; lastPacketCount is the session's
     * packetsSent seen at the previous check.
     */
    public int ticks, lastPacketCount;

    public RecordingScheduler(ActivityCamera camera) {
        this.camera = camera;
        // Scheduling here means the loop runs as soon as the object exists; there is no separate
        // start call.
        handler.postDelayed(this, 1000L);
    }

    @Override
    public void run() {
        // Returning without reposting is the only way the loop ends.
        if (camera.isDestroyed()) {
            return;
        }
        ticks++;
        StreamManager manager = camera.streamManager;
        StreamSession session = manager != null ? manager.config.session : null;
        if (session != null) {
            final CameraStream video = session.videoStream;
            // The preview is reopened only when CameraStream.switching is not set.
            if (ActivityCamera.recordingActive && video != null && video.camera == null && !CameraStream.switching) {
                // stills and detection need the preview even when no file is being written
                manager.post(new Runnable() {
                    @Override
                    public void run() {
                        video.openCamera();
                    }
                });
            }
            checkLive(manager, session);
            if (ActivityCamera.recordingActive && camera.stillsOnly && stillInterval > 0
                    && System.currentTimeMillis() - lastStillTime >= stillInterval) {
                takeStill(session.videoStream);
            }
        }
        if (camera.streamInfoText != null) {
            camera.streamInfoText.setText(camera.displayStreamInfo ? ActivityCamera.ipAddress + "  " + camera.encoderResolution
                    + "  " + camera.videoQuality + (manager != null && manager.isStreaming() ? "  live" : "") : "");
        }
        handler.postDelayed(this, 1000L);
    }

    public void checkLive(final StreamManager manager, StreamSession session) {
        long now = System.currentTimeMillis() / 1000;
        // Live is wanted inside the command window, unless the phone is on cellular and mobile
        // data is not allowed. Example: with start 1000 and end 1300, now 1299 is wanted but now
        // 1300 is not, because the end is exclusive.
        boolean wanted = liveCommandStart > 0 && liveCommandStart <= now && (liveCommandEnd == 0 || now < liveCommandEnd)
                && !(ActivityCamera.onCellular && !ActivityCamera.allowMobileData);
        if (wanted && !manager.isStreaming()) {
            final String server = PushCredentials.instance.wowzaServer;
            manager.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted task, because several ticks may post starts
                    // before the first one takes effect.
                    if (!manager.isStreaming()) {
                        manager.startStream(server);
                    }
                }
            });
            // Reset so that the first liveness check after a start compares against zero.
            lastPacketCount = 0;
        } else if (!wanted && manager.isStreaming()) {
            manager.post(new StopStreamTask(manager));
        } else if (manager.isStreaming() && ticks % 10 == 0) {
            camera.checkStreamLive(session.packetsSent > lastPacketCount);
            lastPacketCount = session.packetsSent;
        }
    }

    /** Saves the last preview frame as a JPEG and queues it for upload. */
    public void takeStill(CameraStream stream) {
        byte[] frame = stream != null ? stream.lastFrame : null;
        if (frame == null) {
            return;
        }
        // Set before the file is written, so a failed save still waits a full interval before the
        // next attempt.
        lastStillTime = System.currentTimeMillis();
        try {
            // The file is named by its time in milliseconds, which StatusMonitor.uploadFile parses
            // back to build the upload key.
            File file = new File(StatusMonitor.getDirectory("stills"), lastStillTime + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                new YuvImage(frame, ImageFormat.NV21, stream.previewWidth, stream.previewHeight, null)
                        .compressToJpeg(new Rect(0, 0, stream.previewWidth, stream.previewHeight), 80, out);
            } finally {
                out.close();
            }
            StatusMonitor monitor = camera.getStatusMonitor();
            monitor.addTimelineEvent(0, lastStillTime, "still", true);
            // Type 1 sends the file through uploadFile rather than uploadRecording.
            monitor.queueFile(1, file.getPath());
        } catch (Exception exception) {
            exception.toString();
        }
    }
}
