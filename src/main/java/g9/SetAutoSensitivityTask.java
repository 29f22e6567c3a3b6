/*
 * Runnable that, when run, writes the given on/off flag into the automatic sensitivity switch of
 * the detector's motion processor.
 */
package g9;

public class SetAutoSensitivityTask implements Runnable {

    public final MotionDetector detector;
    public final boolean enabled;

    public SetAutoSensitivityTask(MotionDetector detector, boolean enabled) {
        this.detector = detector;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        detector.processor.autoSensitivity = enabled;
    }
}
