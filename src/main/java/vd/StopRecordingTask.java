/*
 * Finishes the current MP4 segment and ends segment rotation, while the live stream and the camera
 * keep running.
 */
package vd;

public class StopRecordingTask implements Runnable {

    public final StreamManager manager;

    public StopRecordingTask(StreamManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.recorder.stop();
    }
}
