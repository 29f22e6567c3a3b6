/*
 * Runnable that starts the sound detector's reader when run.
 */
package j9;

public class StartSoundTask implements Runnable {

    public final SoundDetector detector;

    public StartSoundTask(SoundDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        detector.start();
    }
}
