// Stand-in for the AWS IoT MQTT connection in tests (Robolectric shadow of AWSIotMqttManager): plays the devices' shadows on this machine.
package cloud;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's MQTT connection reaches no broker on this machine (its endpoint must name an AWS region, its
 * ports are fixed), so tests put this shadow in its place. The endpoint must be this machine. Each
 * thing's document: update → update/accepted (+ update/delta while desired differs from reported),
 * get → get/accepted.
 */
@Implements(AWSIotMqttManager.class)
public class IotDeviceShadow {
    /** The things' shadow documents ({state: {desired, reported}, version}) by thing name. */
    public static final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    /** The open connections. */
    public static final Set<IotDeviceShadow> connections = ConcurrentHashMap.newKeySet();
    /** Every connect made, in order. */
    public static final java.util.List<String> connects = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public String clientId, endpoint;
    private AWSIotMqttClientStatusCallback callback;
    private final Map<String, AWSIotMqttNewMessageCallback> subscriptions = new ConcurrentHashMap<>();

    @Implementation
    protected void __constructor__(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /**
     * The flag is ignored: the SDK's manager reconnects by itself when auto-reconnect is on, but
     * this stub never does, so after ConnectionLost a test must connect again.
     */
    @Implementation
    protected void setAutoReconnect(boolean autoReconnect) {
    }

    @Implementation
    protected void connect(AWSCredentialsProvider credentials, AWSIotMqttClientStatusCallback statusCallback) {
        callback = statusCallback;
        connects.add(clientId);
        new Thread(() -> {
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connecting, null);
            try {
                if (credentials.getCredentials().getAWSAccessKeyId().isEmpty() || !InetAddress.getByName(endpoint).isLoopbackAddress())
                    throw new IOException("no broker at " + endpoint);
            } catch (IOException e) {
                statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, e);
                return;
            }
            connections.add(this);
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connected, null);
        }, "IotDeviceShadow").start();
    }

    /**
     * Topics are matched exactly and QoS is ignored, unlike the SDK's MQTT subscriptions: a filter
     * with the + or # wildcard receives nothing here.
     */
    @Implementation
    protected void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback messageCallback) {
        subscriptions.put(topic, messageCallback);
    }

    @Implementation
    protected boolean disconnect() {
        subscriptions.clear();
        return connections.remove(this);
    }

    @Implementation
    protected void publishString(String message, String topic, AWSIotMqttQos qos) throws Exception {
        if (!connections.contains(this)) return;
        String[] parts = topic.split("/");
        String thing = parts[2];
        JSONObject doc = documents.computeIfAbsent(thing, t -> new JSONObject(Map.of("state",
                new JSONObject(Map.of("desired", new JSONObject(), "reported", new JSONObject())), "version", 0)));
        synchronized (doc) {
            JSONObject state = doc.getJSONObject("state");
            if (topic.endsWith("/shadow/update")) {
                JSONObject desired = new JSONObject(message).getJSONObject("state").getJSONObject("desired");
                for (Iterator<String> keys = desired.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    state.getJSONObject("desired").put(key, desired.get(key));
                }
                int version = doc.getInt("version") + 1;
                doc.put("version", version);
                deliver(thing, "update/accepted", new JSONObject().put("state", new JSONObject().put("desired", desired)).put("version", version));
                JSONObject delta = new JSONObject();
                JSONObject reported = state.getJSONObject("reported");
                for (Iterator<String> keys = state.getJSONObject("desired").keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object want = state.getJSONObject("desired").get(key);
                    if (!String.valueOf(want).equals(String.valueOf(reported.opt(key)))) delta.put(key, want);
                }
                if (delta.length() > 0) deliver(thing, "update/delta", new JSONObject().put("state", delta).put("version", version));
            } else if (topic.endsWith("/shadow/get")) {
                // Unlike the AWS IoT shadow service, whose get/accepted also carries metadata, a
                // timestamp and the delta of desired keys that differ from reported, this answers
                // only the stored state and version.
                deliver(thing, "get/accepted", new JSONObject(doc.toString()));
            }
        }
    }

    /** Every open connection drops (as a lost network does). */
    public static void dropConnections() {
        for (IotDeviceShadow connection : connections) {
            connections.remove(connection);
            connection.callback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, new IOException("connection lost"));
        }
    }

    private static void deliver(String thing, String name, JSONObject document) {
        String topic = "$aws/things/" + thing + "/shadow/" + name;
        byte[] payload = document.toString().getBytes(StandardCharsets.UTF_8);
        for (IotDeviceShadow connection : connections) {
            AWSIotMqttNewMessageCallback subscriber = connection.subscriptions.get(topic);
            if (subscriber != null) new Thread(() -> subscriber.onMessageArrived(topic, payload), "IotDeviceShadow").start();
        }
    }
}
