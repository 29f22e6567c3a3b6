// Stand-in for the camera service's event routes: an event's labels, pictures and video, and deleting it.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Events are the cameras' "alerts" (see CameraViewApi). /alert/rekog?uid&alertid&token → {alertid, labels: [{name,
 * confidence}]} (the event's labels, the first the surest) · /getalertthumb/{uid}/{alertId} and
 * /getstill/{uid}/{startSec}/{token} → small solid PNGs · /alert/video?uid&alertid&startt&endt&rom&token → {url} of
 * the event's MP4 · /alert/video.mp4?uid&alertid&token (or x-token) → the MP4 (as long as the event) ·
 * /alert/delete?uid&alertid&token → {result: "ok"}, the event is gone. /editclip is ClipApi's.
 */
public final class EventApi {
    public static void register(CloudServer server) {
        server.route("/alert/rekog", r -> {
            JSONObject e = event(server, r.account(server), r.param("alertid"));
            if (e == null) return CloudServer.Reply.error(404, "Unknown event");
            JSONArray names = e.optJSONArray("labels"), labels = new JSONArray();
            for (int i = 0; names != null && i < names.length(); i++) {
                labels.put(new JSONObject().put("name", names.getString(i)).put("confidence", 95.0 - 10 * i));
            }
            return new JSONObject().put("alertid", e.getLong("alertId")).put("labels", labels);
        });
        server.route("/getalertthumb/*", r -> {
            String[] parts = r.path.split("/");
            JSONObject a = parts.length == 4 ? account(server, parts[2]) : null;
            if (a == null || event(server, a, parts[3]) == null) return CloudServer.Reply.error(404, "Unknown event");
            return new CloudServer.Reply(200, "image/png", png(0xF39200));
        });
        server.route("/getstill/*", r -> {
            String[] parts = r.path.split("/");
            JSONObject a = parts.length == 5 ? server.accountForToken(parts[4]) : null;
            if (a == null || !a.getString("uid").equals(parts[2])) return CloudServer.Reply.error(401, "Session expired");
            return new CloudServer.Reply(200, "image/png", png(0x1E88E5));
        });
        server.route("/alert/video", r -> {
            JSONObject a = r.account(server);
            JSONObject e = event(server, a, r.param("alertid"));
            if (e == null) return CloudServer.Reply.error(404, "Unknown event");
            return new JSONObject().put("url", server.url() + "/alert/video.mp4?uid=" + a.getString("uid") + "&alertid="
                    + e.getLong("alertId") + "&token=" + a.getString("token"));
        });
        server.route("/alert/video.mp4", r -> {
            JSONObject e = event(server, r.account(server), r.param("alertid"));
            if (e == null) return CloudServer.Reply.error(404, "Unknown event");
            int seconds = (int) Math.max(1, (e.getLong("endTime") - e.getLong("startTime")) / 1000);
            return new CloudServer.Reply(200, "video/mp4", ClipApi.mp4(seconds));
        });
        server.route("/alert/delete", r -> {
            JSONObject a = r.account(server);
            if (event(server, a, r.param("alertid")) == null) return CloudServer.Reply.error(404, "Unknown event");
            synchronized (a) {
                JSONArray devices = a.getJSONArray("devices");
                for (int k = 0; k < devices.length(); k++) {
                    JSONArray all = devices.getJSONObject(k).optJSONArray("alerts");
                    for (int i = all == null ? -1 : all.length() - 1; i >= 0; i--) {
                        if (String.valueOf(all.getJSONObject(i).getLong("alertId")).equals(r.param("alertid"))) all.remove(i);
                    }
                }
            }
            return new JSONObject().put("result", "ok");
        });
    }

    /** The event of the account's cameras with this alert id; null if none (or no account). */
    public static JSONObject event(CloudServer server, JSONObject account, String alertId) throws Exception {
        if (account == null || alertId == null) return null;
        JSONArray devices = account.getJSONArray("devices");
        for (int k = 0; k < devices.length(); k++) {
            JSONArray all = devices.getJSONObject(k).optJSONArray("alerts");
            for (int i = 0; all != null && i < all.length(); i++) {
                if (String.valueOf(all.getJSONObject(i).getLong("alertId")).equals(alertId)) return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject account(CloudServer server, String uid) {
        for (JSONObject a : server.accounts.values()) if (uid.equals(a.optString("uid"))) return a;
        return null;
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
