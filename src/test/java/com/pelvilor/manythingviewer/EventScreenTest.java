/*
 * Drives the event screen under Robolectric against the fake cloud server from CameraAppTest, with
 * two events of one camera seeded into the shared HomeActivity state before each test. signIn
 * registers the event routes, signs in, adds a camera and sets HomeActivity.currentDevice and
 * selectedEvent, which ActivityEventFlow reads when it starts, so that static state must be in
 * place before start is called. The helpers chooser and deny each take the next
 * activity-for-result the screen launched, so shares and permission prompts must be consumed in
 * the order the screen starts them.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import cloud.CameraViewApi;
import cloud.EventApi;
import host.ScreenKt;
import k9.HomeActivity;
import ka.AlertEvent;
import ka.AppSession;
import ka.ClipInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The event screen: details and labels, playback through the local proxy, swipe, share, download, delete, clips. */
public class EventScreenTest extends CameraAppTest {
    /**
     * The signed-in account and its camera as the fake server holds them; the delete check looks
     * the event up on the server through account.
     */
    private JSONObject account, camera;
    /**
     * Two events of the camera: newer is one hour old and spans 12 s, older is two hours old and
     * spans 20 s. The screen moves between them by swipe.
     */
    private AlertEvent newer, older;

    @Before
    public void signIn() throws Exception {
        // Registered before sign-in so the server can answer the event requests the screen makes.
        EventApi.register(server);
        account = signedIn("events@example.com", "secret123");
        camera = server.addDevice(account, "Porch");
        // Loads the account's devices into the session; devices.get(0) below is the Porch camera
        // just added, the account's only device.
        AppSession.instance.loadSettings();
        HomeActivity.currentDevice = AppSession.instance.devices.get(0);
        // Turns on the device's analytics setting before any screen reads the settings.
        HomeActivity.currentDevice.settingsJson.put("analytics_enabled", 1);
        long now = System.currentTimeMillis();
        // addEvent takes start, end and then labels. Older runs from 7_200_000 to 7_180_000 ms
        // before now, so it spans 20_000 ms, which the screen shows as 20s.
        older = event(CameraViewApi.addEvent(camera, now - 7_200_000L, now - 7_180_000L, "car"));
        // Span 3_600_000 - 3_588_000 = 12_000 ms, shown as 12s. Its two labels give the two label
        // views the first test waits for.
        newer = event(CameraViewApi.addEvent(camera, now - 3_600_000L, now - 3_588_000L, "person", "dog"));
        // Replaced rather than appended so the list holds exactly these two events, in the order
        // the screen walks through them.
        HomeActivity.currentDevice.events.clear();
        HomeActivity.currentDevice.events.addAll(Arrays.asList(newer, older)); // newest first, as the camera screen lists them
        HomeActivity.currentDevice.clips.clear();
        // The screen opens on this event, and a swipe moves on to the next entry of the events
        // list.
        HomeActivity.selectedEvent = newer;
    }

    /**
     * Builds the app's event model from the JSON the fake server returned, copying its id and
     * times. The thumbnail flag and a motion score of 42 are fixed here, and the screen shows that
     * score as 42.
     */
    private static AlertEvent event(JSONObject json) throws Exception {
        AlertEvent event = new AlertEvent();
        event.alertId = json.getLong("alertId");
        event.startTime = json.getLong("startTime");
        event.endTime = json.getLong("endTime");
        event.timestamp = json.getLong("timestamp");
        event.hasThumbnail = true;
        event.score = 42;
        return event;
    }

    /**
     * Scans the server's whole request log, so once a path has been requested this stays true for
     * the rest of the test.
     */
    private boolean requested(String path) {
        return server.log.stream().anyMatch(r -> r.path.equals(path));
    }

    /**
     * Waits for the screen's next activity-for-result, checks its request code and returns the
     * share intent that the chooser wraps under EXTRA_INTENT. Each call consumes that started
     * activity.
     */
    private static Intent chooser(ActivityEventFlow flow, int requestCode) {
        waitFor(() -> shadowOf(flow).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsPlaysSwipesSharesDownloadsAndDeletesTheEvent() throws Exception {
        // Granted up front so the download can write to the public DCIM folder without a prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityEventFlow flow = start(ActivityEventFlow.class, null);
        // 12s is the 12_000 ms span of newer, the event selected in signIn.
        assertEquals("12s", flow.durationText.getText().toString());
        assertEquals("42", flow.motionScoreText.getText().toString());
        // Labels arrive asynchronously, hence the wait: two children, one for person and one for
        // dog.
        waitFor(() -> flow.rekogLabelLayout.getChildCount() == 2);
        assertTrue(((TextView) flow.rekogLabelLayout.getChildAt(0)).getText().toString().startsWith("person"));

        // Play: the player reads the event's MP4 from the local proxy, which fetches it from the camera's server.
        flow.playButton.performClick();
        // The proxy has fetched the video from the fake server, which shows that playback goes
        // through it.
        waitFor(() -> requested("/alert/video.mp4"));
        // The player's source is the loopback proxy on its own port, not the camera's server.
        assertTrue(flow.mediaPlayer.source.toString().startsWith("http://127.0.0.1:" + flow.httpServer.port + "/"));
        assertTrue(flow.httpServer.serverSocket.getInetAddress().isLoopbackAddress()); // not on the network
        assertEquals(View.VISIBLE, flow.mediaPlayer.videoView.getVisibility());
        // Pause clears play-when-ready and brings the play button back; replay sets
        // play-when-ready again.
        flow.pauseButton.performClick();
        assertFalse(flow.mediaPlayer.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, flow.playButton.getVisibility());
        flow.replayButton.performClick();
        assertTrue(flow.mediaPlayer.player.getPlayWhenReady());

        // A swipe to the right shows the next (older) event; none comes after it.
        long now = SystemClock.uptimeMillis();
        // A 300 px drag to the right, from x 5 to x 305, over 100 ms.
        flow.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        flow.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 305, 5, 0));
        // Lets the swipe animation and the page swap run on the main looper.
        ScreenKt.idle(Duration.ofSeconds(1));
        assertEquals(older, HomeActivity.selectedEvent);
        assertEquals("20s", flow.durationText.getText().toString());
        // Only the new event's page is left in the root layout, and the previous player is gone.
        assertEquals(1, flow.rootLayout.getChildCount());
        assertNull(flow.mediaPlayer.player);

        View share = flow.findViewById(R.id.share);
        // The share options are opened before each share, as a user would open them.
        flow.showShareOptions(share);
        flow.sharePicture(flow.sharePictureText);
        // Request code 3 is the picture share, and its stream is served through the app's
        // FileProvider authority.
        Uri picture = chooser(flow, 3).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".fileprovider", picture.getAuthority());

        flow.showShareOptions(share);
        flow.shareVideo(flow.shareVideoText);
        // Request code 4 is this screen's video share. The file is first written under
        // sharedvideos and named by the alert id.
        Uri video = chooser(flow, 4).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".fileprovider", video.getAuthority());
        // The shared video belongs to older, which has been selected since the swipe.
        assertTrue(new File(flow.getFilesDir(), "sharedvideos/" + older.alertId + ".mp4").length() > 0);
        assertFalse(flow.shareVideoInProgress);

        flow.downloadVideo(flow.findViewById(R.id.download));
        // The download runs in the background, and the flag clears when it ends.
        waitFor(() -> !flow.downloadInProgress);
        // The file is saved as DCIM/Camera/<alertId>.mp4.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + older.alertId + ".mp4");
        assertTrue(saved.length() > 0);
        assertEquals(flow.getString(R.string.saved_to_gallery_text), alert(flow));
        // Dismisses the saved alert so the delete confirmation is the next dialog.
        tapOk(flow);

        // Delete asks for confirmation. OK then deletes the event on the server, drops it from the
        // device list and closes the screen.
        flow.deleteEvent(flow.findViewById(R.id.deleteText));
        tapOk(flow);
        waitFor(flow::isFinishing);
        assertNull(EventApi.event(server, account, String.valueOf(older.alertId)));
        // Only newer is left in the shared device list.
        assertEquals(Arrays.asList(newer), HomeActivity.currentDevice.events);
    }

    @Test
    public void aDeniedStoragePermissionSavesNothingToTheGalleryAndStillShares() {
        // No storage permission is granted in this test, so the download has to ask for it.
        ActivityEventFlow flow = start(ActivityEventFlow.class, null);
        flow.downloadVideo(flow.findViewById(R.id.download));
        // After the denial no download is running.
        deny(flow);
        assertFalse(flow.downloadInProgress);

        // a share writes to the app's own folder
        flow.showShareOptions(flow.findViewById(R.id.share));
        // The picture share asks for the permission too. After a denial the chooser still opens,
        // with a FileProvider stream.
        flow.sharePicture(flow.sharePictureText);
        deny(flow);
        assertEquals(context.getPackageName() + ".fileprovider", ((Uri) chooser(flow, 3).getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    private static void deny(ActivityEventFlow flow) {
        // Takes the started activity of the system permission request so the next chooser lookup
        // does not find it.
        shadowOf(flow).getNextStartedActivityForResult(); // the system's permission request
        ShadowActivity.PermissionsRequest asked = shadowOf(flow).getLastRequestedPermission();
        // Reports the denial with the request code and permissions the screen asked for.
        flow.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void opensClipCreationForANewClipAndEditsTheClipMadeFromTheEvent() throws Exception {
        ActivityEventFlow flow = start(ActivityEventFlow.class, null);
        // No clip in the device's clips has this event's alertId, so the clip button starts clip
        // creation with request code 1 and the event's alertId.
        flow.makePublicClip(flow.onClipChartText);
        ShadowActivity.IntentForResult create = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(1, create.requestCode);
        assertEquals(newer.alertId, create.intent.getLongExtra("alertId", 0));

        // The clip creation made (it lands in the camera's clips) is found and opened for editing.
        ClipInfo clip = new ClipInfo("clip9", newer.startTime, newer.endTime, "", "Visitor", "At the door", "1",
                1, 0, 0, 1, 0, 0, (int) newer.alertId, 0, 0, 0);
        // This clip's alertId matches newer, so the same button now opens the clip for editing
        // instead.
        HomeActivity.currentDevice.clips.add(clip);
        flow.makePublicClip(flow.onClipChartText);
        ShadowActivity.IntentForResult edit = shadowOf(flow).getNextStartedActivityForResult();
        // Request code 2 is the edit. Its intent carries the clip's id, its title and a
        // clipCreated flag.
        assertEquals(2, edit.requestCode);
        assertEquals(ActivityPublicClipCreation.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("clip9", edit.intent.getStringExtra("clipId"));
        assertEquals("Visitor", edit.intent.getStringExtra("title"));
        assertTrue(edit.intent.getBooleanExtra("clipCreated", false));
        // An OK result with a new title updates the same ClipInfo object held in the device's
        // clips.
        shadowOf(flow).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("title", "Postman").putExtra("description", "")
                .putExtra("categoryId", "1").putExtra("allowPelvilor", 1));
        assertEquals("Postman", clip.title);
    }
}
