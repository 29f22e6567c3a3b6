/*
 * Sends "live" start or stop messages for a camera through the message client.
 */
package live;

import org.json.JSONException;
import org.json.JSONObject;

import ka.CameraSettings;
import messaging.MessageClient;

/**
 * Asks the cloud to start or stop a camera's live feed for this viewer ("live" messages).
 */
public class LiveFeedController {
    public final MessageClient client;

    public LiveFeedController(MessageClient client) {
        this.client = client;
    }

    public void send(CameraSettings camera, String action, String mode) {
        try {
            // The message names the camera by deviceId and carries the action and mode, for
            // example {action: start, device: d1, mode: stream}.
            JSONObject info = new JSONObject().put("action", action).put("device", camera.deviceId).put("mode", mode);
            client.send(MessageClient.MessageFactory.create("live", info), true);
        } catch (JSONException e) {
            // A JSON error drops the message without sending it.
            e.toString();
        }
    }
}
