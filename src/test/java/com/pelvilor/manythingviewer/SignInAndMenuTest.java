package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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

import cloud.CloudServer;
import eb.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The camera app's start, welcome, log in, register, main menu and web screens against the cloud stand-in. */
public class SignInAndMenuTest extends CameraAppTest {
    @Test
    public void startOpensWelcomeWhenLoggedOutElseTheLastScreen() {
        // Only create() runs, so the routing happens while the activity is created.
        Activity start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        assertEquals(ActivityWelcomeScreen.class.getName(), nextScreen(start));

        // Once logged in, the saved lastScreen 1 leads to the device list.
        loggedIn("ann@example.com", "secret123");
        prefs.edit().putInt("lastScreen", 1).commit();
        start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        assertEquals(ActivityDeviceList.class.getName(), nextScreen(start));

        // The restart extra the watchdog sends wins over lastScreen and opens the camera.
        Intent restart = new Intent(context, ActivityMainActivity.class).putExtra("PelvilorAutoStartService", "auto_restart_in_progress");
        start = Robolectric.buildActivity(ActivityMainActivity.class, restart).create().get();
        assertEquals(ActivityCamera.class.getName(), nextScreen(start));
    }

    @Test
    public void welcomeDemoLogsInWithTheDemoAccountAndVideosPlayTheirUrl() {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        // The button handlers take a View and are called here with null.
        welcome.demo(null);
        assertEquals(ActivitySelectUser.class.getName(), nextScreen(welcome));
        assertFalse(AppUtils.isLoggedOut());
        // The demo account's email is stored as the current user.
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
        // Type -1 is the generic web screen, the same type the terms item and the web screen test
        // use.
        assertEquals(-1, page.getIntExtra("type", 0));

        // the user signs in on the page; it redirects to the end address with a one-time code
        HttpURLConnection signIn = (HttpURLConnection) new URL(page.getStringExtra("url") + "&email=sso@example.com").openConnection();
        // The redirect is not followed, so its Location header with the one-time code can be read.
        signIn.setInstanceFollowRedirects(false);
        // Everything after "code=" is kept as the code.
        String code = signIn.getHeaderField("Location").replaceAll(".*code=", "");
        // The web screen would return the end address this way, as its test at the end of this
        // file shows.
        welcome.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("url", "https://app.streamhub.example/sso/azure/app/end?code=" + code));

        assertEquals(ActivitySelectFunction.class.getName(), nextScreen(welcome));
        assertEquals("true", prefs.getString("isLoggedInSSO", null));
    }

    @Test
    public void logInReachesTheMenuAndShowsTheServersError() throws Exception {
        server.addAccount("ann@example.com", "secret123");
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        // The action starts the next screen, and the helper returns it.
        ActivityLogIn login = open(welcome, () -> welcome.logIn(null));
        login.usernameField.setText("ann@example.com");
        login.passwordField.setText("wrong-password");
        login.loginClick(null);
        // Log in is asynchronous, so the test waits until the dialog has text.
        waitFor(() -> login.dialogFragment != null && !alert(login).isEmpty());
        assertEquals(login.getString(R.string.unknown_email_password), alert(login));

        login.passwordField.setText("secret123");
        login.loginClick(null);
        assertEquals(ActivitySelectFunction.class.getName(), nextScreen(login));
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
        assertEquals(ActivityDeviceList.class.getName(), nextScreen(users));
    }

    @Test
    public void logInChecksTheFieldsFirst() throws Exception {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityLogIn login = open(welcome, () -> welcome.logIn(null));
        login.loginClick(null);
        // With both fields empty, the screen first asks for both.
        assertEquals(login.getString(R.string.enter_both_email_password), alert(login));
        login.usernameField.setText("ann");
        login.passwordField.setText("secret123");
        login.loginClick(null);
        // "ann" has only 3 characters, so the email length check fails.
        assertEquals(login.getString(R.string.email_4_characters_length), alert(login));
        login.usernameField.setText("ann@example.com");
        login.passwordField.setText("short");
        login.loginClick(null);
        // "short" has 5 characters, under the 8 required.
        assertEquals(login.getString(R.string.password_8_characters_length), alert(login));
        // All three checks fail before any request, so /login is never called.
        assertTrue(server.log.stream().noneMatch(r -> r.path.equals("/login")));
    }

    @Test
    public void registerCreatesTheAccountAndOffersTheOptInOnlyInTheEu() throws Exception {
        ActivityWelcomeScreen welcome = start(ActivityWelcomeScreen.class, null);
        ActivityRegister register = open(welcome, () -> welcome.registerOnClick(null));
        register.emailField.setText("new@example.com");
        register.passwordField.setText("secret123");
        register.loginClick(null);
        assertEquals(ActivitySelectFunction.class.getName(), nextScreen(register));
        assertTrue(server.accounts.containsKey("new@example.com"));
        // Outside the EU the opt-in stays INVISIBLE, keeping its space in the layout.
        assertEquals(View.INVISIBLE, register.marketingEmailsCheckBox.getVisibility());

        server.region = "euwest";
        ActivityRegister eu = open(welcome, () -> welcome.registerOnClick(null));
        // The region reaches the screen later, so visibility is polled.
        waitFor(() -> eu.marketingEmailsCheckBox.getVisibility() == View.VISIBLE);
        assertEquals(eu.getString(R.string.marketing_emails_opt_in), eu.marketingEmailsText.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreensAndLogOutReturnsToWelcome() throws Exception {
        loggedIn("ann@example.com", "secret123");
        Activity start = Robolectric.buildActivity(ActivityMainActivity.class).create().get();
        ActivitySelectFunction menu = open(start, () -> { });
        // The menu is used only after it has requested /account.
        waitFor(() -> server.log.stream().anyMatch(r -> r.path.equals("/account")));

        // Menu items carry their action as a runnable, which is run directly.
        menu.advancedItem.action.run();
        assertEquals(ActivityAdvanced.class.getName(), nextScreen(menu));
        menu.termsItem.action.run();
        Intent terms = next(menu);
        assertEquals(-1, terms.getIntExtra("type", 0));
        assertEquals(server.url() + "/terms", terms.getStringExtra("url"));
        // With permissions granted, the red button opens the camera at once, unlike the first
        // recorder test.
        shadowOf(menu.getApplication()).grantPermissions(ActivityCamera.requiredPermissions);
        menu.findViewById(R.id.redButton).performClick();
        assertEquals(ActivityCamera.class.getName(), nextScreen(menu));
        // The device list button leads to the user list first.
        menu.launchDeviceList(null);
        assertEquals(ActivitySelectUser.class.getName(), nextScreen(menu));

        menu.logOut(null);
        assertEquals(ActivityWelcomeScreen.class.getName(), nextScreen(menu));
        assertTrue(AppUtils.isLoggedOut());
    }

    @Test
    public void webScreenLoadsItsPageAndReturnsTheSignInEnd() {
        Intent generic = new Intent(context, ActivityWebScreens.class).putExtra("type", -1)
                .putExtra("title", "Guide").putExtra("url", server.url() + "/guide");
        ActivityWebScreens web = start(ActivityWebScreens.class, generic);
        // The shadow WebView records the last URL it was asked to load.
        assertEquals(server.url() + "/guide", shadowOf(web.webView).getLastLoadedUrl());

        ActivityWebScreens faq = start(ActivityWebScreens.class, new Intent(context, ActivityWebScreens.class).putExtra("type", 0));
        assertEquals("https://www.homecam.example/faqs.html?app=true", shadowOf(faq.webView).getLastLoadedUrl());

        String end = "https://app.streamhub.example/sso/azure/app/end?code=abc";
        // The end address is intercepted: true means the WebView does not load it, and the screen
        // returns it with RESULT_OK and closes, as the sign-in test expects.
        assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, end));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(end, shadowOf(web).getResultIntent().getStringExtra("url"));
        assertTrue(web.isFinishing());
    }
}
