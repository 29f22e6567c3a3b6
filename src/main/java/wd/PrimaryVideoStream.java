package wd;

import android.media.MediaRecorder;

/** H.264 video. */
public class PrimaryVideoStream extends CameraStream {

    public PrimaryVideoStream(int cameraId) {
        super(cameraId);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.VideoEncoder.H264;
    }
}
