/*
 * Ends the live stream when a session exists, leaving file recording and the camera as they are.
 */
package vd;

public class StopStreamTask implements Runnable {

    public final StreamManager manager;

    public StopStreamTask(StreamManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.config.session != null) {
            manager.config.session.stopLive();
        }
    }
}
