/*
 * The AMR-NB encoder, set to an 8000 Hz sampling rate and 12200 bits per second.
 */
package od;

import android.media.MediaRecorder;

/** AMR-NB audio. */
public class AmrNbAudioStream extends AudioStream {

    public AmrNbAudioStream() {
        audioQuality = new AudioSettings(8000, 12200);
    }

    @Override
    public int getEncoder() {
        return MediaRecorder.AudioEncoder.AMR_NB;
    }
}
