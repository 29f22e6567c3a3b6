// Stand-in for the camera service's camera-view routes: a camera's events, recording days and AI labels.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

/**
 * A camera's events live in its device JSON ("alerts": [{alertId, startTime, endTime, timestamp (ms), rom,
 * hasThumbnail, score, type, labels[]}]); a camera without any gets three (two in the last hours, one the day before).
 * /alerts?device&startt&endt (ms, 0 = open)&labels (JSON array: any of them)&max (0 = all) → {events} newest first ·
 * /recordingdates?device → {dates: ["yyyy-MM-dd"]} · /alert/rekog/labels?uid&startt&endt (s, 0 = open) → {labels}.
 * Live, PTZ and talkback go out as messages (/message: types live, ptz, talkback, rekog).
 */
public final class CameraViewApi {
    public static void register(CloudServer server) {
        server.route("/alerts", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject d = DeviceApi.device(a, "id", String.valueOf(r.param("device")));
            if (d == null) return CloudServer.Reply.error(404, "Unknown camera");
            long start = number(r.param("startt")), end = number(r.param("endt")), max = number(r.param("max"));
            JSONArray wanted = r.param("labels") == null ? null : new JSONArray(r.param("labels"));
            JSONArray events = new JSONArray();
            JSONArray all = alerts(d);
            for (int i = all.length() - 1; i >= 0 && (max == 0 || events.length() < max); i--) {
                JSONObject e = all.getJSONObject(i);
                long t = e.getLong("startTime");
                if ((start > 0 && t < start) || (end > 0 && t > end) || (wanted != null && !hasAny(e, wanted))) continue;
                events.put(e);
            }
            return new JSONObject().put("events", events);
        });
        server.route("/recordingdates", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject d = DeviceApi.device(a, "id", String.valueOf(r.param("device")));
            if (d == null) return CloudServer.Reply.error(404, "Unknown camera");
            TreeSet<String> days = new TreeSet<>();
            JSONArray all = alerts(d);
            for (int i = 0; i < all.length(); i++) days.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date(all.getJSONObject(i).getLong("startTime"))));
            return new JSONObject().put("dates", new JSONArray(days));
        });
        server.route("/alert/rekog/labels", r -> {
            JSONObject a = r.account(server);
            if (a == null || !a.getString("uid").equals(r.param("uid"))) return CloudServer.Reply.error(401, "Session expired");
            long start = number(r.param("startt")) * 1000, end = number(r.param("endt")) * 1000;
            TreeSet<String> labels = new TreeSet<>();
            JSONArray devices = a.getJSONArray("devices");
            for (int k = 0; k < devices.length(); k++) {
                JSONArray all = alerts(devices.getJSONObject(k));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = all.getJSONObject(i);
                    long t = e.getLong("startTime");
                    if ((start > 0 && t < start) || (end > 0 && t > end)) continue;
                    JSONArray names = e.optJSONArray("labels");
                    for (int j = 0; names != null && j < names.length(); j++) labels.add(names.getString(j));
                }
            }
            return new JSONObject().put("labels", new JSONArray(labels));
        });
    }

    /** Adds an event to a camera (kept in time order); returns it. */
    public static synchronized JSONObject addEvent(JSONObject device, long startMs, long endMs, String... labels) throws Exception {
        JSONArray all = device.optJSONArray("alerts");
        if (all == null) device.put("alerts", all = new JSONArray());
        JSONObject e = new JSONObject().put("alertId", startMs / 1000).put("startTime", startMs).put("endTime", endMs)
                .put("timestamp", startMs).put("rom", false).put("hasThumbnail", true).put("labels", new JSONArray(labels))
                .put("score", 50 + (int) (startMs / 1000 % 50)).put("type", "motion");
        int at = all.length();
        while (at > 0 && all.getJSONObject(at - 1).getLong("startTime") > startMs) at--;
        for (int i = all.length(); i > at; i--) all.put(i, all.get(i - 1));
        all.put(at, e);
        return e;
    }

    private static synchronized JSONArray alerts(JSONObject device) throws Exception {
        if (device.optJSONArray("alerts") == null) {
            long now = System.currentTimeMillis();
            addEvent(device, now - 26 * 3600_000L, now - 26 * 3600_000L + 20_000, "person");
            addEvent(device, now - 2 * 3600_000L, now - 2 * 3600_000L + 15_000, "vehicle");
            addEvent(device, now - 3600_000L, now - 3600_000L + 30_000, "person", "animal");
        }
        return device.getJSONArray("alerts");
    }

    private static boolean hasAny(JSONObject event, JSONArray wanted) {
        JSONArray names = event.optJSONArray("labels");
        for (int i = 0; names != null && i < names.length(); i++) {
            for (int j = 0; j < wanted.length(); j++) if (names.optString(i).equalsIgnoreCase(wanted.optString(j))) return true;
        }
        return false;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
