/*
 * Feeds push tokens and alerts straight into the app's FCM service and its ADM receiver and
 * handler, then checks what reaches the test server and the notification manager. Each test first
 * signs an account in and refreshes PushCredentials, so the push code has an account and a
 * registration address to use. Token registration finishes in the background, so waitForToken
 * polls the server's account record. Notifications are read from the Robolectric shadow right
 * after delivery, because the ADM handler runs on the test thread.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Classes.FCMMessagingService;
import com.pelvilor.manythingviewer.Classes.PelvilorADMMessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import v8.PushCredentials;

/** The camera app's push tokens reach the push server stand-in; FCM and ADM alerts become notifications. */
public class CameraPushTest extends CameraAppTest {

    /** Signed in with push credentials, as a login leaves the app; returns the account's user id. */
    private String pushReady(String email) throws Exception {
        JSONObject account = signedIn(email, "secret123");
        // Refreshed after sign-in so that PushCredentials picks up the account just created; the
        // register test then expects its secondary field to hold the server's /push/register
        // address.
        PushCredentials.instance.refresh();
        return account.getString("uid");
    }

    private FCMMessagingService fcm() {
        // get() hands back the service without running create(), and each call builds a new
        // instance, so no state carries over between deliveries.
        return Robolectric.buildService(FCMMessagingService.class).get();
    }

    private void waitForToken(String email, String token, String provider) {
        // A missing pushTokens array counts as not registered yet. A matching token filed under
        // the other provider does not count either, so the provider value is checked as well as
        // the token.
        waitFor(() -> {
            JSONArray tokens = server.accounts.get(email).optJSONArray("pushTokens");
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                JSONObject t = tokens.optJSONObject(i);
                if (token.equals(t.optString("token")) && provider.equals(t.optString("provider"))) return true;
            }
            return false;
        });
    }

    private List<Notification> notifications() {
        // The shadow keeps every notification posted during the test, so the counts below include
        // all earlier deliveries.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** As ADM does: the receiver hands the intent to the handler service. */
    private void deliverAdm(Intent intent) {
        // The receiver does not handle the intent itself. It starts the handler service, and the
        // shadow application records that start.
        new PelvilorADMMessageHandler.Receiver().onReceive(context, intent);
        Intent started = shadowOf((Application) context).getNextStartedService();
        // handleIntent runs the handler's work synchronously, so any notification exists as soon
        // as this returns.
        Robolectric.buildIntentService(PelvilorADMMessageHandler.class, started).create().handleIntent();
    }

    @Test
    public void newFcmTokenIsRegisteredForTheStoredUser() throws Exception {
        pushReady("ann@example.com");
        fcm().onNewToken("fcm-token-1");
        waitForToken("ann@example.com", "fcm-token-1", "google");
        // Checked after the wait, once the token has gone out through the registration address.
        assertEquals(server.url() + "/push/register", PushCredentials.instance.secondary);
    }

    @Test
    public void fcmAlertForTheStoredUserIsShownAndOpensTheApp() throws Exception {
        String uid = pushReady("bob@example.com");
        // Only the first message carries this user's uid before the dot. The test expects a single
        // notification, so the second message, for another uid, must be dropped.
        fcm().onMessageReceived(new RemoteMessage.Builder("push@example").addData("u", uid + ".7")
                .addData("alert", "Motion at Front door").build());
        fcm().onMessageReceived(new RemoteMessage.Builder("push@example").addData("u", "someoneelse.7")
                .addData("alert", "Not for this phone").build());

        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Motion at Front door", shadowOf(shown).getContentText());
        assertEquals(ActivityMainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void admRegistrationSendsTheAmazonTokenAndAdmAlertsAreShown() throws Exception {
        String uid = pushReady("cy@example.com");
        // An FCM token is registered first, so the ADM id has to arrive as a separate entry with
        // provider "amazon".
        fcm().onNewToken("fcm-token-2");
        deliverAdm(new Intent(ADMMessageReceiver.REGISTRATION).putExtra("registration_id", "adm-id-1"));
        waitForToken("cy@example.com", "adm-id-1", "amazon");

        // The same uid-prefixed value as in the FCM test, so exactly one notification shows that
        // ADM alerts pass the same uid check.
        deliverAdm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("u", uid + ".9")
                .putExtra("alert", "Person at Garden"));
        assertEquals(1, notifications().size());
        assertEquals("Person at Garden", shadowOf(notifications().get(0)).getContentText());
    }
}
