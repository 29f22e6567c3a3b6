/*
 * Turns PTZ moves and stops into "ptz" messages sent through MessageClient, tracking in moving
 * whether a move is under way. The continuous flag comes from the attached view's mode.
 */
package ptz;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import ka.CameraSettings;
import messaging.MessageClient;

/**
 * Pan, tilt and zoom of one camera: "ptz" messages {action: move | stop, direction, continuous}.
 */
public class PtzPresenter {
    public final CompositeDisposable disposables;
    public final PtzApi api;
    public final CameraSettings camera;
    public final MessageClient client;
    public boolean moving;
    public PtzView view;

    public PtzPresenter(CompositeDisposable disposables, PtzApi api, CameraSettings camera, MessageClient client) {
        this.disposables = disposables;
        this.api = api;
        this.camera = camera;
        this.client = client;
    }

    public void move(String direction) {
        moving = true;
        send(new JSONObject(), "move", direction);
    }

    public void stop() {
        moving = false;
        send(new JSONObject(), "stop", null);
    }

    private void send(JSONObject info, String action, String direction) {
        try {
            // continuous is false when no view is attached. direction is added only for moves, so
            // a stop carries none.
            info.put("action", action).put("device", camera.deviceId).put("continuous", view != null && view.mode == 1);
            if (direction != null) info.put("direction", direction);
            // keep is true, so a command the server refused is queued and sent again in order
            // before the next one.
            client.send(MessageClient.MessageFactory.create("ptz", info), true);
        } catch (JSONException e) {
            e.toString();
        }
    }
}
