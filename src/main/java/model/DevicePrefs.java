/*
 * Opens a private preference file per camera, named "camera_" plus the camera's id or this
 * device's push uid.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import ka.CameraSettings;
import v8.PushCredentials;

/**
 * The preference file that holds one camera's settings (this phone's own recorder when the camera has no id).
 */
public class DevicePrefs {

    public static SharedPreferences get(CameraSettings camera) {
        // Each key gets its own file, so settings are kept separately for every camera.
        return PelvilorApplication.getContext().getSharedPreferences("camera_" + key(camera), Context.MODE_PRIVATE);
    }

    /** The camera's id on the server; this device's uid for its own recorder. */
    public static String key(CameraSettings camera) {
        // A camera with no id falls back to the uid, so this device's own recorder shares one
        // file.
        return camera.id != null ? camera.id : String.valueOf(PushCredentials.instance.uid);
    }
}
