/*
 * Runs the app's start screen: it sets up the shared AppSession, shows any startup alert named in
 * the launching intent, asks for runtime permissions, and offers password login, demo,
 * registration, videos and single sign-on. Single sign-on is a chain of tasks: SsoUrlTask makes
 * PKCE values and fetches a sign-in address, a web screen opened for result returns the redirect,
 * onActivityResult extracts the code, TokenExchangeTask trades it for tokens using the stored
 * codeVerifier, and SsoLoginTask logs in. All tasks share state through AppSession.instance and
 * this activity's fields, opening a progress alert before their work and hiding it after.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import accounts.Account;
import common.AccountHolder;
import a5.Analytics;
import callbacks.ResponseCallback;
import k9.HomeActivity;
import b9.IgnoreErrorConsumer;
import a2.HashUtils;
import v8.PushCredentials;
import ka.AppSession;
import core.Crypto;
import eb.AppUtils;

import org.json.JSONObject;

public class ActivityWelcomeScreen extends HomeActivity {

    /**
     * Filled with the storage permission in onCreate; kept as an array because hasPermissions and
     * requestPermissions both take arrays.
     */
    public final String[] permissions = new String[1];

    /**
     * Created in onCreate, so LoginTask's success path, which encrypts the password with it, must
     * only run after onCreate has finished.
     */
    public Crypto passwordEncrypter;
    /**
     * Set true as the last setup step of onCreate; LoginTask shows its account-failure alerts only
     * when it is true.
     */
    public boolean activityReady;
    /**
     * Written by SsoUrlTask.onPreExecute and read later by TokenExchangeTask, so it must keep its
     * value while the sign-in web screen is open; it is only set on Android O and later.
     */
    public String codeVerifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Evaluated before super.onCreate but acted on after it, because an Activity's onCreate
        // must always call through to super even when the rest of setup is skipped.
        boolean skipCreate = preventCreation();

        super.onCreate(savedInstanceState);

        if (skipCreate) return;

        setContentView(R.layout.activity_welcome_screen);
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // analytics

        Analytics.logView("welcome_v");

        TextView loginBtn = (TextView) findViewById(R.id.login);
        TextView demoBtn = (TextView) findViewById(R.id.demo);
        TextView textView = (TextView) findViewById(R.id.versionTextIntro);

        RelativeLayout microsoft = (RelativeLayout) findViewById(R.id.microsoftHolder);

        // The sign-on holder is hidden below Android O because SsoUrlTask builds its code verifier
        // and challenge only on O and later.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            microsoft.setVisibility(View.GONE);
        }

        if (loginBtn != null) {
            loginBtn.setTypeface(AppUtils.getTypeface(1));
        }

        if (demoBtn != null) {
            demoBtn.setTypeface(AppUtils.getTypeface(1));
        }

        // The session is initialised before the editor writes further down and before any task
        // here uses it.
        AppSession appSession = AppSession.instance;
        appSession.initialise(getBaseContext());

        AccountHolder.get().attach(this);

        Window window = this.getWindow();

        // Android applies setStatusBarColor only when the window draws system bar backgrounds and
        // the status bar is not translucent, so both flag changes must come first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));

        // The optional "msg" extra selects a startup alert: "timeout" and "connection" both show
        // the network-problem text, "unknown" shows the different-user text, and any other value
        // or none shows nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String msg = extras.getString("msg");
            String title = "";

            if (msg != null && msg.equals("timeout")) {

                // analytics
                Analytics.logPopup("welcome_timeout_p");

                showAlert(0, title, AppUtils.getLocalizedString(this, R.string.network_problem_error_code));
            } else if (msg != null && msg.equals("unknown")) {

                // analytics
                Analytics.logPopup("welcome_unknown_user_p");

                showAlert(0, title, AppUtils.getLocalizedString(this, R.string.alert_for_different_user));
            } else if (msg != null && msg.equals("connection")) {

                // analytics
                Analytics.logPopup("welcome_network_problem_p");

                showAlert(0, title, AppUtils.getLocalizedString(this, R.string.network_problem_error_code));
            }
        }

        // commit writes synchronously, so the stored value is saved before setup continues.
        appSession.editor.putString("currentBuild", " a(1030)");

        appSession.editor.commit();

        // Notification permission needs a runtime request only from API 33, so older versions skip
        // this.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        boolean permission = AppUtils.hasPermissions(this, permissions);

        // Runtime permission requests exist only from API 23 (M); below that nothing is asked.
        if (!permission && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 0);
        }

        passwordEncrypter = new Crypto(this);

        activityReady = true;

        textView.setTypeface(AppUtils.getTypeface(1));

        textView.setTextColor(Color.parseColor("#999999"));

        textView.setText("12.8.13 (1031)");
    }

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null || data.getExtras() == null) return;

        Uri uri=Uri.parse(data.getExtras().getString("url"));
        String authority = uri.getAuthority();
        String path = uri.getPath();
        String schemeUri = uri.getScheme();
        String code = uri.getQueryParameter("code");
        String field = schemeUri + "://" + authority + path;

        // The empty array is only there for execute; the task reads its inputs from its
        // constructor fields.
        new TokenExchangeTask(field, code).execute(new String[0]);
    }

    public void logIn(View view) {

        // analytics
        Analytics.logButton("welcome_login_b");

        Intent intent = new Intent(this, ActivityLogIn.class);

        startActivity(intent);
    }

    /**
     * Puts the account holder in demo mode first, then, only when a network is up, sends a GET to
     * the server root on the io scheduler; the result arrives on the main thread at
     * ResponseCallback, errors go to IgnoreErrorConsumer, and the subscription is handed to
     * addDisposable.
     */
    public void demo(View view) {

        // analytics
        Analytics.logButton("welcome_demo_b");

        AccountHolder.get().prepareDemo();

        if (isNetworkAvailable()) {
            String url = String.format(AppSession.instance.serverUrl + "/");

            io.reactivex.rxjava3.core.Observable<String> statement = HashUtils.request("GET", url, null, null, null).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());

            io.reactivex.rxjava3.disposables.Disposable subscriber = statement.subscribe(new ResponseCallback(this), new IgnoreErrorConsumer());


            addDisposable(subscriber);
        } else {
            // analytics
            Analytics.logPopup("login_network_problem_p");

            showAlert(0, "", AppUtils.getLocalizedString(this, R.string.network_problem_error_code));
        }
    }

    /**
     * Starts the single sign-on chain; any exception from starting SsoUrlTask is swallowed, so a
     * failed start shows nothing.
     */
    public void microsoftButton(View view) {
        Analytics.logButton("sso_microsoft_b");

        try {
            new SsoUrlTask().execute(new String[0]);
        } catch (Exception ignored) {
        }
    }

    public void registerOnClick(View view) {

        Intent intent = new Intent(this, ActivityRegister.class);

        startActivity(intent);
    }

    /**
     * The player is given a remote address from string resources, so without a connection the
     * network-problem alert is shown instead of opening it.
     */
    public void playIntro(View view) {

        if (isNetworkAvailable()) {

            Intent intent = new Intent(ActivityWelcomeScreen.this, ActivityVideoPlayer.class);

            intent.putExtra("url", getString(R.string.intro_video_url));

            startActivity(intent);

        } else {
            showAlert(0, "", AppUtils.getLocalizedString(this, R.string.network_problem_error_code));
        }
    }

    /**
     * Same check as playIntro, with the tutorial address.
     */
    public void playTutorial(View view) {

        if (isNetworkAvailable()) {

            Intent intent = new Intent(ActivityWelcomeScreen.this, ActivityVideoPlayer.class);

            intent.putExtra("url", getString(R.string.tutorial_video_url));

            startActivity(intent);

        } else {
            showAlert(0, "", AppUtils.getLocalizedString(this, R.string.network_problem_error_code));
        }
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) and when one
     * exists but is not connected.
     */
    public final boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Logs in with the credentials saved for email: onPreExecute reads them on the UI thread,
     * doInBackground runs login, account load, settings load and push refresh, and onPostExecute
     * picks one outcome. Both flags start true, so any skipped step leaves its failure flag set.
     */
    public final class LoginTask extends AsyncTask<String, String, String> {

        public boolean loginFailed = true;
        public boolean accountFailed = true;
        public String userName;
        public String password;

        public final String email;

        public LoginTask(String email) {
            this.email = email;
        }

        // Don't perform the request on the UI thread
        @Override
        protected String doInBackground(String... params) {

            // userName and password are ready here because AsyncTask.execute always runs
            // onPreExecute first on the UI thread.
            AppSession.instance.email = userName;
            AppSession.instance.password = password;

            // Each step runs only if the one before succeeded: a failed login leaves accountFailed
            // true, which also skips loading settings and refreshing push credentials.
            loginFailed = !AppSession.instance.login(false);

            if (!loginFailed) {
                accountFailed = !AppSession.instance.loadAccount();
            }

            if (!accountFailed) {
                AppSession.instance.loadSettings();
            }

            if (!accountFailed) {
                PushCredentials.instance.refresh();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            hideAlert();

            // Outcomes are checked in order: login failure with a server message, login failure
            // without one (shown as a network problem), account failure, then success.
            if (loginFailed && AppSession.instance.errorMessage != null) {

                // analytics
                Analytics.logPopup("login_register_error_p");

                String error = AppSession.instance.errorMessage;

                // Known server messages are matched ignoring case and replaced with localized
                // text; any other message is shown as the server sent it.
                if ("Sorry, unknown email/password".equalsIgnoreCase(error)) {
                    error = getResources().getString(R.string.unknown_email_password);
                } else if ("Unknown username/password".equalsIgnoreCase(error)) {
                    error = getResources().getString(R.string.unknown_username_password);
                } else if ("Unknown user/password".equalsIgnoreCase(error)) {
                    error = getResources().getString(R.string.unknown_user_password);
                } else if ("Facebook id is different".equalsIgnoreCase(error)) {
                    error = getResources().getString(R.string.facebook_id_is_different);
                } else if ("Not authenticated".equalsIgnoreCase(error)) {
                    error = getResources().getString(R.string.not_authenticated);
                }

                showAlert(0, "", error);

                // Cleared after showing so a later attempt does not show the same message again.
                AppSession.instance.errorMessage = null;

            } else if (loginFailed) {

                // analytics
                Analytics.logPopup("login_register_timeout_p");

                showAlert(0, "", AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.network_problem_error_code));
            } else if (accountFailed) {

                // With no account loaded a network alert is shown, otherwise
                // handleConnectionFailure takes over; neither happens until activityReady is true.
                if (AppSession.instance.account == null && activityReady) {

                    // analytics
                    Analytics.logPopup("login_register_timeout_p");

                    showAlert(0, "", AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.network_problem_error_code));

                } else if (activityReady) {

                    AppUtils.handleConnectionFailure(ActivityWelcomeScreen.this);
                }
            } else {

                // Each putString is followed by commit, so every value is saved before the next;
                // the password is stored encrypted by passwordEncrypter when Crypto.enabled is
                // set, otherwise as plain text.
                AppSession appSession = AppSession.instance;

                appSession.editor.putString("isLoggedIn", "true");

                appSession.editor.commit();

                appSession.editor.putString("user", appSession.email);

                appSession.editor.commit();

                // let's hide the password
                if (Crypto.enabled) {
                    appSession.editor.putString("password", passwordEncrypter.encrypt(appSession.password));
                } else {
                    appSession.editor.putString("password", appSession.password);
                }

                appSession.editor.commit();

                // analytics
                Analytics.logEvent(null, "login");

                // The session is initialised again only after every login value has been
                // committed.
                appSession.initialise(getBaseContext());

                Intent intent = new Intent(ActivityWelcomeScreen.this, ActivitySelectUser.class);

                startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Start 'progress' on UI thread
            showAlert(3, "", "");

            AppSession.instance.loginState = 1;

            Account accountStore = AccountHolder.get();

            // Both lookups use the email given to the constructor.
            userName = accountStore.getUserName(email);
            password = AccountHolder.get().getPassword(email);
        }
    } // LoginTask

    /**
     * Fetches the sign-in address: onPreExecute makes the PKCE values, doInBackground sends the
     * challenge to requestSsoLocation and keeps the "location" field, and onPostExecute opens
     * ActivityWebScreens for result so the redirect comes back through onActivityResult.
     */
    public final class SsoUrlTask extends AsyncTask<String, String, String> {

        public String redirectUrl;
        public String codeChallenge;

        @Override
        protected String doInBackground(String... params) {

            try {
                // Any failure, from the request or a missing "location" field, is swallowed and
                // leaves redirectUrl null, which onPostExecute turns into an error alert.
                JSONObject jsonObject = AppSession.instance.requestSsoLocation(codeChallenge);
                redirectUrl = jsonObject.getString("location");

            } catch (final Exception ignored) { }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            hideAlert();
            if (redirectUrl == null) { // the sign-in address could not be had
                showAlert(4, getString(R.string.error), getString(R.string.network_problem_error_code));
                return;
            }

            Intent intent = new Intent(ActivityWelcomeScreen.this, ActivityWebScreens.class);
            intent.putExtra("type", -1).putExtra("title", getString(R.string.log_in)).putExtra("url", redirectUrl).putExtra("webViewType", 1);
            startActivityForResult(intent, 1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Start 'progress' on UI thread
            showAlert(3, "", "");

            try {
                // Verifier: 32 random bytes encode to 44 Base64 characters ending in one "=", cut
                // to 43 to drop the padding, then "/" and "+" become "_" and "-" to make it
                // URL-safe.
                byte[] code = new byte[32];

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    SecureRandom.getInstanceStrong().nextBytes(code);
                    code = Base64.getEncoder().encode(code);
                    codeVerifier = new String(code);
                    codeVerifier = codeVerifier.substring(0, 43);
                    codeVerifier = codeVerifier.replace("/", "_");
                    codeVerifier = codeVerifier.replace("+", "-");
                    // Challenge: SHA-256 of the verifier as 64 hex digits, turned back into 32
                    // bytes and Base64-encoded to 44 characters, then cut to 43 and made URL-safe
                    // like the verifier. Below O neither value is set here, and any exception in
                    // this block is swallowed.
                    codeChallenge = CalculateAuthString(codeVerifier);
                    codeChallenge = BinHexToBase64(codeChallenge);
                    codeChallenge = codeChallenge.substring(0, 43);
                    codeChallenge = codeChallenge.replace("/", "_");
                    codeChallenge = codeChallenge.replace("+", "-");
                }

            } catch (final Exception ignored) {
            }
        }

        /**
         * Returns SHA-256 over the UTF-8 bytes as lowercase hex; %064x left-pads with zeros
         * because BigInteger drops leading zero bytes, so a digest starting 0x00 0x1f still gives
         * "001f…" and 64 digits. Returns null if SHA-256 is unavailable.
         */
        private String CalculateAuthString(String authString) {
            String result = null;
            try {
                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                byte[] digest = instance.digest(authString.getBytes(StandardCharsets.UTF_8));
                result = String.format("%064x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Expects an even-length hex string: each pair of digits becomes one byte, e.g. "1f" gives
         * 31 and "ff" gives -1 as a signed byte; the bytes are then Base64-encoded with padding.
         */
        private String BinHexToBase64(String input) {
            String out = null;
            int len = input.length();
            byte[] binStr = new byte[len / 2];

            for (int i = 0; i < len; i+=2) {
                binStr[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) <<  4)
                        + Character.digit(input.charAt(i+1), 16));
            }
            byte[] encoded = Base64.getEncoder().encode(binStr);
            out = new String(encoded);
            return out;
        }
    } // SsoUrlTask

    /**
     * Trades the redirect's code for an id token and a refresh token, sending callbackUrl and the
     * codeVerifier kept from SsoUrlTask. If anything fails both tokens stay null, yet SsoLoginTask
     * is still started with them, and its response code decides the alert.
     */
    public final class TokenExchangeTask extends AsyncTask<String, String, String>{

        public final String callbackUrl;
        public final String authCode;

        public String idToken;
        public String refreshToken;

        public TokenExchangeTask (String callbackUrl, String authCode) {
            this.callbackUrl = callbackUrl;
            this.authCode = authCode;
        }

        // Don't perform the request on the UI thread
        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject jsonObject = AppSession.instance.requestTokens(callbackUrl, codeVerifier, authCode);
                idToken = jsonObject.getString("id_token");
                refreshToken = jsonObject.getString("refresh_token");

            } catch (final Exception ignored) { }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            hideAlert();

            new SsoLoginTask(idToken, refreshToken).execute(new String[0]);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Start 'progress' on UI thread
            showAlert(3, "", "");
        }
    } // TokenExchangeTask

    /**
     * Logs in with the tokens; responseCode starts at 0 and stays 0 when loginWithToken throws,
     * which leads to the unknown-error alert.
     */
    public final class SsoLoginTask extends AsyncTask<String, String, String> {

        public final String idToken;
        public final String refreshToken;
        public int responseCode;

        public SsoLoginTask(String idToken, String refreshToken) {
            this.idToken = idToken;
            this.refreshToken = refreshToken;
        }

        // Don't perform the request on the UI thread
        @Override
        protected String doInBackground(String... params) {

            try {

                responseCode = AppSession.instance.loginWithToken(idToken, refreshToken);

                // retry once on a 307 response
                if (responseCode == 307) {
                    responseCode = AppSession.instance.loginWithToken(idToken, refreshToken);
                }

                // Settings are loaded on the background thread only after a 200, before
                // onPostExecute reads the result.
                if (responseCode == 200) {
                    AppSession.instance.loadSettings();
                }

            } catch (final Exception ignored) { }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            hideAlert();

            // On 200 the login flags are committed one at a time, then the user goes to user
            // selection when the session has several users, otherwise straight to function
            // selection; 404 and 409 get their own texts, any other code a generic error.
            if (responseCode == 200) {

                AppSession appSession = AppSession.instance;

                appSession.editor.putString("isLoggedIn", "true");

                appSession.editor.commit();

                appSession.editor.putString("isLoggedInSSO", "true");

                appSession.editor.commit();

                appSession.editor.putString("user", appSession.email);

                appSession.editor.commit();

                Analytics.logEvent(null, "login");

                if(appSession.hasMultipleUsers()) {
                    Intent intent = new Intent(ActivityWelcomeScreen.this, ActivitySelectUser.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ActivityWelcomeScreen.this, ActivitySelectFunction.class);
                    startActivity(intent);
                }

            } else if (responseCode == 404) {
                showAlert(0, AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.sorry), AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.no_account_created));
            } else if (responseCode == 409) {
                showAlert(0, AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.sorry), AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.account_not_converted_azure));
            } else {
                showAlert(0, AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.sorry), AppUtils.getLocalizedString(ActivityWelcomeScreen.this, R.string.unknown_error));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Start 'progress' on UI thread
            showAlert(3, "", "");

        }
    } // SsoLoginTask
}
