/*
 * Background thread that sends the current camera a recording command, start or stop, through the
 * session's recorder endpoint.
 */
package com.pelvilor.manythingviewer.Activities;

import org.json.JSONObject;

import java.net.URLEncoder;

import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import ka.HttpClient;

/** Turns the camera on or off (sessionInProgress): a recording start or stop command to the camera. */
public class SessionStateUpdateThread extends Thread {
    public final ActivitySettingsNew.SettingItem item;
    public final Object value;
    /**
     * Captured at construction, so the command targets the camera that was current when the thread
     * was created.
     */
    public final CameraSettings camera = HomeActivity.currentDevice;

    public SessionStateUpdateThread(ActivitySettingsNew.SettingItem item, Object value) {
        this.item = item;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            // Only Boolean.TRUE means start. Example: TRUE gives
            // {"type":"record_start","client":<deviceId>}, while FALSE, null or the string "true"
            // give "record_stop".
            JSONObject command = new JSONObject().put("type", Boolean.TRUE.equals(value) ? "record_start" : "record_stop")
                    .put("client", camera.deviceId);
            // This URL carries only the encoded token; the camera is named by "client" in the
            // body.
            HttpClient.request(AppSession.instance.serverUrl + "/recorder/command?token="
                    + URLEncoder.encode(String.valueOf(AppSession.instance.token), "UTF-8"), "POST", command.toString(), null, "application/json");
        } catch (Exception e) {
            e.toString();
        }
    }
}
