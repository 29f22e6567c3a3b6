// Stand-in for the camera service's device routes: camera pictures and device events.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * /getthumb/{uid}/{cameraId}/{token}: the camera's latest picture, a small solid PNG whose colour tells its status.
 * /devices/events: the account's queued device events ({type, device}), each handed out once.
 */
public final class DeviceApi {
    public static void register(CloudServer server) {
        server.route("/getthumb/*", r -> {
            String[] parts = r.path.split("/");
            JSONObject a = parts.length == 5 ? server.accountForToken(parts[4]) : null;
            JSONObject d = a == null ? null : device(a, "cameraId", parts[3]);
            if (d == null) return CloudServer.Reply.error(404, "Unknown camera");
            int status = d.optInt("status");
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Color colour = status == 4 ? new Color(0x2E7D32) : status == 3 ? new Color(0xF9A825) : new Color(0x616161);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colour.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new CloudServer.Reply(200, "image/png", png.toByteArray());
        });
        server.route("/devices/events", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (a) {
                JSONArray events = a.optJSONArray("events");
                a.put("events", new JSONArray());
                return events == null ? new JSONArray() : events;
            }
        });
    }

    /** Queues a device event for the account: removed, updated, connected, disconnected, devicesChanged, hdmiOutput, hdmiError. */
    public static JSONObject event(JSONObject account, String type, JSONObject device) throws Exception {
        JSONObject event = new JSONObject().put("type", type).put("device", device);
        synchronized (account) {
            if (account.optJSONArray("events") == null) account.put("events", new JSONArray());
            account.getJSONArray("events").put(event);
        }
        return event;
    }

    static JSONObject device(JSONObject account, String key, String value) throws Exception {
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString(key).equals(value)) return devices.getJSONObject(i);
        }
        return null;
    }
}
