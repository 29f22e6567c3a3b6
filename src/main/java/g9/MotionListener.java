/*
 * Receives the motion score and both thresholds when motion starts an alert.
 */
package g9;

public interface MotionListener {
    void onMotionSample(long currentElapsedTime, long rawLuma, long decimalLuma,
                        float immediateChangeThreshold, float historicalChangeThreshold);
}
