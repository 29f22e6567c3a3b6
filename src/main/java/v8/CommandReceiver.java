/*
 * Fetches pending recorder commands from the server and writes each one into the SharedPreferences
 * behind the monitor's settings loader, then notifies the listener on the main thread. poll sends
 * a GET to the recorder "commands" address and passes a non-empty "commands" array to apply. apply
 * collects every write in one editor and commits once, so the listener fires once per batch rather
 * than once per command. All times it stores are seconds since the epoch.
 */
package v8;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

import ka.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the recorder's commands from the server (start/stop recording, live start/stop, settings)
 * into the camera settings and tells the listener on the main thread.
 * Command: {type: record_start | record_stop | live_start | live_stop | settings, end (s), settings {}, setBy}.
 */
public class CommandReceiver {

    public interface Listener {
        void onSettingsChanged();
    }

    /** Live stream length when a live_start gives no end. */
    public static long defaultLiveSeconds = 300;

    public final StatusMonitor monitor;
    /**
     * Read once per apply and may be null, in which case nothing is notified; it is set after
     * construction, not by the constructor.
     */
    public Listener listener;

    public CommandReceiver(StatusMonitor monitor) {
        this.monitor = monitor;
    }

    public void poll() {
        try {
            // A reply that is not ok, or that has no "commands" array, leaves the preferences
            // untouched; any exception, including a JSON parse error, is caught here so the
            // calling status thread keeps looping.
            HttpClient.UploadResult reply = HttpClient.request(StatusMonitor.recorderUrl("commands"), "GET", null, null, null);
            if (reply.ok) {
                JSONArray commands = new JSONObject(reply.body).optJSONArray("commands");
                if (commands != null && commands.length() > 0) {
                    apply(commands);
                }
            }
        } catch (Exception exception) {
            exception.toString();
        }
    }

    public void apply(JSONArray commands) throws Exception {
        // Without a settings loader there are no preferences to write, so the whole batch is
        // dropped and the listener is not called.
        if (monitor.settingsLoader == null) {
            return;
        }
        SharedPreferences.Editor editor = monitor.settingsLoader.preferences.edit();
        // One timestamp in seconds is taken for the whole batch, so every command in it records
        // the same now.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String type = command.optString("type");
            if ("record_start".equals(type)) {
                // A record_start without "end" stores 0 as recordingCommandEnd, because that is
                // optLong's default.
                editor.putLong("recordingCommandStart", now).putLong("recordingCommandEnd", command.optLong("end"));
            } else if ("record_stop".equals(type)) {
                editor.putLong("recordingCommandStart", 0L).putLong("recordingCommandEnd", now);
            } else if ("live_start".equals(type)) {
                editor.putLong("liveCommandStart", now).putLong("liveCommandEnd", command.optLong("end", now + defaultLiveSeconds));
            } else if ("live_stop".equals(type)) {
                // Only the end moves to now; liveCommandStart keeps its earlier value.
                editor.putLong("liveCommandEnd", now);
            } else if ("settings".equals(type)) {
                JSONObject settings = command.optJSONObject("settings");
                for (Iterator<String> keys = settings != null ? settings.keys() : null; keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = settings.get(key);
                    // The preference type follows the JSON value, tested in this order: Boolean,
                    // then Integer, then Long, then any other Number (for example 2.5 becomes the
                    // float 2.5f). Anything else, such as a string, a nested object or
                    // JSONObject.NULL, is stored as its string form.
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Number) {
                        editor.putFloat(key, ((Number) value).floatValue());
                    } else {
                        editor.putString(key, String.valueOf(value));
                    }
                }
            }
            // setBy is stored for any command type, and a later command in the same batch
            // overwrites an earlier one's value.
            if (command.has("setBy")) {
                editor.putString("LastSetBy", command.optString("setBy"));
            }
        }
        // commit writes synchronously before the listener is posted, so onSettingsChanged reads
        // the new values.
        editor.commit();
        // Copied to a final local so the posted Runnable calls the listener present at commit
        // time, even if the field changes before it runs.
        final Listener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onSettingsChanged();
                }
            });
        }
    }
}
