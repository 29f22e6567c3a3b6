/*
 * Reapplies the preview rotation of the session's camera after a configuration change, reading the
 * orientation from the StreamOptions context. Nothing happens without a session, a video stream or
 * a context.
 */
package vd;

import android.content.Context;
import android.content.res.Configuration;

import nd.StreamOptions;
import nd.StreamSession;

public class UpdateOrientationTask implements Runnable {

    public final StreamManager manager;

    public UpdateOrientationTask(StreamManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        StreamSession session = manager.config.session;
        Context context = StreamOptions.getInstance().context;
        if (session != null && session.videoStream != null && context != null) {
            // as the session is built: 0 in landscape, 90 in portrait
            boolean landscape = context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // setPreviewOrientation stores the value even while the camera is closed, so the next
            // openCamera and the encoder's orientation hint use it.
            session.videoStream.setPreviewOrientation(landscape ? 0 : 90);
        }
    }
}
