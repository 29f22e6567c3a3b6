/*
 * Runs all capture work on one HandlerThread: runnables given to post run there, and Recorder
 * schedules itself on the same handler to rotate MP4 segments. Recorder.start stores the recording
 * options and opens the first segment. startSegment sizes and opens the camera, starts the
 * session's encoder on a new file, then polls once a second. Each poll closes the segment and
 * opens the next when the encoder asks for it or segmentMillis has passed. release queues a
 * teardown of recorder, live stream and encoder behind any pending work, then quits the thread.
 */
package vd;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;

import nd.MediaStream;
import nd.StreamSession;
import wd.CameraStream;
import wd.EncoderController;

/**
 * Runs the session on its own thread: camera, MP4 files cut into segments, live stream.
 */
public class StreamManager {

    /** Longest MP4 segment; each finished segment is kept or deleted by the recording callback. */
    public static long segmentMillis = 10000L;

    /**
     * Called by SwitchCameraTask after the camera was switched and the recording stopped; it is
     * not called when the switch throws.
     */
    public interface Listener {
        void onStreamRestarted();
    }

    /**
     * Shared state every task reads; with session null, the tasks and startStream do nothing and
     * startSegment stops recording.
     */
    public static class Config {
        public StreamSession session;
        public int mode;
    }

    /** The file recording in progress, one segment after another. */
    public class Recorder implements Runnable {
        /**
         * Volatile so a value written from another thread is seen here; copied into the video
         * stream's alertMode at each segment start, so a new segment keeps the current alert
         * state.
         */
        public volatile boolean alertActive;
        /**
         * True from start until stop or a failed segment start; run checks it so a poll still
         * queued after stopping does nothing.
         */
        public boolean running;
        public String directory;
        public CameraStream.RecordingCallback callback;
        public boolean onMotion, stillsOnly, muteAudio;
        public String quality, resolution;
        /**
         * Wall-clock millis when the current segment began; it names the file and measures the
         * segment's age in run.
         */
        public long segmentStart;

        public void start(String directory, CameraStream.RecordingCallback callback, boolean onMotion,
                          boolean stillsOnly, boolean muteAudio, String quality, String resolution) {
            // Finishes any running segment first, while callback still holds the old value, so the
            // previous callback gets its onRecordingFinished.
            stop();
            this.directory = directory;
            this.callback = callback;
            this.onMotion = onMotion;
            this.stillsOnly = stillsOnly;
            this.muteAudio = muteAudio;
            this.quality = quality;
            this.resolution = resolution;
            running = true;
            startSegment();
        }

        /**
         * Without a session or encoder, recording simply ends: running goes false and no poll is
         * scheduled.
         */
        public void startSegment() {
            StreamSession session = config.session;
            if (session == null || session.encoder == null) {
                running = false;
                return;
            }
            CameraStream video = session.videoStream;
            // The size is set before openCamera, which uses it for the preview size only if the
            // camera is not open yet; for example "Level1" gives 320x240, while null or an unknown
            // level gives 640x480.
            int[] size = CameraStream.parseResolution(resolution);
            video.encoderWidth = size[0];
            video.encoderHeight = size[1];
            video.openCamera();
            segmentStart = System.currentTimeMillis();
            try {
                // A segment started at millis 12345 is written to 12345.mp4 in directory; video is
                // recorded unless stillsOnly, audio unless muteAudio.
                session.encoder.start(session, new File(directory, segmentStart + ".mp4"), !stillsOnly, !muteAudio, quality);
            } catch (Exception exception) {
                // On a failed start, rotation ends and the session listener hears that the stream
                // stopped; onRecordingStarted is never called for this segment.
                running = false;
                if (session.listener != null) {
                    session.listener.onStreamStopped();
                }
                return;
            }
            // Marks this stream as the one onSurfaceFrozen reopens if the preview stalls.
            MediaStream.activeStream = video;
            video.alertMode = alertActive;
            callback.onRecordingStarted(segmentStart);
            // Polling once a second means a segment ends at the first check at or after
            // segmentMillis; with 10000, that is between 10 and about 11 seconds.
            handler.postDelayed(this, 1000L);
        }

        /** Closes the segment when it is full or its alert has ended, and opens the next one. */
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Without a session or encoder the condition is false, so polling just continues.
            EncoderController encoder = config.session != null ? config.session.encoder : null;
            if (encoder != null && (encoder.closeRequested
                    || System.currentTimeMillis() - segmentStart >= segmentMillis)) {
                // The old file is finished before the next starts; if startSegment fails, running
                // goes false and polling ends.
                finishSegment();
                startSegment();
            } else {
                handler.postDelayed(this, 1000L);
            }
        }

        public void finishSegment() {
            // Drops the queued poll so a finished segment is not rotated a second time.
            handler.removeCallbacks(this);
            StreamSession session = config.session;
            if (session != null && session.encoder != null) {
                session.encoder.stop();
            }
            if (callback != null) {
                // The callback hears of the finish even when there was no encoder to stop.
                callback.onRecordingFinished();
            }
        }

        public void stop() {
            // Guarded by running, so repeated stops, or a stop after a failed start, do not call
            // finishSegment again.
            if (running) {
                running = false;
                finishSegment();
            }
        }
    }

    public Config config = new Config();
    public Listener listener;
    /**
     * While false, startStream ignores every request.
     */
    public boolean enabled;
    /**
     * True once the thread is running; release clears it before queuing the teardown.
     */
    public volatile boolean ready;
    public Recorder recorder = new Recorder();
    public HandlerThread thread;
    public Handler handler;

    /**
     * The looper is running before the handler is built, so work can be posted right away.
     */
    public StreamManager() {
        thread = new HandlerThread("StreamManager");
        thread.start();
        handler = new Handler(thread.getLooper());
        ready = true;
    }

    public boolean isStreaming() {
        return config.session != null && config.session.isLive();
    }

    public Recorder getRecorder() {
        return recorder;
    }

    /**
     * Runs task on the manager thread; it is dropped when there is no handler.
     */
    public void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /** Opens the camera if needed and streams its frames live to destination (runs on the manager thread). */
    public void startStream(String destination) {
        // Needs a session, enabled set, and a destination; otherwise nothing happens.
        StreamSession session = config.session;
        if (session == null || !enabled || destination == null) {
            return;
        }
        try {
            session.destination = destination;
            session.videoStream.openCamera();
            session.startLive();
        } catch (Exception exception) {
            // Any failure while opening the camera or going live stops the live stream again.
            session.stopLive();
        }
    }

    public void release() {
        ready = false;
        // The thread is captured before the field is cleared, so the queued teardown can still
        // quit it.
        final HandlerThread old = thread;
        post(new Runnable() {
            @Override
            public void run() {
                recorder.stop();
                StreamSession session = config.session;
                if (session != null) {
                    session.stopLive();
                    if (session.encoder != null) {
                        session.encoder.release();
                    }
                }
                // quitSafely lets messages already due run first, then ends the loop.
                old.quitSafely();
            }
        });
        thread = null;
    }
}
