/*
 * Keeps one camera's settings in its preference file and syncs them with the cloud's /settings
 * endpoint. LoadSettingsTask fetches the cloud copy in the background, writes it into the file on
 * the main thread and then tells the listener. savePreferences() posts the chosen keys from the
 * file back on a new thread. Both build the address from the session's server and token and the
 * camera's DevicePrefs key.
 */
package ka;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import model.DevicePrefs;

/**
 * One camera's settings: kept in its preference file and synced with the cloud (loaded on creation,
 * changed keys sent by savePreferences).
 */
public class SettingsPreferenceLoader extends SettingsDialogFragmentHolder {

    public final SharedPreferences preferences;
    public final Listener listener;
    /** A dialog the settings screens show for this camera (dismissed when they pause). */
    public android.app.DialogFragment dialogFragment;

    public SettingsPreferenceLoader(CameraSettings camera, Context context, Listener listener) {
        this.cameraSettings = camera;
        this.listener = listener;
        this.preferences = DevicePrefs.get(camera);
        // Started last, after preferences and listener are set, because the task reads both.
        new LoadSettingsTask().execute(new String[0]);
    }

    /** A loader that waits for load(): the caller starts it. */
    public SettingsPreferenceLoader(CameraSettings camera, Context context) {
        this.cameraSettings = camera;
        this.listener = null;
        this.preferences = DevicePrefs.get(camera);
    }

    /** Loads the camera's settings again (the listener hears when they are in). */
    public void load(boolean force) {
        // Each call starts a new task, so overlapping loads each write the file and notify the
        // listener in turn.
        new LoadSettingsTask().execute(new String[0]);
    }

    /** Names this device as the one that set a value. */
    public String getLastSetBy() {
        // The manufacturer and model, separated by a space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Sends the named keys' current values to the cloud (none named: only LastSetBy). */
    public void savePreferences(String[] keys) {
        JSONObject settings = new JSONObject();
        Map<String, ?> all = preferences.getAll();
        try {
            for (int i = 0; keys != null && i < keys.length; i++) {
                // Keys that are not in the file are skipped, and the values sent keep the types
                // they are stored with.
                if (all.containsKey(keys[i])) settings.put(keys[i], all.get(keys[i]));
            }
            // LastSetBy is always added, so even a null or empty key list sends a one-field
            // object.
            settings.put("LastSetBy", getLastSetBy());
        } catch (Exception e) {
            // On a JSON error nothing is sent.
            return;
        }
        // The reply and any failure of the post are ignored.
        new Thread(() -> HttpClient.request(settingsUrl(), "POST", settings, null, "application/json")).start();
    }

    private String settingsUrl() {
        AppSession session = AppSession.instance;
        try {
            // The token and device key are URL-encoded, and String.valueOf sends a null token as
            // "null".
            return session.serverUrl + "/settings?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8")
                    + "&device=" + URLEncoder.encode(DevicePrefs.key(cameraSettings), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a null device key, is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the camera's settings from the cloud into its file, then tells the listener. The file is written on the
     * main thread, so a screen that reads it and then registers for its changes (onResume) misses none.
     */
    public class LoadSettingsTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // request() gives null when the server is unreachable. Parsing null then throws and
            // the task yields null, as it also does for a reply without a "settings" object.
            String reply = HttpClient.request(settingsUrl(), "GET", null);
            try {
                return new JSONObject(reply).getJSONObject("settings");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject settings) {
            // A failed fetch leaves both the file and the listener untouched.
            if (settings == null) return;
            try {
                SharedPreferences.Editor editor = preferences.edit();
                Map<String, ?> all = preferences.getAll();
                for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = settings.get(key);
                    // a key this file already holds keeps its type
                    Object current = all.containsKey(key) ? all.get(key) : value;
                    if (current instanceof Boolean) editor.putBoolean(key, Boolean.parseBoolean(String.valueOf(value)));
                    else if (current instanceof Integer) editor.putInt(key, ((Number) value).intValue());
                    else if (current instanceof Long) editor.putLong(key, ((Number) value).longValue());
                    else if (current instanceof Number) editor.putFloat(key, ((Number) value).floatValue());
                    else editor.putString(key, String.valueOf(value));
                }
                // commit() writes synchronously, so the values are in the file before the listener
                // is told.
                editor.commit();
            } catch (Exception e) {
                return;
            }
            // Reached only after a successful write.
            if (listener != null) listener.onSettingsReloaded();
        }
    }
}
