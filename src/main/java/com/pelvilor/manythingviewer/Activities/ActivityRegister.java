/*
 * Runs the sign-up screen. onCreate builds the views and starts ServerCheckTask, which does a GET
 * on the session's server URL and posts ServerRegionAction to the UI thread if the reply contains
 * "euwest". loginClick checks the network and the typed fields, then starts RegisterTask.
 * RegisterTask copies the email and password into the shared AppSession.instance and runs login,
 * then loadAccount, then a push-credential refresh, recording the outcome in loginFailed and
 * accountFailed. Its onPostExecute reads those flags and isResumed to pick an alert, or saves the
 * credentials and opens ActivitySelectFunction.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import db.HeaderBar;
import eb.AppUtils;
import ka.AppSession;
import core.Crypto;
import ka.HttpClient;
import k9.HomeActivity;
import a5.Analytics;
import v8.PushCredentials;

/**
 * Activity for registering a new account
 */
public class ActivityRegister extends HomeActivity
{
    /**
     * Used as the alert code for every plain message this screen shows through showAlert.
     */
    public static final int             DEFAULT_CODE = 0;
    public EditText                     emailField;
    public EditText                     passwordField;
    public CheckBox                     marketingEmailsCheckBox;
    public TextView                     marketingEmailsText;
    public Crypto                       encryptor;
    /**
     * Set in onCreate and onResume and cleared in onPause; RegisterTask only shows account-failure
     * feedback while this is true.
     */
    public boolean                      isResumed;  // is it resumed right now?
    /**
     * accountFailed is only reassigned after a successful login, so when login fails it keeps its
     * earlier value; onPostExecute tests loginFailed first, so that value is not read in that
     * case.
     */
    public boolean                      accountFailed = true;

    public boolean                      loginFailed   = true;


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // preventCreation is asked before super.onCreate, but super.onCreate still runs on abort
        // because Android requires it; returning afterwards leaves the screen with no content.
        boolean abort = preventCreation();
        super.onCreate(savedInstanceState);
        if (abort) return;

        // The colour resource is read in its string form and parsed into the int that
        // setStatusBarColor takes.
        String statusBarColor = getResources().getString(R.color.pelvilor_blue);
        getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
        setContentView(R.layout.activity_register);
        Analytics.logView("register_v");
        emailField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);

        TextView alreadyRegistered = findViewById(R.id.textAlreadyRegistered);
        TextView loginTextView = findViewById(R.id.textLogin);
        marketingEmailsCheckBox = findViewById(R.id.marketingEmailsTickbox);
        marketingEmailsText = findViewById(R.id.marketingEmailsText);

        // The opt-in checkbox and its label are hidden and the label emptied when the screen is
        // built; nothing in this class makes them visible again.
        marketingEmailsCheckBox.setVisibility(View.INVISIBLE);
        marketingEmailsText.setVisibility(View.INVISIBLE);
        marketingEmailsText.setText("");

        Typeface tf = AppUtils.getTypeface(1);
        alreadyRegistered.setTypeface(tf);
        loginTextView.setTypeface(tf);

        // The link text is wrapped in a SpannableString and underlined from 0 to its full length,
        // so a 10-character label gets an underline over positions 0 to 10.
        String registerNowText = (String) loginTextView.getText();
        SpannableString content = new SpannableString(registerNowText);
        content.setSpan(new UnderlineSpan(), 0, registerNowText.length(), 0);
        loginTextView.setText(content);
        new HeaderBar((RelativeLayout) findViewById(R.id.header), this).setBackgroundColor(getResources().getColor(R.color.pelvilor_blue));
        encryptor = new Crypto(this);
        isResumed = true;

        // Opening the login screen also finishes this activity, so pressing back there does not
        // return here.
        loginTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.logButton("register_login_here_b");
                startActivity(new Intent(ActivityRegister.this, ActivityLogIn.class));
                ActivityRegister.this.finish();
            }
        });

        // The region probe runs once per creation, off the UI thread.
        new ServerCheckTask().execute();
    }


    /**
     * Flips marketingEmailsOptIn by subtracting it from 1: 0 becomes 1 and 1 becomes 0, which
     * keeps the value in that range only if it starts as 0 or 1.
     */
    public void tickboxTicked(View view)
    {
        AppSession sess = AppSession.instance;
        sess.marketingEmailsOptIn = 1 - sess.marketingEmailsOptIn;
    }


    /**
     * Handler for the register button. The first failing check shows one alert and stops: no
     * connection, then an empty field, then an email under 4 characters, then a password under 8.
     * For example, "abc" with "password1" gets the short-email message. RegisterTask runs only
     * when every check passes.
     */
    public void loginClick(View view)
    {
        Analytics.logButton("register_register_b");
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mActiveNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as not
        // connected.
        boolean isConnected = (mActiveNetwork != null && mActiveNetwork.isConnected());

        if (isConnected)
        { //Network is Up
            if (emailField.getText().toString().equals("") || passwordField.getText().toString().equals(""))
            {
                Analytics.logPopup ("register_missing_register_dtls_p");
                showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(this, R.string.enter_both_email_password)); // user needs to enter both email ID and pass
            }
            else if (emailField.getText().length() < 4)
            {
                Analytics.logPopup ("register_short_email_p");
                showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(this, R.string.email_4_characters_length));//user needs to enter email id with at least 4 characters
            }
            else if (passwordField.getText().length() < 8)
            {
                Analytics.logPopup ("register_short_password_p");
                showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(this, R.string.password_8_characters_length));// user needs to enter password with at least 8 characters
            }
            else
                new RegisterTask().execute();  // register the user
        }
        else
        {//Network is Down
            Analytics.logPopup("register_network_problem_p");
            showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(this, R.string.network_problem_error_code)); // user should connect to mobile/wifi network
        }
    }


    @Override
    public final void onResume()
    {
        super.onResume();
        isResumed = true;
    }


    @Override
    public final synchronized void onPause()
    {
        super.onPause();
        isResumed = false;
    }


    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();
        Analytics.logButton("register_back_b");
    }


    /**
     * Performs         - Registers the user with the entered details, then logs in
     * Parameters       - String array
     * Return           - null; the outcome is kept in loginFailed and accountFailed
     */
    public final class RegisterTask extends AsyncTask {

        /**
         * Runs on the UI thread before the background work: it shows alert code 3 with empty texts
         * and sets loginState to 1. The hideAlert call in onPostExecute closes that alert.
         */
        @Override
        public final void onPreExecute()
        {
            super.onPreExecute();
            showAlert(3, "", "");
            AppSession.instance.loginState = 1;
        }

        @Override
        public final Object doInBackground(Object[] objects)
        {
            // Registers the user, then logs in; the flags record which step failed
            AppSession sess = AppSession.instance;
            sess.email = emailField.getText().toString();
            sess.password = passwordField.getText().toString();
            loginFailed = !sess.login(true);
            // Each step runs only if the one before it succeeded: the account load needs a good
            // login, and the push refresh needs a loaded account.
            if (!loginFailed) accountFailed = !sess.loadAccount();
            if (!accountFailed) PushCredentials.instance.refresh();
            return null;
        }

        @Override
        public final void onPostExecute(Object o)
        {
            hideAlert();

            // A failed login with a server message shows that message and then clears it, so a
            // later failure without a message falls through to the generic network text.
            if (loginFailed && AppSession.instance.errorMessage != null)
            {
                AppSession sess = AppSession.instance;
                Analytics.logPopup ("register_register_error_p");
                showAlert(DEFAULT_CODE, "", sess.errorMessage);
                sess.errorMessage = null;
            }
            else if (loginFailed)
            {
                Analytics.logPopup ("register_register_timeout_p");
                showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(ActivityRegister.this, R.string.network_problem_error_code));
            }
            else if (accountFailed)
            {
                // Account failures give feedback only while the screen is resumed. A null account
                // gets the network message, and any other failure goes to handleConnectionFailure.
                if (AppSession.instance.account == null && isResumed)
                {
                    Analytics.logPopup ("register_register_timeout_p");
                    showAlert(DEFAULT_CODE, "", AppUtils.getLocalizedString(ActivityRegister.this, R.string.network_problem_error_code));
                }
                else if (isResumed)
                {
                    AppUtils.handleConnectionFailure(ActivityRegister.this);
                }
            }
            else
            {
                AppSession sess = AppSession.instance;
                // Each put is committed. The password is encrypted with the encryptor only when
                // Crypto.enabled is set; otherwise it is stored as typed.
                sess.editor.putString("isLoggedIn", "true");
                sess.editor.commit();
                sess.editor.putString("user", sess.email);
                sess.editor.commit();
                if (Crypto.enabled)
                    sess.editor.putString("password", encryptor.encrypt(sess.password));
                else
                    sess.editor.putString("password", sess.password);
                sess.editor.commit();

                // Unlike the login-link path, this activity is not finished after the next screen
                // opens.
                Intent intent = new Intent(ActivityRegister.this, ActivitySelectFunction.class);
                startActivity(intent);
            }
        }
    }


    /**
     * Region probe: any exception, including a null body reaching contains, is caught and ignored,
     * so a failed probe leaves the screen unchanged.
     */
    public final class ServerCheckTask extends AsyncTask {
        @Override
        public final Object doInBackground(Object[] objects)
        {
            AppSession sess = AppSession.instance;
            try {
                HttpClient.UploadResult result = HttpClient.request(sess.serverUrl, "GET", null,
                        null, null);
                if (result.body.contains("euwest")) {
                    runOnUiThread(new ServerRegionAction(ActivityRegister.this));
                }
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }
}
