/*
 * Writes one MP4 at a time with a MediaRecorder. start borrows the video stream's open camera and
 * unlocks it for the recorder. It then sets sources, format, encoders and output in the order
 * MediaRecorder requires and starts writing. stop finishes the file, releases the recorder and
 * reconnects the camera so preview use can go on. closeRequested is what Recorder polls to cut a
 * segment before its full length.
 */
package wd;

import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.File;

import nd.StreamSession;

/**
 * Writes the session's audio and video into one MP4 file at a time.
 */
public class EncoderController {

    public MediaRecorder mediaRecorder;
    public File file;
    public Camera camera;
    /** Set when an alert ends, so the file holding it is closed without waiting for its full length. */
    public volatile boolean closeRequested;

    /** "Level2".."Level8" to {frames per second, bits per second}. */
    public static int[] parseQuality(String quality) {
        // "Level3" gives level 3, that is {15, 200000}, and "Level2" gives {10, 100000}. Text that
        // does not parse, or null, keeps level 5, {15, 600000}. Levels are clamped to 1..8, so
        // "Level12" gives 2000000 bits per second.
        int[] bitrates = {64000, 100000, 200000, 400000, 600000, 800000, 1200000, 2000000};
        int level = 5;
        try {
            level = Integer.parseInt(quality.replace("Level", "").trim());
        } catch (Exception exception) {
            exception.toString();
        }
        level = Math.max(1, Math.min(8, level));
        return new int[]{level <= 2 ? 10 : 15, bitrates[level - 1]};
    }

    public synchronized void start(StreamSession session, File file, boolean video, boolean audio, String quality)
            throws Exception {
        this.file = file;
        // Reset at every start, so a request left from the previous segment does not cut the new
        // one at once.
        closeRequested = false;
        MediaRecorder recorder = new MediaRecorder();
        CameraStream videoStream = session.videoStream;
        if (video) {
            Camera camera = videoStream.openCamera();
            // Unlocking hands the camera to MediaRecorder; the camera is kept so stop can
            // reconnect it.
            camera.unlock();
            this.camera = camera;
            recorder.setCamera(camera);
        }
        // Sources must be set before the output format, and encoders and size after it; audio and
        // video settings are each skipped when not requested.
        if (audio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        if (video) {
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        }
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audio && session.audioStream != null) {
            session.audioStream.configure(recorder);
        }
        if (video) {
            int[] rate = parseQuality(quality);
            recorder.setVideoEncoder(videoStream.getEncoder());
            recorder.setVideoSize(videoStream.encoderWidth, videoStream.encoderHeight);
            recorder.setVideoFrameRate(rate[0]);
            recorder.setVideoEncodingBitRate(rate[1]);
            recorder.setOrientationHint(videoStream.orientation);
        }
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        // Assigned only after start succeeds, so a throwing prepare or start leaves isRecording
        // false.
        mediaRecorder = recorder;
    }

    public synchronized void stop() {
        MediaRecorder recorder = mediaRecorder;
        // The field is cleared first, so isRecording turns false and a second stop finds no
        // recorder.
        mediaRecorder = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException exception) {
                // nothing was written
                exception.toString();
            }
            recorder.release();
        }
        if (camera != null) {
            try {
                // Reconnecting takes the camera back from MediaRecorder for this process.
                camera.reconnect();
            } catch (Exception exception) {
                exception.toString();
            }
            camera = null;
        }
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void onAlertEnded() {
        closeRequested = true;
    }

    public void release() {
        stop();
    }
}
