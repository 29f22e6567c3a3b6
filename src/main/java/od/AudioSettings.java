/*
 * Sampling rate in Hz and bit rate in bits per second, as AudioStream.configure passes them to
 * MediaRecorder.
 */
package od;

public class AudioSettings {

    public int samplingRate, bitRate;

    public AudioSettings(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
