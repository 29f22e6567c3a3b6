/*
 * Runs the login screen: it validates the typed credentials, signs in through the shared
 * AppSession on a background task and then opens user or function selection. loginClick checks
 * connectivity and field lengths before starting a LoginTask. The task snapshots the fields on the
 * UI thread and then, in the background, runs login, account load, settings load and
 * push-credential refresh, each gated on the step before. On success it stores the login flags,
 * the user name and the password (encrypted when Crypto.enabled) through AppSession's preferences
 * editor. isResumed, toggled in onPause and onResume, keeps account-failure feedback from
 * appearing while the screen is paused.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import ka.AppSession;
import core.Crypto;
import k9.HomeActivity;
import common.AccountHolder;
import a5.Analytics;
import v8.PushCredentials;
import eb.AppUtils;

/**
 * Class to handle login page
 */
public class ActivityLogIn extends HomeActivity {

    /**
     * Set true in onCreate and onResume and false in onPause; onPostExecute reads it to decide
     * whether account-failure feedback is shown.
     */
    public boolean isResumed;

    /**
     * Username field value.
     */
    public EditText usernameField;

    /**
     * Password field value.
     */
    public EditText passwordField;

    /**
     * pendingUserName to save username before login process begins
     */
    public String pendingUsername;

    /**
     * pendingPassword to save password before login process begins
     */
    public String pendingPassword;

    /**
     * Object to handle crypto functions.
     */
    public Crypto passwordCipher;

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Evaluated before super.onCreate; on a redirect the base class still runs but all view
        // setup is skipped, so usernameField and the other view fields stay null.
        boolean wasRedirected = preventCreation();
        // Call the base class
        super.onCreate(savedInstanceState);

        if (wasRedirected) {

            return;
        }

        setContentView(R.layout.activity_login);

        Analytics.logView("login_v");

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        TextView tvNoAccount = (TextView) findViewById(R.id.textNoAccount);
        TextView tvRegister = (TextView) findViewById(R.id.textRegister);
        TextView tvForgotPassword = (TextView) findViewById(R.id.forgotPassword);

        tvForgotPassword.setTypeface(AppUtils.getTypeface(0));
        tvNoAccount.setTypeface(AppUtils.getTypeface(0));
        tvRegister.setTypeface(AppUtils.getTypeface(0));

        AppUtils.underline(tvForgotPassword);
        AppUtils.underline(tvRegister);

        // Only used after a successful login, to encrypt the password before it is stored.
        passwordCipher = new Crypto(this);

        isResumed = true;

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                Analytics.logButton("login_register_here_b");

                Intent intent = new Intent(ActivityLogIn.this, ActivityRegister.class);
                startActivity(intent);
                // Finishing here removes the login screen, so going back from registration does
                // not return to it.
                finish();
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                Analytics.logButton("login_forgotten_password_b");
                startActivity(new Intent(ActivityLogIn.this, ActivityWebScreens.class)
                        .putExtra("type", -1)
                        .putExtra("title", getString(R.string.forgotten_your_password))
                        .putExtra("url", AccountHolder.get().getForgotPasswordUrl())
                        .putExtra("webViewType", 2));
            }
        });

        AppSession.instance.initialise(getBaseContext());

        AccountHolder.get().attach(this);
    }

    /**
     * Listener that runs if the Login button is clicked
     *
     * @param view Represents the root layout
     */
    public void loginClick(View view) {

        Analytics.logButton("login_login_b");
        // Any connected active network counts here, whatever its type.
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            connected = true;
        }

        if (connected) {
            // Validate the login details
            if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {

                Analytics.logPopup("login_missing_login_details_p");
                showAlert(0, "", AppUtils.getLocalizedString(this, R.string.enter_both_email_password));
                return;

            } else if (usernameField.getText().length() < 4) {

                Analytics.logPopup("login_too_short_email_p");
                showAlert(0, "", AppUtils.getLocalizedString(this, R.string.email_4_characters_length));
                return;

            } else if (passwordField.getText().length() < 8) {

                Analytics.logPopup("login_too_short_password_p");
                showAlert(0, "", AppUtils.getLocalizedString(this, R.string.password_8_characters_length));
                return;
            }

            // A fresh task is created per click because an AsyncTask instance can only be executed
            // once.
            LoginTask uiFreeTask = new LoginTask();
            uiFreeTask.execute();

        } else {
            Analytics.logPopup("login_network_problem_p");
            showAlert(0, "", AppUtils.getLocalizedString(this, R.string.network_problem_error_code));

            return;
        }
    }

    public final class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Both flags start true, so a failed login leaves accountFailed true and skips every later
         * step.
         */
        public boolean failed = true;
        public boolean accountFailed = true;

        @Override
        public final void onPreExecute() {

            super.onPreExecute();

            showAlert(3, "", "");
            // Field text is copied into pendingUsername and pendingPassword here on the UI thread,
            // so doInBackground never reads the views.
            AppSession.instance.loginState = 1;
            pendingUsername = usernameField.getText().toString();
            pendingPassword = passwordField.getText().toString();
        }

        @Override
        public final String doInBackground(String... params) {

            AppSession cloudSession = AppSession.instance;
            cloudSession.email = pendingUsername;
            cloudSession.password = pendingPassword;

            // Steps chain through the two flags: if login fails, accountFailed stays true and
            // settings and push refresh are skipped; if login succeeds but loadAccount returns
            // false, failed is false, accountFailed is true and the same two steps are skipped.
            failed = !cloudSession.login(false);
            if (!failed) {

                accountFailed = !cloudSession.loadAccount();
            }
            if (!accountFailed) {

                cloudSession.loadSettings();
            }
            if (!accountFailed) {

                PushCredentials.instance.refresh();
            }

            return null;
        }

        @Override
        public final void onPostExecute(String s) {

            hideAlert();

            // A failure with a server message shows that message; the comparisons below ignore
            // case, and any unmatched text is shown verbatim.
            if (failed && AppSession.instance.errorMessage != null) {

                Analytics.logPopup("login_register_error_p");
                String error = AppSession.instance.errorMessage;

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
                // Cleared so a later attempt does not show this stale message.
                AppSession.instance.errorMessage = null;

            } else if (failed) {

                // A failed login with no message is reported as a network problem.
                Analytics.logPopup("login_register_timeout_p");
                showAlert(0, "", AppUtils.getLocalizedString(ActivityLogIn.this, R.string.network_problem_error_code));

            } else if (accountFailed) {

                // Login succeeded but the account did not load. Without an account the network
                // error is shown; with one, handleConnectionFailure takes over. Neither happens
                // while the activity is paused.
                if (AppSession.instance.account == null && isResumed) {

                    Analytics.logPopup("login_register_timeout_p");
                    showAlert(0, "", AppUtils.getLocalizedString(ActivityLogIn.this, R.string.network_problem_error_code));

                } else if (isResumed) {

                    AppUtils.handleConnectionFailure(ActivityLogIn.this);
                }

            } else {
                // Add to shared preferences that we're logged in
                AppSession.instance.editor.putString("isLoggedIn", "true");
                // Each put is followed by its own commit, which writes synchronously before the
                // next value is added.
                SharedPreferences.Editor editor = AppSession.instance.editor;
                editor.commit();

                editor.putString("isLoggedInSSO", "false");
                editor.commit();

                editor.putString("user", AppSession.instance.email);
                editor.commit();

                if (Crypto.enabled) {

                    // With Crypto.enabled false the password is stored as typed.
                    editor.putString("password", passwordCipher.encrypt(AppSession.instance.password));
                } else {

                    editor.putString("password", AppSession.instance.password);
                }

                editor.commit();
                Analytics.logEvent(null, "login");
                // Re-initialises the session now that the login values have been committed.
                AppSession.instance.initialise(getBaseContext());

                // If the user is an admin then give them a choice to go into Admin Mode
                if (AppSession.instance.hasMultipleUsers()) {

                    // Accounts with multiple users go to user selection; all others go straight to
                    // function selection.
                    startActivity(new Intent(ActivityLogIn.this, ActivitySelectUser.class));

                } else {

                    startActivity(new Intent(ActivityLogIn.this, ActivitySelectFunction.class));
                }
            }
        }
    }

    /**
     * showHidePassword to show hide password or vice-versa
     *
     * @param v the show/hide password button
     */
    public void showHidePassword(View v) {

        // Looks the password view up again by id instead of using passwordField, and does nothing
        // if it is absent.
        EditText etPassword = (EditText) findViewById(R.id.password);

        if (etPassword == null) {

            return;
        }
        if (v.getId() == R.id.show_pass_btn) {

            // If the text is currently masked it becomes visible and the icon switches to
            // visibility-off; any other state is masked again.
            if (etPassword.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {

                ((ImageView) v).setImageResource(R.drawable.ic_visibility_off);
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {

                ((ImageView) v).setImageResource(R.drawable.ic_visibility);
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // Puts the cursor back at the end of the text after the transformation change.
            etPassword.setSelection(etPassword.getText().length());
        }
    }

    @Override
    public final void onBackPressed() {

        super.onBackPressed();

        Analytics.logButton("login_back_b");
    }

    @Override
    public final synchronized void onPause() {

        super.onPause();

        // Cleared so a LoginTask finishing while paused shows no account-failure alert and does
        // not call handleConnectionFailure.
        isResumed = false;
    }

    @Override
    public final void onResume() {

        super.onResume();

        isResumed = true;
    }
}
