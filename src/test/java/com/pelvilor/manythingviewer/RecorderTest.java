package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.autostart.PelvilorAutoStartService;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import a5.AppConfig;
import g9.MotionDetector;
import host.ScreenKt;
import ka.HttpClient;
import v8.StatusMonitor;

/** The recorder (the phone as a camera) against the cloud stand-in. */
public class RecorderTest extends CameraAppTest {
    private JSONObject account;
    /**
     * Kept so closeCamera can shut the screen down; it stays null in tests that never open the
     * camera, such as the autostart test.
     */
    private ActivityController<ActivityCamera> controller;

    @Before
    public void signIn() {
        account = signedIn("cam@example.com", "secret123");
        // Both are static, so these short values also hold for any later test in the same JVM that
        // does not set them again.
        StatusMonitor.pollMillis = 100;
        AppConfig.motionRecordDelay = 1;
        // Granted before any screen is built, so ActivityCamera finds its permissions already
        // given; the first test denies them again to go through the request.
        shadowOf((Application) context).grantPermissions(ActivityCamera.requiredPermissions);
    }

    @After
    public void closeCamera() {
        // Pause, stop and destroy run in lifecycle order so the camera screen is torn down before
        // the next test signs in.
        if (controller != null) controller.pause().stop().destroy();
    }

    private ActivityCamera camera() {
        // Type 1 is the value the menu puts in its intent (asserted in the first test); setup()
        // takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(ActivityCamera.class, new Intent(context, ActivityCamera.class).putExtra("type", 1)).setup();
        ActivityCamera camera = controller.get();
        // permissionsGranted is a static flag, so the wait ends as soon as the screen records that
        // its permissions are in place.
        waitFor(() -> ActivityCamera.permissionsGranted);
        return camera;
    }

    /**
     * Returns true if some recorderEvents entry has this type and a value object whose key holds
     * this value; for example ("alert", "e", "stop") matches an entry
     * {"type":"alert","value":{"e":"stop"}}.
     */
    private boolean event(String type, String key, String value) {
        synchronized (account) {
            JSONArray events = account.optJSONArray("recorderEvents");
            // An account with no recorderEvents array yet simply gives false.
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                // The expected value is the receiver of equals, so a missing key (optString gives
                // an empty string) never matches.
                if (e.optString("type").equals(type) && value.equals(e.optJSONObject("value").optString(key))) return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheMenuAfterThePermissionsAreGranted() throws Exception {
        // Denied first, so the click must ask for them rather than open the camera.
        shadowOf((Application) context).denyPermissions(ActivityCamera.requiredPermissions);
        ActivitySelectFunction menu = start(ActivitySelectFunction.class, null);
        menu.findViewById(R.id.redButton).performClick();
        // Request code 0 is the code the test replays below when it answers the request.
        assertEquals(0, shadowOf(menu).getLastRequestedPermission().requestCode);

        shadowOf((Application) context).grantPermissions(ActivityCamera.requiredPermissions);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so this result reports
        // every permission as granted.
        int[] granted = new int[ActivityCamera.requiredPermissions.length];
        menu.onRequestPermissionsResult(0, ActivityCamera.requiredPermissions, granted);
        // The camera is built from the menu's own intent, so the type extra it reads comes from
        // the menu.
        Intent intent = next(menu);
        assertEquals(1, intent.getIntExtra("type", 0));
        controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        ActivityCamera camera = controller.get();
        waitFor(() -> ActivityCamera.permissionsGranted);
        assertEquals(View.VISIBLE, camera.cameraSurface.getVisibility());
        assertEquals(View.VISIBLE, camera.recordButton.getVisibility());
        // The mode text is set after the screen opens, so the test waits for "Camera off" rather
        // than reading it once.
        waitFor(() -> "Camera off".equals(camera.recordingModeText.getText().toString()));
        // Opening the camera starts the autostart service, whose watchdog the last test drives.
        assertEquals(PelvilorAutoStartService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
    }

    /** Hands the camera's preview one frame and waits until the detector has done with it. */
    private static void frame(ActivityCamera camera, byte[] data) {
        // The shadow camera hands these bytes to the preview callback the recorder registered, as
        // if the lens had produced them.
        shadowOf(camera.streamController.videoStream.camera).invokePreviewCallback(data);
        // A frame that arrives while busy is dropped, so without this wait the number of frames
        // actually analysed would vary from run to run.
        waitFor(() -> !camera.motionDetector.busy.get());
    }

    @Test
    public void motionStartsAnAlertAndTheRecordingReachesTheServer() throws Exception {
        ActivityCamera camera = camera();
        // the back camera watches the left half of its picture, as the zone editor wrote it (12 rows of 16 cells)
        camera.preferences.edit().putString("DetectionMask", "1111111100000000".repeat(12)).commit();
        // The same layout click later stops recording, so the button toggles.
        camera.findViewById(R.id.recordButtonLayout).performClick();
        assertTrue(ActivityCamera.recordingActive);
        waitFor(() -> camera.streamController.videoStream.camera != null && camera.currentFile != null);
        int w = camera.streamController.videoStream.previewWidth, h = camera.streamController.videoStream.previewHeight;
        // A 4:2:0 preview frame: w*h luma bytes followed by w*h/2 chroma bytes, so a 320 by 240
        // preview gives 115200 bytes; moved starts as a copy of the still frame.
        byte[] still = new byte[w * h * 3 / 2], moved = still.clone();
        // Only luma bytes in the top-left third change; with 16 columns and 12 rows, w/3 covers
        // columns 0 to 5 and h/3 covers rows 0 to 3, all inside the left half the mask watches.
        for (int y = 0; y < h / 3; y++) for (int x = 0; x < w / 3; x++) moved[y * w + x] = (byte) 220;
        // detection starts on the recorder's worker thread; a frame that comes while one is in work is dropped
        waitFor(() -> MotionDetector.running == camera.motionDetector);
        // Ten identical frames give two analysed frames that see no change, so no alert may start.
        for (int i = 0; i < 10; i++) frame(camera, still); // every 5th frame is analysed
        assertFalse(ActivityCamera.alertActive);

        // Frames 11 to 15 include the 15th, so exactly one brightened frame is analysed.
        for (int i = 0; i < 5; i++) frame(camera, moved);
        waitFor(() -> ActivityCamera.alertActive);
        // The alert also reaches the server as a timeline event labelled alert.
        waitFor(() -> event("timeline", "label", "alert"));

        // The recording's start time names its file, and the metadata checked below must carry the
        // same name.
        long start = camera.currentFile.startTime;
        // Robolectric's encoder writes no file: the test writes the one the recorder names
        Files.write(new File(StatusMonitor.getDirectory("mp4"), start + ".mp4").toPath(), new byte[]{1, 2, 3});
        Thread.sleep(2100);
        camera.findViewById(R.id.recordButtonLayout).performClick();
        assertFalse(ActivityCamera.recordingActive);
        // The upload is a pair: a .dat file with JSON metadata and an .mp4 with the same base
        // name.
        waitFor(() -> server.uploads.keySet().stream().anyMatch(k -> k.endsWith(".dat")));
        String dat = server.uploads.keySet().stream().filter(k -> k.endsWith(".dat")).findFirst().get();
        assertTrue(server.uploads.containsKey(dat.replace(".dat", ".mp4")));
        JSONObject metadata = new JSONObject(new String(server.uploads.get(dat), StandardCharsets.UTF_8));
        assertEquals(start + ".mp4", metadata.getJSONObject("alert").getString("file"));
        // Stopping the recording also ends the alert, which the server records as an alert event
        // with e set to stop.
        waitFor(() -> event("alert", "e", "stop"));
    }

    @Test
    public void aLoudSoundStartsAnAlertAndQuietDoesNot() throws Exception {
        // A one-element array lets the anonymous source read a level that the test raises later.
        final short[] amplitude = {100};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Each read takes 50 ms, about twenty reads a second; on interruption it
                    // reports no samples instead of filling the buffer.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills a square wave of alternating +a and -a, so the peak level is exactly a:
                // 100 while quiet, 20000 once loud, both within a short's 32767.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (i % 2 == 0 ? amplitude[0] : -amplitude[0]);
                return size;
            }
        });
        ActivityCamera camera = camera();
        // Sound detection is switched on before recording starts, so the recording runs with it
        // from the first read.
        camera.preferences.edit().putBoolean("enableSoundDetection", true).commit();
        camera.toggleRecording(0);
        // About twenty reads at level 100 must not start an alert.
        Thread.sleep(1000);
        assertFalse(ActivityCamera.alertActive);
        amplitude[0] = 20000;
        waitFor(() -> ActivityCamera.alertActive);
    }

    @Test
    public void serverCommandsStartStopAndChangeSettings() throws Exception {
        ActivityCamera camera = camera();
        // The token in the query identifies the account whose recorder receives the posted
        // commands.
        String commands = server.url() + "/recorder/command?token=" + account.getString("token");
        // Each command is posted as the viewer would; the camera acts on it later, so the test
        // waits on its state rather than on the response.
        HttpClient.request(commands, "POST", "{\"type\":\"record_start\",\"setBy\":\"viewer\"}");
        waitFor(() -> ActivityCamera.recordingActive);
        HttpClient.request(commands, "POST", "{\"type\":\"settings\",\"settings\":{\"enableSoundDetection\":true}}");
        waitFor(() -> camera.preferences.getBoolean("enableSoundDetection", false));
        HttpClient.request(commands, "POST", "{\"type\":\"record_stop\",\"setBy\":\"viewer\"}");
        waitFor(() -> !ActivityCamera.recordingActive);
    }

    @Test
    public void theCameraLimitStopsRecordingAndOffersTheUpgrade() throws Exception {
        ActivityCamera camera = camera();
        camera.toggleRecording(0);
        account.getJSONObject("accountInfo").put("cameras", 0);
        camera.checkCameraLimit();
        waitFor(() -> !ActivityCamera.recordingActive && camera.dialogFragment != null);
        assertEquals(camera.getString(R.string.change_plan_contact_installer), alert(camera));
        tapOk(camera);
        Intent upgrade = next(camera);
        assertEquals(ActivityMyPlan.class.getName(), upgrade.getComponent().getClassName());
        // The reason extra tells the plan screen that the local camera hit the limit.
        assertEquals("camera_limit_reached_local", upgrade.getStringExtra("UpgradeReason"));
    }

    @Test
    public void aRestartShowsItsMessageAndWarningsFollowTheirConditions() {
        // The flag is set before the screen opens, as the watchdog leaves it after a restart.
        prefs.edit().putBoolean("auto_restart_in_progress", true).commit();
        ActivityCamera camera = camera();
        assertEquals(camera.getString(R.string.activity_camera_crash_protection_mode_text), alert(camera));
        // The default here is true, so the check passes only if the screen wrote false under the
        // key.
        assertFalse(prefs.getBoolean("auto_restart_in_progress", true));

        // With no warning condition set, the status message is empty.
        assertEquals("", camera.getStatusMessage());
        camera.batteryLow = true;
        assertEquals(camera.getString(R.string.device_status_battery_low), camera.getStatusMessage());
        k9.HomeActivity.networkUnavailable = true;
        // batteryLow is still true here, so the network warning takes precedence over the battery
        // one.
        assertEquals(camera.getString(R.string.device_status_network_off), camera.getStatusMessage());
        // The static flag is reset so later tests see the network as available.
        k9.HomeActivity.networkUnavailable = false;
    }

    @Test
    public void backReturnsToTheMenu() {
        ActivityCamera camera = camera();
        camera.onBackPressed();
        assertEquals(ActivitySelectFunction.class.getName(), nextScreen(camera));
        assertTrue(camera.isFinishing());
        // The default is true, so leaving by back must have stored auto_start as false.
        assertFalse(prefs.getBoolean("auto_start", true));
    }

    @Test
    public void autostartOnBootAndUpdateOnlyWhenOnAndTheWatchdogRelaunches() {
        Application app = (Application) context;
        // While autostart is off, a boot broadcast starts nothing.
        BroadcastReceiver.setAutoStartEnabled(false);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling briefly lets the receiver run before the test looks for a started activity.
        ScreenKt.idle(Duration.ofMillis(20));
        assertNull(shadowOf(app).getNextStartedActivity());

        BroadcastReceiver.setAutoStartEnabled(true);
        // With autostart on, both boot and package replacement open the main activity, and each
        // intent is taken off the queue before the next broadcast.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            context.sendBroadcast(new Intent(action));
            ScreenKt.idle(Duration.ofMillis(20));
            assertEquals(ActivityMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // only the watchdog's own process is left: it starts the app again, telling it that it restarts
        ActivityManager.RunningAppProcessInfo watchdogProcess = new ActivityManager.RunningAppProcessInfo();
        // The only running process is the one with the watchdog suffix, so the app's main process
        // looks gone.
        watchdogProcess.processName = context.getPackageName() + ":watchdog";
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(watchdogProcess));
        // startCommand(0, 1) passes flags 0 and start id 1; the second call below uses start id 2.
        ServiceController<PelvilorAutoStartService> watchdog = Robolectric.buildService(PelvilorAutoStartService.class).create().startCommand(0, 1);
        PelvilorAutoStartService.WatchdogThread thread = watchdog.get().watchdog;
        // peek leaves the restart intent queued so the test can read its extras after the service
        // is destroyed.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        watchdog.startCommand(0, 2); // each recorder start starts the service again
        watchdog.destroy();
        // Destroying the service ends the watchdog thread it started.
        assertFalse(thread.running);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMainActivity.class.getName(), restart.getComponent().getClassName());
        // This extra name and value are what the main activity reads to open the camera, as
        // SignInAndMenuTest checks.
        assertEquals("auto_restart_in_progress", restart.getStringExtra("PelvilorAutoStartService"));
        // The watchdog sets the flag that the camera screen later shows its crash-protection
        // message for and then clears.
        assertTrue(prefs.getBoolean("auto_restart_in_progress", false));
    }
}
