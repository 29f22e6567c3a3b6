/*
 * Switches the session's camera on the manager thread. It stops the file recording, reopens the
 * camera with the new facing, and then tells the manager's listener. CameraStream.switching stays
 * true only for the stop and switch and is cleared in finally. If the switch throws, the listener
 * is not called.
 */
package vd;

import nd.StreamSession;
import wd.CameraStream;

public class SwitchCameraTask implements Runnable {

    public final StreamManager manager;
    public final int facing;

    public SwitchCameraTask(StreamManager manager, int facing) {
        this.manager = manager;
        this.facing = facing;
    }

    @Override
    public void run() {
        StreamSession session = manager.config.session;
        if (session == null || session.videoStream == null) {
            return;
        }
        // the file in progress is closed; the listener starts the next one on the new camera
        CameraStream.switching = true;
        try {
            manager.recorder.stop();
            session.videoStream.switchCamera(facing);
        } finally {
            CameraStream.switching = false;
        }
        if (manager.listener != null) {
            manager.listener.onStreamRestarted();
        }
    }
}
