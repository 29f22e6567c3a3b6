/*
 * Tests public clips: the creation screen makes or edits a clip against the fake clip server, and
 * the clip screen shows, plays, swipes, shares and downloads the current camera's clips. signIn
 * registers the clip routes, points the clipCdn preference at the fake server, gives the account
 * one category and seeds HomeActivity.currentDevice. clip adds a clip both to the server account
 * and to that device's list, and each test picks a clip through HomeActivity.currentClip before
 * starting ActivityPublicClipFlow. The swipe and shared helpers drive the clip screen the way a
 * user would, and shared consumes its started activities in order.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;
import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cloud.ClipApi;
import cloud.CloudServer;
import host.ScreenKt;
import k9.HomeActivity;
import ka.AppSession;
import ka.ClipInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Public clips of a camera: made from an event, then shown, played, swiped, shared, downloaded and edited. */
public class PublicClipTest extends CameraAppTest {
    /**
     * The account JSON the fake server holds; tests change its categories and clips directly.
     */
    private JSONObject account;

    @Before
    public void signIn() throws Exception {
        ClipApi.register(server);
        // Points clipCdn at the fake server so clip media requests land in its log.
        prefs.edit().putString("clipCdn", server.url()).commit();
        account = signedIn("clips@example.com", "secret123");
        server.addDevice(account, "Porch");
        // Category id 1, Pets, comes first on the creation screen. loadAccount below reads it into
        // the session.
        account.put("categories", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Pets")));
        AppSession.instance.loadAccount();
        AppSession.instance.loadSettings();
        HomeActivity.currentDevice = AppSession.instance.devices.get(0);
        // Every test starts with no clips on the device.
        HomeActivity.currentDevice.clips.clear();
    }

    private static void tapDone(ActivityPublicClipCreation screen) {
        // The header's right button submits the form.
        screen.headerBar.rightButton.performClick();
    }

    /** What the event screen sends for its event (alert 7, 30 s). */
    private Intent createFromEvent() {
        // The creation screen reads these extras: stillUrl, logger, uid, alertId 7, and a start
        // and end 30_000 ms apart.
        return new Intent(context, ActivityPublicClipCreation.class).putExtra("stillUrl", server.url() + "/still.jpg")
                .putExtra("logger", HomeActivity.currentDevice.serverUrl).putExtra("uid", HomeActivity.currentDevice.uid)
                .putExtra("alertId", 7L).putExtra("startt", 1_700_000_000_000L).putExtra("endt", 1_700_000_030_000L).putExtra("rom", false);
    }

    @Test
    public void createsAClipFromAnEventWithANewCategoryThenEditsIt() throws Exception {
        ActivityPublicClipCreation screen = start(ActivityPublicClipCreation.class, createFromEvent());
        screen.editClipTitle.setText("Fox at night");
        screen.editClipDescription.setText("It came back");
        // Child 1 comes after the only category, so it is the new-category entry, and clicking it
        // shows the field for the new name.
        screen.categoryContainer.getChildAt(1).performClick(); // "New category", after Pets
        assertEquals(View.VISIBLE, screen.suggestCategoryLayout.getVisibility());
        screen.editNewCategory.setText("Wildlife");
        tapDone(screen);
        // Saving runs off the main thread; when it ends, the new ClipInfo is in the device's
        // clips.
        waitFor(() -> HomeActivity.currentDevice.clips.size() == 1);

        ClipInfo clip = HomeActivity.currentDevice.clips.get(0);
        JSONObject stored = ClipApi.clip(server, clip.clipId);
        assertEquals("Fox at night", stored.getString("title"));
        // The stored clip points at the id made for the new category.
        assertEquals(clip.categoryId, stored.getString("categoryId"));
        // Wildlife is added after Pets both in the server account and in the session's categories.
        assertEquals("Wildlife", account.getJSONArray("categories").getJSONObject(1).getString("name"));
        assertEquals("Wildlife", AppSession.instance.categories.getJSONObject(1).getString("name"));
        assertEquals(7, clip.alertId); // what the event screen looks for
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen finishes after a delay, and six seconds of idle lets it close.
        ScreenKt.idle(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());

        // Edit it from its clip screen: another title, the Pets category.
        HomeActivity.currentClip = clip;
        // The clip screen opens on HomeActivity.currentClip and shows its category, Wildlife.
        ActivityPublicClipFlow flow = start(ActivityPublicClipFlow.class, null);
        assertEquals("Wildlife", flow.categoryValue.getText().toString());
        Spannable link = (Spannable) flow.editText.getText();
        // The edit link is a ClickableSpan inside the text, so the test clicks the span rather
        // than the view.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(flow.editText);
        ShadowActivity.IntentForResult edit = shadowOf(flow).getNextStartedActivityForResult();
        // Starts the editor with the very intent the clip screen launched, so it opens in edit
        // mode with the clip's fields filled in.
        ActivityPublicClipCreation editor = start(ActivityPublicClipCreation.class, edit.intent);
        assertEquals(screen.getString(R.string.edit_clip), editor.headerBar.titleView.getText().toString());
        assertEquals("Fox at night", editor.editClipTitle.getText().toString());
        editor.editClipTitle.setText("Fox and cub");
        // Child 0 is Pets, category id 1.
        editor.categoryContainer.getChildAt(0).performClick();
        tapDone(editor);
        waitFor(editor::isFinishing);
        // stored is the server's live object, so its title and categoryId show the edit directly.
        assertEquals("Fox and cub", stored.getString("title"));
        assertEquals("1", stored.getString("categoryId"));

        // Hands the editor's result back to the clip screen, which updates currentClip and its
        // category label.
        shadowOf(flow).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Fox and cub", HomeActivity.currentClip.title);
        assertEquals("Pets", flow.categoryValue.getText().toString());
    }

    @Test
    public void aClipThatCannotBeMadeShowsTheErrorInPlaceOfTheLoadingPopup() throws Exception {
        // Keeps the video route blocked until the loading popup has been checked.
        CountDownLatch building = new CountDownLatch(1);
        server.route("/alerturl.m3u8", r -> { // the alert's video takes a while, then cannot be built
            building.await(10, TimeUnit.SECONDS);
            return CloudServer.Reply.error(500, "No video for this alert");
        });
        ActivityPublicClipCreation screen = start(ActivityPublicClipCreation.class, createFromEvent());
        tapDone(screen);
        // Checked while the route is still blocked, so the loading popup must be showing.
        assertEquals(3, screen.dialogFragment.requireArguments().getInt("type")); // loading
        building.countDown();
        // The done button comes back once saving fails, and the error alert takes the loading
        // popup's place.
        waitFor(() -> screen.headerBar.rightButton.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_occured_try_again), alert(screen));

        // Kept to show that the next failure builds a new dialog instead of reusing this one.
        DialogFragment first = screen.dialogFragment;
        server.stop(); // no reply at all
        // With the server stopped the request fails, and the same error shows in a fresh dialog.
        tapDone(screen);
        waitFor(() -> screen.headerBar.rightButton.getVisibility() == View.VISIBLE);
        assertNotSame(first, screen.dialogFragment);
        assertEquals(screen.getString(R.string.error_occured_try_again), alert(screen));
    }

    /**
     * Adds a shared clip of category 1 to the server account, creating the clips array on first
     * use, and adds the matching ClipInfo to the device. Each clip spans 42_000 ms and has alertId
     * 7.
     */
    private ClipInfo clip(String id, String title, long start) throws Exception {
        if (account.optJSONArray("clips") == null) account.put("clips", new JSONArray());
        account.getJSONArray("clips").put(new JSONObject().put("id", id).put("title", title).put("categoryId", "1").put("shared", "1"));
        ClipInfo clip = new ClipInfo(id, start, start + 42_000, "", title, "", "1", 1, 0, 0, 1, 0, 0, 7, 0, 0, 0);
        HomeActivity.currentDevice.clips.add(clip);
        return clip;
    }

    /**
     * A horizontal drag of dx from x 5 over 100 ms. A positive dx moves to the next clip and a
     * negative dx to the previous one.
     */
    private static void swipe(ActivityPublicClipFlow flow, float dx) {
        long now = SystemClock.uptimeMillis();
        flow.clipContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        flow.clipContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
        ScreenKt.idle(Duration.ofSeconds(1));
    }

    /** The chooser's request code and the intent it shares. */
    private static Intent shared(ActivityPublicClipFlow flow, int requestCode) {
        // Waits for the chooser, checks its request code and returns the share intent it wraps.
        // Each call consumes one started activity.
        waitFor(() -> shadowOf(flow).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void clipScreenShowsPlaysSwipesSharesAndDownloads() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClipInfo first = clip("clipA", "Cat", 1_700_000_000_000L);
        // second is added after first, so it is the next clip in the device's list.
        ClipInfo second = clip("clipB", "Dog", 1_700_000_100_000L);
        HomeActivity.currentClip = first;
        ActivityPublicClipFlow flow = start(ActivityPublicClipFlow.class, null);
        assertEquals("Pets", flow.categoryValue.getText().toString());
        // 42s is the 42_000 ms span that clip gives every clip.
        assertEquals("42s", flow.durationValue.getText().toString());
        assertEquals(View.VISIBLE, flow.editText.getVisibility());

        flow.playOverlay.performClick();
        assertEquals(View.VISIBLE, flow.videoView.getVisibility());
        // Playing turns the view tracker on, and the video is requested from the clip's mp4 path
        // on the fake server.
        assertTrue(flow.viewClipTracker.active);
        waitFor(() -> server.log.stream().anyMatch(r -> r.path.equals("/clips/clipA/clip.mp4")));

        // A drag past half the container's width moves to the next clip. The old page is removed
        // and the video is hidden.
        swipe(flow, flow.clipContainer.getWidth() / 2f + 100);
        assertEquals(second, HomeActivity.currentClip);
        assertEquals(1, flow.clipContainer.getChildCount());
        assertEquals(View.GONE, flow.videoView.getVisibility());
        swipe(flow, flow.clipContainer.getWidth() / 2f + 100); // no clip after the last
        assertEquals(second, HomeActivity.currentClip);
        // A drag the same distance to the left goes back to the first clip.
        swipe(flow, -flow.clipContainer.getWidth() / 2f - 100);
        assertEquals(first, HomeActivity.currentClip);

        View share = flow.findViewById(R.id.share);
        flow.showShareOptions(share);
        flow.shareLink(flow.shareLinkText);
        // In this screen request code 4 is the link share, and its text ends with the clip id.
        assertTrue(shared(flow, 4).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("/clipA"));

        flow.showShareOptions(share);
        flow.sharePicture(flow.sharePictureText);
        Uri picture = shared(flow, 3).getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI under the app's FileProvider authority.
        assertEquals("content", picture.getScheme());
        assertEquals(context.getPackageName() + ".fileprovider", picture.getAuthority());

        flow.showShareOptions(share);
        flow.shareVideo(flow.shareVideoText);
        Uri video = shared(flow, 2).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".fileprovider", video.getAuthority());
        // Before sharing, the video is copied into sharedvideos and named by the clip id.
        assertTrue(new File(flow.getFilesDir(), "sharedvideos/clipA.mp4").length() > 0);

        flow.downloadVideo(flow.findViewById(R.id.download));
        // downloading clears when the background save ends.
        waitFor(() -> !flow.downloading);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/clipA.mp4");
        assertTrue(saved.length() > 0);
        assertEquals(flow.getString(R.string.saved_to_gallery_text), alert(flow));
        // The download entry stays visible after saving.
        assertEquals(View.VISIBLE, ((LinearLayout) flow.findViewById(R.id.download)).getVisibility());
    }

    @Test
    public void aPictureThatCannotBeDownloadedIsNotShared() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity.currentClip = clip("clipA", "Cat", 1_700_000_000_000L);
        account.remove("clips"); // gone from the CDN
        ActivityPublicClipFlow flow = start(ActivityPublicClipFlow.class, null);
        flow.showShareOptions(flow.findViewById(R.id.share));
        flow.sharePicture(flow.sharePictureText);
        // The failed picture download still clears the downloading flag, and no chooser is
        // started.
        waitFor(() -> !flow.downloading);
        assertNull(shadowOf(flow).peekNextStartedActivityForResult());
    }
}
