/*
 * Builds and runs the settings screen for the current device. One activity shows one of several
 * menus, chosen by the "menuScreen" intent extra, as a list of SettingsRow objects held by a
 * SettingsListAdapter. On resume it copies the device's SharedPreferences into currentValues and
 * rebuilds the rows, adding each row only for the right device kind, account and stored preference
 * keys. Row values come from the device's alert settings and camera parameters JSON objects for
 * the keys those hold, and otherwise from the copied preferences. Writes go through
 * SettingItem.saveValue, which updates preferences, changes those JSON objects and starts update
 * threads. Each written key is remembered, and when the screen pauses the whole set is passed to
 * the preference loader together with "LastSetBy".
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import accounts.Account;
import accounts.CloudAccount;
import adapters.SettingsListAdapter;
import common.AccountHolder;
import a5.Analytics;
import base.AlarmScheduleClickListener;
import k9.HomeActivity;
import base.AlertRulesClickListener;
import base.AlertTriggerClickListener;
import base.CameraScheduleClickListener;
import base.DetectionZonesClickListener;
import base.SensitivityClickListener;
import base.SoundSensitivityClickListener;
import base.TriggerScheduleClickListener;
import rows.AnalyticsRow;
import rows.DetectionRow;
import rows.RecordingModeRow;
import rows.ScheduleRow;
import rows.SettingsMenuRow;
import rows.SettingsRow;
import rows.SoundDetectionRow;
import ka.AppSession;
import ka.CameraSettings;
import ka.SettingsDialogFragmentHolder;
import ka.SettingsPreferenceLoader;
import eb.AppUtils;
import db.HeaderBar;

import org.json.JSONObject;

/**
 * Its listener roles are served by onSettingsUpdated, onRecordingChanged, refreshList and
 * onSharedPreferenceChanged, which only re-read the preferences or redraw the list. The activity
 * registers itself with the preferences and with the adapter in onResume, and removes the
 * preference registration again in onPause.
 */
public class ActivitySettingsNew extends HomeActivity implements SettingsDialogFragmentHolder.Listener, SharedPreferences.OnSharedPreferenceChangeListener, SettingsListAdapter.SettingsListener {

    /**
     * Values 0 and 1 pair with the SD and 2MP labels for the "NVRMode" row, whose current value is
     * the device's resolution mode rather than a preference. Mode 0 is also what lets the bit rate
     * row appear on the main screen, and mode 1 is what adds the SuperzoomEnabled rows on the
     * analytics and stills screens.
     */
    public static final Object[] sdValues = new Integer[]{0, 1};
    /**
     * Like every label array here, these strings are looked up once, when the class loads, through
     * the application context, so they keep whatever language was in force at that moment.
     */
    public static final String[] sdLabels = new String[]{AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.SD), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2MP)};
    /**
     * These four pairs come from the account held when the class is first loaded. Static finals
     * are evaluated only once, so a later change of account in the same process leaves these
     * arrays as they were.
     */
    public static final Object[] videoQualityValues = AccountHolder.get().getVideoQualityValues();
    public static final String[] videoQualityLabels = AccountHolder.get().getVideoQualityLabels();
    public static final Object[] screenDimmerValues = ((Account)AccountHolder.get()).getScreenDimmerValues();
    public static final String[] screenDimmerLabels = ((Account)AccountHolder.get()).getScreenDimmerLabels();
    public static final Object[] cameraFacingValues = ((Account)AccountHolder.get()).getCameraFacingValues();
    public static final String[] cameraFacingLabels = ((Account)AccountHolder.get()).getCameraFacingLabels();
    /**
     * Each labels array must keep the same length and order as its values array. getDisplayValue
     * finds the stored value's index in values and shows the label at that same index, and each
     * picker row is built with both arrays together.
     */
    public static final String[] minGapNotificationLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._0_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_minute),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._15_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_hour),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_hours)};
    /**
     * Gaps in seconds: 5 * 60 = 300 pairs with "5 minutes" and 2 * 60 * 60 = 7200 with "2 hours".
     * minTimeBetweenNotifications is an alert key, so the chosen number is also written into the
     * device's alert settings and sent.
     */
    public static final Object[] minGapNotificationValues = new Integer[]{1, 60, 5 * 60, 15 * 60, 30 * 60, 60 * 60, 2 * 60 * 60};
    public static final String[] minGapEmailLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_hour),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._12_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._24_hours)};
    /**
     * Also in seconds: 60 * 60 * 3 = 10800 pairs with "3 hours" and 60 * 60 * 24 = 86400 with "24
     * hours". minTimeBetweenEmails is an alert key, so saveValue copies the chosen Integer into
     * the alert settings JSON.
     */
    public static final Object[] minGapEmailValues = new Integer[]{10 * 60, 30 * 60, 60 * 60, 60 * 60 * 3, 60 * 60 * 12, 60 * 60 * 24};
    public static final String[] wifiResolutionLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._320_240),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._480_360),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._640_480)};
    /**
     * These are stored as strings, so getDisplayValue takes its String branch. The "Level" names
     * here form a separate scale from the quality levels below, because each key is matched only
     * against its own values array.
     */
    public static final Object[] wifiResolutionValues = new String[]{"Level1", "Level2", "Level3"};
    public static final String[] wifiQualityLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.very_low_100k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.low_200k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.fair_300k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.good_400k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.high_500k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.very_high_600k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.excellent_700k)};
    /**
     * The seven quality values start at "Level2" and pair in order with the 100k to 700k labels,
     * so a stored "Level5" displays as the 400k label.
     */
    public static final Object[] wifiQualityValues = new String[]{"Level2", "Level3", "Level4", "Level5", "Level6", "Level7", "Level8"};
    public static final String[] cellularBitRateLabels = {AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.standard_400kbps), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.good_600kbps)};
    /**
     * The two string values for the "VideoQuality" bit rate row, which is listed only for IP
     * cameras in resolution mode 0.
     */
    public static final Object[] cellularBitRateValues = new String[]{"standard", "good"};
    public static final String[] dataLimitLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._20_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.unlimited)};
    /**
     * Limits are stored as strings. The value for 2 GB is "2000", and "999999999" stands against
     * the unlimited label. A stored value not in this list displays as an empty string.
     */
    public static final Object[] dataLimitValues = new String[]{"2000", "5000", "10000", "20000", "999999999"};
    public static final String[] rolloverDayLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1st),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2nd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3rd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._4th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._6th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._7th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._8th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._9th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._11th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._12th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._13th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._14th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._15th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._16th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._17th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._18th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._19th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._20th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._21st),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._22nd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._23rd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._24th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._25th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._26th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._27th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._28th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._29th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._31st)};
    /**
     * Day-of-month numbers 1 to 31, where index i holds i + 1, so a stored 15 displays the 15th
     * label.
     */
    public static final Object[] rolloverDayValues = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    public static final String[] cellularQualityLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.very_low_100k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.low_200k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.fair_300k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.good_400k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.high_500k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.very_high_600k),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.excellent_700k)};
    /**
     * Same levels and labels as the Wi-Fi quality pair, kept as a separate pair for the
     * "VideoQualityCellular" key.
     */
    public static final Object[] cellularQualityValues = new String[]{"Level2", "Level3", "Level4", "Level5", "Level6", "Level7", "Level8"};
    public static final String[] cellularLimitLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._100_mb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._250_mb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._500_mb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._750_mb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_gb),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.unlimited)};
    /**
     * Cellular caps as strings: 1 GB is "1024", 2 GB is "2048", and "999999999" stands against the
     * unlimited label.
     */
    public static final Object[] cellularLimitValues = new String[]{"100", "250", "500", "750", "1024", "2048", "999999999"};
    public static final String[] cellularRolloverLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1st),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2nd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3rd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._4th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._6th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._7th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._8th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._9th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._11th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._12th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._13th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._14th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._15th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._16th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._17th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._18th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._19th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._20th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._21st),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._22nd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._23rd),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._24th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._25th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._26th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._27th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._28th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._29th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30th),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._31st)};
    /**
     * The same day numbers as the Wi-Fi rollover values, used for the "RolloverDate" key.
     */
    public static final Object[] cellularRolloverValues = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    public static final String[] stillIntervalLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._20_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_minute),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._20_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._40_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_hour),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._4_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._6_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._12_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._18_hours),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._24_hours)};
    /**
     * Intervals in seconds, 22 entries to match the 22 labels: 120 is "2 minutes", 3600 is "1
     * hour", 64800 is "18 hours" and 86400 is "24 hours".
     */
    public static final Object[] stillIntervalValues = new Integer[]{3, 5, 10, 20, 30, 60, 120, 180, 300, 600, 1200, 1800, 2400, 3600, 7200, 10800, 14400, 18000, 21600, 43200, 64800, 86400};
    public static final String[] screenDimmerDelayLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._10_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_minutes),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_minute),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.never)};
    /**
     * Paired with labels that run from "10 minutes" down to "never", so this list is ordered
     * largest first, and a stored 0 is what displays as never.
     */
    public static final Object[] screenDimmerDelayValues = new Integer[]{10, 5, 2, 1, 0};
    public static final String[] cameraSwitchLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.front_camera),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.back_camera)};
    /**
     * Boolean values are not searched. getDisplayValue shows options[0] for true and options[1]
     * for false, so true reads as the front camera. These arrays still fix that true-first order.
     */
    public static final Object[] cameraSwitchValues = new Boolean[]{true, false};
    public static final String[] recordingModeLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.record_on_motion),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.continuous_recording)};
    /**
     * By the same Boolean rule, true on "RecordOnMotionEnabled" displays as record on motion and
     * false displays as continuous recording.
     */
    public static final Object[] recordingModeValues = new Boolean[]{true, false};
    public static final String[] noConnectionLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.stop_recording),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.record_on_motion),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.record_continuously)};
    /**
     * Integers 0 to 2 for "NoNetworkBehaviour", in the order stop recording, record on motion,
     * record continuously.
     */
    public static final Object[] noConnectionValues = new Integer[]{0, 1, 2};
    /**
     * Fixed English labels that are not looked up; the values are the strings stored under
     * "CameraFocusMode".
     */
    public static final String[] focusModeLabels = {"Infinity", "Auto"};
    public static final Object[] focusModeValues = new String[]{"infinity", "continuous-video"};
    static {
        AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.indoor);
        AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.outdoor);
    }
    public static final Object[] triggerValuesRaw = new String[]{"indoor", "outdoor"};
    /**
     * Labels for the "trigger_type" picker, which only the developer screen lists, and only for
     * DS- or iDS- models not reached over ONVIF.
     */
    public static final String[] triggerTypeLabels = new String[]{
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.software_motion_detection),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.hikvision_basic_event_detection),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.hikvision_and_software_detection)};
    /**
     * saveValue turns these strings into the integer sent to the camera: "pelvilor" 0,
     * "hikvision" 1, "pelvilor_and_hikvision" 2.
     */
    public static final Object[] triggerTypeValues = new String[]{"pelvilor", "hikvision", "pelvilor_and_hikvision"};
    public static final String[] alarmLengthLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._3_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_seconds),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_minute),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._4_minutes)};
    /**
     * Seconds: 240 pairs with "4 minutes". These are the choices for "AlarmOutputLength", one of
     * the alarm output rows.
     */
    public static final Object[] alarmLengthValues = new Integer[]{3, 5, 30, 60, 240};
    public static final String[] alarmGapLabels = {AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._0_minutes), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_minute), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._5_minutes), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._15_minutes), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._30_minutes), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_hour), AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._2_hours)};
    /**
     * Seconds again, starting at 0 for "0 minutes"; 60 * 15 = 900 pairs with "15 minutes".
     */
    public static final Object[] alarmGapValues = new Integer[]{0, 60, 60 * 5, 60 * 15, 60 * 30, 60 * 60, 60 * 60 * 2};
    public static final String[] alertTypeLabels = {
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.push_only),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.email_only),
            AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.push_and_email)};
    /**
     * saveValue turns these into two alert flags: 1 sets notificationAlerts only, 2 sets
     * emailAlerts only, 3 sets both, and each flag left unset is written as 0.
     */
    public static final Object[] alertTypeValues = new Integer[]{1, 2, 3};

    /**
     * Taken from the preference loader in onCreate. One editor is created there and reused for
     * every write, and each write path ends with its own commit.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;

    /**
     * A copy of all preferences, replaced in onResume and on every preference change. SettingItem
     * reads it for keys not held in the device's JSON settings. It stays null until onResume has
     * run with preferences set.
     */
    public HashMap<String,Object> currentValues;

    public SettingsListAdapter settingsAdapter;
	/**
	 * This is the same list instance the adapter was given. loadSettingRows clears and refills it
	 * in place, so calling notifyDataSetChanged is enough to show the new rows.
	 */
	public ArrayList<SettingsRow> settingRows;
    /**
     * Static, so every instance of this activity shares these fields. For menu screen 6,
     * loadSettingRows reads pendingMenuLabels and pendingHeaderKey when no activeRowProvider is
     * set.
     */
    public static String[] pendingMenuLabels;
    public static Object[] pendingMenuValues;
    public static String pendingTitleKey;
    public static String pendingSubtitleKey;
    public static String pendingHeaderKey;
    /**
     * When set, menu screen 6 takes its rows from this provider, which must then be a
     * SettingsMenuRow. onDestroy clears it.
     */
    public static SettingsRow activeRowProvider;
    public SettingsPreferenceLoader preferenceLoader;

	public EditText titleView;
    /**
     * Keys written since the last publish, in write order with repeats kept. The list is null
     * until the first write and is set back to null by publishChangedSettings.
     */
    public ArrayList<String> changedKeys;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);
        Analytics.logView("settings_v");

        //Create header
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setMode(0);
        titleView = headerBar.titleView;

        //Get the list
        ListView optionsList = (ListView) findViewById(R.id.optionsList);
        //Load up preferences
        preferenceLoader = new SettingsPreferenceLoader(HomeActivity.currentDevice, ActivitySettingsNew.this, ActivitySettingsNew.this);
        // Every read and write on this screen goes through the preferences owned by the loader
        // built for HomeActivity.currentDevice.
        preferences = this.preferenceLoader.preferences;
        //Create the preference editor
        preferencesEditor = preferences.edit();
        if(HomeActivity.currentDevice.isConnected) AppUtils.syncWithCamera(preferenceLoader); //Sync preferences with the camera
        //Create the arraylist
        settingRows = new ArrayList<SettingsRow>();
        // The adapter gets this activity and the live row list, which is still empty here; rows
        // are first added in onResume.
        settingsAdapter = new SettingsListAdapter(ActivitySettingsNew.this, settingRows);
        optionsList.setAdapter(settingsAdapter);
	}

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clearing the static provider stops a later menu screen 6 from building rows through a
        // provider left by an activity that has gone. Without a provider, that screen lists
        // pendingMenuLabels instead.
        activeRowProvider = null;
    }

    @Override public final void onPause() {
		super.onPause();
        SettingsPreferenceLoader loader = this.preferenceLoader;
        //Dismiss the loader dialog if present
        try {
            // The loader's dialog is dismissed only while it is visible. Any exception here is
            // ignored, so the unregistering and the publish below still run.
            Fragment dialog = loader.dialogFragment;
            if (dialog != null && dialog.isVisible()) {
                loader.dialogFragment.dismiss();
            }
        } catch (Exception e) {
        }
		// Pairs with the registration in onResume, so currentValues is not refreshed while the
		// screen is in the background.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		// The changes made on this screen go to the camera when the user leaves it.
		publishChangedSettings();
	}



    @Override public final void onResume() {
		super.onResume();
        if(settingsAdapter != null) {
            // The copy is replaced before the rows are built, so rows created by loadSettingRows
            // read values as of this resume.
            if(preferences != null)
                currentValues = (HashMap<String, Object>) preferences.getAll();

            loadSettingRows();
            if(settingRows != null) {
                // On the main screen the first row is the device name row, and its title is set to
                // the current device name again here.
                int screen = getIntent().getExtras().getInt("menuScreen");
                if(screen ==0) {
                    if(settingRows.get(0) != null)
                        settingRows.get(0).setTitle(HomeActivity.currentDevice.name);
                }
            }
            settingsAdapter.notifyDataSetChanged();
            // The adapter listener is set on every resume, after the rows are rebuilt and the
            // change is notified.
            settingsAdapter.listener = this;
        }

        //Register preference listener
        preferences.registerOnSharedPreferenceChangeListener(this);

        //Handle a detection zone change
        if(ActivitySetDetectionZones.zonesSaved){
            // zonesSaved and maskChanged are static flags. The message shows only when both are
            // true, and both are then reset so it appears once. If zones were saved without a mask
            // change, neither flag is reset here.
            if(PelvilorMaskingSurface.maskChanged) {
                // Accounts that support zone updates get alert 4 with the zone-updated text; all
                // other accounts get the unsupported dialog.
                if(((Account) AccountHolder.get()).supportsZoneUpdates()) {
                    Analytics.logPopup("settings_det_zone_update_p");
                    showAlert(4, AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.zone_updated), AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.new_detection_zone_active));
                }
                else AppUtils.showUnsupportedDialog(ActivitySettingsNew.this);
                ActivitySetDetectionZones.zonesSaved = Boolean.FALSE;
                PelvilorMaskingSurface.maskChanged = false;
            }
        }

        //Update sync state
        subscribeToUpdates("events", preferenceLoader);
	}


    @Override public final void onSettingsUpdated(){
        // This only redraws. It depends on onSharedPreferenceChanged having already refreshed
        // currentValues for any preference that was written.
        refreshList();
    }

    @Override public final void onRecordingChanged(boolean iCheckedOnMain){
        // The boolean argument is not read; any recording change just redraws the list.
        refreshList();
    }

    @Override
    public final void refreshList() {
        // The adapter must be notified on the UI thread, and posting through runOnUiThread lets
        // callers on any thread ask for the redraw.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                settingsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key causes a full re-read of all preferences rather than an update of one entry. The
        // list is not redrawn here.
        if(this.preferences != null)
            this.currentValues = (HashMap<String, Object>) preferences.getAll();
    }

    /**
     * One row of the settings list, read and written by the adapter through the SettingsRow
     * interface. type and category are plain ints. The category numbers used in this file match
     * the menuScreen cases of loadSettingRows: 1 account, 3 about, 4 screen dimmer, 5 developer, 6
     * sub menu, 7 analytics, 8 stills.
     */
    public class SettingItem implements SettingsRow {
        public final int category;
        public final int type;
        public String title;
        public String info;
        public String key;
        public Object[] values;
        public String[] options;
        public View.OnClickListener clickListener;

        /**
         * Action row: always type 3 and category 0, with no options or values. It carries the
         * click listener that getClickListener returns.
         */
        @Deprecated public SettingItem(String iTitle,String iKey, View.OnClickListener iClickListener) {
            title = iTitle;
            key = iKey;
            category = 0;
            type = 3; //Action
            clickListener = iClickListener;
        }

        /**
         * Null options or values leave those fields null. getDisplayValue then shows a String or
         * Integer value as raw text.
         */
        @Deprecated public SettingItem(String title, int type, String key, String[] options, Object[] values, int category){
            this.title = title;
            this.key = key;
            this.category = category;
            this.type = type;
            if(options != null)
                this.options = options;
            if(values != null)
                this.values = values;
        }

        /**
         * Same as the constructor above plus an info text, which getInfo returns.
         */
        @Deprecated public SettingItem(String title, int type, String key, String[] options, Object[] values, int category, String iInfo){
            this.title = title;
            this.key = key;
            this.category = category;
            this.type = type;
            info = iInfo;
            if(options != null)
                this.options = options;
            if(values != null)
                this.values = values;
        }

        @Override public final int getCategory(){return category;}
        @Override public final String getTitle(){return title;}
        @Override public final void setTitle(String s){ title = s;}
        @Override public final String getInfo(){return info;}
        @Override public final int getType(){return type;}
        @Override public final String getKey(){return key;}
        @Override public final void setKey(String s){key = s;}
        /**
         * Every row returns the activity's single preferences object, so all rows write to one
         * store.
         */
        @Override public final SharedPreferences getPreferences(){return preferences;}
        @Override public final View.OnClickListener getClickListener(){return clickListener;}


        @Override public final Object getCurrentValue() {
            // Lookup order: "NVRMode" comes from the device's resolution mode, then the alert
            // settings JSON, then the preference copy, otherwise null. A key present in both the
            // JSON and preferences reports the JSON value.
            if(key.equals("NVRMode")) return HomeActivity.currentDevice.getResolutionMode();
            if(HomeActivity.currentDevice.alertSettings.has(key)) return HomeActivity.currentDevice.alertSettings.opt(key);
            else if (currentValues.containsKey(key))
                return currentValues.get(key);
            else
                return null;
        }

        /**
         * Returns the label shown for the row's value. After finding the value the way
         * getCurrentValue does, a String or Integer is matched index by index against values, and
         * the label at that index is returned. A Boolean picks options[0] for true and options[1]
         * for false, reversed for "LiveVideoQuality". Rows without values or options show a String
         * or Integer as raw text, and anything unmatched gives an empty string.
         */
        @Override public String getDisplayValue() {

            //Get the value from the CURRENT state
            Object value;
            // NVRMode comes from the camera's resolution mode, as in getCurrentValue. The alert
            // settings JSON takes precedence over the snapshot.
            if("NVRMode".equals(key))
                value = HomeActivity.currentDevice.getResolutionMode();
            else if(HomeActivity.currentDevice.alertSettings.has(key))
                value =  HomeActivity.currentDevice.alertSettings.opt(key);
            else value = currentValues.get(key);

            //Special case: the alert trigger shows analytics or motion from the camera parameters
            if("analytics_alerts".equals(key)){
                // The "analytics_alerts" row ignores the value found above and reads the camera
                // parameters instead. 1 shows the analytics label, and any other number, or a
                // missing key for which optInt gives 0, shows motion.
                JSONObject triggerTypes = HomeActivity.currentDevice.cameraParameters;
                if(triggerTypes.optInt("analytics_alerts") == 1)
                    return AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.analytics);
                else return AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.motion);
            }

            //Display the value
            Object[] iValues = this.values;
            String[] iOptions = this.options;
            // Without a usable values list, only String and Integer values can be shown, as raw
            // text; other types continue to the matching below.
            if (iValues == null || iOptions == null || iValues.length < 1) {
                if (value instanceof String)
                    return (String) value;
                if (value instanceof Integer)
                    return Integer.toString((Integer) value);
            }
            if (value instanceof String) {
                String s = (String) value;
                // Example: a "VideoQualityWiFi" of "Level5" matches values index 3 and returns the
                // 400k label.
                for (int i1 = 0; i1 < iValues.length; i1++) {
                    if (s.equals((String) iValues[i1]))
                        return iOptions[i1];
                }
            } else if (value instanceof Integer) {
                Integer val = (Integer) value;
                for (int i1 = 0; i1 < iValues.length; i1++) {
                    // Each entry is unboxed to int for the comparison. A minTimeBetweenEmails of
                    // 10800 stops the loop at index 3 and returns the "3 hours" label.
                    int v = (int) iValues[i1];
                    if (val == v)
                        return iOptions[i1];
                }
            } else if (value instanceof Boolean) {
                // For "LiveVideoQuality", true selects options[1]; for every other Boolean key,
                // true selects options[0], matching the true-first values arrays.
                if ("LiveVideoQuality".equals(key)) {
                    return (Boolean) value ? iOptions[1] : iOptions[0];
                } else
                    return (Boolean) value ? iOptions[0] : iOptions[1];
            }
            // Reached for null values, for other types, and for values not found in the list.
            return "";
        }

        @Override public final void setValue(Object value) {
            // Writes to the row's own key. setValueForKey lets a row write a different key through
            // the same path.
            saveValue(value,key);
        }

        @Override public final void setValueForKey(Object value,String s) { saveValue(value,s);}

        /**
         * Acts only when the preference copy holds a Boolean for this key, and then commits false
         * at once. The key is not added to changedKeys, so it is not part of the next publish.
         */
        @Override public final void resetToFalse(){
            if(currentValues.get(key) instanceof Boolean){
                preferencesEditor.putBoolean(key,false);
                preferencesEditor.commit();
            }
        }

        /**
         * The central write path. The schedule check runs first and only warns. The value is then
         * stored by its runtime type: alert keys are also written into the device's alert
         * settings, and isSimpleKey keys into its camera parameters, each followed by an update
         * thread. A single commit at the end applies every editor change, then an analytics event
         * is logged and the key is queued for publishing. An exception anywhere skips the
         * remaining steps, including the commit and the queueing.
         */
        public final void saveValue(Object value,String iKey) {
            try {
                // Shows the schedule notice when a schedule controls this key, but does not stop
                // the write.
                checkSchedule(iKey);

                if(value instanceof Integer) {
                    preferencesEditor.putInt(iKey, (Integer) value);
                    // Example: alert type 3 sets both notificationAlerts and emailAlerts to 1,
                    // type 2 gives notifications 0 and emails 1, and any other number leaves both
                    // at 0. The alert settings object is changed in place and the update thread
                    // sends all of it.
                    if (iKey.equals("alert_type")){
                        Integer alertType = (Integer)value;
                        JSONObject alertRules = HomeActivity.currentDevice.alertSettings;
                        Integer notifications, emails;
                        notifications = 0; emails = 0;
                        if (alertType == 1) notifications = 1;
                        else if (alertType == 2) emails = 1;
                        else if (alertType == 3) {notifications = 1; emails = 1;}
                        alertRules.put("notificationAlerts", notifications);
                        alertRules.put("emailAlerts", emails);
                        HomeActivity.currentDevice.alertSettings = alertRules;
                        // Publish update
                        new AlertSettingUpdateThread(this, alertRules).start();
                    }
                    // alert_type is not in the alert key list, so it is handled only by the branch
                    // above. Integer alert keys such as minTimeBetweenNotifications are copied
                    // into the alert settings and sent.
                    if (isAlertKey(iKey)) {
                        Objects.toString(value);
                        JSONObject newAlertRules = HomeActivity.currentDevice.alertSettings;
                        newAlertRules.put(iKey, value);
                        HomeActivity.currentDevice.alertSettings = newAlertRules;
                        // Publish update
                        new AlertSettingUpdateThread(this, newAlertRules).start();
                    }
                }
                if(value instanceof Boolean) {
                    // Booleans split three ways. Ordinary keys go only to preferences. Alert keys
                    // go to preferences and into the alert settings as 1 or 0. Simple keys are
                    // cleared from preferences, and three of them are sent to the camera
                    // parameters.
                    if (!isAlertKey(iKey) && !isSimpleKey(iKey)) {
                        preferencesEditor.putBoolean(iKey, (Boolean) value);
                        // Toggling "sessionInProgress" also starts a thread that carries the new
                        // state.
                        if(iKey.contentEquals("sessionInProgress")) new SessionStateUpdateThread(this, value).start();
                    } else if (isAlertKey(iKey)) {
                        preferencesEditor.putBoolean(iKey, (Boolean) value);
                        JSONObject newAlertRules = HomeActivity.currentDevice.alertSettings;
                        Integer val = 0;
                        // The JSON holds the flag as an int, 1 for true and 0 for false, which is
                        // the form isOn reads back.
                        newAlertRules.put(iKey, value.equals(true) ? 1 : val);

                        HomeActivity.currentDevice.alertSettings = newAlertRules;
                        // Publish update
                        new AlertSettingUpdateThread(this, newAlertRules).start();
                    } else if (isSimpleKey(iKey)){
                        // Queues the removal of every simple key present in preferences. After the
                        // commit none of them is stored locally, and isOn reads them from the
                        // camera parameters.
                        clearSimpleKeys();
                        // trigger_type is also a simple key, but a Boolean for it only clears the
                        // simple keys. The three keys named here are sent as 1 or 0.
                        if (iKey.equals("alarm_state") || iKey.equals("analytics_enabled") || iKey.equals("stills_enabled")) {
                            Boolean val = (Boolean)value;
                            Integer v = val ? 1 : 0;
                            JSONObject newParams = HomeActivity.currentDevice.cameraParameters;
                            newParams.put(iKey, v);
                            HomeActivity.currentDevice.cameraParameters = newParams;
                            // Publish update
                            JSONObject newSettingsForCamera = new JSONObject();
                            // Only the one changed key is sent to the camera, while the local
                            // camera parameters object keeps all its keys.
                            newSettingsForCamera.put(iKey, v);
                            new CameraParameterUpdateThread(this, newSettingsForCamera).start();
                        }
                    }
                }
                if(value instanceof Long) {
                    preferencesEditor.putLong(iKey, (Long) value);
                }
                if(value instanceof String) {
                    // A String for a simple key is not kept in preferences; for trigger_type it is
                    // converted and sent to the camera. Strings for keys that are neither alert
                    // nor simple keys are stored as they are.
                    if (isAlertKey(iKey) || isSimpleKey(iKey))  {
                        if (!isAlertKey(iKey) && isSimpleKey(iKey)) {
                            value.toString();
                            clearSimpleKeys();
                            if (iKey.equals("trigger_type")) {
                                Integer val;
                                // Any other string, including "pelvilor", becomes 0.
                                if (((String) value).contentEquals("hikvision"))
                                    val = 1;
                                else if (((String) value).contentEquals("pelvilor_and_hikvision"))
                                    val = 2;
                                else val = 0;
                                JSONObject newParams = HomeActivity.currentDevice.cameraParameters;
                                newParams.put("trigger_type", val);
                                HomeActivity.currentDevice.cameraParameters = newParams;
                                // Publish update
                                JSONObject newSettingsForCamera = new JSONObject();
                                newSettingsForCamera.put("trigger_type", val);
                                new CameraParameterUpdateThread(this, newSettingsForCamera).start();
                            }
                        }
                    } else {
                        value.toString();
                        preferencesEditor.putString(iKey, (String) value);
                    }
                }
                if(value instanceof Float) {
                    preferencesEditor.putFloat(iKey, (Float) value);
                }
                // One commit for everything queued above, including the removals made by
                // clearSimpleKeys.
                preferencesEditor.commit();

                //Analytics
                String prefsSection = "settings";
                String action = key; //Name of the thing we are changing settings for
                // The logged value is read back from preferences after the commit.
                String label = AppUtils.getString(key,preferences,"");
                String dimension = preferences.getString("DeviceName", ""); //Destination containing name of the device this is happening on
                Bundle bundle = new Bundle();
                bundle.putString("item_name", action);
                bundle.putString("value", label);
                bundle.putString("destination", dimension);
                Analytics.logEvent(bundle, prefsSection);

                //Remember the changed key
                if (changedKeys == null) {
                    changedKeys = new ArrayList<String>();
                }
                // Recorded after the commit, so publishChangedSettings only sends keys whose write
                // got this far.
                changedKeys.add(iKey);

            } catch (Exception e) {
                e.toString();
            }
        }

        /**
         * Loops over a new map from getAll while changing only the editor, so the loop is not
         * disturbed. The removals take effect at the caller's commit.
         */
        public final void clearSimpleKeys() {
            for (String key: preferences.getAll().keySet()) {
                if (isSimpleKey(key)) {
                    preferencesEditor.remove(key);
                }
            }
        }

        /**
         * Each of four keys has its own schedule flag: sessionInProgress uses recordingSchedule in
         * schedules, alert_state uses alertSchedule in alertSchedules, and trigger_type and
         * alarm_state use triggerTypeSchedule and alarmSchedule in schedules. A missing or
         * unreadable flag counts as no schedule, and other keys are not checked.
         */
        public final void checkSchedule(String iKey) {
            if(iKey.contentEquals("sessionInProgress")) {
                boolean hasSchedule = false;
                try {
                    hasSchedule = HomeActivity.currentDevice.schedules.getBoolean("recordingSchedule");
                } catch (Exception e) {
                    e.toString();
                }
                if(hasSchedule) showAlert(10,getString(R.string.schedule),getString(R.string.setting_controlled_by_schedule));
            } else if(iKey.contentEquals("alert_state")) {
                boolean hasSchedule = false;
                try {
                    hasSchedule = HomeActivity.currentDevice.alertSchedules.getBoolean("alertSchedule");
                } catch (Exception e) {
                    e.toString();
                }
                if(hasSchedule) showAlert(10,getString(R.string.schedule),getString(R.string.setting_controlled_by_schedule));
            } else if(iKey.contentEquals("trigger_type")){
                boolean hasSchedule = false;
                try {
                    hasSchedule = HomeActivity.currentDevice.schedules.getBoolean("triggerTypeSchedule");
                } catch (Exception e) {
                    e.toString();
                }
                if(hasSchedule) showAlert(10,getString(R.string.schedule),getString(R.string.setting_controlled_by_schedule));
            } else if(iKey.contentEquals("alarm_state")) {
                boolean hasSchedule = false;
                try {
                    hasSchedule = HomeActivity.currentDevice.schedules.getBoolean("alarmSchedule");
                } catch (Exception e) {
                    e.toString();
                }
                if(hasSchedule) showAlert(10,getString(R.string.schedule),getString(R.string.setting_controlled_by_schedule));
            }
        }

        /**
         * Toggle state. Alert keys read the alert settings and simple keys read the camera
         * parameters, and each is on only when the stored int is exactly 1; a missing key or a
         * non-int value gives false. Other keys are on only when the preference copy holds Boolean
         * true.
         */
        @Override public final boolean isOn() {
            if (isAlertKey(key) || isSimpleKey(key)) {
                if (isAlertKey(key)){
                    JSONObject alertRules = HomeActivity.currentDevice.alertSettings;
                    Integer val = 0;
                    try {
                        if (alertRules.getInt(key) == val + 1) {return true;}
                    } catch (Exception e) {e.toString();}
                } else if (isSimpleKey(key)){
                    JSONObject triggerTypes = HomeActivity.currentDevice.cameraParameters;
                    Integer val = 0;
                    try {
                        if (triggerTypes.getInt(key) == (val + 1)) {return true;}
                    } catch (Exception e) {e.toString();}
                }
            } else {
                Object val = currentValues.get(key);
                if (val instanceof Boolean) {
                    return val.equals(true);
                }
            }
            return false;
        }

        @Override public final boolean isCheckedAt(CheckBox checkBox, int flags){
            // Reports the check box's own state; flags is not read.
            return checkBox.isChecked();
        }

        @Override public final boolean isOnFlag(boolean flags){
            // Returns false whatever is passed.
            return false;
        }

        /**
         * Keys whose values are held in the device's alert settings JSON. The matches are exact
         * and case-sensitive, including the spaced "Alert Schedule".
         */
        public static boolean isAlertKey(String key) {
            return key.equals("alert_state") || key.equals("alerts_motion_detected") || key.equals("minTimeBetweenEmails") || key.equals("notificationAlerts") || key.equals("minTimeBetweenNotifications") || key.equals("emailAlerts") || key.equals("Alert Schedule");
        }

        /**
         * Keys whose values are held in the camera parameters JSON; all four are removed from
         * preferences whenever any one of them is saved.
         */
        public static boolean isSimpleKey(String key) {
            return key.equals("analytics_enabled") || key.equals("stills_enabled") || key.equals("trigger_type") || key.equals("alarm_state");
        }

        @Override public final Object[] getValues() {
            return values;
        }

        @Override public final String[] getOptions() {
            return options;
        }

    }

    /**
     * Rebuilds the rows for the screen named by the "menuScreen" extra, clearing first so repeated
     * resumes do not duplicate rows. Most rows are added only when their preference key already
     * exists, so a device that never stored a setting shows no row for it. The caller must notify
     * the adapter afterwards, and an unknown screen number leaves the list empty.
     */
    public final void loadSettingRows() {
        settingRows.clear();
        int screen = getIntent().getExtras().getInt("menuScreen");
        switch (screen) {
            case 0: //Main screen
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.settings));
                String camName;
                camName = HomeActivity.currentDevice.name;
                // Row titled with the device name; onResume sets this same title again after the
                // list is built.
                settingRows.add(new SettingItem(camName, 0, "DeviceName", null, null, 0));
                // Camera rows are only for local or remote cameras; other devices go straight to
                // the alert section.
                if(HomeActivity.currentDevice.isLocalCamera() || HomeActivity.currentDevice.isRemoteCamera()) {
                    //Toggle session
                    if(!HomeActivity.currentDevice.isViewerDevice())
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.camera_on),1,"sessionInProgress", null, null,0));
                    //Mode selection
                    if(!HomeActivity.currentDevice.isIpCamera() && !HomeActivity.currentDevice.isHostedCamera()) {
                        // Cameras that are neither IP nor hosted get the recording mode picker,
                        // and only when its key is stored. IP and hosted cameras get the schedule
                        // row in its place.
                        if (preferences.contains("RecordOnMotionEnabled"))
                            settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.recording_mode), 3, "RecordOnMotionEnabled", recordingModeLabels, recordingModeValues, 6));
                    } else {
                        settingRows.add(new ScheduleRow(ActivitySettingsNew.this));
                    }

                    // Unrestricted IP cameras with at least one stream get the recording mode row.
                    // Without streams they get the NVRMode picker, whose value is the resolution
                    // mode.
                    if (HomeActivity.currentDevice.isIpCamera() && !HomeActivity.currentDevice.isRestricted()) {
                        if (HomeActivity.currentDevice.getStreams() != null && !HomeActivity.currentDevice.getStreams().isEmpty())
                            settingRows.add(new RecordingModeRow(ActivitySettingsNew.this));
                        else
                            settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.video_quality), 3, "NVRMode", sdLabels, sdValues, 6, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.video_quality_info_standalone)));
                    }
                    // The detection and sound detection rows need the same test as the recording
                    // mode row: an unrestricted IP camera with at least one stream.
                    if (HomeActivity.currentDevice.isIpCamera() && !HomeActivity.currentDevice.isRestricted() &&
                            HomeActivity.currentDevice.getStreams() != null && !HomeActivity.currentDevice.getStreams().isEmpty())
                        settingRows.add(new DetectionRow(ActivitySettingsNew.this));
                    if (HomeActivity.currentDevice.isIpCamera() && !HomeActivity.currentDevice.isRestricted() &&
                            HomeActivity.currentDevice.getStreams() != null && !HomeActivity.currentDevice.getStreams().isEmpty())
                        settingRows.add(new SoundDetectionRow(ActivitySettingsNew.this));

                     //Stills/video
                    if(HomeActivity.currentDevice.isIpCamera() || HomeActivity.currentDevice.isHostedCamera())
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills), 3, null, null, null, 8));
                    //Analytics
                    if(HomeActivity.currentDevice.isIpCamera() || HomeActivity.currentDevice.isHostedCamera())
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.rekog_analytics), 3, null, null, null, 7));
                    //Bitrate
                    if(HomeActivity.currentDevice.isIpCamera() && preferences.contains("VideoQuality"))
                        if(HomeActivity.currentDevice.getResolutionMode() == 0)
                            settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.bit_rate), 3, "VideoQuality", cellularBitRateLabels, cellularBitRateValues, 6, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.for_higher_quality_contact_installer)));
                    // From here the camera toggles and pickers each depend only on their own key
                    // being stored.
                    if(preferences.contains("AudioEnabled"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.sound_on), 1, "AudioEnabled",null,null,0));
                    //Only shown if the preference is present
                    if(preferences.contains("FrontFacingCamera")) {
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.switch_camera), 3, "FrontFacingCamera", cameraSwitchLabels, cameraSwitchValues, 6));
                    }
                    if(preferences.contains("MuteAudio"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.mute_audio), 1, "MuteAudio",null,null,0, AppUtils.getString("iOSVersion",preferences,"")));
                    if(preferences.contains("StillsOnly"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_mode), 1, "StillsOnly",null,null,0));
                    if(preferences.contains("StillImageInterval"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_interval), 3, "StillImageInterval",stillIntervalLabels, stillIntervalValues, 6));
                    if(preferences.contains("TorchStatus"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.torch), 1, "TorchStatus",null,null,0));
                    if(preferences.contains("OrientationLock")) {
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.lock_orientation_while_recording), 1, "OrientationLock", null, null, 0));
                    }
                    if(preferences.contains("CameraFocusMode")) {
                        settingRows.add(new SettingItem("Focus mode", 3, "CameraFocusMode", focusModeLabels, focusModeValues, 6));
                    }

                    // Action rows carry their listener and no key, and each listener is given this
                    // activity.
                    settingRows.add(new SettingItem(getString(R.string.camera_schedule_upper), null, new CameraScheduleClickListener(ActivitySettingsNew.this)));
                    if(((Account)AccountHolder.get()).hasAdvancedFeatures()) {
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.ptz_controls), 1, "PTZEnabled",null,null,0));
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.two_way_audio), 1, "TalkbackEnabled",null,null,0));
                    }

                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.motion_detection_capitalised),0,null,null,null,0));
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.sensitivity_threshold), null, new SensitivityClickListener(ActivitySettingsNew.this)));
                    //Detection zones
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.detection_zones), null, new DetectionZonesClickListener(ActivitySettingsNew.this)));


                    if(HomeActivity.currentDevice.isIpCamera()) {
                        //DS-/iDS- models that are not on ONVIF get the alarm output rows
                        CameraSettings iSettings = HomeActivity.currentDevice;
                        String model;
                        boolean hasDIO = false;
                        model = iSettings.modelName;
                        // A model name starting with "DS-" or "iDS-" turns the alarm output rows
                        // on, and a connection type containing "onvif" in any case turns them off
                        // again. For example, model "DS-A1" over a connection type "Onvif" gets
                        // none.
                        if(model != null && iSettings.modelName != null && (model.startsWith("DS-") || iSettings.modelName.startsWith("iDS-"))) hasDIO = true;
                        model = HomeActivity.currentDevice.connectionType;
                        if ((model != null && model.toLowerCase().contains("onvif"))) hasDIO = false;
                        if (hasDIO) {
                            settingRows.add(new SettingItem(getString(R.string.camera_alarm_output),1,"alarm_state", null,null,0));
                            settingRows.add(new SettingItem(getString(R.string.alarm_schedule_upper), null, new AlarmScheduleClickListener(ActivitySettingsNew.this)));
                            if (preferences.contains("minTimeBetweenAlarmOutputTrigger"))
                                settingRows.add(new SettingItem(getString(R.string.min_gap_between_alarm_output),3,"minTimeBetweenAlarmOutputTrigger", alarmGapLabels, alarmGapValues, 6));
                            if (preferences.contains("AlarmOutputLength"))
                                settingRows.add(new SettingItem(getString(R.string.alarm_length),3,"AlarmOutputLength", alarmLengthLabels, alarmLengthValues, 6));
                        }
                    }

                    // Sound detection
                    if(preferences.contains("enableSoundDetection")) {
                        // The sound detection heading, toggle and sensitivity action appear
                        // together, and only when enableSoundDetection is stored.
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.sound_detection_capitalised), 0, null, null, null, 0));
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.enable_sound_detection), 1, "enableSoundDetection", null, null, 0));
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.sound_sensitivity_threshold), null, new SoundSensitivityClickListener(ActivitySettingsNew.this)));
                    }
                }
                //Alerts
                if(HomeActivity.currentDevice.isAlertSource() || HomeActivity.currentDevice.isLocalCamera() || HomeActivity.currentDevice.isRemoteCamera()) {
                    // Alert rows are shown for alert sources as well as cameras; the heading text
                    // depends on whether the account has advanced features.
                    if (((Account)AccountHolder.get()).hasAdvancedFeatures())
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.alerts_motion_detected), 0, null, null, null, 0));
                    else  settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.alerts_motion), 0, null, null, null, 0));
                    addAlertRows();
                }
                // Devices that are only alert sources stop here, with just the name row and the
                // alert section. The rest of the main screen is for cameras.
                if(!HomeActivity.currentDevice.isLocalCamera() && !HomeActivity.currentDevice.isRemoteCamera()) {
                    break;
                }

                //Alerts for camera status
                if(HomeActivity.currentDevice.isRemoteCamera() && (preferences.contains("notificationWhenOffline") || preferences.contains("emailWhenOffline"))) {
                    // Reached only for a remote camera with at least one of the two offline keys
                    // stored, and each toggle is added only for a key that is present.
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.alerts_camera_status), 0, null, null, null, 0));
                    if(preferences.contains("notificationWhenOffline"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.send_push_notifications), 1, "notificationWhenOffline",null,null,0));
                    if(preferences.contains("emailWhenOffline"))
                        settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.send_alert_emails), 1, "emailWhenOffline",null,null,0));
                }
                //Video
                if (preferences.contains("VideoQualityWiFi")) {
                    // The video heading depends on VideoQualityWiFi alone, so the resolution row
                    // below can appear without a heading.
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.video_quality_capitalised), 0, null, null, null, 0));
                }
                if (preferences.contains("AndroidEncoderResolution")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.video_resolution), 3, "AndroidEncoderResolution", wifiResolutionLabels, wifiResolutionValues, 6,getString(R.string.activity_settings_wifi_video_quality_text)));
                }
                if (preferences.contains("VideoQualityWiFi")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.wifi_video_quality), 3, "VideoQualityWiFi", wifiQualityLabels, wifiQualityValues, 6,getString(R.string.activity_settings_wifi_video_quality_text)));
                }
                if (preferences.contains("WiFiUsageLimit")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.set_data_limit), 3, "WiFiUsageLimit", dataLimitLabels, dataLimitValues, 6,getString(R.string.activity_settings_set_data_limit_text)));
                }
                if (preferences.contains("RolloverDateWiFi")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.month_rollover_date), 3, "RolloverDateWiFi", rolloverDayLabels, rolloverDayValues, 6,getString(R.string.activity_settings_month_rollover_date_text)));
                }
                if (preferences.contains("AllowMobileData"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.allow_cellular_data), 1, "AllowMobileData", null, null, 0));
                if (preferences.contains("VideoQualityCellular")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.cellular_video_quality), 3, "VideoQualityCellular", cellularQualityLabels, cellularQualityValues, 6,getString(R.string.activity_settings_cellular_video_quality_text)));
                }
                if (preferences.contains("3GUsageLimit")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.cellular_data_limit), 3, "3GUsageLimit", cellularLimitLabels, cellularLimitValues, 6));
                }
                if (preferences.contains("RolloverDate"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.cellular_rollover_date), 3, "RolloverDate", cellularRolloverLabels, cellularRolloverValues, 6));
                //General
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.general_capitalised), 0, null, null, null, 0));
                if (preferences.contains("DeviceDetails"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.device_details), 2, "DeviceDetails", null, null, 0));

                // Account and about rows have no key and carry categories 1 and 3, the numbers of
                // their screens in this switch; screen dimmer and developer below use 4 and 5 in
                // the same way.
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.account), 3, null, null, null, 1));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.about), 3, null, null, null, 3));

                //Advanced connection settings
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.advanced_capitalised), 0, null, null, null, 0));
                if (preferences.contains("NoNetworkBehaviour"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.lost_connection_preferences), 3, "NoNetworkBehaviour", noConnectionLabels, noConnectionValues, 6,getString(R.string.activity_settings_no_connection_behaviour)));
                if(HomeActivity.currentDevice.isViewerDevice()) {
                    if (preferences.contains("LowLatencyViewing")) {
                        settingRows.add(new SettingItem("Low Latency Viewing", 1, "LowLatencyViewing", null, null, 0));
                    }
                }
                // The screen dimmer entry has no key. Its time delay and bright-on-movement rows
                // are built on screen 4.
                if (preferences.contains("ScreenDimmer"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.screen_dimmer), 3, null, null, null, 4));

                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.developer), 3, null, null, null, 5));
                break;
            case 1: //Account screen
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.account));
                // Starts with an untitled type 0 row, as the about, screen dimmer, developer,
                // analytics and stills screens also do.
                settingRows.add(new SettingItem("",0,null,null,null,0));

                if (preferences.contains("accountShownInSettings"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.account), 2, "accountShownInSettings", null, null, 0));
                if (preferences.contains("DeviceName"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.device_name), 2, "DeviceName", null, null, 0));
                if (preferences.contains("DeviceNumber"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.device_number), 2, "DeviceNumber", null, null, 0));
                break;
            case 2: //Usage screen
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.usage));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.monthly_totals), 0, null, null, null, 0));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.cellular_data_usage), 2, null, null, null, 0));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.wifi_data_usage), 2, null, null, null, 0));
                break;
            case 3: //About
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.about));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                if (HomeActivity.currentDevice.isIpCamera()) {
                    // IP cameras show version and cloud id rows from their own classes; other
                    // devices show the stored Version when it is present.
                    settingRows.add(new VersionRow(ActivitySettingsNew.this, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.version)));
                    settingRows.add(new CloudIdRow(ActivitySettingsNew.this, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.cloud_id)));
                }
                else if (preferences.contains("Version"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.version), 2, "Version", null, null, 0));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.copyrights), 4, null, null, null, 0, getResources().getString(R.string.copyrights)));
                break;
            case 4: //Screen dimmer
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.screen_dimmer));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                if (preferences.contains("ScreenDimmer"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.time_delay), 3, "ScreenDimmer", screenDimmerDelayLabels, screenDimmerDelayValues, 6,getString(R.string.activity_settings_time_delay_text)));
                if (preferences.contains("UnDimOnMovement")) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.bright_on_movement), 1, "UnDimOnMovement", null, null, 0));
                    settingRows.add(new SettingItem(null,4,null, null,null,0,getString(R.string.activity_settings_screen_dimmer_text)));
                }
                break;
            case 5: //Developer
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.developer));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                if (preferences.contains("PrioritiseLiveOverChunks"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.prioritise_live_stream), 1, "PrioritiseLiveOverChunks", null, null, 0));
                if (preferences.contains("DeleteWhenDiskFull"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.delete_old_data_when_disk_full), 1, "DeleteWhenDiskFull", null, null, 0));
                if (preferences.contains("AutoSensitivityAdjust"))
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.auto_sensitivity_adjust), 1, "AutoSensitivityAdjust", null, null, 0));
                // MotionBoost and ReducedMotionCutoff are added even when they are absent from
                // preferences, unlike the rows above them; isOn then reports them off.
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.motion_boost), 1, "MotionBoost", null, null, 0));
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.reduced_motion_cutoff), 1, "ReducedMotionCutoff", null, null, 0));

                if(HomeActivity.currentDevice.isIpCamera()) {
                    CameraSettings iSettings = HomeActivity.currentDevice;
                    String model;
                    boolean hasDIO = false;
                    model = iSettings.modelName;
                    if(model != null && iSettings.modelName != null && (model.startsWith("DS-") || iSettings.modelName.startsWith("iDS-"))) hasDIO = true;
                    model = HomeActivity.currentDevice.connectionType;
                    if ((model != null && model.toLowerCase().contains("onvif"))) hasDIO = false;

                    // The same DS-/iDS- and ONVIF test as on the main screen decides whether the
                    // trigger type picker and its schedule appear.
                    if(hasDIO) {
                        settingRows.add(new SettingItem(getString(R.string.trigger_type), 3, "trigger_type", triggerTypeLabels, triggerTypeValues, 6,AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.select_which_trigger_events)));
                        settingRows.add(new SettingItem(getString(R.string.trigger_schedule_upper), null, new TriggerScheduleClickListener(ActivitySettingsNew.this)));
                    }
                }
                break;
            case 6: //Sub menu delivered by interface
                // With no provider, each pending label becomes a type 5 row with category -1 and
                // no key. With a provider, the provider builds the rows for this activity. Both
                // cases end with an empty type 4 row and a title built from pendingHeaderKey.
                if(activeRowProvider == null) for(int i = 0; i<pendingMenuLabels.length;i++){
                    settingRows.add(new SettingItem(pendingMenuLabels[i],5,null,null,null,-1));
                }
                else settingRows.addAll(((SettingsMenuRow) activeRowProvider).createRows(ActivitySettingsNew.this));
                //Add empty row
                settingRows.add(new SettingItem(null,4,null, null,null,0));
                //Add title
                this.titleView.setText(AppSession.formatTitle(20,pendingHeaderKey));
                break;
            case 7: //Analytics sub menu
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.rekog_analytics));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                settingRows.add(new AnalyticsRow(ActivitySettingsNew.this));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                settingRows.add(new SettingItem("",4,null, null,null,0,AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.rekog_new_feature)));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                // The SuperzoomEnabled toggle and its note appear only in resolution mode 1.
                if(HomeActivity.currentDevice.getResolutionMode()==1) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.rekog_optimise_analytics), 1, "SuperzoomEnabled", null, null, 0));
                    settingRows.add(new SettingItem("",0,null,null,null,0));
                    settingRows.add(new SettingItem("", 4, null, null, null, 0, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.rekog_optimise_mainstream)));
                }
                break;
            case 8: //Stills sub menu
                this.titleView.setText(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                // stills_enabled is a simple key, so this toggle reads and writes the camera
                // parameters rather than preferences.
                settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_enabled), 1, "stills_enabled", null, null, 0));
                settingRows.add(new SettingItem("",0,null,null,null,0));
                SettingItem paragraphStills = new SettingItem("",4,null, null,null,0,AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_info));

                settingRows.add(paragraphStills);

                settingRows.add(new SettingItem("",0,null,null,null,0));
                // As on the analytics screen, the SuperzoomEnabled rows need resolution mode 1.
                if(HomeActivity.currentDevice.getResolutionMode()==1) {
                    settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_optimise), 1, "SuperzoomEnabled", null, null, 0));
                    settingRows.add(new SettingItem("",0,null,null,null,0));
                    settingRows.add(new SettingItem("", 4, null, null, null, 0, AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.stills_optimise_mainstream)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a row with category 6, the category every picker row in this file uses.
     */
    public final SettingItem createSettingItem(String title, int type, String key, String[] options, Object[] values, String iInfo) {
        return new SettingItem(title,type,key,options,values, 6,iInfo);
    }

    //Sends the changed keys together with who last set them
    public final void publishChangedSettings() {
        // Something is always published: even with no edits, "LastSetBy" is written, committed and
        // sent on its own.
        if (changedKeys == null) {
            changedKeys = new ArrayList<String>();
        }
        // Committed before savePreferences, so the loader sees the new LastSetBy along with the
        // other keys.
        preferencesEditor.putString("LastSetBy", preferenceLoader.getLastSetBy()).commit();
        changedKeys.add("LastSetBy");
        // Copied to an array in write order, repeats included. Setting changedKeys to null
        // afterwards starts a new list with the next write.
        String[] keys = new String[changedKeys.size()];
        for (int i = 0; i < changedKeys.size(); i++) {
            keys[i] = changedKeys.get(i);
        }
        preferenceLoader.savePreferences(keys);
        changedKeys = null;
    }


    /**
     * Logs the back button after the normal back handling; the pause that follows still publishes
     * the changed keys.
     */
    @Override public final void onBackPressed() {
        super.onBackPressed();
        Analytics.logButton("settings_back_b");
    }

    public final void addAlertRows() {
        // The alert state toggle and the alert type picker are always added; the remaining rows
        // depend on the account and the device.
        settingRows.add(new SettingItem(getString(R.string.alert_state),1,"alert_state", null,null,0));
        settingRows.add(new SettingItem(getString(R.string.alert_type), 3, "alert_type", alertTypeLabels, alertTypeValues, 6));
        // The alert trigger and alert rules rows need an account that is not a CloudAccount and a
        // device with analytics. The trigger row uses the key "analytics_alerts", which
        // getDisplayValue shows as analytics or motion.
        if(!(((Account)AccountHolder.get()) instanceof CloudAccount) && HomeActivity.currentDevice.hasAnalytics == true)
            settingRows.add(new SettingItem(getString(R.string.alert_trigger), "analytics_alerts", new AlertTriggerClickListener(1, ActivitySettingsNew.this)));
        if(!(((Account)AccountHolder.get()) instanceof CloudAccount) && HomeActivity.currentDevice.hasAnalytics == true)
            settingRows.add(new SettingItem(getString(R.string.alert_rules), null, new AlertRulesClickListener(0, ActivitySettingsNew.this)));
        // Only non-cloud accounts get the alert schedule row. Its listener loads the alert
        // schedules and then opens the day scheduling screen.
        if(!(((Account)AccountHolder.get()) instanceof CloudAccount)) settingRows.add(new SettingItem(getString(R.string.alert_schedule_upper), null, new SchedulingClickListener(ActivitySettingsNew.this)));
        // Gap pickers appear only when the device has stored them; both keys are alert keys, so
        // their values also go into the alert settings.
        if(preferences.contains("minTimeBetweenNotifications"))
            settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.min_gap_between_notifications),3,"minTimeBetweenNotifications", minGapNotificationLabels, minGapNotificationValues, 6));
        if(preferences.contains("minTimeBetweenEmails"))
            settingRows.add(new SettingItem(AppUtils.getLocalizedString(ActivitySettingsNew.this, R.string.min_gap_between_emails),3,"minTimeBetweenEmails", minGapEmailLabels, minGapEmailValues, 6));
    }
}
