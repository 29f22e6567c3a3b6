/*
 * Runnable that, when run, stores the given sensitivity in the detector's motion processor, with
 * no range check here.
 */
package g9;

public class SetSensitivityTask implements Runnable {

    public final MotionDetector detector;
    public final int sensitivity;

    public SetSensitivityTask(MotionDetector detector, int sensitivity) {
        this.detector = detector;
        this.sensitivity = sensitivity;
    }

    @Override
    public void run() {
        detector.processor.sensitivity = sensitivity;
    }
}
