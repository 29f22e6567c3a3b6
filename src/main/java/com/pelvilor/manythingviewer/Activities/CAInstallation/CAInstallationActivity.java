/*
 * Drives a multi-step wizard that installs a cloud adapter and its cameras. Each step is a
 * fragment shown through showFragment, and the active one is recorded through setCurrentFragment.
 * onCreate opens the cloud login step, registers a connectivity receiver, loads the
 * compatible-device list from preferences and starts a DiscoveryThread. Discovery results arrive
 * through setDiscoveredAdapters, onCameraFound and onCamerasFound. matchCloudAdapter then fixes
 * selectedAdapter, and confirmSelectedCameras stores the chosen cameras. logSetupEvent reports
 * each step together with those two fields, and back presses either re-run the login, pop the back
 * stack or close the activity.
 */
package com.pelvilor.manythingviewer.Activities.CAInstallation;

import a5.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import k9.HomeActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.R;

import a2.HashUtils;

import messaging.MessageClient;

import db.HeaderBar;

import eb.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import k9.WizardFragment;

import ka.AppSession;
import core.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p9.DiscoveryThread;

import q9.CameraRebootFragment;

import r9.AddCameraStartFragment;
import r9.AddIpFragment;
import r9.AdapterListFragment;
import r9.CameraSelectFragment;
import r9.CameraStatusFragment;
import r9.CameraWaitFragment;
import r9.CloudLoginFragment;
import r9.DiscoveryProgressFragment;
import r9.DnsFragment;
import r9.InstallTypeFragment;
import r9.IntroFragment;
import r9.ManualAdapterFragment;
import r9.ManualCameraFragment;
import r9.NetworkSetupFragment;
import r9.SummaryFragment;
import r9.VideoTutorialFragment;

import s9.AdapterCallbacks;
import s9.InstallWizardHost;
import s9.ScanCallbacks;

import v8.StatusMonitor;

import cameras.CloudAdapter;

public class CAInstallationActivity extends HomeActivity
    implements AdapterListFragment.AdapterListListener, CloudLoginFragment.CloudLoginListener, CloudLoginFragment.CloudLoginCancelListener, DnsFragment.DnsListener, ManualAdapterFragment.ManualAdapterListener, CameraWaitFragment.CameraWaitListener, AdapterCallbacks, CameraSelectFragment.CameraSelectListener, CameraRebootFragment.CameraRebootListener, AddIpFragment.AddIpListener, ScanCallbacks, InstallTypeFragment.InstallTypeListener, ManualCameraFragment.ManualCameraListener, DiscoveryProgressFragment.DiscoveryProgressListener, NetworkSetupFragment.NetworkSetupListener, VideoTutorialFragment.VideoTutorialListener, CameraStatusFragment.CameraStatusListener, AddCameraStartFragment.AddCameraListener, InstallWizardHost {
  public static final int DEFAULT_STEP = 0;
  public final String TAG = "CAInstallationActivity";
  public HeaderBar headerBar;
  public Fragment currentFragment;
  /**
   * selectedCameras is set by confirmSelectedCameras or setSelectedCameras. discoveredAdapters is
   * set only by setDiscoveredAdapters and must be non-null before matchCloudAdapter iterates it.
   */
  public List<CloudAdapter> selectedCameras, discoveredAdapters;
  /**
   * Keys are the hostname followed by the channel, so one host can supply several channel entries.
   * For example, host "nvr" with channel 2 gives "nvr2". The first device seen for a key is kept
   * and later duplicates are ignored.
   */
  public final HashMap adaptersByKey = new HashMap<>();
  /**
   * Set only when matchCloudAdapter finds a hash match. logSetupEvent adds adapter fields only
   * while this is non-null, and the summary and reboot steps receive it.
   */
  public CloudAdapter selectedAdapter;
  public int currentStep;
  /**
   * Holds a hostname that matched no discovered adapter, so a later showCloudLogin can prefill it.
   * It stays null until that happens.
   */
  public String pendingHostname;
  /**
   * Starts true so that the first broadcast after registration is skipped. Every later broadcast
   * reads the active network.
   */
  public boolean ignoreFirstNetworkEvent = true;
  public Crypto crypto;
  /**
   * Set in onCreate. LoginTask.onPostExecute handles account failures only while this is true.
   */
  public boolean started;
  /**
   * Stays an empty object if the stored or default preference text fails to parse as JSON.
   */
  public JSONObject compatibleDevices = new JSONObject();

  public final BroadcastReceiver networkReceiver =
      new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
          if (ignoreFirstNetworkEvent) {
            ignoreFirstNetworkEvent = false;
            return;
          }
          ConnectivityManager connectivityManager =
              (ConnectivityManager)
                  CAInstallationActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
          if (netInfo != null && netInfo.isConnected()) {
            int networkType = netInfo.getType();
          }
        }
      };

  @Override
  public final HeaderBar getHeaderBar() {
    return this.headerBar;
  }

  @Override
  public final void showCameraSelectStep() {
    CameraSelectFragment f = new CameraSelectFragment();
    showFragment(f);
  }

  @Override
  public final void showAdapterDetail(CloudAdapter cameraAdapter) {
    DnsFragment f = new DnsFragment();
    f.cameraAdapter = cameraAdapter;
    showFragment(f);
  }

  @Override
  public final void showNetworkSetup() {
    NetworkSetupFragment f = new NetworkSetupFragment();
    showFragment(f);
  }

  @Override
  public final void showAddIpStep() {
    AddIpFragment f = new AddIpFragment();
    showFragment(f);
  }

  /**
   * The login step is prefilled with pendingHostname, which is null unless an earlier
   * matchCloudAdapter call found no match.
   */
  @Override
  public final void showCloudLogin() {
    String hostname = this.pendingHostname;
    CloudLoginFragment f = new CloudLoginFragment();
    f.hostname = hostname;
    showFragment(f);
  }

  @Override
  public final void setCurrentFragment(Fragment fragment) {
    this.currentFragment = fragment;
  }

  @Override
  public final void showVideoTutorialNoMouse() {
    VideoTutorialFragment f = new VideoTutorialFragment();
    f.previewUrl = null;
    f.tutorialUrl =
        "https://videos.example/!assets/videos/nvripaddressnomouse/prog_index.m3u8";
    showFragment(f);
  }

  @Override
  public final void startCameraDiscovery() {
    // startCameraDiscovery, restartCameraDiscovery and retryCameraDiscovery all log
    // "discover_cameras" but open different steps: install type, add-IP and camera select
    // respectively.
    logSetupEvent("discover_cameras", null, null);
    InstallTypeFragment f = new InstallTypeFragment();
    showFragment(f);
  }

  @Override
  public final HashMap getAdaptersByKey() {
    return this.adaptersByKey;
  }

  /**
   * Discovered adapters advertise only a salted SHA-256 of their cloud id, not the id itself. So
   * the entered hostname is combined with each adapter's salt, hashed and compared. With two
   * adapters where only the second adapter's stored hash equals hash(salt2, hostname), the first
   * comparison fails, the second succeeds, and the loop returns with the second adapter selected.
   */
  @Override
  public final void matchCloudAdapter(String adapterHostname) {
    Iterator<CloudAdapter> iter = this.discoveredAdapters.iterator();
    while (iter.hasNext()) {
      CloudAdapter adapter = iter.next();
      // Each discovered adapter is expected to carry "cloud_id_sha256" in its properties, because
      // equals is called on this value below.
      String cloudIdHash = (String) adapter.properties.get("cloud_id_sha256");
      String cloudIdSalt = (String) adapter.properties.get("cloud_id_salt");
      String saltedId = HashUtils.concat(cloudIdSalt, adapterHostname);
      // lowercase hex SHA-256 of the salted id
      String adapterIdHash;
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(saltedId.getBytes("UTF-8"));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
          // Masking with 0xff turns a negative byte such as -1 into 255 ("ff") rather than a
          // sign-extended "ffffffff". A one-digit result such as 0x0a ("a") gets a leading zero,
          // so every byte gives two characters and the whole hash gives 64.
          String part = Integer.toHexString(digest[i] & 0xff);
          if (part.length() == 1) {
            hex.append('0');
          }
          hex.append(part);
        }
        adapterIdHash = hex.toString();
      } catch (NoSuchAlgorithmException e) {
        e.toString();
        adapterIdHash = null;
      } catch (UnsupportedEncodingException e) {
        e.toString();
        adapterIdHash = null;
      }
      if (cloudIdHash.equals(adapterIdHash)) {
        this.selectedAdapter = adapter;
        // The entered hostname is recorded as the adapter's cloud id once its hash is proven to
        // match.
        adapter.cloudId = adapterHostname;
        logSetupEvent("adapter_found", null, null);
        InstallTypeFragment f = new InstallTypeFragment();
        showFragment(f);
        return;
      }
    }

    // Reached when no adapter matched, including when the discovered list is empty. The hostname
    // is kept for showCloudLogin, and the user continues through the manual adapter step.
    this.pendingHostname = adapterHostname;
    ManualAdapterFragment f = new ManualAdapterFragment();
    showFragment(f);
  }

  @Override
  public final void showIntroStep() {
    IntroFragment f = new IntroFragment();
    showFragment(f);
  }

  @Override
  public final void showSummaryStep() {
    // This guard keeps repeated calls from opening a second summary while one is already current.
    // The summary reads selectedAdapter and selectedCameras at this moment.
    if (!(this.currentFragment instanceof SummaryFragment)) {
      CloudAdapter cloudAdapter = this.selectedAdapter;
      List<CloudAdapter> cameras = this.selectedCameras;
      SummaryFragment f = new SummaryFragment();
      f.cloudAdapter = cloudAdapter;
      f.cameras = cameras;
      showFragment(f);
    }
  }

  @Override
  public final void checkWifiConnected() {
    // The check is skipped while a dialog fragment is visible, so repeated calls do not stack
    // alerts.
    if (dialogFragment == null || !dialogFragment.isVisible()) {
      boolean wifiConnected = false;
      ConnectivityManager connectivityManager =
          (ConnectivityManager)
              CAInstallationActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected()) {
        int networkType = netInfo.getType();
        // Only an active, connected Wi-Fi network passes. Mobile data or no connection shows alert
        // 10.
        if (networkType == ConnectivityManager.TYPE_WIFI) {
          wifiConnected = true;
        }
      }
      if (!wifiConnected) {
        showAlert(
            10,
            getString(R.string.wifi_required),
            getString(R.string.need_wifi_for_ca_discovery));
      }
    }
  }

  @Override
  public final void setDiscoveredAdapters(ArrayList discoveredCloudAdapters) {
    this.discoveredAdapters = discoveredCloudAdapters;
  }

  @Override
  public final void showDiscoveryProgress() {
    DiscoveryProgressFragment f = new DiscoveryProgressFragment();
    showFragment(f);
  }

  @Override
  public final void restartCameraDiscovery() {
    logSetupEvent("discover_cameras", null, null);
    AddIpFragment f = new AddIpFragment();
    showFragment(f);
  }

  @Override
  public final void showDnsStep() {
    DnsFragment f = new DnsFragment();
    showFragment(f);
  }

  @Override
  public final void showCameraSelectRetry() {
    CameraSelectFragment f = new CameraSelectFragment();
    // Opens the same step as showCameraSelectStep, but flags it as a later run.
    f.subsequentRun = true;
    showFragment(f);
  }

  @Override
  public final void confirmSelectedCameras(ArrayList selectedCloudAdapter) {
    // The list passed in is stored as the selection. Each camera's details object then becomes one
    // element of the "cameras" array sent as other_info in the "selected_cameras" event.
    this.selectedCameras = selectedCloudAdapter;
    JSONArray cams = new JSONArray();
    Iterator<CloudAdapter> iter = this.selectedCameras.iterator();
    while (iter.hasNext()) {
      CloudAdapter adapter = iter.next();
      cams.put(adapter.details);
    }
    JSONObject info = new JSONObject();
    try {
      info.put("cameras", cams);
    } catch (JSONException e) {
      dialogFragment.toString();
    }
    logSetupEvent("selected_cameras", null, info);
    CameraRebootFragment f = new CameraRebootFragment();
    // The reboot step gets the adapter chosen in matchCloudAdapter, which may be null if no match
    // was made.
    f.cloudAdapter = this.selectedAdapter;
    showFragment(f);
  }

  @Override
  public final void onBackPressed() {
    // The current step is grouped for analytics. Login, wait, manual adapter and intro count as
    // step 1, camera select as 2, reboot as 3 and summary as 4. Add-IP and DNS log only a button
    // press.
    hideKeyboard();
    if (this.currentFragment instanceof CloudLoginFragment) {
      Analytics.logButton("add_ca_step1_menu_b");
      this.logSetupEvent("menu_button_step_1", null, null);
    } else if (this.currentFragment instanceof CameraWaitFragment) {
      Analytics.logButton("add_ca_step1_menu_b");
      this.logSetupEvent("menu_button_step_1", null, null);
    } else if (this.currentFragment instanceof ManualAdapterFragment) {
      Analytics.logButton("add_ca_step1_menu_b");
      this.logSetupEvent("menu_button_step_1", null, null);
    } else if (this.currentFragment instanceof IntroFragment) {
      Analytics.logButton("add_ca_step1_menu_b");
      this.logSetupEvent("menu_button_step_1", null, null);
    } else if (this.currentFragment instanceof CameraSelectFragment) {
      Analytics.logButton("add_ca_step2_menu_b");
      this.logSetupEvent("menu_button_step_2", null, null);
    } else if (this.currentFragment instanceof CameraRebootFragment) {
      Analytics.logButton("add_ca_step3_menu_b");
      this.logSetupEvent("menu_button_step_3", null, null);
    } else if (this.currentFragment instanceof SummaryFragment) {
      Analytics.logButton("add_ca_step4_menu_b");
      this.logSetupEvent("menu_button_step_4", null, null);
    } else if (this.currentFragment instanceof AddIpFragment) {
      Analytics.logButton("add_ca_add_ip_back_b");
    } else if (this.currentFragment instanceof DnsFragment) {
      Analytics.logButton("add_ca_dns_back_b");
    } else if (this.currentFragment instanceof InstallTypeFragment) {
      Analytics.logButton("add_ca_install_type_back_b");
      // Leaving the install-type step clears the discovered devices and the selection, so the next
      // discovery starts empty.
      if (this.adaptersByKey != null) {
        this.adaptersByKey.clear();
      }
      if (this.selectedCameras != null) {
        this.selectedCameras.clear();
      }
    }
    // From login or summary, when the session was launched from login, the back press re-runs the
    // stored login in a LoginTask instead of navigating.
    if ((this.currentFragment instanceof CloudLoginFragment
            || this.currentFragment instanceof SummaryFragment)
        && AppSession.instance.launchedFromLogin) {
      new LoginTask().execute(new String[] {});
    } else {
      // currentFragment must be a WizardFragment here because of the cast. A back behavior of 1
      // pops the normal back stack, and any other value closes the activity.
      if (((WizardFragment) this.currentFragment).getBackBehavior() == 1) {
        super.onBackPressed();
      } else {
        this.finish();
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cainstallation);
    RelativeLayout header = findViewById(R.id.header);
    headerBar = new HeaderBar(header, this);
    headerBar.setMode(0);
    headerBar.titleView.setText(getString(R.string.install_cloud_adapter));
    // The wizard always begins at cloud login. The receiver registered below is unregistered in
    // onDestroy.
    CloudLoginFragment fragment = new CloudLoginFragment();
    this.showFragment(fragment);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    this.registerReceiver(networkReceiver, filter);
    logSetupEvent("start_wizard", null, null);
    // Created here so that LoginTask can later encrypt the stored password with it.
    crypto = new Crypto(CAInstallationActivity.this);
    started = true;

    try {
      // The preference text is used when present; otherwise the built-in JSON default below is
      // parsed.
      compatibleDevices =
          new JSONObject(
              AppSession.instance
                  .prefs
                  .getString(
                      "compatible_devices",
                      "{\"recorders\": [\"hikvision\",\"OEM\"],\"cameras\": [\"hikvision\",\"axis\"]}"));
    } catch (JSONException e) {
      e.toString();
    }

    // Discovery is started once the wizard is set up. onCameraFound and onCamerasFound post their
    // UI refresh through runOnUiThread, so they can be called from a background thread.
    new DiscoveryThread(CAInstallationActivity.this).start();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(networkReceiver);
  }

  @Override
  public final void showVideoTutorialMouse() {
    VideoTutorialFragment f = new VideoTutorialFragment();
    f.previewUrl = null;
    f.tutorialUrl =
        "https://videos.example/!assets/videos/nvripaddresswithmouse/prog_index.m3u8";
    showFragment(f);
  }

  /**
   * Builds an event object that always has "action". It adds "adapter", "camera_or_xvr" and
   * "other_info" only when each is non-empty, then sends it as "ca_setup". For example,
   * "adapter_found" after a match carries the action plus the adapter's hostname, status,
   * timestamp, ipv4 and ipv6. With no adapter selected and null arguments, the event carries only
   * the action.
   */
  public final void logSetupEvent(String action, CloudAdapter camera, JSONObject extra) {
    JSONObject info = new JSONObject();
    JSONObject adapterInfo = new JSONObject();
    JSONObject cameraInfo = new JSONObject();

    try {
      info.put("action", action);
    } catch (JSONException e) {
      e.toString();
    }

    if (this.selectedAdapter != null) {
      try {
        // org.json's put with a null value leaves that key out. A section whose fields are all
        // null therefore stays empty and is skipped by the length checks below.
        adapterInfo.put("hostname", this.selectedAdapter.hostname);
        adapterInfo.put("status", this.selectedAdapter.properties.get("status"));
        adapterInfo.put("timestamp", this.selectedAdapter.properties.get("timestamp"));
        adapterInfo.put("ipv4", this.selectedAdapter.ipAddress);
        adapterInfo.put("ipv6", this.selectedAdapter.ipv6Address);
      } catch (JSONException e) {
        e.toString();
      }
    }

    if (camera != null) {
      try {
        cameraInfo.put("model", camera.model);
        cameraInfo.put("serial", camera.serial);
        cameraInfo.put("hostname", camera.hostname);
        cameraInfo.put("ipv4", camera.ipAddress);
        cameraInfo.put("ipv6", camera.ipv6Address);
      } catch (JSONException e) {
        e.toString();
      }
    }

    if (adapterInfo.length() > 0) {
      try {
        info.put("adapter", adapterInfo);
      } catch (JSONException e) {
        e.toString();
      }
    }
    if (cameraInfo.length() > 0) {
      try {
        info.put("camera_or_xvr", cameraInfo);
      } catch (JSONException e) {
        e.toString();
      }
    }
    if (extra != null && extra.length() > 0) {
      try {
        info.put("other_info", extra);
      } catch (JSONException e) {
        e.toString();
      }
    }
    MessageClient client = getMessageClient();
    client.send(MessageClient.MessageFactory.create("ca_setup", info), true);
  }

  @Override
  public final void showStatusStep() {
    CameraStatusFragment f = new CameraStatusFragment();
    showFragment(f);
  }

  @Override
  public final void retryCameraDiscovery() {
    logSetupEvent("discover_cameras", null, null);
    CameraSelectFragment f = new CameraSelectFragment();
    showFragment(f);
  }

  @Override
  public final void showAccessoryStep() {
    AddCameraStartFragment f = new AddCameraStartFragment();
    showFragment(f);
  }

  /**
   * Takes a View so it can be bound as a layout onClick handler. It logs the retry and reopens the
   * reboot step for the current adapter.
   */
  public void rebootRetryButtonPressed(View v) {
    logSetupEvent("retry_button_3", null, null);
    Analytics.logButton("add_ca_step3_retry_b");
    CloudAdapter adapter = this.selectedAdapter;
    CameraRebootFragment f = new CameraRebootFragment();
    f.cloudAdapter = adapter;
    showFragment(f);
  }

  /**
   * Logs in again with the saved credentials. loginFailed true means the login failed, and
   * accountFailed true means the account did not load or was never loaded. onPostExecute checks
   * loginFailed first.
   */
  public final class LoginTask extends AsyncTask<String, Void, String> {
    /**
     * Both flags start true. doInBackground always overwrites loginFailed but sets accountFailed
     * only after a successful login, so a failed login still leaves it true.
     */
    public boolean loginFailed = true;
    public boolean accountFailed = true;
    public String user = "";
    public String password = "";

    @Override
    public final void onPostExecute(String result) {
      // Hides the progress alert opened in onPreExecute before showing any result.
      hideAlert();
      if (this.loginFailed) {
        // Known server error texts are matched case-insensitively and replaced with localized
        // strings. Any other text is shown as received. The error is then cleared so a later
        // attempt does not show it again.
        if (AppSession.instance.errorMessage != null) {
          Analytics.logPopup("login_register_error_p");
          String error_message = AppSession.instance.errorMessage;
          if ("Sorry, unknown email/password".equalsIgnoreCase(error_message)) {
            error_message =
                getResources().getString(R.string.unknown_email_password);
          } else if ("Unknown username/password".equalsIgnoreCase(error_message)) {
            error_message =
                getResources().getString(R.string.unknown_username_password);
          } else if ("Unknown user/password".equalsIgnoreCase(error_message)) {
            error_message =
                getResources().getString(R.string.unknown_user_password);
          } else if ("Facebook id is different".equalsIgnoreCase(error_message)) {
            error_message =
                getResources().getString(R.string.facebook_id_is_different);
          } else if ("Not authenticated".equalsIgnoreCase(error_message)) {
            error_message = getResources().getString(R.string.not_authenticated);
          }
          showAlert(
              0,
              "",
              error_message);
          AppSession.instance.errorMessage = null;
        } else {
          // A failed login with no error message is reported as a network problem.
          Analytics.logPopup("login_register_timeout_p");
          showAlert(
              0,
              "",
              AppUtils.getLocalizedString(
                  CAInstallationActivity.this,
                  R.string.network_problem_error_code));
        }
      } else if (this.accountFailed) {
        // Reached when login succeeded but the account did not load. A null account shows the
        // network alert, and a non-null account goes to the shared connection-failure handling.
        // Neither branch runs once started is false.
        if (AppSession.instance.account == null && started) {
          Analytics.logPopup("login_register_timeout_p");
          showAlert(
              0,
              "",
              AppUtils.getLocalizedString(
                  CAInstallationActivity.this,
                  R.string.network_problem_error_code));
        } else if (started) {
          AppUtils.handleConnectionFailure(CAInstallationActivity.this);
        }
      } else {
        // On success, the logged-in flag, the email and the password are saved. The password is
        // encrypted with crypto when Crypto.enabled is set. The session is then initialised and
        // the function-selection screen opened.
        AppSession session = AppSession.instance;
        session.editor.putString("isLoggedIn", "true");
        SharedPreferences.Editor editor = session.editor;
        editor.commit();
        editor.putString("user", session.email);
        editor.commit();
        Crypto sessionCrypto = crypto;
        if (Crypto.enabled) {
          editor.putString("password", sessionCrypto.encrypt(session.password));
        } else {
          editor.putString("password", session.password);
        }
        editor.commit();
        Analytics.logEvent(null, "login");
        session.initialise(getBaseContext());
        startActivity(new Intent(CAInstallationActivity.this, ActivitySelectFunction.class));
      }
    }

    @Override
    public final void onPreExecute() {
      super.onPreExecute();
      // Shows alert 3 while the login runs.
      showAlert(3, "", "");
      AppSession.instance.loginState = 1;
      // The saved credentials are read here on the main thread before doInBackground copies them
      // into the session.
      user = AppSession.instance.savedUser;
      password = AppSession.instance.savedPassword;
      AppUtils.resetNetworkState(getApplicationContext());
    }

    @Override
    public final String doInBackground(String... params) {
      AppSession.instance.email = user;
      AppSession.instance.password = password;
      loginFailed = !AppSession.instance.login(false);
      if (!loginFailed) {
        // The account is loaded only after a successful login. Settings and the status monitor
        // then start only if the account loaded.
        accountFailed = !AppSession.instance.loadAccount();
      }
      if (!accountFailed) {
        AppSession.instance.loadSettings();
      }
      if (!accountFailed) {
        StatusMonitor.instance.start();
      }
      return null;
    }
  }

  @Override
  public final void onCamerasFound(List<CloudAdapter> cameras) {
    for (CloudAdapter ca : cameras) {
      // Devices already present under the same hostname-plus-channel key are kept, and repeated
      // reports are dropped.
      if (!adaptersByKey.containsKey(ca.hostname + ca.channel)) {
        adaptersByKey.put(ca.hostname + ca.channel, ca);
      }
    }
    // The UI update is posted to the main thread because this callback may arrive from discovery
    // on another thread.
    runOnUiThread(() -> showFoundCameras());
  }

  @Override
  public final void setSelectedCameras(ArrayList selectedCloudAdapters) {
    this.selectedCameras = selectedCloudAdapters;
  }

  @Override
  public final void showDnsStepAgain() {
    DnsFragment f = new DnsFragment();
    showFragment(f);
  }

  @Override
  public final void onCameraFound(CloudAdapter cameraDevice) {
    // Uses the same key rule as onCamerasFound: first device wins and duplicates are ignored.
    if (!adaptersByKey.containsKey(cameraDevice.hostname + cameraDevice.channel)) {
      adaptersByKey.put(cameraDevice.hostname + cameraDevice.channel, cameraDevice);
    }
    runOnUiThread(() -> showFoundCameras());
  }

  private void showFoundCameras() {
    // The list is refreshed only while camera select is the current step. Devices reported during
    // other steps are still stored in adaptersByKey for later.
    if (currentFragment instanceof CameraSelectFragment) ((CameraSelectFragment) currentFragment).showCameras();
  }
}
