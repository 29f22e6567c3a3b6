/*
 * Runnable that applies a focus mode to the current session's video stream; it does nothing when
 * there is no session or no video stream.
 */
package vd;

import nd.StreamSession;

public class SetFocusModeTask implements Runnable {

    public final StreamManager manager;
    public final String mode;

    public SetFocusModeTask(StreamManager manager, String mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void run() {
        StreamSession session = manager.config.session;
        if (session != null && session.videoStream != null) {
            session.videoStream.setFocusMode(mode);
        }
    }
}
