/*
 * Changes passwords in one of two modes, picked by the "ResetModeKey" extra. Mode 0 checks the
 * typed passwords against the session and, after a confirm dialog, sends the change to the server
 * through ChangePasswordTask. Mode 1 goes through the cameras marked selected in
 * ActivityIPCameraChangePassword.sharedCameras and starts one CameraWorker for each eligible
 * camera. That worker's listener fills in the CloudAdapter from the matching session device and
 * runs CameraPasswordChanger. Every outcome is counted by reportResult until successes plus
 * failures equal totalCameras. canReset blocks repeat taps while work is running, and
 * restoreResetButton clears it again.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import java.net.URLEncoder;

import ui.RestoreResetAction;
import ui.SuccessDismissAction;

import org.json.JSONException;
import org.json.JSONObject;

import common.AccountHolder;
import a5.Analytics;
import db.HeaderBar;
import eb.AppUtils;
import ka.ConfirmDialog;
import ka.AppSession;
import ka.CameraSettings;
import core.Crypto;
import ka.HttpClient;
import accounts.Account;
import accounts.CloudAccount;
import cameras.CameraLoader;
import cameras.CameraWorker;
import cameras.CloudAdapter;
import ipcamera.CameraPasswordChanger;
import ipcamera.PasswordChangeRequest;
import k9.HomeActivity;

/**
 * Activity for resetting password, after a user has been logged in
 */
public class ActivityResetPassword extends HomeActivity
{
    public EditText                         currentPasswordField;
    public EditText                         newPasswordField;
    public EditText                         repeatNewPasswordField;
    public ProgressBar                      progressBar;
    public TextView                         resetPasswordText;
    public TextView                         newPasswordText;
    /**
     * Used as the alert code where this class shows plain messages with code 0.
     */
    public static final int                 DEFAULT_CODE = 0;
    /**
     * 0 changes the account password and 1 changes camera passwords; the value comes from the
     * intent extra.
     */
    public int                              resetMode = 0;
    /**
     * Cleared when a reset starts; set again by restoreResetButton or by reportResult once every
     * camera has reported. Taps are ignored while it is false.
     */
    public boolean                          canReset = true;
    /**
     * totalCameras counts the selected cameras in the current camera run. These three counters are
     * zeroed at the start of mode 1, and reportResult ends the run when failCount plus
     * successCount reaches totalCameras.
     */
    public int                              totalCameras;
    public int                              failCount;
    public int                              successCount;


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        boolean abort = preventCreation();
        super.onCreate(savedInstanceState);
        if (abort) return;

        setContentView(R.layout.activity_reset_password);
        Bundle extra = getIntent().getExtras();
        // With no extras, resetMode stays 0. Bundle.getInt also returns 0 when the key is missing.
        if (extra != null)
            resetMode = extra.getInt("ResetModeKey");
        Typeface tf = AppUtils.getTypeface(1);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setMode(0);
        progressBar = findViewById(R.id.resetPasswordProgressBar);
        resetPasswordText = findViewById(R.id.resetPasswordText);
        newPasswordText = findViewById(R.id.newPasswordText);
        currentPasswordField = findViewById(R.id.currentPassword);
        newPasswordField = findViewById(R.id.newPassword);
        repeatNewPasswordField = findViewById(R.id.repeatNewPassword);
        TextView currentPassTextView = findViewById(R.id.currentPasswordText);
        TextView repeatNewPassTextView = findViewById(R.id.repeatNewPasswordText);
        newPasswordText.setText(R.string.new_password_);
        currentPassTextView.setText(R.string.old_password_);
        repeatNewPassTextView.setText(R.string.repeat_new_password_);
        headerBar.titleView.setText(R.string.change_password);

        resetPasswordText.setTypeface(tf);
        newPasswordText.setTypeface(tf);
        repeatNewPassTextView.setTypeface(tf);
        currentPassTextView.setTypeface(tf);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The camera-reset section is hidden in mode 1 or when the held account is a CloudAccount;
        // otherwise its texts get the shared typeface.
        if (resetMode == 1)
            findViewById(R.id.resetCameraPasswordContainer).setVisibility(View.GONE);
        else if ((AccountHolder.get()) instanceof CloudAccount)
            findViewById(R.id.resetCameraPasswordContainer).setVisibility(View.GONE);
        else
        {
            TextView hint = findViewById(R.id.hint);
            TextView resetCamerasText = findViewById(R.id.resetCameraPasswordText);
            hint.setTypeface(tf);
            resetCamerasText.setTypeface(tf);
            TextView hint2 = findViewById(R.id.hint2);
            hint2.setTypeface(tf);
        }

        AppUtils.applyTint((RelativeLayout) findViewById(R.id.resetPasswordButton), 0);
        AppUtils.applyTint((RelativeLayout) findViewById(R.id.resetCameraPasswordButton), 0);
    }


    /**
     * Needs an active connection of TYPE_WIFI; mobile data counts as not on Wi-Fi and shows the
     * Wi-Fi alert instead. When on Wi-Fi, it passes the session's current account back to
     * useAccount and opens the camera-selection screen.
     */
    public void launchCameraReset(View view)
    {
        boolean onWifi = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mActiveNetwork = cm.getActiveNetworkInfo();
        onWifi = mActiveNetwork != null && mActiveNetwork.isConnected();
        if (onWifi)
        {
            int type=mActiveNetwork.getType();
            if (type != ConnectivityManager.TYPE_WIFI)
                onWifi = false;
        }
        if (!onWifi)
            showAlert(0, AppUtils.getLocalizedString(this, R.string.wifi_required), AppUtils.getLocalizedString(this, R.string.need_wifi_for_camera_discovery));
        if (onWifi)
        {
            AppSession sess = AppSession.instance;
            Account account = sess.getAccount();
            sess.useAccount(account);
            Intent intent = new Intent(this, ActivityIPCameraChangePassword.class);
            startActivity(intent);
        }
    }


    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();
    }



    @Override
    public final void onResume()
    {
        super.onResume();
    }


    @Override
    public final synchronized void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Entry point for both modes. It returns at once while a previous attempt is still running,
     * and every early exit calls restoreResetButton so the button works again.
     */
    public void resetPassword(View view)
    {
        if (!canReset)
            return;
        canReset = false;

        AppSession sess = AppSession.instance;
        // Checked before any field: a session without a stored password cannot do this change.
        if (sess.password == null || sess.password.isEmpty())
        {
            showAlert(10, getString(R.string.error), getString(R.string.couldnt_change_password_sso));
            restoreResetButton();
            return;
        }

        // The label shows the waiting text until restoreResetButton puts the reset text back.
        resetPasswordText.setText(AppUtils.getLocalizedString(this, R.string.please_wait));
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPasswordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(repeatNewPasswordField.getWindowToken(), 0);

        // check none of the fields are empty
        if (currentPasswordField.getText().toString().isEmpty())
        {
            showAlert(10, getString(R.string.error), getString(R.string.old_password));
            restoreResetButton();
            return;
        }
        // The three empty-field checks apply in both modes, in the order current, new, repeat.
        if (newPasswordField.getText().toString().isEmpty())
        {
            showAlert(10, getString(R.string.error), getString(R.string.new_password));
            restoreResetButton();
            return;
        }
        if (repeatNewPasswordField.getText().toString().isEmpty())
        {
            showAlert(10, getString(R.string.error), getString(R.string.repeat_new_password));
            restoreResetButton();
            return;
        }

        // Account mode needs the current password to equal the session password, the two new
        // entries to match, and a new password of at least 8 characters; "abc12345" typed twice
        // passes. It then asks for confirmation before sending anything.
        if (resetMode == 0)
        {
            // For account, user needs to have entered current password correctly
            if (currentPasswordField.getText().toString().equals(sess.password) == false)
            {
                showAlert(10, getString(R.string.error), getString(R.string.unknown_user_password));
                restoreResetButton();
                return;
            }
            if (newPasswordField.getText().toString().equals(repeatNewPasswordField.getText().toString()) == false)
            {
                showAlert(10, getString(R.string.error), getString(R.string.passwords_do_not_match));
                restoreResetButton();
                return;
            }
            if (newPasswordField.getText().toString().length() < 8)
            {
                showAlert(10, getString(R.string.error), getString(R.string.password_8_characters_length));
                restoreResetButton();
                return;
            }
            showMessageWithAction(getString(R.string.change_password), getString(R.string.sure_want_to_continue),
                    22, new ConfirmDialog.Callback()
            {
                public void onSelect(int response)
                {
                    // A response of 0 starts the change using the new password as it is now; any
                    // other response, or a cancel, only restores the button.
                    if (response == 0)
                    {
                        ChangePasswordTask task = new ChangePasswordTask(newPasswordField.getText().toString());
                        task.execute();
                    } else
                    {
                        restoreResetButton();
                    }
                }

                public void onCancel() { restoreResetButton(); }
            });
        } else if (resetMode == 1)
        {
            // The counters are zeroed before the loop, so results from an earlier run are not
            // mixed in.
            failCount = 0;
            successCount = 0;
            totalCameras = 0;
            // With no shared camera list, the only effect is restoring the button.
            if (ActivityIPCameraChangePassword.sharedCameras != null)
            {
                // Make the API calls to reset the passwords on all the selected cameras
                for (int i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i)
                {
                    final CloudAdapter ca = ActivityIPCameraChangePassword.sharedCameras.get(i);
                    if (ca.selected == false)
                        continue;
                    // Every selected camera counts toward the total, including the ones failed
                    // just below because of their manufacturer.
                    ++totalCameras;
                    // The fields do not change inside the loop, so a mismatch is caught at the
                    // first selected camera, before any worker has started.
                    if (newPasswordField.getText().toString().equals(repeatNewPasswordField.getText().toString()) == false)
                    {
                        showAlert(10, getString(R.string.error), getString(R.string.passwords_do_not_match));
                        restoreResetButton();
                        return;
                    }
                    // A camera whose manufacturer is not the one string compared here, ignoring
                    // case, is counted as failed at once and gets no request.
                    if (!"HIKVISION".equalsIgnoreCase(ca.manufacturer))
                        { ++failCount; continue; } // another maker: reported as failed
                    // The label set here is what reportResult lists for cameras that did not
                    // succeed.
                    ca.label = CameraPasswordChanger.buildLabel(ca);
                    // A null result, or one without a "result" key, counts as a failure. Otherwise
                    // the session devices are searched for the one with the same deviceId, and the
                    // camera's connection fields are filled from it.
                    CloudAdapter.ResultListener listener = new CloudAdapter.ResultListener()
                    {
                        @Override
                        public void onResult(JSONObject result)
                        {
                            if (result != null)
                            {
                                if (result.has("result"))
                                {
                                    AppSession sess = AppSession.instance;
                                    for (int i = 0; i < sess.devices.size(); ++i)
                                    {
                                        CameraSettings device = sess.devices.get(i);
                                        if (device.deviceId.equals(ca.deviceId))
                                        {
                                            // The listener's result variable is replaced here by
                                            // its nested "result" object, and the following reads
                                            // come from that object.
                                            result = result.optJSONObject("result");
                                            ca.uid = result.optString("uid", null);
                                            ca.accountId = device.accountId;
                                            ca.logger = result.optString("logger");
                                            ca.streamName = result.optString("streamname", null);
                                            ca.wowza = result.optString("wowza", null);
                                            ca.authenticator = result.optString("authenticator").replace("https://", "");
                                            ca.apiKey = result.optString("apiKey");
                                            // The camera gets the typed current password, which
                                            // the change request is expected to authenticate with.
                                            ca.password = currentPasswordField.getText().toString();
                                            // If any of uid, accountId, streamName or wowza is
                                            // missing, the camera is reported as failed and no
                                            // change is attempted.
                                            if (ca.uid == null || ca.accountId == null || ca.streamName == null || ca.wowza == null)
                                            {
                                                reportResult(ActivityResetPassword.this, false);
                                                return;
                                            } else
                                            {
                                                CameraLoader.Listener listener = new CameraLoader.Listener()
                                                {
                                                    @Override
                                                    public void onSuccess(CloudAdapter camera)
                                                    {
                                                        // A successful camera is unselected, so the
                                                        // partial-success list built in reportResult names
                                                        // only cameras that are still selected.
                                                        camera.selected = false;
                                                        reportResult(ActivityResetPassword.this, true);
                                                    }

                                                    @Override
                                                    public void onFailure(JSONObject result)
                                                    {
                                                        reportResult(ActivityResetPassword.this, false);
                                                    }
                                                };
                                                CameraPasswordChanger loader = new CameraPasswordChanger(ActivityResetPassword.this, ca, listener);
                                                // The request carries the new password as typed when
                                                // the worker's callback runs.
                                                PasswordChangeRequest request = new PasswordChangeRequest(loader, newPasswordField.getText().toString());
                                                loader.perform(request);
                                            }
                                        }
                                    }
                                } else
                                    reportResult(ActivityResetPassword.this, false);
                            } else
                                reportResult(ActivityResetPassword.this, false);
                        }
                    };

                    // One worker is started right away for each eligible camera; its outcome comes
                    // back only through the listener.
                    CameraWorker task = new CameraWorker(ca, listener);
                    task.start();
                }
                // When every selected camera was already failed by the manufacturer check, no
                // worker will report, so the run is finished here. failCount is lowered first
                // because reportResult raises it again: with total 2 and fail 2, it goes to 1 and
                // then back to 2, which equals the total. With no camera selected, only the button
                // is restored.
                if (totalCameras > 0 && failCount == totalCameras) { --failCount; reportResult(this, false); } // nothing left to wait for
                else if (totalCameras == 0) restoreResetButton(); // no camera selected
            } else
                restoreResetButton();
        }
    }


    /**
     * Tallies one camera outcome. Once successes plus failures equal totalCameras, it shows one
     * message: all succeeded, some succeeded, or none. For example, total 3 with success 2 and
     * fail 1 gives the partial-success text.
     */
    public static void reportResult(final ActivityResetPassword act, boolean success)
    {
        if (success)
            ++act.successCount;
        else
            ++act.failCount;
        if (act.failCount + act.successCount == act.totalCameras)
        {
            // canReset is set directly here, and the later restoreResetButton call also resets the
            // label.
            act.canReset = true;
            if (act.successCount == act.totalCameras)
            {
                String title = "", text = "";
                title = AppUtils.getLocalizedString(act, R.string.success);
                text = AppUtils.getLocalizedString(act, R.string.password_successfully_changed_cameras);
                act.showMessageWithAction(title, text, 10, new SuccessDismissAction(act));
                act.restoreResetButton();
            } else
            {
                String title = "", text = "";
                if (act.successCount > 0)
                {
                    title = AppUtils.getLocalizedString(act, R.string.partial_success);

                    // Only cameras still selected are listed: those failed by the manufacturer
                    // check or by a worker, because successful ones were unselected in onSuccess.
                    String cameraNames = "";
                    int i = 0;
                    for (i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i)
                    {
                        CloudAdapter cam = ActivityIPCameraChangePassword.sharedCameras.get(i);
                        if (cam.selected)
                            cameraNames = cameraNames + "\n\n" + cam.label;
                    }
                    text = AppUtils.getLocalizedString(act, R.string.password_changed_failed_cameras);
                    // The format arguments are the success count first and then the joined labels,
                    // so the resource text needs placeholders in that order.
                    text = String.format(text, act.successCount, cameraNames);
                } else
                {
                    title = AppUtils.getLocalizedString(act, R.string.error);
                    text = AppUtils.getLocalizedString(act, R.string.password_could_not_be_changed);
                }
                act.showAlert(10, title, text);
                act.restoreResetButton();
            }
        }
    }


    /**
     * Posts to the UI thread so it can be called from worker and background threads; it enables
     * the button again and puts back its label.
     */
    public final void restoreResetButton()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                canReset = true;
                resetPasswordText.setText(AppUtils.getLocalizedString(ActivityResetPassword.this, R.string.reset_password));
            }
        });
    }


    /**
     * Performs         - Sends the account password change request to the server
     * Parameters       - String array
     * Return           - null
     */
    public final class ChangePasswordTask extends AsyncTask
    {
        /**
         * The new password is passed in when the task is created on the UI thread, so
         * doInBackground never reads the field.
         */
        public final String                 newPassword;

        public ChangePasswordTask(String newPass)
        {
            super();
            newPassword = newPass;
        }

        @Override
        public final void onPreExecute()
        {
            super.onPreExecute();
            resetPasswordText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final Object doInBackground(Object[] objects)
        {
            // The session password, the new password and the email are URL-encoded as UTF-8 for
            // the form body.
            String encPassword=""; String encNewPassword ="";
            String encEmail = AppSession.instance.email;
            try
            {
                encPassword = URLEncoder.encode(AppSession.instance.password, "UTF-8");
                encNewPassword = URLEncoder.encode(newPassword, "UTF-8");
                encEmail = URLEncoder.encode(encEmail, "UTF-8");
            }
            catch (Exception e)
            { e.toString(); }

            AppSession sess = AppSession.instance;
            String url = sess.serverUrl + "/changepassword";
            // The fields are sent as a form-encoded POST to the "/changepassword" path under the
            // session's server URL.
            String jsonstring = HttpClient.request(url, "POST", "email=" + encEmail + "&password=" + encPassword + "&newpass=" + encNewPassword + "&clientUidd=" + AppUtils.getClientUid() + "&", null, "application/x-www-form-urlencoded").body;

            try
            {
                JSONObject json = new JSONObject(jsonstring);
                // An "err" reply shows the server's text and restores the button. A "result" reply
                // updates the session password, stores it through Crypto.storeEncrypted under
                // "password", and shows the success message with PasswordChangedAction. A reply
                // with neither key leaves things to onPostExecute.
                if (json.has("err"))
                {
                    showAlert(4, getString(R.string.error), json.getString("err"));
                    runOnUiThread(new RestoreResetAction(ActivityResetPassword.this));
                }
                else if (json.has("result"))
                {
                    Analytics.logPopup ("pass_change_success_p");
                    sess.password = newPassword;
                    Crypto.storeEncrypted(ActivityResetPassword.this, newPassword, "password", sess.editor);
                    showMessageWithAction(getString(R.string.success), getString(R.string.password_changed_successfully),10, new PasswordChangedAction(ActivityResetPassword.this));
                }
            }

            catch (JSONException e1)
            {
                // A body that is not JSON only restores the button.
                e1.printStackTrace();
                runOnUiThread(new RestoreResetAction(ActivityResetPassword.this));
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result)
        {
            // Always runs after the request, whatever the outcome: the progress bar is swapped
            // back for the label and the button is enabled again.
            super.onPostExecute(result);
            resetPasswordText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            restoreResetButton();
        }
    }
}
