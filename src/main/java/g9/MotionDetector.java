/*
 * Feeds preview frames into motion detection and drives the recorder's alerts. onFrame lets one
 * frame at a time through to the handler's thread. analyse scores the frame with a
 * MotionProcessor. Motion starts an alert, and a quiet frame checks whether the alert should end.
 * The static fields are shared with the camera and other tasks, and analyse acts only while this
 * object is running.
 */
package g9;

import android.content.SharedPreferences;
import android.os.Handler;

import a5.AppConfig;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Motion detection on the worker thread: starts an alert on the recorder when a frame changes,
 * and ends it after a quiet spell of AppConfig.motionRecordDelay seconds.
 */
public class MotionDetector {

    /** The detector that receives preview frames (set between StartMotionTask and StopMotionTask). */
    public static volatile MotionDetector running;
    /** Last motion or sound (ms); an alert lasts while this is recent. */
    public static volatile long lastActivityTime;

    public final SharedPreferences preferences;
    public final MotionListener listener;
    public final Handler handler;
    public MotionProcessor processor = new MotionProcessor();
    /**
     * Set by the compare-and-set in onFrame and cleared in finally, so at most one frame is queued
     * or in analysis.
     */
    public final AtomicBoolean busy = new AtomicBoolean();

    public MotionDetector(SharedPreferences preferences, MotionListener listener, Handler handler) {
        this.preferences = preferences;
        this.listener = listener;
        this.handler = handler;
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    /** Called by the camera for each preview frame it hands on; a frame still in work makes it drop this one. */
    public static void onFrame(final byte[] frame, final int width, final int height) {
        final MotionDetector detector = running;
        // Frames arriving while busy are dropped rather than queued, so a slow analysis never
        // builds a backlog of stale frames.
        if (detector == null || !detector.busy.compareAndSet(false, true)) {
            return;
        }
        detector.post(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.analyse(frame, width, height);
                } finally {
                    detector.busy.set(false);
                }
            }
        });
    }

    public void analyse(byte[] frame, int width, int height) {
        // A detector that was replaced or stopped after the frame was queued ignores it.
        if (running != this) {
            return;
        }
        int[] result = processor.process(frame, width, height);
        if (result == null) {
            return;
        }
        long now = System.currentTimeMillis();
        ActivityCamera camera = listener instanceof ActivityCamera ? (ActivityCamera) listener : null;
        if (camera != null && camera.movementTracker != null) {
            camera.movementTracker.add(result[2]);
        }
        if (result[0] > 0) {
            lastActivityTime = now;
            if (!ActivityCamera.alertActive) {
                // A new alert restarts its peak from zero; the line after the branch then records
                // this frame's level.
                processor.state.maxLevel = 0;
                listener.onMotionSample(now - processor.startTime, result[1], result[0],
                        processor.immediateThreshold(), processor.historicalThreshold());
                triggerAlert(camera);
            }
            processor.state.maxLevel = Math.max(processor.state.maxLevel, result[0]);
        } else {
            checkAlertEnd(camera);
        }
    }

    /** Starts an alert on the recorder (motion or sound). */
    public static void triggerAlert(ActivityCamera camera) {
        // Stamped even when no alert is started, so recent activity keeps a running alert from
        // ending.
        lastActivityTime = System.currentTimeMillis();
        if (camera != null && ActivityCamera.recordingActive && !ActivityCamera.alertActive) {
            // e.g. a current file that started at 5000 gives 5000.mp4; with no current file the
            // name is null.
            String fileName = camera.currentFile != null ? camera.currentFile.startTime + ".mp4" : null;
            camera.startAlert(lastActivityTime / 1000, fileName);
        }
    }

    public static void checkAlertEnd(ActivityCamera camera) {
        long now = System.currentTimeMillis();
        if (camera != null && ActivityCamera.alertActive
                && now - lastActivityTime > Math.max(1, AppConfig.motionRecordDelay) * 1000L) {
            camera.stopAlert(now / 1000);
        }
    }
}
