package a5;

import com.elvitec.elvitec.BuildConfig;

/**
 * Build and brand settings of the camera app.
 */
public final class AppConfig {

    // Seconds a recording waits for an alert before it is dropped (motion mode) or kept.
    public static int motionRecordDelay = 10;
    public static int recordDelay = 5;

    // This brand offers the install/tools items and the phone-as-camera button.
    public static boolean showAdvancedItems = true;
    public static boolean showRedButton = true;

    // Build type, reported with each recording.
    public static String getMode() {
        return BuildConfig.BUILD_TYPE;
    }
}
