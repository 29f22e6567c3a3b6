/*
 * Walks the cloud adapter install wizard against an adapter that the wizard finds on this machine
 * and against the test server's cloud account. The scan-range preference is pointed at the
 * server's host, so discovery finds the adapter there. The test then steps through login, install
 * type, camera selection and the help videos, and checks both the account's new devices and the
 * ca_setup messages the app sent. A second test checks that a destroyed wizard leaves no network
 * receiver registered.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.InstallApi;
import host.ScreenKt;
import k9.WizardFragment;
import ka.HttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import r9.AddIpFragment;
import r9.CameraSelectFragment;
import r9.CloudLoginFragment;
import r9.InstallTypeFragment;
import r9.SummaryFragment;
import r9.VideoTutorialFragment;

/** The cloud adapter wizard against the stand-in adapter on this machine and the cloud stand-in. */
public class CloudAdapterWizardTest extends CameraAppTest {

    @Test
    public void wizardFindsTheAdapterByItsHashedCloudIdAndInstallsTheChosenCameras() throws Exception {
        JSONObject account = signedIn("ann@example.com", "secret123");
        prefs.edit().putString("cameraScanRange", server.url().substring("http://".length())).commit();
        // Advanced → Install / Uninstall: the install page's cloud adapter link opens the wizard
        ActivityWebScreens install = start(ActivityWebScreens.class, new Intent(context, ActivityWebScreens.class).putExtra("type", 50));
        // Fetches the page the web view loaded and checks that it links to the wizard.
        assertTrue(HttpClient.request(shadowOf(install.webView).getLastLoadedUrl(), "GET", null).contains("'/install/cloudadapter'"));
        // Calling shouldOverrideUrlLoading directly does what tapping the link on that page does.
        CAInstallationActivity wizard = open(install, () -> shadowOf(install.webView).getWebViewClient()
                .shouldOverrideUrlLoading(install.webView, server.url() + "/install/cloudadapter"));
        // Waits until discovery has finished and the login step is showing.
        waitFor(() -> wizard.discoveredAdapters != null && wizard.currentFragment instanceof CloudLoginFragment);

        CloudLoginFragment login = (CloudLoginFragment) wizard.currentFragment;
        login.cloudIdField.setText(InstallApi.CLOUD_ID);
        // The entered id has to match a discovered adapter, which then becomes selectedAdapter.
        login.next();
        waitFor(() -> wizard.currentFragment instanceof InstallTypeFragment);
        assertEquals(InstallApi.CLOUD_ID, wizard.selectedAdapter.cloudId);

        click(wizard, R.id.ca_step_first); // a recorder
        waitFor(() -> wizard.currentFragment instanceof CameraSelectFragment && ((CameraSelectFragment) wizard.currentFragment).cameras.size() == 3);
        // Each step reuses the same three buttons. On the camera step, the second one leads to
        // adding a camera by IP address.
        click(wizard, R.id.ca_step_second); // add by IP address: the help videos
        waitFor(() -> wizard.currentFragment instanceof AddIpFragment);
        click(wizard, R.id.ca_step_second);
        // On the add-by-IP step, the second and third buttons each open a tutorial video, and a
        // back press returns to that step.
        assertTrue(video(wizard).contains("/nvripaddresswithmouse/"));
        wizard.onBackPressed();
        waitFor(() -> wizard.currentFragment instanceof AddIpFragment);
        click(wizard, R.id.ca_step_third);
        assertTrue(video(wizard).contains("/nvripaddressnomouse/"));
        wizard.onBackPressed();
        waitFor(() -> wizard.currentFragment instanceof AddIpFragment);
        wizard.onBackPressed();
        waitFor(() -> wizard.currentFragment instanceof CameraSelectFragment);

        CameraSelectFragment select = (CameraSelectFragment) wizard.currentFragment;
        // The first two cameras are selected, so the summary and the account must each end up with
        // exactly two.
        select.list.performItemClick(null, 0, 0);
        select.list.performItemClick(null, 1, 1);
        click(wizard, R.id.ca_step_first); // next: the cloud records them, the adapter reboots
        waitFor(() -> wizard.currentFragment instanceof SummaryFragment);
        assertEquals(2, ((SummaryFragment) wizard.currentFragment).cameras.size());
        assertEquals(2, account.getJSONArray("devices").length());
        assertEquals(InstallApi.CLOUD_ID, account.getJSONArray("cloudIds").getString(0));

        // The setup messages arrive in the background, so the test waits for all four before
        // reading their order.
        waitFor(() -> setupSteps().size() == 4);
        List<String> actions = new ArrayList<>();
        for (JSONObject step : setupSteps()) actions.add(step.getString("action"));
        assertEquals(Arrays.asList("start_wizard", "adapter_found", "discover_cameras", "selected_cameras"), actions);
        JSONObject selected = setupSteps().get(3);
        // The final step reports the adapter that was chosen, identified by its hostname.
        assertEquals(wizard.selectedAdapter.hostname, selected.getJSONObject("adapter").getString("hostname"));
        assertEquals(2, selected.getJSONObject("other_info").getJSONArray("cameras").length());
    }

    @Test
    public void closedWizardNoLongerListensForNetworkChanges() {
        signedIn("ann@example.com", "secret123");
        ActivityController<CAInstallationActivity> wizard = Robolectric.buildActivity(CAInstallationActivity.class).setup();
        // The receiver is taken before teardown, so the check below can compare it by identity
        // against every receiver still registered.
        BroadcastReceiver receiver = wizard.get().networkReceiver;
        wizard.pause().stop().destroy();
        for (ShadowApplication.Wrapper registered : shadowOf((Application) context).getRegisteredReceivers())
            assertNotSame(receiver, registered.broadcastReceiver);
    }

    private static void click(CAInstallationActivity wizard, int button) {
        ((WizardFragment) wizard.currentFragment).requireView().findViewById(button).performClick();
        // A short idle lets the click's posted work and fragment changes run before the caller
        // looks at currentFragment.
        ScreenKt.idle(Duration.ofMillis(50));
    }

    private static String video(CAInstallationActivity wizard) {
        waitFor(() -> wizard.currentFragment instanceof VideoTutorialFragment);
        return shadowOf(((VideoTutorialFragment) wizard.currentFragment).videoView).getVideoURIString();
    }

    private List<JSONObject> setupSteps() {
        // Copied while holding the lock, so callers can go through the steps without holding it.
        List<JSONObject> steps = new ArrayList<>();
        synchronized (server.messages) {
            for (JSONObject message : server.messages) {
                if ("ca_setup".equals(message.optString("type"))) steps.add(message.optJSONObject("info"));
            }
        }
        return steps;
    }
}
