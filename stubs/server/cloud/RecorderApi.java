// Stand-in for the cloud's recorder API (account and camera-limit checks, sessions, status events, commands) on 127.0.0.1.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes the phone-as-camera calls. State lives in the account JSON: "recorderEvents" (every status
 * event, with its phone), "recorderCommands" (pending commands by phone id, "*" = every phone) and
 * one device per phone (deviceId = the phone's client id) holding its "sessions".
 * Camera limit: a phone is over it when its device comes after the plan's accountInfo.cameras.
 */
public final class RecorderApi {

    private RecorderApi() {
    }

    public static void register(final CloudServer server) {
        server.route("/recorder/account", r -> {
            JSONObject a = r.account(server);
            return new JSONObject().put("valid", a != null && a.getString("uid").equals(r.param("uid")));
        });
        server.route("/recorder/cameralimit", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (a) {
                JSONArray devices = a.getJSONArray("devices");
                int limit = a.getJSONObject("accountInfo").optInt("cameras");
                int index = indexOf(devices, r.param("client"));
                // a phone not yet seen would be the next camera
                if (index < 0) index = devices.length();
                return new JSONObject().put("limitReached", index >= limit)
                        .put("cameras", devices.length()).put("cameraLimit", limit);
            }
        });
        server.route("/recorder/session", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject session = new JSONObject(r.body);
            synchronized (a) {
                JSONObject device = phone(server, a, r.param("client"), session.optString("device_model", "Phone"));
                if (!device.has("sessions")) device.put("sessions", new JSONArray());
                device.getJSONArray("sessions").put(session);
                return new JSONObject().put("result", "ok").put("deviceId", device.getString("deviceId"));
            }
        });
        server.route("/recorder/status", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONArray events = new JSONObject(r.body).getJSONArray("events");
            synchronized (a) {
                if (!a.has("recorderEvents")) a.put("recorderEvents", new JSONArray());
                for (int i = 0; i < events.length(); i++) {
                    a.getJSONArray("recorderEvents").put(events.getJSONObject(i).put("client", r.param("client")));
                }
            }
            return new JSONObject().put("result", "ok").put("received", events.length());
        });
        server.route("/recorder/command", r -> {
            // from the viewer (or a test): {type, end?, settings?, setBy?, client?}
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject command = new JSONObject(r.body);
            if (!command.has("type")) return CloudServer.Reply.error(400, "type required");
            synchronized (a) {
                pending(a, command.optString("client", "*")).put(command);
            }
            return new JSONObject().put("result", "ok");
        });
        server.route("/recorder/commands", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONArray out = new JSONArray();
            synchronized (a) {
                for (String client : new String[]{"*", String.valueOf(r.param("client"))}) {
                    JSONArray commands = pending(a, client);
                    for (int i = 0; i < commands.length(); i++) out.put(commands.get(i));
                    a.getJSONObject("recorderCommands").remove(client);
                }
            }
            return new JSONObject().put("commands", out);
        });
    }

    private static JSONArray pending(JSONObject account, String client) throws Exception {
        if (!account.has("recorderCommands")) account.put("recorderCommands", new JSONObject());
        JSONObject all = account.getJSONObject("recorderCommands");
        if (!all.has(client)) all.put(client, new JSONArray());
        return all.getJSONArray(client);
    }

    private static int indexOf(JSONArray devices, String client) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (client != null && client.equals(devices.getJSONObject(i).optString("deviceId"))) return i;
        }
        return -1;
    }

    /** The account's device for this phone, added on its first session. */
    private static JSONObject phone(CloudServer server, JSONObject account, String client, String model) throws Exception {
        int index = indexOf(account.getJSONArray("devices"), client);
        if (index >= 0) return account.getJSONArray("devices").getJSONObject(index);
        JSONObject device = server.addDevice(account, model);
        device.put("deviceId", client).put("modelName", model);
        return device;
    }
}
