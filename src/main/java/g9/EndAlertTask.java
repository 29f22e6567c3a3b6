/*
 * Runnable that zeroes MotionDetector's shared activity time, so the next checkAlertEnd finds the
 * quiet spell already over.
 */
package g9;

public class EndAlertTask implements Runnable {

    public final MotionDetector detector;

    public EndAlertTask(MotionDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        // a new alert needs new motion
        MotionDetector.lastActivityTime = 0;
    }
}
