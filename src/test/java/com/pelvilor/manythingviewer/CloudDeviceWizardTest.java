/*
 * Runs the network-agnostic setup wizard with IoT traffic handled by IotDeviceShadow, whose static
 * documents and connection lists the tests read directly. Before each test the shadow's documents
 * are cleared, an account is signed in, and Wi-Fi details are entered to reach the cloud ID step.
 * One test follows pairing through to the camera list, including two dropped connections that must
 * each be re-established. The other removes the account's token and expects a prompt to log in
 * again.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.NetworkAgnostic.NetworkAgnosticActivity;

import java.time.Duration;

import bb.MessageDialog;
import cloud.IotDeviceShadow;
import cloudid.EnterCloudIdFragment;
import complete.CompleteFragment;
import devicelist.DeviceQueueFragment;
import host.ScreenKt;
import ka.AppSession;
import wifiresult.WifiResultFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The cloud-device wizard: cloud ID, the device's shadow over IoT, pairing, the camera list. */
@Config(shadows = IotDeviceShadow.class)
public class CloudDeviceWizardTest extends CameraAppTest {
    private JSONObject account;
    private NetworkAgnosticActivity wizard;

    @Before
    public void openWizard() {
        // The shadow's state is static and would otherwise carry over from a previous test.
        IotDeviceShadow.documents.clear();
        account = signedIn("installer@example.com", "secret123");
        // Points the IoT endpoint at this machine, where IotDeviceShadow takes the connections.
        prefs.edit().putString("iotEndpoint", "127.0.0.1").commit();
        wizard = start(NetworkAgnosticActivity.class, null);
        type(R.id.wifi_ssid, "Home");
        type(R.id.wifi_password, "pass1234");
        tap(R.id.wifi_next);
        assertTrue(wizard.currentFragment instanceof EnterCloudIdFragment);
    }

    private void type(int id, String text) {
        ((EditText) wizard.currentFragment.requireView().findViewById(id)).setText(text);
    }

    private void tap(int id) {
        wizard.currentFragment.requireView().findViewById(id).performClick();
        ScreenKt.idle(Duration.ofMillis(50));
    }

    @Test
    public void theDeviceGetsTheWifiOverIotAndShowsInTheCameraList() throws Exception {
        type(R.id.cloud_id_input, "cam12345");
        tap(R.id.cloud_id_next);
        waitFor(() -> wizard.currentFragment instanceof DeviceQueueFragment);
        // The shadow document is keyed by "device-" plus the entered cloud id, and its desired
        // state must carry the Wi-Fi name and the account's uid.
        JSONObject desired = IotDeviceShadow.documents.get("device-cam12345").getJSONObject("state").getJSONObject("desired");
        assertEquals("Home", desired.getJSONObject("wifi").getString("ssid"));
        assertEquals(account.getString("uid"), desired.getString("owner"));

        int connects = IotDeviceShadow.connects.size();
        IotDeviceShadow.dropConnections();
        // After each drop, exactly one connection must be open and the number of connection
        // attempts must have risen by one.
        waitFor(() -> IotDeviceShadow.connects.size() == connects + 1 && IotDeviceShadow.connections.size() == 1);
        IotDeviceShadow.dropConnections(); // lost again: it reconnects again
        waitFor(() -> IotDeviceShadow.connects.size() == connects + 2 && IotDeviceShadow.connections.size() == 1);

        tap(R.id.device_queue_next);
        assertTrue(wizard.currentFragment instanceof WifiResultFragment);
        tap(R.id.install_button);
        assertTrue(wizard.currentFragment instanceof CompleteFragment);
        tap(R.id.install_button);
        assertEquals(ActivityDeviceList.class.getName(), nextScreen(wizard));
        // The new camera is named from the cloud id in upper case, so "cam12345" becomes "Camera
        // CAM12345".
        assertEquals("Camera CAM12345", AppSession.instance.devices.get(0).name);
    }

    @Test
    public void anEndedSessionAsksForANewLogIn() {
        // Without the token the session has ended, so the next cloud request must bring up the
        // log-in dialog instead of moving on.
        account.remove("token");
        type(R.id.cloud_id_input, "cam12345");
        tap(R.id.cloud_id_next);
        waitFor(() -> dialog() != null);
        assertEquals(context.getString(R.string.log_in_required), dialog().requireArguments().getString("title"));
        ((AlertDialog) dialog().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ActivityLogIn.class.getName(), nextScreen(wizard));
    }

    private MessageDialog dialog() {
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialog) return (MessageDialog) fragment;
        }
        // Null until the dialog is added, so waitFor can poll for it.
        return null;
    }
}
