package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivitySetDetectionZones;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.Scheduling.DaySchedulingActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;

import java.time.Duration;

import cloud.SettingsApi;
import eb.AppUtils;
import host.ScreenKt;
import i9.MaskUtils;
import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import model.DevicePrefs;
import rows.SettingsRow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The selected camera's settings, its alert schedule and detection zones, against the cloud stand-in. */
public class SettingsTest extends CameraAppTest {
    private JSONObject account;
    private CameraSettings camera;
    private JSONObject stored;

    @Before
    public void cameraWithSettings() throws Exception {
        SettingsApi.register(server);
        account = signedIn("sam@example.com", "secret123");
        server.addDevice(account, "Porch");
        // The refresh fetches the device list, so the device must be added before it.
        AppSession.instance.refresh();
        camera = AppSession.instance.devices.get(0);
        HomeActivity.currentDevice = camera;
        // From the assertions: Level3 shows as low_200k, Level5 as good_400k, Level8 as
        // excellent_700k and Level2 as very_low_100k; LastSetBy is later replaced by the app's own
        // name.
        stored = new JSONObject().put("AudioEnabled", true).put("VideoQualityWiFi", "Level3").put("ScreenDimmer", 2)
                .put("UnDimOnMovement", true).put("AutoSensitivityAdjust", false).put("LastSetBy", "Porch phone");
        // Stored under camera.id, so storedOnServer() returns this same object.
        account.getJSONObject("settings").put(camera.id, stored);
    }

    /** The screens' loads run one after another: the last one ends before the stand-in stops. */
    @After
    public void loadsDone() {
        tasksDone();
    }

    /**
     * menuScreen 0 is the main list, 1 to 8 are the sub screens whose titles the first test lists,
     * and 6 is the option list that choose() opens.
     */
    private ActivityController<ActivitySettingsNew> open(int menuScreen) {
        ActivityController<ActivitySettingsNew> screen = Robolectric.buildActivity(ActivitySettingsNew.class,
                new Intent(context, ActivitySettingsNew.class).putExtra("menuScreen", menuScreen)).setup();
        // Runs the main looper for 200 ms so the screen's load has started before the test reads
        // its rows.
        ScreenKt.idle(Duration.ofMillis(200));
        return screen;
    }

    /** The main screen once the camera's settings were loaded (as the camera screen leaves them). */
    private ActivityController<ActivitySettingsNew> openLoaded() {
        ActivityController<ActivitySettingsNew> screen = open(0);
        // the screen's own load and its sync with the connected camera
        tasksDone();
        // The pause posts what the load synced and waits for it, so later tests count only the
        // posts they cause.
        pause(screen);
        return screen.resume();
    }

    private static SettingsRow row(ActivitySettingsNew settings, String key, String title) {
        for (SettingsRow row : settings.settingRows) {
            // A null key means the row is found by title, as for the schedule and zone rows, which
            // the tests only look up by title.
            if (key != null ? key.equals(row.getKey()) : title.equals(row.getTitle())) return row;
        }
        // Both search values are named in the failure, so a changed key or title is easy to trace.
        throw new AssertionError("no row " + key + " " + title);
    }

    private static View view(ActivitySettingsNew settings, SettingsRow row) {
        ListView list = settings.findViewById(R.id.optionsList);
        // A fresh view is built for the row's position with no view to reuse; its click listeners
        // are the adapter's own, and the list itself is never laid out.
        return settings.settingsAdapter.getView(settings.settingRows.indexOf(row), null, list);
    }

    private static String shown(ActivitySettingsNew settings, String key) {
        return ((TextView) view(settings, row(settings, key, null)).findViewById(R.id.rowValue)).getText().toString();
    }

    private static void toggle(ActivitySettingsNew settings, String key) {
        // Clicking the switch flips the setting from its current value.
        view(settings, row(settings, key, null)).findViewById(R.id.rowSwitch).performClick();
    }

    /**
     * Taps a list row, then the option with this label on the option screen it opens, and comes back: the screen
     * pauses (sending its changes) while the option screen is in front.
     */
    private void choose(ActivityController<ActivitySettingsNew> screen, String key, String label) {
        ActivitySettingsNew settings = screen.get();
        view(settings, row(settings, key, null)).performClick();
        Intent intent = next(settings);
        // Screen 6 is the generic option list, whose title comes from pendingHeaderKey in the
        // first test.
        assertEquals(6, intent.getIntExtra("menuScreen", -1));
        // The main screen goes to the background when the option screen opens, and its pause sends
        // pending changes first.
        pause(screen);
        ActivityController<ActivitySettingsNew> options = Robolectric.buildActivity(ActivitySettingsNew.class, intent).setup();
        // a user chooses once the option screen has loaded
        tasksDone();
        // Options are rows with a title and no key, so they are found by their label.
        view(options.get(), row(options.get(), null, label)).performClick();
        // Picking an option closes the option screen.
        assertTrue(options.get().isFinishing());
        // The option screen's pause is what posts the chosen value, and pause() waits for that
        // post.
        pause(options);
        options.stop().destroy();
        screen.resume();
    }

    /** Pauses a screen, which sends its changes, and waits until the stand-in has them. */
    private void pause(ActivityController<ActivitySettingsNew> screen) {
        // Counting first means the wait ends only on a new post; with 2 posts logged, it waits for
        // the 3rd.
        int sent = posts();
        screen.pause();
        waitFor(() -> posts() > sent);
    }

    private int posts() {
        // server.log records every request with its path and method; only POSTs to /settings
        // count.
        return (int) server.log.stream().filter(r -> r.path.equals("/settings") && "POST".equals(r.method)).count();
    }

    private JSONObject storedOnServer() throws Exception {
        return account.getJSONObject("settings").getJSONObject(camera.id);
    }

    private JSONObject serverCamera() throws Exception {
        // The first device in the account's devices array is the one addDevice created in setup.
        return account.getJSONArray("devices").getJSONObject(0);
    }

    @Test
    public void opensOnTheSelectedCameraWithItsValuesAndEachSubScreen() throws Exception {
        ActivitySettingsNew settings = openLoaded().get();
        // The first row's title is the camera's name.
        assertEquals("Porch", settings.settingRows.get(0).getTitle());
        assertEquals(context.getString(R.string.settings), settings.titleView.getText().toString());
        assertTrue(((CheckBox) view(settings, row(settings, "AudioEnabled", null)).findViewById(R.id.rowSwitch)).isChecked());
        assertEquals(context.getString(R.string.low_200k), shown(settings, "VideoQualityWiFi"));

        // Changing the stored object in place stands for an edit made elsewhere; the new screen's
        // load picks it up.
        stored.put("VideoQualityWiFi", "Level5");
        ActivitySettingsNew again = open(0).get();
        // The reload is asynchronous, so the shown value is polled.
        waitFor(() -> context.getString(R.string.good_400k).equals(shown(again, "VideoQualityWiFi")));

        // Indexed by screen minus 1; the 0 at index 5 is never read, because screen 6 shows
        // pendingHeaderKey as its title.
        int[] titles = {R.string.account, R.string.usage, R.string.about, R.string.screen_dimmer, R.string.developer, 0,
                R.string.rekog_analytics, R.string.stills};
        // These static values give screen 6 its list, which it needs to open at all.
        ActivitySettingsNew.pendingMenuLabels = new String[]{"A", "B"};
        ActivitySettingsNew.pendingMenuValues = new Object[]{"a", "b"};
        ActivitySettingsNew.pendingHeaderKey = "Options";
        for (int screen = 1; screen <= 8; screen++) {
            ActivitySettingsNew sub = open(screen).get();
            assertEquals(screen == 6 ? "Options" : context.getString(titles[screen - 1]), sub.titleView.getText().toString());
        }
    }

    @Test
    public void aChangeIsSavedAndReachesTheCloudAndACloudChangeShowsWithWhoSetIt() throws Exception {
        ActivityController<ActivitySettingsNew> screen = openLoaded();
        ActivitySettingsNew settings = screen.get();
        SharedPreferences preferences = DevicePrefs.get(camera);
        toggle(settings, "AudioEnabled");
        // The default is true, so this passes only once false is written to the device
        // preferences, before any pause.
        assertFalse(preferences.getBoolean("AudioEnabled", true));
        choose(screen, "VideoQualityWiFi", context.getString(R.string.excellent_700k));
        assertEquals("Level8", preferences.getString("VideoQualityWiFi", null));
        pause(screen);
        assertEquals("Level8", storedOnServer().optString("VideoQualityWiFi"));
        assertFalse(storedOnServer().optBoolean("AudioEnabled", true));
        // The app writes its own LastSetBy, replacing the seeded value.
        assertEquals(settings.preferenceLoader.getLastSetBy(), storedOnServer().getString("LastSetBy"));

        // An edit from another client, with its own LastSetBy.
        storedOnServer().put("VideoQualityWiFi", "Level2").put("LastSetBy", "Web portal");
        ActivitySettingsNew reloaded = open(0).get();
        waitFor(() -> context.getString(R.string.very_low_100k).equals(shown(reloaded, "VideoQualityWiFi")));
        // Loading the cloud value also copies who set it into the device preferences.
        assertEquals("Web portal", preferences.getString("LastSetBy", null));
    }

    @Test
    public void alertScheduleLoadsThenOpensTheDaySchedulesOrShowsTheError() throws Exception {
        ActivitySettingsNew settings = openLoaded().get();
        View row = view(settings, row(settings, null, context.getString(R.string.alert_schedule_upper)));
        row.performClick();
        // At the moment of the click, a dialog of type 3 is showing.
        assertEquals(3, settings.dialogFragment.requireArguments().getInt("type"));
        Intent intent = next(settings);
        assertEquals(DaySchedulingActivity.class.getName(), intent.getComponent().getClassName());
        // Category 1 is both passed to the day screen and sent with the /schedules request.
        assertEquals(1, intent.getIntExtra("categoryFilterKey", -1));
        assertTrue(server.log.stream().anyMatch(r -> r.path.equals("/schedules") && "1".equals(r.param("category"))));

        DaySchedulingActivity days = start(DaySchedulingActivity.class, intent);
        // Day 6 comes checked from the loaded schedule, so waiting on it means the load is done.
        waitFor(() -> days.days[6].isChecked());
        days.enabled.setChecked(true);
        // With the schedule enabled and day 0 cleared, save sends the change and closes the
        // screen.
        days.days[0].setChecked(false);
        days.save();
        waitFor(days::isFinishing);
        assertTrue(serverCamera().getJSONObject("alertSchedules").getBoolean("alertSchedule"));
        assertTrue(camera.alertSchedules.getBoolean("alertSchedule"));

        AppSession.instance.token = "expired";
        row.performClick();
        waitFor(() -> settings.dialogFragment != null && settings.dialogFragment.requireArguments().getInt("type") == 0);
        assertEquals("Session expired", alert(settings));
    }

    @Test
    public void aKeyUnderAScheduleWarnsAndIsStillSaved() throws Exception {
        ActivitySettingsNew settings = openLoaded().get();
        // A local schedule marked on makes toggling alert_state show a warning.
        camera.alertSchedules = new JSONObject().put("alertSchedule", true);
        toggle(settings, "alert_state");
        assertEquals(context.getString(R.string.setting_controlled_by_schedule), alert(settings));
        waitFor(() -> {
            try {
                // The lambda cannot throw checked exceptions, so JSON errors are rethrown as
                // assertion failures.
                return serverCamera().getJSONObject("alertSettings").optInt("alert_state") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void editedDetectionZonesAreSavedForTheRecorderAndTheSettingsScreenSeesThem() throws Exception {
        ActivityController<ActivitySettingsNew> screen = openLoaded();
        ActivitySettingsNew settings = screen.get();
        view(settings, row(settings, null, context.getString(R.string.detection_zones))).performClick();
        ActivitySetDetectionZones zones = start(ActivitySetDetectionZones.class, next(settings));
        PelvilorMaskingSurface surface = zones.findViewById(R.id.maskingSurface);
        assertTrue(surface.getWidth() > 0 && surface.getHeight() > 0);
        // The centre of the first cell of a 16 by 12 grid; on a 320-pixel-wide surface, x is 10,
        // half of a 20-pixel cell.
        float x = surface.getWidth() * 0.5f / 16, y = surface.getHeight() * 0.5f / 12;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drag ends at x*3, 1.5 cell widths in, the centre of the second cell of the top row.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x * 3, y, 0));
        zones.save();

        // loadMask reads the saved mask string from the device preferences, the DetectionMask key
        // the recorder test writes, and toGrid turns it into booleans.
        boolean[][] grid = MaskUtils.toGrid(MaskUtils.loadMask(DevicePrefs.get(camera)));
        // After the drag the test expects the first two cells of the top row off and the third,
        // untouched, on.
        assertFalse(grid[0][0]);
        assertFalse(grid[0][1]);
        assertTrue(grid[0][2]);
        waitFor(() -> {
            try {
                return storedOnServer().optString("DetectionMask").equals(MaskUtils.loadMask(DevicePrefs.get(camera)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // On resume after the zone editor saved, the screen shows the new-zone notice and clears
        // the static zonesSaved flag.
        screen.pause().resume();
        ScreenKt.idle(Duration.ofMillis(100));
        assertEquals(context.getString(R.string.new_detection_zone_active), alert(settings));
        assertFalse(ActivitySetDetectionZones.zonesSaved);
    }

    @Test
    public void screenDimmerAnalyticsStillsAndDeveloperOptionsTakeEffect() throws Exception {
        SharedPreferences preferences = DevicePrefs.get(camera);
        openLoaded();

        // Screen 4 is the screen dimmer; choose() still reaches it through the option list, screen
        // 6.
        choose(open(4), "ScreenDimmer", context.getString(R.string._1_minute));
        // as the recorder reads it: minutes
        assertEquals(60000L, Long.parseLong(AppUtils.getString("ScreenDimmer", preferences, "2")) * 60000L);

        ActivitySettingsNew developer = open(5).get();
        // Screen 5 holds developer options, which are written straight to the device preferences.
        toggle(developer, "AutoSensitivityAdjust");
        assertTrue(AppUtils.getBoolean(preferences, "AutoSensitivityAdjust"));

        toggle(open(7).get(), "analytics_enabled");
        toggle(open(8).get(), "stills_enabled");
        waitFor(() -> camera.settingsJson.optInt("analytics_enabled") == 1 && camera.settingsJson.optInt("stills_enabled") == 1);
        assertEquals(1, serverCamera().getJSONObject("settingsJson").getInt("analytics_enabled"));
        assertEquals(1, serverCamera().getJSONObject("cameraParameters").getInt("stills_enabled"));
    }
}
