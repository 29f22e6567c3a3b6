/*
 * Runnable that stops the sound detector's reader when run.
 */
package j9;

public class StopSoundTask implements Runnable {

    public final SoundDetector detector;

    public StopSoundTask(SoundDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        detector.stop();
    }
}
