// Stand-in for the camera service's settings routes: alert settings, camera parameters and schedules, on 127.0.0.1.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * By camera (device= its id; a phone recorder uses its uid), token= the account:
 * /alertsettings (GET; POST replaces the camera's alertSettings) · /cameraparameters (GET; POST merges ints into the
 * camera's cameraParameters and settingsJson) · /schedules?category= (GET; POST {enabled, days[7]} stores it and sets
 * the camera's flag: 0 schedules.recordingSchedule, 1 alertSchedules.alertSchedule, 2 schedules.alarmSchedule,
 * 3 schedules.triggerTypeSchedule) → {schedule, schedules, alertSchedules}. Per-camera key/value settings with
 * LastSetBy are the core /settings route.
 */
public final class SettingsApi {
    private static final String[] FLAGS = {"recordingSchedule", "alertSchedule", "alarmSchedule", "triggerTypeSchedule"};

    public static void register(CloudServer server) {
        server.route("/alertsettings", r -> {
            JSONObject d = camera(server, r);
            if (d == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (d) {
                if ("POST".equals(r.method)) d.put("alertSettings", new JSONObject(r.body));
                return new JSONObject().put("alertSettings", d.getJSONObject("alertSettings"));
            }
        });
        server.route("/cameraparameters", r -> {
            JSONObject d = camera(server, r);
            if (d == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (d) {
                if ("POST".equals(r.method)) {
                    JSONObject changed = new JSONObject(r.body);
                    for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
                        String k = it.next();
                        d.getJSONObject("cameraParameters").put(k, changed.getInt(k));
                        d.getJSONObject("settingsJson").put(k, changed.getInt(k));
                    }
                }
                return new JSONObject().put("cameraParameters", d.getJSONObject("cameraParameters"));
            }
        });
        server.route("/schedules", r -> {
            JSONObject d = camera(server, r);
            if (d == null) return CloudServer.Reply.error(401, "Session expired");
            int category;
            try {
                category = Integer.parseInt(String.valueOf(r.param("category")));
            } catch (NumberFormatException e) {
                return CloudServer.Reply.error(400, "category required");
            }
            if (category < 0 || category >= FLAGS.length) return CloudServer.Reply.error(404, "No such schedule");
            synchronized (d) {
                JSONObject all = d.getJSONObject("scheduleDays");
                if ("POST".equals(r.method)) {
                    JSONObject s = new JSONObject(r.body);
                    JSONArray days = s.optJSONArray("days");
                    if (days == null || days.length() != 7) return CloudServer.Reply.error(400, "days must list seven days");
                    all.put(String.valueOf(category), new JSONObject().put("enabled", s.optBoolean("enabled")).put("days", days));
                    d.getJSONObject(category == 1 ? "alertSchedules" : "schedules").put(FLAGS[category], s.optBoolean("enabled"));
                }
                JSONObject schedule = all.optJSONObject(String.valueOf(category));
                if (schedule == null) {
                    JSONArray days = new JSONArray();
                    for (int i = 0; i < 7; i++) days.put(true);
                    schedule = new JSONObject().put("enabled", false).put("days", days);
                }
                return new JSONObject().put("schedule", schedule).put("schedules", d.getJSONObject("schedules"))
                        .put("alertSchedules", d.getJSONObject("alertSchedules"));
            }
        });
    }

    /** The account's camera named by device= (its id), else the account's own record for that key; null without a session. */
    static JSONObject camera(CloudServer server, CloudServer.Request r) throws Exception {
        JSONObject a = r.account(server);
        String key = r.param("device");
        if (a == null || key == null) return null;
        synchronized (a) {
            JSONObject d = DeviceApi.device(a, "id", key);
            if (d == null) {
                if (!a.has("otherCameras")) a.put("otherCameras", new JSONObject());
                d = a.getJSONObject("otherCameras").optJSONObject(key);
                if (d == null) a.getJSONObject("otherCameras").put(key, d = new JSONObject());
            }
            for (String k : new String[]{"alertSettings", "cameraParameters", "settingsJson", "schedules", "alertSchedules", "scheduleDays"}) {
                if (d.optJSONObject(k) == null) d.put(k, new JSONObject());
            }
            return d;
        }
    }
}
