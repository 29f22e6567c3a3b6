/*
 * Holds one camera's description from the server and the state the app keeps with it. parse()
 * merges a server JSON object into the fields, keeping each current value when its key is absent,
 * and then marks the camera loaded. The kind and status checks read type, id, deviceId and
 * readOnly, while the resolution reads go through the camera's preference file. SnapshotTask
 * downloads the current picture in the background and then, on the main thread, points stillsUrl
 * at the saved file.
 */
package ka;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera of the account, as the server describes it, plus what this app keeps about it.
 */
public class CameraSettings {

    /**
     * parse() fills all of these except stillsUrl, startupToken and credential; stillsUrl is set
     * by SnapshotTask.
     */
    public String id, uid, deviceId, cameraId, name, serverUrl, modelName, connectionType, firmwareVersion, alertLabel,
            stillsUrl, liveMode, accountId, startupToken, credential;
    /** status: 1 offline, 3 standby, 4 online, 5 paused, 6 can't start, 10 cellular off, 11 no video. */
    public int type, status;
    /**
     * settingsLoading and resetCalendarRange are never set by parse(), and analyticsEnabled is
     * taken from settingsJson rather than from a top-level key.
     */
    public boolean isOwner, readOnly, enabled, cloudRecording, liveOnly, hideSettings, settingsLoading, streaming,
            analyticsEnabled, hasAnalytics, resetCalendarRange, isConnected, loaded;
    public double timezoneOffset;
    /**
     * Each holds whatever JSON value the server sent, which may be a number, boolean, string or
     * JSONObject.NULL; dateLabel is not set by parse().
     */
    public Object batteryLevel, charging, powerSource, dateLabel;
    public JSONArray tags = new JSONArray();
    /**
     * The first three start as empty objects, so reads such as optJSONArray need no null check;
     * schedules and alertSchedules stay null until the server sends them.
     */
    public JSONObject settingsJson = new JSONObject(), alertSettings = new JSONObject(), cameraParameters = new JSONObject(),
            schedules, alertSchedules;
    public ArrayList<String> recordingDates = new ArrayList<>();
    public List<AlertEvent> events = new ArrayList<>();
    public List<ClipInfo> clips = new ArrayList<>();
    /** Place in the device list (saved by AppSession.save()). */
    int order = Integer.MAX_VALUE;

    public void setOrder(int order) {
        this.order = order;
    }

    /** NVRMode of the camera's settings: 0 SD, 1 2MP (the main stream). */
    public int getResolutionMode() {
        // Reads the integer stored under NVRMode in the preference file that model.DevicePrefs
        // returns for this camera.
        return eb.AppUtils.getInt(model.DevicePrefs.get(this), "NVRMode");
    }

    /** This phone's own recorder (no id yet, or its device is this installation). */
    public boolean isLocalCamera() {
        // A camera without an id counts as local whatever its deviceId is; String.valueOf keeps a
        // null deviceId from throwing.
        return id == null || String.valueOf(deviceId).equals(eb.AppUtils.getClientUid());
    }

    /** Kinds (type): 0 phone camera, 2 IP camera, 3 hosted camera, 4 viewer device, 5 alert source. */
    public boolean isRemoteCamera() {
        // An IP, hosted or viewer camera that has an id and belongs to another device is remote; a
        // type 5 alert source never is.
        return !isLocalCamera() && !isAlertSource();
    }

    public boolean isIpCamera() {
        return type == 2;
    }

    public boolean isHostedCamera() {
        return type == 3;
    }

    public boolean isViewerDevice() {
        return type == 4;
    }

    public boolean isAlertSource() {
        return type == 5;
    }

    /** A read-only (shared) camera: its streams are not set up from this account. */
    public boolean isRestricted() {
        return readOnly;
    }

    /** The camera's video streams (an IP camera's channels), from its settings. */
    public java.util.Collection<Object> getStreams() {
        ArrayList<Object> streams = new ArrayList<>();
        JSONArray list = settingsJson.optJSONArray("streams");
        // A missing or non-array "streams" value gives an empty list; each entry is added as
        // stored, whether it is an object or a string.
        for (int i = 0; list != null && i < list.length(); i++) streams.add(list.opt(i));
        return streams;
    }

    /** A camera of the second generation (its settings say version 2): always streams video only. */
    public boolean isVersionTwo() {
        // Settings without "version" count as version 1, so only an explicit 2 or higher
        // qualifies.
        return settingsJson.optInt("version", 1) >= 2;
    }

    public boolean isHosted() {
        return isHostedCamera();
    }

    /** Installers administer the cameras of the accounts they look after. */
    public boolean isAdmin() {
        // Depends only on the session's user type and not on this camera, so every camera gives
        // the same answer.
        return "i".equals(AppSession.instance.userType);
    }

    /** The user part of "<user>.<device>". */
    public String getDeviceKey() {
        return uid;
    }

    /** The live resolution chosen in the camera's settings: 0 SD, 1 HD, 2 1440p, 3 2160p. */
    public int getResolution() {
        return eb.AppUtils.getInt(model.DevicePrefs.get(this), "Resolution");
    }

    public void clearEvents() {
        events = new ArrayList<>();
    }

    /** The view gets the visibility when show holds, else it is gone. */
    public static void applyVisibility(int visibility, android.view.View view, boolean show) {
        // A null view is ignored. For example, applyVisibility(View.INVISIBLE, v, true) hides v
        // but keeps its space, while show false always gives GONE.
        if (view != null) view.setVisibility(show ? visibility : android.view.View.GONE);
    }

    public static String statusName(int status) {
        // Codes 2, 7 to 9 and any other unlisted value all give "Unknown".
        switch (status) {
            case 1: return "Offline";
            case 3: return "Standby";
            case 4: return "Online";
            case 5: return "Paused";
            case 6: return "Can't start";
            case 10: return "Cellular off";
            case 11: return "No video";
            default: return "Unknown";
        }
    }

    /** Takes the server's description of the camera. */
    void parse(JSONObject json) {
        // Each opt call falls back to the field's present value, so a partial update such as
        // {"status":4} changes only status and keeps the rest.
        id = json.optString("id", id);
        uid = json.optString("uid", uid);
        deviceId = json.optString("deviceId", deviceId);
        cameraId = json.optString("cameraId", cameraId);
        name = json.optString("name", name);
        serverUrl = json.optString("serverUrl", serverUrl);
        modelName = json.optString("modelName", modelName);
        connectionType = json.optString("connectionType", connectionType);
        firmwareVersion = json.optString("firmwareVersion", firmwareVersion);
        alertLabel = json.optString("alertLabel", alertLabel);
        liveMode = json.optString("liveMode", liveMode);
        accountId = json.optString("accountId", accountId);
        type = json.optInt("type", type);
        status = json.optInt("status", status);
        isOwner = json.optBoolean("isOwner", isOwner);
        readOnly = json.optBoolean("readOnly", readOnly);
        enabled = json.optBoolean("enabled", enabled);
        cloudRecording = json.optBoolean("cloudRecording", cloudRecording);
        liveOnly = json.optBoolean("liveOnly", liveOnly);
        hideSettings = json.optBoolean("hideSettings", hideSettings);
        streaming = json.optBoolean("streaming", streaming);
        hasAnalytics = json.optBoolean("hasAnalytics", hasAnalytics);
        // Unlike the other fields, isConnected does not keep its old value: without the key it is
        // recomputed from the status parsed just above, so {"status":1} sets it false.
        isConnected = json.optBoolean("isConnected", status == 4);
        timezoneOffset = json.optDouble("timezoneOffset", timezoneOffset);
        // has() is used so that a value the server sends as null still replaces the old one.
        if (json.has("batteryLevel")) batteryLevel = json.opt("batteryLevel");
        if (json.has("charging")) charging = json.opt("charging");
        if (json.has("powerSource")) powerSource = json.opt("powerSource");
        // Arrays and objects are replaced whole, not merged, and only when the key holds the right
        // JSON type; a value of the wrong type leaves the old one in place.
        if (json.optJSONArray("tags") != null) tags = json.optJSONArray("tags");
        if (json.optJSONObject("settingsJson") != null) settingsJson = json.optJSONObject("settingsJson");
        if (json.optJSONObject("alertSettings") != null) alertSettings = json.optJSONObject("alertSettings");
        if (json.optJSONObject("cameraParameters") != null) cameraParameters = json.optJSONObject("cameraParameters");
        if (json.optJSONObject("schedules") != null) schedules = json.optJSONObject("schedules");
        if (json.optJSONObject("alertSchedules") != null) alertSchedules = json.optJSONObject("alertSchedules");
        // This must come after settingsJson may have been replaced, so the flag follows the newest
        // settings; without analytics_enabled it keeps its value.
        analyticsEnabled = settingsJson.optBoolean("analytics_enabled", analyticsEnabled);
        // Set even when the object held none of the known keys.
        loaded = true;
    }

    /** Fetches the camera's latest picture into the cache; stillsUrl then names the file. */
    public class SnapshotTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            AppSession session = AppSession.instance;
            File dir = new File(session.context.getCacheDir(), "snapshots");
            // The time in the name gives each download its own file, so the previous snapshot
            // stays intact until the new one has fully arrived.
            File file = new File(dir, id + "-" + System.currentTimeMillis() + ".jpg");
            try {
                // The address is serverUrl/getthumb/uid/cameraId/token. download() creates the
                // snapshots folder and throws on any reply outside 2xx.
                HttpClient.download(serverUrl + "/getthumb/" + uid + "/" + cameraId + "/" + session.token, file.getPath());
            } catch (Exception e) {
                // A failed or partial download is removed and null is returned, which leaves
                // stillsUrl unchanged.
                file.delete();
                return null;
            }
            // Only after a success are this camera's older snapshots deleted, meaning the files
            // whose name starts with the id and a dash, other than the new one. listFiles() gives
            // null if the folder cannot be read.
            File[] old = dir.listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                if (old[i].getName().startsWith(id + "-") && !old[i].equals(file)) old[i].delete();
            }
            return Uri.fromFile(file).toString();
        }

        @Override
        protected void onPostExecute(String url) {
            // Runs on the main thread, so stillsUrl is only ever written there.
            if (url != null) stillsUrl = url;
        }
    }
}
