package od;

import android.media.MediaRecorder;

/** AMR-NB audio. */
public class RawAudioStream extends AudioStream {

    public RawAudioStream() {
        audioQuality = new AudioSettings(8000, 12200);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.AudioEncoder.AMR_NB;
    }
}
