/*
 * Runnable that, when run, replaces the mask of the detector's processor with the given grid; the
 * array itself is stored, not copied.
 */
package g9;

public class SetMaskTask implements Runnable {

    public final MotionDetector detector;
    public final boolean[][] mask;

    public SetMaskTask(MotionDetector detector, boolean[][] mask) {
        this.detector = detector;
        this.mask = mask;
    }

    @Override
    public void run() {
        detector.processor.mask = mask;
    }
}
