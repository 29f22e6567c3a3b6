/*
 * Holds brand settings as public static fields that any code may read or overwrite at run time,
 * and reports the build type.
 */
package a5;

import com.elvitec.elvitec.BuildConfig;

/**
 * Build and brand settings of the camera app.
 */
public final class AppConfig {

    // Seconds a recording waits for an alert before it is dropped (motion mode) or kept.
    public static int motionRecordDelay = 10;
    /**
     * Delay used outside motion mode; motion mode uses the longer value above.
     */
    public static int recordDelay = 5;

    // This brand offers the install/tools items and the phone-as-camera button.
    public static boolean showAdvancedItems = true;
    public static boolean showRedButton = true;
    // The camera screen says when a camera runs older software than this app.
    public static boolean updateCheckEnabled = true;

    // Host of the public clip pages that share links point at.
    public static String host = "clips.media-host.example";
    // Seconds a clip starts before its alert: recordings kept on the camera (rom) and in the cloud.
    public static int romOffsetSeconds = 10;
    /**
     * Cloud clips start five seconds before the alert, half the offset used for clips kept on the
     * camera.
     */
    public static int offsetSeconds = 5;

    // Build type, reported with each recording.
    public static String getMode() {
        // BUILD_TYPE comes from the generated BuildConfig, for example "debug" or "release".
        return BuildConfig.BUILD_TYPE;
    }
}
