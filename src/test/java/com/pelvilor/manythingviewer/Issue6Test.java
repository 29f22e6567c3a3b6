package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.ActivityAdvanced;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityRegister;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySelectUser;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import cloud.CloudServer;
import core.Crypto;
import eb.AppUtils;
import host.HostRunner;
import host.ScreenKt;
import k9.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Issue 6: the camera app's start, welcome, log in, register, main menu and web screens against the cloud stand-in. */
@RunWith(HostRunner.class)
public class Issue6Test {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private CloudServer server;

    @Before
    public void pointAtServer() {
        server = CloudServer.start();
        prefs.edit().putString("activeServer", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent != null ? intent : new Intent(context, type)).setup().get();
        ScreenKt.idle(Duration.ofMillis(200));
        return activity;
    }

    /** Runs the main looper, its clock going on, until [done] holds (work ends on other threads). */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            ScreenKt.idle(Duration.ofMillis(20));
        }
    }

    /** Waits for the next screen the activity starts (work ends on other threads) and returns its intent. */
    private static Intent next(Activity activity) {
        waitFor(() -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            if (intent != null && intent.getComponent() == null) shadowOf(activity).getNextStartedActivity(); // permission request
            return intent != null && intent.getComponent() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen that [click] starts from [from], as the app does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Activity from, Runnable click) throws Exception {
        click.run();
        Intent intent = next(from);
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static String alert(Activity activity) {
        return ((HomeActivity) activity).dialogFragment.requireArguments().getString("message");
    }

    private void loggedIn(String email, String password) {
        server.addAccount(email, password);
        SharedPreferences.Editor editor = prefs.edit().putString("isLoggedIn", "true").putString("user", email);
        Crypto.storeEncrypted(context, password, "password", editor);
        editor.commit();
    }

    @Test
    public void startOpensWelcomeWhenLoggedOutElseTheLastScreen() {
        Activity start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        assertEquals(ActivityWelcomeScreen.class.getName(), next(start).getComponent().getClassName());

        loggedIn("ann@example.com", "secret123");
        prefs.edit().putInt("lastScreen", 1).commit();
        start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        assertEquals(ActivityDeviceList.class.getName(), next(start).getComponent().getClassName());

        Intent restart = new Intent(context, ActivityMainActivity.class).putExtra("PelvilorAutoStartService", "auto_restart_in_progress");
        start = Robolectric.buildActivity(ActivityMainActivity.class, restart).create().get();
        assertEquals(ActivityCamera.class.getName(), next(start).getComponent().getClassName());
    }

    @Test
    public void welcomeDemoLogsInWithTheDemoAccountAndVideosPlayTheirUrl() {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        welcome.demo(null);
        assertEquals(ActivitySelectUser.class.getName(), next(welcome).getComponent().getClassName());
        assertFalse(AppUtils.isLoggedOut());
        assertEquals(CloudServer.DEMO_EMAIL, prefs.getString("user", null));

        welcome.playIntro(null);
        Intent video = next(welcome);
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(welcome.getString(R.string.intro_video_url), video.getStringExtra("url"));
    }

    @Test
    public void welcomeSignsInWithMicrosoftThroughTheWebPage() throws Exception {
        server.addAccount("sso@example.com", "secret123");
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        welcome.microsoftButton(null);
        Intent page = next(welcome);
        assertEquals(-1, page.getIntExtra("type", 0));

        // the user signs in on the page; it redirects to the end address with a one-time code
        HttpURLConnection signIn = (HttpURLConnection) new URL(page.getStringExtra("url") + "&email=sso@example.com").openConnection();
        signIn.setInstanceFollowRedirects(false);
        String code = signIn.getHeaderField("Location").replaceAll(".*code=", "");
        welcome.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("url", "https://app.streamhub.example/sso/azure/app/end?code=" + code));

        assertEquals(ActivitySelectFunction.class.getName(), next(welcome).getComponent().getClassName());
        assertEquals("true", prefs.getString("isLoggedInSSO", null));
    }

    @Test
    public void logInReachesTheMenuAndShowsTheServersError() throws Exception {
        server.addAccount("ann@example.com", "secret123");
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityLogIn login = open(welcome, () -> welcome.logIn(null));
        login.usernameField.setText("ann@example.com");
        login.passwordField.setText("wrong-password");
        login.loginClick(null);
        waitFor(() -> login.dialogFragment != null && !alert(login).isEmpty());
        assertEquals(login.getString(R.string.unknown_email_password), alert(login));

        login.passwordField.setText("secret123");
        login.loginClick(null);
        assertEquals(ActivitySelectFunction.class.getName(), next(login).getComponent().getClassName());
        assertEquals("ann@example.com", prefs.getString("user", null));
    }

    @Test
    public void logInOfAMultiUserAccountOpensTheUserList() throws Exception {
        server.addAccount("team@example.com", "secret123").getJSONArray("users")
                .put(new org.json.JSONObject().put("name", "Bob").put("email", "bob@example.com"));
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityLogIn login = open(welcome, () -> welcome.logIn(null));
        login.usernameField.setText("team@example.com");
        login.passwordField.setText("secret123");
        login.loginClick(null);
        ActivitySelectUser users = open(login, () -> { });
        assertEquals(2, users.optionList.getAdapter().getCount());
        users.optionList.getAdapter().getView(1, null, users.optionList).performClick();
        assertEquals(ActivityDeviceList.class.getName(), next(users).getComponent().getClassName());
    }

    @Test
    public void logInChecksTheFieldsFirst() throws Exception {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityLogIn login = open(welcome, () -> welcome.logIn(null));
        login.loginClick(null);
        assertEquals(login.getString(R.string.enter_both_email_password), alert(login));
        login.usernameField.setText("ann");
        login.passwordField.setText("secret123");
        login.loginClick(null);
        assertEquals(login.getString(R.string.email_4_characters_length), alert(login));
        login.usernameField.setText("ann@example.com");
        login.passwordField.setText("short");
        login.loginClick(null);
        assertEquals(login.getString(R.string.password_8_characters_length), alert(login));
        assertTrue(server.log.stream().noneMatch(r -> r.path.equals("/login")));
    }

    @Test
    public void registerCreatesTheAccountAndOffersTheOptInOnlyInTheEu() throws Exception {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityRegister register = open(welcome, () -> welcome.registerOnClick(null));
        register.emailField.setText("new@example.com");
        register.passwordField.setText("secret123");
        register.loginClick(null);
        assertEquals(ActivitySelectFunction.class.getName(), next(register).getComponent().getClassName());
        assertTrue(server.accounts.containsKey("new@example.com"));
        assertEquals(View.INVISIBLE, register.marketingEmailsCheckBox.getVisibility());

        server.region = "euwest";
        ActivityRegister eu = open(welcome, () -> welcome.registerOnClick(null));
        waitFor(() -> eu.marketingEmailsCheckBox.getVisibility() == View.VISIBLE);
        assertEquals(eu.getString(R.string.marketing_emails_opt_in), eu.marketingEmailsText.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreensAndLogOutReturnsToWelcome() throws Exception {
        loggedIn("ann@example.com", "secret123");
        Activity start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        ActivitySelectFunction menu = open(start, () -> { });
        waitFor(() -> server.log.stream().anyMatch(r -> r.path.equals("/account")));

        menu.advancedItem.action.run();
        assertEquals(ActivityAdvanced.class.getName(), next(menu).getComponent().getClassName());
        menu.termsItem.action.run();
        Intent terms = next(menu);
        assertEquals(-1, terms.getIntExtra("type", 0));
        assertEquals(server.url() + "/terms", terms.getStringExtra("url"));
        shadowOf(menu.getApplication()).grantPermissions(ActivityCamera.requiredPermissions);
        menu.findViewById(R.id.redButton).performClick();
        assertEquals(ActivityCamera.class.getName(), next(menu).getComponent().getClassName());
        menu.launchDeviceList(null);
        assertEquals(ActivitySelectUser.class.getName(), next(menu).getComponent().getClassName());

        menu.logOut(null);
        assertEquals(ActivityWelcomeScreen.class.getName(), next(menu).getComponent().getClassName());
        assertTrue(AppUtils.isLoggedOut());
    }

    @Test
    public void webScreenLoadsItsPageAndReturnsTheSignInEnd() {
        Intent generic = new Intent(context, ActivityWebScreens.class).putExtra("type", -1)
                .putExtra("title", "Guide").putExtra("url", server.url() + "/guide");
        ActivityWebScreens web = start(ActivityWebScreens.class, generic);
        assertEquals(server.url() + "/guide", shadowOf(web.webView).getLastLoadedUrl());

        ActivityWebScreens faq = start(ActivityWebScreens.class, new Intent(context, ActivityWebScreens.class).putExtra("type", 0));
        assertEquals("https://www.homecam.example/faqs.html?app=true", shadowOf(faq.webView).getLastLoadedUrl());

        String end = "https://app.streamhub.example/sso/azure/app/end?code=abc";
        assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, end));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(end, shadowOf(web).getResultIntent().getStringExtra("url"));
        assertTrue(web.isFinishing());
    }
}
