/*
 * Runnable that fixes a recording start's options when it is built and, when run, passes them in
 * the same order to manager.recorder.start. Because the fields are final, later changes to the
 * caller's settings do not affect a start that has already been created. Neither manager nor its
 * recorder is checked for null, so both must be set when run is called.
 */
package vd;

import wd.CameraStream;

public class StartRecordingTask implements Runnable {

    public final StreamManager manager;
    public final String directory;
    public final CameraStream.RecordingCallback callback;
    public final boolean onMotion, stillsOnly, muteAudio;
    public final String quality, resolution;

    public StartRecordingTask(StreamManager manager, String directory, CameraStream.RecordingCallback callback,
                              boolean onMotion, boolean stillsOnly, boolean muteAudio, String quality, String resolution) {
        this.manager = manager;
        this.directory = directory;
        this.callback = callback;
        this.onMotion = onMotion;
        this.stillsOnly = stillsOnly;
        this.muteAudio = muteAudio;
        this.quality = quality;
        this.resolution = resolution;
    }

    @Override
    public void run() {
        manager.recorder.start(directory, callback, onMotion, stillsOnly, muteAudio, quality, resolution);
    }
}
