/*
 * Keeps a sliding window of movement samples: the newest ten sit in immediateSamples, and each
 * sample pushed out of that list moves into pastSamples, which keeps up to 300. Adding and
 * averaging share the object's lock, so calls from different threads see consistent lists.
 */
package v8;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame-to-frame change of the picture: the latest samples, and the older ones behind them.
 */
public class MovementTracker {

    public static final int IMMEDIATE = 10, PAST = 300;

    public List<Double> immediateSamples = new ArrayList<>();
    public List<Double> pastSamples = new ArrayList<>();

    public synchronized void add(double sample) {
        immediateSamples.add(sample);
        if (immediateSamples.size() > IMMEDIATE) {
            pastSamples.add(immediateSamples.remove(0));
            if (pastSamples.size() > PAST) {
                pastSamples.remove(0);
            }
        }
    }

    public synchronized double getImmediateMovement() {
        return average(immediateSamples);
    }

    public synchronized double getPastMovement() {
        return average(pastSamples);
    }

    public static double average(List<Double> samples) {
        double sum = 0;
        for (double sample : samples) {
            sum += sample;
        }
        // An empty list averages to 0 rather than dividing by zero.
        return samples.isEmpty() ? 0 : sum / samples.size();
    }
}
