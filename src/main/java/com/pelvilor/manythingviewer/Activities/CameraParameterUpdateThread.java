/*
 * Posts a set of camera parameters to the cloud through the shared camera URL. After an ok
 * response it copies each key into the camera's settingsJson, so local state changes only once the
 * server accepted it.
 */
package com.pelvilor.manythingviewer.Activities;

import org.json.JSONObject;

import java.util.Iterator;

import k9.HomeActivity;
import ka.CameraSettings;
import ka.HttpClient;

/**
 * Publishes changed camera parameters (alarm_state, analytics_enabled, stills_enabled, trigger_type: int); once the
 * cloud took them, the camera's settings JSON that the viewer screens read holds them too.
 */
public class CameraParameterUpdateThread extends Thread {
    public final ActivitySettingsNew.SettingItem item;
    public final JSONObject parameters;
    /**
     * Captured at construction, like AlertSettingUpdateThread, so the results land on the camera
     * that was current then.
     */
    public final CameraSettings camera = HomeActivity.currentDevice;

    public CameraParameterUpdateThread(ActivitySettingsNew.SettingItem item, JSONObject parameters) {
        this.item = item;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        // If the request fails, settingsJson is left untouched.
        if (!HttpClient.request(AlertSettingUpdateThread.cameraUrl("/cameraparameters", camera), "POST", parameters.toString(), null, "application/json").ok) return;
        try {
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Overwrites existing keys; if a put throws, the loop ends and the keys already
                // copied stay.
                camera.settingsJson.put(key, parameters.get(key));
            }
        } catch (Exception e) {
            e.toString();
        }
    }
}
