// Stand-in for the camera service's account routes (password change, camera records) and for the IP cameras on the LAN.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Account password change and the cloud record of a camera; the cameras of the accounts that carry a
 * "manufacturer" (IP cameras) also answer here as cameras on the local network: /ipcam/info lists them,
 * /ipcam/password changes a camera's own password ("cameraPassword") when the current one is given.
 */
public final class AccountApi {
    public static void register(CloudServer server) {
        server.route("/changepassword", r -> {
            JSONObject a = server.accounts.get(String.valueOf(r.param("email")));
            if (a == null || !a.getString("password").equals(r.param("password")))
                return new JSONObject().put("err", "The current password is not correct");
            String newPassword = r.param("newpass");
            if (newPassword == null || newPassword.isEmpty()) return new JSONObject().put("err", "A new password is required");
            a.put("password", newPassword);
            return new JSONObject().put("result", "ok");
        });
        server.route("/camerarecord", r -> {
            JSONObject a = r.account(server);
            if (a == null) return new JSONObject().put("err", "Session expired");
            JSONObject d = device(a, r.param("deviceId"));
            if (d == null) return new JSONObject().put("err", "Unknown camera");
            if (!d.has("apiKey")) d.put("apiKey", UUID.randomUUID().toString());
            return new JSONObject().put("result", new JSONObject().put("uid", d.getString("uid"))
                    .put("logger", d.optString("serverUrl", server.url())).put("streamname", "stream" + d.getString("deviceId"))
                    .put("wowza", "127.0.0.1").put("authenticator", server.url()).put("apiKey", d.getString("apiKey")));
        });
        server.route("/ipcam/info", r -> {
            JSONArray cameras = new JSONArray();
            for (JSONObject d : lanCameras(server))
                cameras.put(new JSONObject().put("deviceId", d.getString("deviceId")).put("manufacturer", d.getString("manufacturer"))
                        .put("model", d.optString("modelName")).put("channel", "1"));
            return cameras;
        });
        server.route("/ipcam/password", r -> {
            for (JSONObject d : lanCameras(server)) {
                if (!d.getString("deviceId").equals(r.param("deviceId"))) continue;
                if (!d.optString("cameraPassword").equals(r.param("password")))
                    return CloudServer.Reply.json(401, new JSONObject().put("err", "Unauthorized"));
                d.put("cameraPassword", r.param("newPassword"));
                return new JSONObject().put("result", "ok");
            }
            return CloudServer.Reply.json(404, new JSONObject().put("err", "No such camera"));
        });
    }

    private static JSONObject device(JSONObject account, String deviceId) throws Exception {
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++)
            if (devices.getJSONObject(i).getString("deviceId").equals(deviceId)) return devices.getJSONObject(i);
        return null;
    }

    private static List<JSONObject> lanCameras(CloudServer server) throws Exception {
        List<JSONObject> cameras = new ArrayList<>();
        for (JSONObject a : server.accounts.values()) {
            JSONArray devices = a.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).has("manufacturer")) cameras.add(devices.getJSONObject(i));
        }
        return cameras;
    }
}
