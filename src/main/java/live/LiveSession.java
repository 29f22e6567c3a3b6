/*
 * Tracks one live view's state and sends its start and stop through LiveFeedController.
 */
package live;

import ka.CameraSettings;

/**
 * One viewing of a camera's live feed: 0 idle, 1 starting, 2 playing.
 */
public class LiveSession {
    public final LiveFeedController controller;
    public final CameraSettings camera;
    public final String mode;
    public int state;

    public LiveSession(LiveFeedController controller, CameraSettings camera, boolean stills, boolean stream) {
        this.controller = controller;
        this.camera = camera;
        // Stills with stream gives audio_stills, stills alone gives stills, and no stills gives
        // stream whatever the stream flag is.
        this.mode = stills ? (stream ? "audio_stills" : "stills") : "stream";
    }

    public void start() {
        state = 1;
        controller.send(camera, "start", mode);
        // The state becomes 2 as soon as the message is sent; no reply is awaited.
        state = 2;
    }

    public int getState() {
        return state;
    }

    public boolean isIdle() {
        return state == 0;
    }

    public void stop() {
        // stop() on an idle session sends nothing, so release() can be called repeatedly.
        if (state == 0) return;
        controller.send(camera, "stop", mode);
        state = 0;
    }

    public void release() {
        stop();
    }
}
