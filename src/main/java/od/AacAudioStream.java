/*
 * The AAC encoder, with the default audio quality inherited from AudioStream.
 */
package od;

import android.content.SharedPreferences;
import android.media.MediaRecorder;

/** AAC audio. */
public class AacAudioStream extends AudioStream {

    public SharedPreferences preferences;

    @Override
    public int getEncoder() {
        return MediaRecorder.AudioEncoder.AAC;
    }
}
