package wd;

import android.media.MediaRecorder;

/** H.263 video. */
public class AlternateVideoStream extends CameraStream {

    public AlternateVideoStream(int cameraId) {
        super(cameraId);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.VideoEncoder.H263;
    }
}
