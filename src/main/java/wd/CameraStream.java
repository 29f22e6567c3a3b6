/*
 * Manages one Camera for a session. openCamera configures the camera, starts its preview into an
 * offscreen SurfaceTexture and registers this object for preview frames. Each frame goes to motion
 * detection and, while the session is live, to the live stream. Subclasses only choose the
 * MediaRecorder video encoder. The static activeStream from MediaStream names the stream whose
 * camera was opened last, which onSurfaceFrozen reopens. Opening, closing and switching are
 * synchronized on the instance.
 */
package wd;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import g9.MotionDetector;
import nd.MediaStream;
import nd.StreamSession;

import net.majorkernelpanic.streaming.gl.SurfaceView;

/**
 * Video part of a session: owns the device camera, its preview frames (handed to motion detection
 * and to the live stream) and the video side of the file recorder.
 */
public abstract class CameraStream extends MediaStream implements Camera.PreviewCallback {

    public interface Callback {
        void onSurfaceStateChanged(boolean stopping);
    }

    public interface RecordingCallback {
        void onRecordingStarted(long timestamp);

        void onRecordingFinished();
    }

    /**
     * Volatile flags raised only while a camera is being switched (by SwitchCameraTask) or
     * reopened by onSurfaceFrozen, and read from other threads.
     */
    public static volatile boolean switching, restarting;

    public SharedPreferences preferences;
    public VideoSettings videoQuality = new VideoSettings(640, 480, 15, 500000);
    public Callback videoListener;
    public Object frameListener;
    /**
     * The encoder size is both the preview size asked for on open and the video size given to
     * MediaRecorder. frameInterval n lets motion detection see every nth frame. cameraId is passed
     * to Camera.open and replaced by switchCamera. orientation is in degrees.
     */
    public int encoderWidth = 640, encoderHeight = 480, frameInterval = 1, cameraId, orientation;
    public SurfaceView surfaceView;
    public StreamSession session;
    public Camera camera;
    /**
     * The preview size the camera reports after configuration, passed with each frame to motion
     * detection.
     */
    public int previewWidth, previewHeight;
    /**
     * Written on the preview callback thread; volatile so other threads read the newest frame.
     */
    public volatile byte[] lastFrame;
    /**
     * Only advanced when frameInterval is above 1, because of the short-circuit in onPreviewFrame.
     */
    public long frameCount;

    public CameraStream(int cameraId) {
        this.cameraId = cameraId;
    }

    /** Video encoder constant of MediaRecorder.VideoEncoder. */
    public abstract int getEncoder();

    /** "Level1".."Level3" (or "WxH") to {width, height}. */
    public static int[] parseResolution(String resolution) {
        // "1920x1080" gives {1920, 1080}; "Level2", null or any other text falls through to
        // 640x480.
        if ("Level1".equals(resolution)) {
            return new int[]{320, 240};
        } else if ("Level3".equals(resolution)) {
            return new int[]{1280, 720};
        } else if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] parts = resolution.split("x");
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        }
        return new int[]{640, 480};
    }

    /** The preview stopped delivering frames: reopen the camera of the active stream. */
    public static void onSurfaceFrozen(String reason) {
        // Acts only when the active stream is a CameraStream with an open camera. Close and reopen
        // happen under the stream's lock, so no other open or close can slip between them.
        if (activeStream instanceof CameraStream) {
            CameraStream stream = (CameraStream) activeStream;
            restarting = true;
            try {
                synchronized (stream) {
                    if (stream.camera != null) {
                        stream.closeCamera();
                        stream.openCamera();
                    }
                }
            } finally {
                // Cleared in finally, so a failed reopen does not leave the flag set.
                restarting = false;
            }
        }
    }

    public void setSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    public void setPreviewOrientation(int orientation) {
        this.orientation = orientation;
        if (camera != null) {
            camera.setDisplayOrientation(orientation);
        }
    }

    public synchronized Camera openCamera() {
        // When the camera is already open, nothing is reconfigured and the open camera is
        // returned; EncoderController.start relies on this to borrow it.
        if (camera == null) {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(encoderWidth, encoderHeight);
            // A focus mode saved by setFocusMode is applied only if the camera lists it as
            // supported.
            String focus = preferences != null ? preferences.getString("focusMode", null) : null;
            if (focus != null && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(focus)) {
                parameters.setFocusMode(focus);
            }
            camera.setParameters(parameters);
            // The size is read back after setParameters, so motion detection gets the size
            // actually in use.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size != null ? size.width : encoderWidth;
            previewHeight = size != null ? size.height : encoderHeight;
            camera.setDisplayOrientation(orientation);
            try {
                // The preview needs a surface before it can run and deliver frames, so an
                // offscreen texture is given.
                camera.setPreviewTexture(new SurfaceTexture(10));
            } catch (Throwable exception) {
                exception.toString();
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
            // Opening makes this the active stream, and the listener hears that the surface
            // started (false means not stopping).
            activeStream = this;
            if (videoListener != null) {
                videoListener.onSurfaceStateChanged(false);
            }
        }
        return camera;
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (videoListener != null) {
                videoListener.onSurfaceStateChanged(true);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Nothing happens for a null frame, and lastFrame keeps the previous one.
        if (data == null) {
            return;
        }
        lastFrame = data;
        // With frameInterval 3, the counter values 0, 3 and 6 pass, so the 1st, 4th and 7th frames
        // reach the detector.
        if (frameInterval <= 1 || frameCount++ % frameInterval == 0) {
            MotionDetector.onFrame(data, previewWidth, previewHeight);
        }
        if (session != null && session.isLive()) {
            // Frames are sent with their wall-clock arrival time.
            session.sendFrame(data, System.currentTimeMillis());
        }
    }

    /**
     * The mode is saved even when the camera is closed or does not support it, so the next
     * openCamera tries it again; it is applied right away only if supported.
     */
    public synchronized void setFocusMode(String mode) {
        if (preferences != null) {
            preferences.edit().putString("focusMode", mode).commit();
        }
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(mode)) {
                parameters.setFocusMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /** 0 back camera, 1 front camera. */
    public synchronized void switchCamera(int facing) {
        boolean open = camera != null;
        closeCamera();
        cameraId = facing;
        if (open) {
            openCamera();
        }
    }

    /**
     * Only clears alertMode here; ending the file early goes through
     * EncoderController.onAlertEnded.
     */
    public void onAlertEnded() {
        alertMode = false;
    }

    @Override
    public synchronized void stop() {
        closeCamera();
        // activeStream is cleared only if it still points at this stream, so stopping an older
        // stream leaves a newer one marked active.
        if (activeStream == this) {
            activeStream = null;
        }
    }
}
