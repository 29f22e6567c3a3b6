/*
 * CameraStream whose only difference is the H.264 encoder, which EncoderController sets on the
 * MediaRecorder when it records video.
 */
package wd;

import android.media.MediaRecorder;

/** H.264 video. */
public class H264VideoStream extends CameraStream {

    public H264VideoStream(int cameraId) {
        super(cameraId);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.VideoEncoder.H264;
    }
}
