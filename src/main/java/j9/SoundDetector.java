/*
 * Reads 16-bit mono microphone audio at 8000 Hz on a background thread and turns each buffer into
 * a level. Each buffer then either raises the motion detector's alert, when the level passes
 * threshold(), or lets it end. reloadSettings reads the preferences and also starts or stops the
 * reader. start and stop hand over through readThread: a reader keeps going only while it is the
 * current value, so stop just clears it.
 */
package j9;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import eb.AppUtils;

import g9.MotionDetector;

/**
 * Sound detection: reads the microphone level and starts an alert when it passes the threshold
 * set by "SoundSensitivity" (1..100).
 */
public class SoundDetector {

    public interface Listener {
    }

    public static final int SAMPLE_RATE = 8000;

    public final SharedPreferences preferences;
    public final Listener listener;
    public Handler handler;
    public boolean enabled;
    public int sensitivity = 50;
    /** Level of the last buffer read, in dB of full scale + 90 (0 silence .. 90 loudest). */
    public volatile double level;
    public volatile Thread readThread;

    public SoundDetector(SharedPreferences preferences, Listener listener, Handler handler) {
        this.preferences = preferences;
        this.listener = listener;
        this.handler = handler;
        reloadSettings();
    }

    public void reloadSettings() {
        enabled = AppUtils.getBoolean(preferences, "enableSoundDetection");
        // Read as whatever type is stored and parsed from its text, so a saved int and a numeric
        // string both work.
        Object threshold = preferences.getAll().get("SoundSensitivity");
        try {
            sensitivity = threshold == null ? 50 : Integer.parseInt(String.valueOf(threshold));
        } catch (NumberFormatException exception) {
            sensitivity = 50;
        }
        // When enabled, the reader starts only while recording is active; start does nothing if a
        // reader is already current.
        if (!enabled) {
            stop();
        } else if (ActivityCamera.recordingActive) {
            start();
        }
    }

    /** Level above which a sound counts. */
    public double threshold() {
        // Sensitivity is clamped to 1..100, and higher values lower the bar: 50 gives 40 + 50 *
        // 0.4 = 60, 100 gives 40, and 1 gives 79.6.
        return 40 + (100 - Math.max(1, Math.min(100, sensitivity))) * 0.4;
    }

    public static double levelOf(short[] buffer, int count) {
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / count);
        // RMS as dB of full scale plus 90: an RMS of 32768 gives 90, 327.68 gives 50, and under 1
        // counts as silence, 0.
        return rms < 1 ? 0 : 20 * Math.log10(rms / 32768.0) + 90;
    }

    public synchronized void start() {
        if (!enabled || readThread != null) {
            return;
        }
        readThread = new Thread("SoundDetector") {
            @Override
            public void run() {
                // At least 3200 bytes, which is 0.2 s of 16-bit samples at 8000 Hz; the short
                // buffer holds half as many entries as bytes.
                int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5 * 2);
                AudioRecord record = null;
                try {
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                    record.startRecording();
                    short[] buffer = new short[size / 2];
                    ActivityCamera camera = listener instanceof ActivityCamera ? (ActivityCamera) listener : null;
                    // Ends once readThread no longer points to this thread, or when the listener
                    // is a camera screen that has been destroyed.
                    while (readThread == this && (camera == null || !camera.isDestroyed())) {
                        int count = record.read(buffer, 0, buffer.length);
                        if (count < 0) {
                            break;
                        }
                        level = levelOf(buffer, count);
                        if (level > threshold()) {
                            MotionDetector.triggerAlert(camera);
                        } else {
                            MotionDetector.checkAlertEnd(camera);
                        }
                        // A zero-length read waits 100 ms so the loop does not spin.
                        if (count == 0) {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception exception) {
                    exception.toString();
                } finally {
                    // The recorder is stopped and released even after an error; stop can throw
                    // IllegalStateException if recording never began.
                    if (record != null) {
                        try {
                            record.stop();
                        } catch (IllegalStateException exception) {
                            exception.toString();
                        }
                        record.release();
                    }
                }
            }
        };
        readThread.start();
    }

    public synchronized void stop() {
        // The reader notices on its next loop check, after its current read, and releases the
        // microphone then.
        readThread = null;
    }
}
