/*
 * Background thread that posts the camera's whole alert-settings JSON to the cloud as one request.
 * It also holds cameraUrl, which CameraParameterUpdateThread uses as well, so both calls address
 * the camera with the same session token and device key.
 */
package com.pelvilor.manythingviewer.Activities;

import org.json.JSONObject;

import java.net.URLEncoder;

import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import ka.HttpClient;
import model.DevicePrefs;

/** Publishes the camera's alert settings (the whole object) to the cloud. */
public class AlertSettingUpdateThread extends Thread {
    public final ActivitySettingsNew.SettingItem item;
    public final JSONObject alertSettings;
    /**
     * Field initialisers run in the constructor, so the camera is the one current when the thread
     * is created, even if currentDevice changes before run().
     */
    public final CameraSettings camera = HomeActivity.currentDevice;

    public AlertSettingUpdateThread(ActivitySettingsNew.SettingItem item, JSONObject alertSettings) {
        this.item = item;
        this.alertSettings = alertSettings;
    }

    @Override
    public void run() {
        // The body is the full object, so every alert setting is sent, not only the one that
        // changed.
        HttpClient.request(cameraUrl("/alertsettings", camera), "POST", alertSettings.toString(), null, "application/json");
    }

    /** The cloud's address for this camera's settings call. */
    static String cameraUrl(String path, CameraSettings camera) {
        AppSession session = AppSession.instance;
        try {
            return session.serverUrl + path + "?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8")
                    + "&device=" + URLEncoder.encode(DevicePrefs.key(camera), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
