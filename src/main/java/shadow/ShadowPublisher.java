/*
 * Holds one shadow object and the last desired state sent. update stores the state as pending and
 * wraps it in a state.desired document. accepted applies an incoming accepted payload to the
 * shadow and clears pending only for update responses.
 */
package shadow;

import com.pelvilor.manythingviewer.Classes.iot.model.AwsIotShadow;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds a thing's shadow topics and update documents, and keeps the document the device accepted. */
public class ShadowPublisher<T extends AwsIotShadow> {
    public final T shadow;
    /** The desired state sent and not yet accepted (null when none). */
    public JSONObject pending;

    public ShadowPublisher(T shadow) {
        this.shadow = shadow;
    }

    public static String topic(String thingName, String name) {
        // For example, thing cam1 and name update give $aws/things/cam1/shadow/update.
        return "$aws/things/" + thingName + "/shadow/" + name;
    }

    /** The update document that asks the device for this desired state. */
    public String update(JSONObject desired) {
        // Set before the document is built, so pending changes even if building then fails.
        pending = desired;
        try {
            return new JSONObject().put("state", new JSONObject().put("desired", desired)).toString();
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** An accepted document arrived: it becomes the shadow; an accepted update ends the pending one. */
    public T accepted(byte[] payload, boolean update) throws JSONException {
        // The payload is decoded as UTF-8 JSON. Malformed input throws JSONException before the
        // shadow or pending changes.
        shadow.apply(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
        // When update is false, the shadow is refreshed but an outstanding desired state stays
        // pending.
        if (update) pending = null;
        return shadow;
    }
}
