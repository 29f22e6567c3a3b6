/*
 * Background request that loads or saves one schedule of a camera on the cloud server and reports
 * the outcome to a SchedulingListener on the UI thread. The schedule field chooses the mode: null
 * sends a GET, while a set value is sent as a JSON POST to the same URL. On success, the camera's
 * schedules and alertSchedules are refreshed from the reply before the schedule object is
 * returned. Any failure becomes an error text passed to onError.
 */
package scheduling;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import ka.AppSession;
import ka.CameraSettings;
import ka.HttpClient;
import model.DevicePrefs;

/**
 * Loads one schedule of a camera from the cloud ({enabled, days: seven booleans from Sunday}), or saves it when
 * schedule is set. The camera's schedule flags (schedules, alertSchedules) follow the cloud's answer.
 */
public class ScheduleRequest extends AsyncTask<Void, Void, JSONObject> {
    public final SchedulingListener listener;
    public final CameraSettings camera;
    public final int category;
    /** Set to save this schedule instead of loading. */
    public JSONObject schedule;
    private String error;

    public ScheduleRequest(SchedulingListener listener, CameraSettings camera, int category) {
        this.listener = listener;
        this.camera = camera;
        this.category = category;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            AppSession session = AppSession.instance;
            // The token and device key are URL-encoded, while category goes in as its plain int,
            // e.g. category=1.
            String url = session.serverUrl + "/schedules?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8")
                    + "&device=" + URLEncoder.encode(DevicePrefs.key(camera), "UTF-8") + "&category=" + category;
            HttpClient.UploadResult reply = schedule == null ? HttpClient.request(url, "GET", null, null, null)
                    : HttpClient.request(url, "POST", schedule.toString(), null, "application/json");
            JSONObject json = reply.body == null || reply.body.isEmpty() ? null : new JSONObject(reply.body);
            if (!reply.ok || json == null) {
                // An empty body reads as No connection. A JSON body without err becomes, for
                // example, Error 500 for status code 500.
                error = json != null ? json.optString("err", "Error " + reply.code) : "No connection";
                return null;
            }
            // Updated before the schedule is read, so these flags change even if the reply then
            // lacks a schedule object and the request ends in onError.
            if (json.optJSONObject("schedules") != null) camera.schedules = json.optJSONObject("schedules");
            if (json.optJSONObject("alertSchedules") != null) camera.alertSchedules = json.optJSONObject("alertSchedules");
            return json.getJSONObject("schedule");
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            listener.onError(error);
        } else if (schedule != null) {
            listener.onScheduleSaved();
        } else {
            HashMap<String, Object> map = new HashMap<>();
            // Copies the schedule's top-level keys, such as enabled and days, into a map for the
            // listener.
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, result.opt(key));
            }
            listener.onSchedulesLoaded(map);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
