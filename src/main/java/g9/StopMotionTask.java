/*
 * Empties the static running slot only when it holds this detector, so another running detector
 * stays in place; then resets this processor.
 */
package g9;

public class StopMotionTask implements Runnable {

    public final MotionDetector detector;

    public StopMotionTask(MotionDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        if (MotionDetector.running == detector) {
            MotionDetector.running = null;
        }
        detector.processor.reset();
    }
}
