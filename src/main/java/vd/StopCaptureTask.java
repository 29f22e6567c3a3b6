/*
 * Stops the whole capture on the manager thread, in a fixed order. First the file recorder, so the
 * current segment's encoder is stopped and its camera reconnected. Then the live stream, then the
 * session's video stream, which closes the camera.
 */
package vd;

import nd.StreamSession;

public class StopCaptureTask implements Runnable {

    public final StreamManager manager;

    public StopCaptureTask(StreamManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.recorder.stop();
        StreamSession session = manager.config.session;
        if (session != null) {
            session.stopLive();
            if (session.videoStream != null) {
                session.videoStream.stop();
            }
        }
    }
}
