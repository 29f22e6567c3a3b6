/*
 * Constant fallback values for recorder options: four switches that all start off, and four
 * choices given as names rather than numbers.
 */
package com.pelvilor.utils;

/**
 * Default values of the recorder settings (keys as in the settings screen).
 */
public final class PreferenceKeys {
    public static final boolean DEFAULT_RECORD_ON_MOTION = false;
    public static final boolean DEFAULT_MUTE_AUDIO = false;
    public static final boolean DEFAULT_STILLS_ONLY_MODE = false;
    public static final boolean DEFAULT_ENABLE_RECORD_ON_SOUND = false;
    public static final String DEFAULT_BITRATE_CELLULAR = "Level3";
    public static final String DEFAULT_BITRATE_WIFI = "Level5";
    public static final String DEFAULT_ENCODER_RESOLUTION = "Level2";
    public static final String DEFAULT_CAMERA_FOCUS = "infinity";
}
