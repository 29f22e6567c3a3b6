// Stand-in for the account server's device install routes (the cloud-device wizard): device records and pairing.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * /install/device?cloudId&token: the device's cloud link ({thingName, clientId, name, accessKey, secretKey,
 * sessionToken}); 404 for an ID that is no device's, 409 when another account has it.
 * /install/pair?cloudId&token: adds the device to the account's cameras (and its cloud ID to the account's
 * cloudIds) once; {devices: [names]}.
 */
public final class DeviceInstallApi {
    private DeviceInstallApi() {
    }

    public static void register(CloudServer server) {
        server.route("/install/device", r -> {
            Object refused = check(server, r);
            if (refused != null) return refused;
            String cloudId = r.param("cloudId");
            JSONObject a = r.account(server);
            return new JSONObject().put("thingName", "device-" + cloudId).put("clientId", "app-" + a.getString("uid") + "-" + cloudId)
                    .put("name", name(cloudId)).put("accessKey", "ASIA" + cloudId).put("secretKey", UUID.randomUUID().toString())
                    .put("sessionToken", UUID.randomUUID().toString());
        });
        server.route("/install/pair", r -> {
            Object refused = check(server, r);
            if (refused != null) return refused;
            String cloudId = r.param("cloudId");
            JSONObject a = r.account(server);
            synchronized (a) {
                if (!has(a, cloudId)) {
                    a.getJSONArray("cloudIds").put(cloudId);
                    server.addDevice(a, name(cloudId)).put("cloudId", cloudId).put("modelName", "Cloud camera");
                }
            }
            return new JSONObject().put("devices", new JSONArray().put(name(cloudId)));
        });
    }

    /** 401 without a session, 404 for an ID that is no device's, 409 for another account's device; else null. */
    private static Object check(CloudServer server, CloudServer.Request r) throws Exception {
        JSONObject a = r.account(server);
        if (a == null) return CloudServer.Reply.error(401, "Session expired");
        String cloudId = r.param("cloudId");
        if (cloudId == null || !cloudId.matches("[A-Za-z0-9]{6,16}")) return CloudServer.Reply.error(404, "No device has this cloud ID");
        for (JSONObject other : server.accounts.values()) {
            if (other != a && has(other, cloudId)) return CloudServer.Reply.error(409, "The device belongs to another account");
        }
        return null;
    }

    private static boolean has(JSONObject account, String cloudId) {
        JSONArray ids = account.optJSONArray("cloudIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (cloudId.equalsIgnoreCase(ids.optString(i))) return true;
        }
        return false;
    }

    private static String name(String cloudId) {
        return "Camera " + cloudId.toUpperCase();
    }
}
