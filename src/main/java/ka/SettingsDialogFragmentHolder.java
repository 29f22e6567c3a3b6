/*
 * Base for the settings screens. It holds the camera being edited, declares the callbacks they
 * fire, and opens the app's default shared preferences.
 */
package ka;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

/**
 * The camera whose settings are shown or applied, and the app-wide preferences.
 */
public class SettingsDialogFragmentHolder {

    public CameraSettings cameraSettings;

    public interface Listener {
        /** The camera's settings were loaded again from the cloud. */
        default void onSettingsReloaded() {
            // By default a reload is reported as an update, so a listener that overrides only
            // onSettingsUpdated() hears both.
            onSettingsUpdated();
        }

        default void onSettingsUpdated() {
        }

        default void onRecordingChanged(boolean recording) {
        }
    }

    /** App-wide preferences (auto_start, auto_restart_in_progress, ...). */
    public static SharedPreferences getPreferences() {
        // Uses the application's context, so it works without an activity.
        return PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getContext());
    }
}
