// Stand-in for a cloud adapter on this machine's LAN (its properties, its cameras, reboot) and the cloud's adapter records.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The adapter's LAN endpoint (on the server's own address): GET /ca/properties → {hostname, model, serial, ipv4,
 * ipv6, properties{cloud_id_salt, cloud_id_sha256 (hex SHA-256 of salt + cloud ID), status, timestamp}} (503 while it
 * reboots) · GET /ca/cameras → the recorder channels and cameras it sees [{hostname, channel, manufacturer, model,
 * serial, ipv4, ipv6}] · POST /ca/reboot → status "rebooting", back "online" a second later.
 * GET /install: the core install page, plus the link to /install/cloudadapter (the app opens its wizard for it).
 * The cloud: /cloudadapter (token=) GET → the account's adapter records; POST {cloudId, hostname, cameras[]} records
 * the adapter for the account (its cloud ID joins the account's cloudIds) and a camera record (device) per camera;
 * 404 for a cloud ID no adapter has. The wizard's steps arrive as "ca_setup" messages (core /message).
 */
public final class InstallApi {
    /** The cloud ID printed on the stand-in adapter. */
    public static final String CLOUD_ID = "CA7F3K9Q2M";

    private InstallApi() {
    }

    public static void register(final CloudServer server) {
        final JSONObject adapter;
        final JSONArray cameras = new JSONArray();
        try {
            String salt = UUID.randomUUID().toString().substring(0, 8);
            adapter = new JSONObject().put("hostname", "cloudadapter-" + CLOUD_ID.toLowerCase()).put("model", "CA-100")
                    .put("serial", "CA100-" + CLOUD_ID).put("ipv4", "127.0.0.1").put("ipv6", "::1")
                    .put("properties", new JSONObject().put("cloud_id_salt", salt).put("cloud_id_sha256", sha256(salt + CLOUD_ID))
                            .put("status", "online").put("timestamp", System.currentTimeMillis() / 1000));
            for (int channel = 1; channel <= 2; channel++) {
                cameras.put(new JSONObject().put("hostname", "nvr-office").put("channel", String.valueOf(channel))
                        .put("manufacturer", "hikvision").put("model", "DS-7604NI").put("serial", "NVR0042")
                        .put("ipv4", "192.0.2.20").put("ipv6", "fe80::20"));
            }
            cameras.put(new JSONObject().put("hostname", "axis-yard").put("channel", "1").put("manufacturer", "axis")
                    .put("model", "M1065-L").put("serial", "AX0007").put("ipv4", "192.0.2.31").put("ipv6", "fe80::31"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final JSONObject properties = adapter.optJSONObject("properties");

        // The core install page, with the link the app's web screen opens its cloud adapter wizard for.
        server.route("/install", r -> new CloudServer.Reply(200, "text/html; charset=utf-8", ("<html><head><title>Install a camera"
                + "</title></head><body><h1>Install a camera</h1><p>Open the app on the phone to use as a camera and log in with this"
                + " account.</p><p><a href='/install/cloudadapter'>Install a cloud adapter</a></p></body></html>").getBytes(StandardCharsets.UTF_8)));
        server.route("/ca/properties", r -> {
            synchronized (adapter) {
                if ("rebooting".equals(properties.getString("status"))) return CloudServer.Reply.error(503, "rebooting");
                return new JSONObject(adapter.toString());
            }
        });
        server.route("/ca/cameras", r -> cameras);
        server.route("/ca/reboot", r -> {
            synchronized (adapter) {
                properties.put("status", "rebooting").put("timestamp", System.currentTimeMillis() / 1000);
            }
            Thread restart = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    synchronized (adapter) {
                        properties.put("status", "online").put("timestamp", System.currentTimeMillis() / 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            restart.setDaemon(true);
            restart.start();
            return new JSONObject().put("result", "rebooting");
        });
        server.route("/cloudadapter", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (a) {
                if (!a.has("cloudAdapters")) a.put("cloudAdapters", new JSONArray());
                if (!"POST".equals(r.method)) return new JSONObject().put("cloudAdapters", a.getJSONArray("cloudAdapters"));
                JSONObject record = new JSONObject(r.body);
                if (!CLOUD_ID.equals(record.optString("cloudId"))) return CloudServer.Reply.error(404, "Unknown cloud adapter");
                a.getJSONArray("cloudAdapters").put(record);
                JSONArray cloudIds = a.getJSONArray("cloudIds");
                boolean listed = false;
                for (int i = 0; i < cloudIds.length(); i++) listed |= CLOUD_ID.equals(cloudIds.optString(i));
                if (!listed) cloudIds.put(CLOUD_ID);
                JSONArray chosen = record.optJSONArray("cameras");
                for (int i = 0; chosen != null && i < chosen.length(); i++) {
                    JSONObject camera = chosen.getJSONObject(i);
                    server.addDevice(a, camera.optString("hostname") + " " + camera.optString("channel"))
                            .put("modelName", camera.optString("model")).put("connectionType", "cloudadapter")
                            .put("cloudId", CLOUD_ID);
                }
                return new JSONObject().put("result", record);
            }
        });
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
