/*
 * CameraStream whose only difference is the H.263 encoder, which EncoderController sets on the
 * MediaRecorder when it records video.
 */
package wd;

import android.media.MediaRecorder;

/** H.263 video. */
public class H263VideoStream extends CameraStream {

    public H263VideoStream(int cameraId) {
        super(cameraId);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.VideoEncoder.H263;
    }
}
