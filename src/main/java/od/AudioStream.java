/*
 * Audio side of a session: each subclass names its encoder, and configure applies it with the
 * quality settings to a MediaRecorder.
 */
package od;

import android.media.MediaRecorder;

import nd.MediaStream;

/**
 * Audio part of a session: sets up the microphone side of the file recorder.
 */
public abstract class AudioStream extends MediaStream {

    public AudioSettings audioQuality = new AudioSettings(8000, 32000);

    /** Audio encoder constant of MediaRecorder.AudioEncoder. */
    public abstract int getEncoder();

    /**
     * MediaRecorder takes setAudioEncoder only after setOutputFormat, so callers must call this
     * after the output format is set.
     */
    public void configure(MediaRecorder recorder) {
        recorder.setAudioEncoder(getEncoder());
        recorder.setAudioSamplingRate(audioQuality.samplingRate);
        recorder.setAudioEncodingBitRate(audioQuality.bitRate);
    }
}
