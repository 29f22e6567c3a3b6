/*
 * A lazily created, process-wide set of options for building a stream session; fields stay null or
 * zero until a caller sets them.
 */
package nd;

import android.content.Context;

import net.majorkernelpanic.streaming.gl.SurfaceView;

import od.AudioSettings;
import wd.CameraStream;
import wd.VideoSettings;

/**
 * Options from which a stream session is built (one shared instance).
 */
public class StreamOptions {

    private static StreamOptions instance;

    public Context context;
    public CameraStream.Callback videoListener;
    /**
     * Only timeToLive has a default, 64; the sizes, encoders, orientation and camera stay 0 until
     * assigned.
     */
    public int encoderWidth, encoderHeight, audioEncoder, videoEncoder, orientation, timeToLive = 64, camera;
    public VideoSettings videoQuality;
    public AudioSettings audioQuality;
    public SurfaceView surfaceView;
    public StreamSession.Listener listener;
    public String origin, destination;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized StreamOptions getInstance() {
        if (instance == null) {
            instance = new StreamOptions();
        }
        return instance;
    }
}
