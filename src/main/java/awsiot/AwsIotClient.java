/*
 * Keeps one MQTT connection to a device shadow and routes its traffic through the publisher, which
 * builds outgoing update documents and parses accepted ones. connect must run first, because it
 * sets caLink and mqttManager, which the status and update paths use. Automatic reconnect is off,
 * so after a lost connection either the status callback reconnects or the listener hears of the
 * failure. Accepted updates reach the listener; a fetched document is only passed to the
 * publisher.
 */
package awsiot;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.pelvilor.manythingviewer.Classes.iot.model.AwsIotShadow;
import com.pelvilor.manythingviewer.Classes.iot.model.CaLink;

import org.json.JSONObject;

import shadow.ShadowPublisher;

/**
 * The MQTT connection to a device's shadow (AWS IoT). On each connect it subscribes to the shadow's
 * answers, asks for the document and sends the desired state not yet accepted.
 */
public class AwsIotClient<T extends AwsIotShadow> implements AWSIotMqttClientStatusCallback, AWSIotMqttNewMessageCallback {

    public interface Listener {
        void onShadowAccepted(AwsIotShadow shadow);
        void onConnectFailed();
    }

    public final ShadowPublisher<T> publisher;
    /** Hears every connection status (the install screen: it clears open and reconnects a lost connection). */
    public AWSIotMqttClientStatusCallback statusCallback;
    public Listener listener;
    /**
     * True from the Connected status until a loss or a disconnect; update publishes only while it
     * is true.
     */
    public boolean open;
    public AWSIotMqttManager mqttManager;
    public CaLink caLink;

    public AwsIotClient(ShadowPublisher<T> publisher) {
        this.publisher = publisher;
    }

    public void connect(CaLink link) {
        caLink = link;
        try {
            mqttManager = new AWSIotMqttManager(link.clientId, link.endpoint);
            // Reconnecting is left to statusCallback or to the listener, so a loss is reported
            // instead of retried by the SDK.
            mqttManager.setAutoReconnect(false);
            // This client receives every status change and counts as connected only once Connected
            // arrives.
            mqttManager.connect(link, this);
        } catch (RuntimeException e) {
            // An endpoint the SDK cannot use (it must name its region) or no connection at all.
            if (listener != null) listener.onConnectFailed();
        }
    }

    /** Asks the device for this desired state (sent now when connected, else on connect). */
    public void update(JSONObject desired) {
        // The document is built even while closed; only the publish below depends on open.
        String document = publisher.update(desired);
        if (open) mqttManager.publishString(document, ShadowPublisher.topic(caLink.thingName, "update"), AWSIotMqttQos.QOS1);
    }

    public void disconnect() {
        // Cleared first so that later update calls stop publishing. mqttManager is still null if
        // connect never created one.
        open = false;
        if (mqttManager != null) mqttManager.disconnect();
    }

    @Override
    public void onStatusChanged(AWSIotMqttClientStatus status, Throwable cause) {
        if (status == AWSIotMqttClientStatus.Connected) {
            // Set before the pending update below, so that call publishes instead of only building
            // the document.
            open = true;
            String thing = caLink.thingName;
            mqttManager.subscribeToTopic(ShadowPublisher.topic(thing, "update/accepted"), AWSIotMqttQos.QOS1, this);
            mqttManager.subscribeToTopic(ShadowPublisher.topic(thing, "update/delta"), AWSIotMqttQos.QOS1, this);
            mqttManager.subscribeToTopic(ShadowPublisher.topic(thing, "get/accepted"), AWSIotMqttQos.QOS1, this);
            // An empty message on the get topic asks for the full document, which is answered on
            // get/accepted.
            mqttManager.publishString("", ShadowPublisher.topic(thing, "get"), AWSIotMqttQos.QOS1);
            if (publisher.pending != null) update(publisher.pending);
        } else if (status == AWSIotMqttClientStatus.ConnectionLost && statusCallback == null) {
            open = false;
            // No one reconnects it: the connection has failed.
            if (listener != null) listener.onConnectFailed();
        }
        // Forwarded after this client's own handling, so on Connected the subscriptions already
        // exist.
        if (statusCallback != null) statusCallback.onStatusChanged(status, cause);
    }

    @Override
    public void onMessageArrived(String topic, byte[] data) {
        try {
            if (topic.endsWith("/update/accepted")) {
                // true marks a reply to an update, and the resulting shadow goes to the listener.
                T shadow = publisher.accepted(data, true);
                if (listener != null) listener.onShadowAccepted(shadow);
            } else if (topic.endsWith("/get/accepted")) {
                // A fetched document updates the publisher's state without calling the listener.
                // Delta messages match neither suffix and change nothing here.
                publisher.accepted(data, false);
            }
        } catch (org.json.JSONException e) {
            // A malformed message is dropped, and the connection stays up.
            e.toString();
        }
    }
}
