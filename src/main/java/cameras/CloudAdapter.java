/*
 * A camera record whose equality rules decide duplicates: equals and hashCode use the deviceId
 * when this object has a non-empty one, and otherwise the IP address and channel. fromJson builds
 * one from a scan reply. The scan screen's contains check relies on equals, so a camera named by
 * several replies is listed once.
 */
package cameras;

import org.json.JSONObject;

import ipcamera.CameraPasswordChanger;

/**
 * A camera found on the local network, with the cloud record it is bound to.
 */
public class CloudAdapter
{
    public boolean selected;
    public String manufacturer, model, label, deviceId, channel, ipAddress, password;
    public String uid, accountId, logger, streamName, wowza, authenticator, apiKey;
    // A cloud adapter found on the LAN (or a camera behind one): its names, addresses, properties and reported JSON.
    public String cloudId, hostname, ipv6Address, serial;
    public java.util.Map<String, Object> properties = new java.util.HashMap<>();
    public JSONObject details;

    public interface ResultListener
    {
        void onResult(JSONObject result);
    }

    public static CloudAdapter fromJson(JSONObject json, String ipAddress)
    {
        CloudAdapter camera = new CloudAdapter();
        camera.manufacturer = json.optString("manufacturer");
        camera.model = json.optString("model");
        camera.deviceId = json.optString("deviceId");
        // A missing channel reads as "1", so two cameras without a deviceId at one address are
        // equal only when their channel strings match.
        camera.channel = json.optString("channel", "1");
        camera.ipAddress = ipAddress;
        // Built last so that the label is made from the fields set above.
        camera.label = CameraPasswordChanger.buildLabel(camera);
        return camera;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof CloudAdapter)) return false;
        CloudAdapter camera = (CloudAdapter) other;
        if (deviceId != null && !deviceId.isEmpty()) return deviceId.equals(camera.deviceId);
        // String.valueOf turns a null field into "null", so two nulls compare equal instead of
        // throwing.
        return String.valueOf(ipAddress).equals(camera.ipAddress) && String.valueOf(channel).equals(camera.channel);
    }

    @Override
    public int hashCode()
    {
        return deviceId != null && !deviceId.isEmpty() ? deviceId.hashCode() : (ipAddress + "/" + channel).hashCode();
    }
}
