/*
 * Resets the detector's processor first, then makes this detector the one held in the static
 * running slot.
 */
package g9;

public class StartMotionTask implements Runnable {

    public final MotionDetector detector;

    public StartMotionTask(MotionDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        detector.processor.reset();
        MotionDetector.running = detector;
    }
}
