/*
 * Exercises the account screens against a local CloudServer, starting from a session that signIn
 * signs in and extends with installer details and plan data. Each test starts a screen through the
 * base class, runs the action a tap would run, and follows the intent that screen starts with
 * next, nextScreen or open; dialog messages are read through alert. Edits to the server's account
 * or device JSON reach the app only after AppSession reloads or refreshes, so tests that make them
 * call loadAccount or refresh before starting a screen.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityAccountMenu;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraChangePassword;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityImageViewer;
import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySelectUser;
import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.Activities.ActivitySupportTutorials;
import com.pelvilor.manythingviewer.Activities.ActivityTools;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.Activities.ActivityWorkForPelvilor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import cameras.CloudAdapter;
import cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import eb.AppUtils;
import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import v8.PushCredentials;

/** The account menu, plan summary, password changes, tools, speed test, support, work-for and image viewer screens. */
public class AccountScreensTest extends CameraAppTest {
    /**
     * The server's own account object from signedIn; editing it changes what the server serves, as
     * the installer test later does.
     */
    private JSONObject account;

    @Before
    public void signIn() throws Exception {
        account = signedIn("me@example.com", "oldpassword");
        account.put("installerName", "Ann Installer").put("installerEmail", "ann@inst.example").put("installerTelephone", "0123 456");
        // Thirty days in milliseconds is 2,592,000,000, which is beyond the int range, so the
        // product starts from a long.
        account.getJSONObject("accountInfo").put("cameras", 3).put("recordingDurationMs", 30L * 24 * 3600 * 1000);
        // Reloads the session's account so the screens see the installer fields and plan values
        // just added.
        AppSession.instance.loadAccount();
    }

    private static String texts(View view) {
        StringBuilder shown = new StringBuilder();
        // Joins every line that host.ScreenKt.shown gives for the view, one per line, so an
        // assertion can search or print the whole screen.
        for (String line : host.ScreenKt.shown(view)) shown.append(line).append('\n');
        return shown.toString();
    }

    /** The menu list on screen, its header and footer rows included, shows each row as a view of its own. */
    private static void assertRowsApart(android.app.Activity screen) {
        ListView list = screen.findViewById(R.id.optionList);
        Set<View> rows = new HashSet<>();
        // Set.add returns false for a view already seen, so one view used for two rows fails here.
        for (int i = 0; i < list.getChildCount(); i++) assertTrue(rows.add(list.getChildAt(i)));
        // More than two children, so the check covers more than a header and a footer.
        assertTrue(list.getChildCount() > 2);
    }

    @Test
    @Config(qualifiers = "h1000dp") // the whole menu on screen, its header and footer rows too
    public void accountMenuOpensThePlanAndTheUsersPageOnlyWithItsUrl() throws Exception {
        ActivitySelectFunction menu = start(ActivitySelectFunction.class, null);
        assertRowsApart(menu);
        ActivityAccountMenu accountMenu = open(menu, menu.accountItem.action);
        assertRowsApart(accountMenu);
        accountMenu.myPlanOption.action.run();
        assertEquals(ActivityAccount.class.getName(), nextScreen(accountMenu));
        accountMenu.additionalUsersOption.action.run();
        // The users page is opened with a "type" extra of 49; getIntExtra falls back to 0, so a
        // missing extra fails.
        assertEquals(49, next(accountMenu).getIntExtra("type", 0));

        // With the URL cleared, the same option shows the message asking the user to log in on the
        // website.
        AppSession.instance.additionalUsersUrl = "";
        accountMenu.additionalUsersOption.action.run();
        assertEquals(accountMenu.getString(R.string.please_login_website_feature), alert(accountMenu));
    }

    @Test
    public void planSummaryShowsTheAccountFromTheServer() throws Exception {
        ActivityAccount plan = start(ActivityAccount.class, null);
        // The three cameras set in signIn show as the last characters of the text.
        assertTrue(plan.camerasText.getText().toString().endsWith(" 3"));
        assertTrue(plan.installerEmailText.getText().toString().endsWith("ann@inst.example"));
        assertTrue(plan.installerTelephoneText.getText().toString().endsWith("0123 456"));
        plan.openResetPasswordScreen(null);
        assertEquals(ActivityResetPassword.class.getName(), nextScreen(plan));
    }

    @Test
    public void accountPasswordChangesOnTheServerAfterTheChecks() throws Exception {
        ActivityResetPassword reset = start(ActivityResetPassword.class, null);
        // With every field empty, the first check asks for the old password.
        reset.resetPassword(null);
        assertEquals(reset.getString(R.string.old_password), alert(reset));
        reset.currentPasswordField.setText("oldpassword");
        reset.newPasswordField.setText("newpassword1");
        reset.repeatNewPasswordField.setText("other");
        // A repeated password that differs from the new one is reported as a mismatch.
        reset.resetPassword(null);
        assertEquals(reset.getString(R.string.passwords_do_not_match), alert(reset));

        reset.repeatNewPasswordField.setText("newpassword1");
        reset.resetPassword(null);
        // The OK tap on the dialog shown by the matching request lets the change go on. The
        // success message appears only after work on another thread, hence waitFor.
        tapOk(reset);
        waitFor(() -> reset.getString(R.string.password_changed_successfully).equals(alert(reset)));
        assertEquals("newpassword1", server.accounts.get("me@example.com").getString("password"));
        for (CloudServer.Request request : server.log) // the passwords go in the body, not in the address
            if (request.path.equals("/changepassword")) assertFalse(request.query.containsKey("password") || request.query.containsKey("newpass"));
        // The old password no longer logs in, so the server has replaced it.
        AppSession.instance.password = "oldpassword";
        assertFalse(AppSession.instance.login(false));
    }

    @Test
    public void cameraPasswordsChangeOnTheSelectedCamerasAndAnotherMakerIsReported() throws Exception {
        // Two cameras of different makers are added, and only the first has a camera password,
        // which the change later replaces.
        JSONObject hik = server.addDevice(account, "Hik").put("manufacturer", "HIKVISION").put("cameraPassword", "campass1").put("modelName", "DS-2");
        server.addDevice(account, "Ax").put("manufacturer", "AXIS").put("modelName", "M10");
        AppSession.instance.refresh();
        prefs.edit().putString("cameraScanRange", server.url().substring("http://".length())).commit();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        // The active network is reported as connected Wi-Fi before the scan starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ActivityResetPassword reset = start(ActivityResetPassword.class, null);
        ActivityIPCameraChangePassword scan = open(reset, () -> reset.launchCameraReset(null));
        // Both cameras must be in the adapter before their rows can be clicked.
        waitFor(() -> scan.cameraAdapter.getCount() == 2);
        // Clicking each row's view marks that camera as selected.
        for (int i = 0; i < 2; i++) scan.cameraAdapter.getView(i, null, scan.cameraListView).performClick();
        ActivityResetPassword cameras = open(scan, () -> scan.findViewById(R.id.header_action_text).performClick());
        // The reset screen opened from the scan carries 1 in "ResetModeKey", not the default 0.
        assertEquals(1, cameras.getIntent().getIntExtra("ResetModeKey", 0));
        cameras.currentPasswordField.setText("campass1");
        cameras.newPasswordField.setText("campass2");
        cameras.repeatNewPasswordField.setText("campass2");
        cameras.resetPassword(null);
        // The change has ended once the button can be used again and a dialog has been shown.
        waitFor(() -> cameras.canReset && cameras.dialogFragment != null);
        assertEquals("campass2", hik.getString("cameraPassword"));
        // The other maker's camera is named in the alert by manufacturer and model.
        assertTrue(alert(cameras).contains("AXIS M10"));

        // with no camera selected any more, a new try finds nothing to change and the button is back
        for (CloudAdapter camera : ActivityIPCameraChangePassword.sharedCameras) camera.selected = false;
        cameras.resetPassword(null);
        assertTrue(cameras.canReset);
    }

    @Test
    public void toolsOfferTheSpeedTestAndAddSubscriberOnlyToInstallers() throws Exception {
        ActivityTools tools = start(ActivityTools.class, null);
        assertRowsApart(tools);
        // Row count of a plain user's tools list, kept to compare with the installer's.
        int rows = tools.optionList.getAdapter().getCount();
        tools.speedTestItem.action.run();
        assertEquals(ActivitySiteSurvey.class.getName(), nextScreen(tools));

        // Marking the account as an installer and reloading it adds exactly one row to a newly
        // started tools screen.
        account.put("installer", true).put("userType", "i");
        AppSession.instance.loadAccount();
        ActivityTools installerTools = start(ActivityTools.class, null);
        assertEquals(rows + 1, installerTools.optionList.getAdapter().getCount());
    }

    @Test
    public void speedTestUploadsShowsAndSavesTheSpeedThenContinues() throws Exception {
        ActivityTools tools = start(ActivityTools.class, null);
        ActivitySiteSurvey survey = open(tools, tools.speedTestItem.action);
        // Waits until the continue button becomes visible, the sign that the test has ended.
        waitFor(() -> survey.continueButton.getVisibility() == View.VISIBLE);
        assertFalse(server.uploads.isEmpty());
        // The speed shows as a whole number followed by " kbps", for example "512 kbps".
        assertTrue(survey.speedText.getText().toString().matches("\\d+ kbps"));
        survey.continueButton.performClick();
        assertEquals(ActivityTools.class.getName(), nextScreen(survey));
        // The saved speed is a string preference, parsed here to check it is above zero.
        assertTrue(Double.parseDouble(prefs.getString("SITE_SURVEY_KBPS", "0")) > 0);

        // opened from the camera installer, it goes on to the camera discovery
        survey.continueButton.performClick();
        assertEquals(ActivityIPCameraDiscovery.class.getName(), nextScreen(survey));
    }

    @Test
    public void speedTestEndsWithAnErrorWhenUploadsFailAndClosesWhenNotCreated() throws Exception {
        // Pointing uploads at "/nowhere" on the server makes the speed test end with the
        // network-problem message.
        PushCredentials.instance.uploadSignature.uploadUrl = server.url() + "/nowhere";
        ActivitySiteSurvey survey = start(ActivitySiteSurvey.class, null);
        waitFor(() -> survey.dialogFragment != null);
        assertEquals(survey.getString(R.string.network_problem_error_code), alert(survey));
        // After the failure, the continue button stays invisible.
        assertEquals(View.INVISIBLE, survey.continueButton.getVisibility());

        // started as the launcher's entry while the app runs, it closes in onCreate
        ActivityController<ActivitySiteSurvey> launched = Robolectric.buildActivity(ActivitySiteSurvey.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, ActivitySiteSurvey.class));
        // The shadow reports this activity as not the root of its task, so the launcher start
        // meets an app that is already running.
        shadowOf(launched.get()).setIsTaskRoot(false);
        // No assertion follows: the test relies on create and destroy finishing without an
        // exception.
        launched.create().destroy();
    }

    @Test
    public void supportShowsTheInstallerAndLogsOutOrSwitchesUser() throws Exception {
        ActivitySupportTutorials support = start(ActivitySupportTutorials.class, null);
        String shown = texts(support.getWindow().getDecorView());
        // The screen's text is the failure message, so a miss prints everything that was on
        // screen.
        assertTrue(shown, shown.contains("ann@inst.example") && shown.contains("0123 456"));
        support.devicelist(null);
        assertEquals(ActivitySelectUser.class.getName(), nextScreen(support));
        support.logOut(null);
        assertEquals(ActivityWelcomeScreen.class.getName(), nextScreen(support));
        assertTrue(AppUtils.isLoggedOut());
    }

    @Test
    public void workForMoreInfoOpensItsPage() throws Exception {
        ActivityWorkForPelvilor work = start(ActivityWorkForPelvilor.class, null);
        work.moreInfoText.performClick();
        Intent page = next(work);
        assertEquals(ActivityWebScreens.class.getName(), page.getComponent().getClassName());
        // The more-info page carries a "type" extra of 10; a missing extra would read as 0.
        assertEquals(10, page.getIntExtra("type", 0));
    }

    @Test
    public void imageViewerShowsZoomsAndSavesTheStill() throws Exception {
        File still = new File(context.getCacheDir(), "still.jpg");
        try (FileOutputStream out = new FileOutputStream(still)) {
            // A real 40 by 30 JPEG is written so the viewer has a file to decode and the saved
            // copy can be compared byte for byte.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CameraSettings camera = new CameraSettings();
        camera.name = "Garden";
        // The camera's name becomes the saved file's name, here Garden.jpg.
        HomeActivity.currentDevice = camera;
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public pictures folder is created first so the save has a folder to write into.
        pictures.mkdirs();
        ActivityImageViewer viewer = start(ActivityImageViewer.class, new Intent(context, ActivityImageViewer.class).putExtra("ImagePathKey", still.getPath()));
        SubsamplingScaleImageView image = viewer.findViewById(R.id.SubsamplingScaleImageView);
        // The view was never laid out by a window, so it is measured and laid out at 400 by 300 by
        // hand.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // Draws into an off-screen canvas on each round of the wait until the view reports it is
        // ready.
        waitFor(() -> {
            image.draw(canvas); // the view loads its tiles as it draws
            return image.isReady();
        });
        // Zooms to the maximum around 20,15, the middle of the 40 by 30 image, then checks that
        // the scale held to within 0.001.
        image.setScaleAndCenter(image.getMaxScale(), new PointF(20, 15));
        assertEquals(image.getMaxScale(), image.getScale(), 0.001f);

        viewer.findViewById(R.id.header_action_icon).performClick();
        // The saved picture matches the cached still byte for byte, so it is a copy rather than a
        // new encoding.
        assertArrayEquals(Files.readAllBytes(still.toPath()), Files.readAllBytes(new File(pictures, "Garden.jpg").toPath()));
        assertEquals(viewer.getString(R.string.download_completed), alert(viewer));
    }
}
