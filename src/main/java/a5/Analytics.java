// Stand-in for the analytics service: events are written to the log, nothing leaves the device.
package a5;

import android.os.Bundle;
import android.util.Log;

public final class Analytics {

    /**
     * Every line is logged under this tag, so filtering the log by it shows all events.
     */
    public static final String TAG = "Analytics";

    // Screen names end in _v, buttons in _b, popups in _p.
    public static void logView(String name) {
        Log.i(TAG, "view " + name);
    }

    public static void logButton(String name) {
        Log.i(TAG, "button " + name);
    }

    public static void logPopup(String name) {
        Log.i(TAG, "popup " + name);
    }

    /**
     * A non-null Bundle is appended in its own string form after the name; null params log the
     * name alone.
     */
    public static void logEvent(Bundle params, String name) {
        Log.i(TAG, "event " + name + (params != null ? " " + params : ""));
    }

    // The event screen's names for the three above.
    public static void logScreenView(String name) { logView(name); }

    /**
     * Writes the same line as logButton, so both names look identical in the log.
     */
    public static void logButtonClick(String name) { logButton(name); }

    /**
     * Writes the same line as logPopup.
     */
    public static void logPopupShown(String name) { logPopup(name); }
}
