/*
 * Shared base for the app's screens. Static fields hold state every screen reads: the picked
 * camera, event and clip, the screen in front, whether the app is in the background, and one
 * lazily built MessageClient. Each instance follows network changes through a platform callback,
 * posts them to the main thread and passes them to overridable hooks. Each screen shows at most
 * one alert at a time and drops its Rx subscriptions when destroyed.
 */
package k9;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import bb.MessageDialog;
import eb.AppUtils;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import ka.AlertEvent;
import ka.CameraSettings;
import ka.ClipInfo;
import ka.ConfirmDialog;
import ka.SettingsPreferenceLoader;
import messaging.MessageClient;
import ua.DeviceEventListener;
import v8.StatusMonitor;

/**
 * Base of every screen of the camera app: alerts, fragments, Rx subscriptions, network state, and
 * the state all screens share.
 */
public class HomeActivity extends AppCompatActivity {

    // The camera, event and public clip the user picked; the screens that show them read these.
    public static CameraSettings currentDevice;
    public static AlertEvent selectedEvent;
    public static ClipInfo currentClip;

    public static boolean viewerMode;
    public static int menuState;
    /**
     * True once every started screen has stopped; worked out from startedScreens in onStart and
     * onStop.
     */
    public static boolean inBackground;
    public static boolean webScreenShown;
    /**
     * Set from the latest network report of whichever screen heard it last.
     */
    public static boolean networkUnavailable;
    public static boolean skipCrashProtection;
    public static int crashCount;
    public static Object pendingLink;

    // The screen in front, which gets the realtime device events.
    public static HomeActivity current;
    /**
     * Count of screens between onStart and onStop, shared by all screens.
     */
    private static int startedScreens;
    /**
     * Shared by every screen; null until first asked for, and again after resetConnection.
     */
    private static MessageClient messageClient;

    /**
     * Cleared in onDestroy, which disposes every subscription added through addDisposable.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    public DialogFragment dialogFragment;
    /**
     * Null until the first report, which lets the first report be told apart from a real change.
     */
    private Boolean networkUp;
    private ConnectivityManager.NetworkCallback networkCallback;

    public static Object getPendingLink() {
        return pendingLink;
    }

    // Called once the account check passed: the status monitor starts reporting.
    public static void startSessionServices() {
        StatusMonitor.instance.start();
    }

    // The message client is built again with the current session the next time it is asked for.
    public static void resetConnection() {
        messageClient = null;
    }

    public static DeviceEventListener deviceEventListener() {
        // Null when no screen is resumed or the one in front does not listen for device events.
        return current instanceof DeviceEventListener ? (DeviceEventListener) current : null;
    }

    /**
     * Called before super.onCreate. A launcher start that lands on top of the running app's task
     * closes itself, so the screen already open comes back instead of a second copy.
     */
    public boolean preventCreation() {
        Intent intent = getIntent();
        // A launcher start while the app's task already holds other screens is not the task root,
        // so this copy closes.
        if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction()) && !isTaskRoot()) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Seeds the state from the current network; the callback below reports later changes.
        networkChanged(info != null && info.isConnected());
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                networkChanged(false);
            }
        };
        // One callback per screen, removed again in onDestroy.
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    // Posted, so a subclass's onCreate has built its views before it hears of the network.
    private void networkChanged(final boolean up) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed screen ignores reports, and so does a report that repeats the
                // current state.
                if (isDestroyed() || (networkUp != null && networkUp == up)) return;
                boolean first = networkUp == null;
                networkUp = up;
                networkUnavailable = !up;
                // A first report of "up" fires no hook; down then up fires onNetworkDown, then
                // onNetworkRestored.
                if (!up) onNetworkDown();
                else if (!first) onNetworkRestored();
                if (HomeActivity.this instanceof AppUtils.Listener) {
                    AppUtils.Listener listener = (AppUtils.Listener) HomeActivity.this;
                    if (up) listener.onConnectionReady();
                    else listener.onNetworkStatusChanged();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        startedScreens++;
        inBackground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only if no other screen has already taken the place.
        if (current == this) current = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pre-decrement: the last stopping screen takes the count to 0 and marks the app as in the
        // background.
        inBackground = --startedScreens <= 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // Disposes the screen's subscriptions so none outlive it.
        disposables.clear();
    }

    // Hooks for the screens that follow the connection.
    public void onMessagingConnected() {
    }

    public void onNetworkDown() {
    }

    public void onNetworkRestored() {
    }

    public void onStatusUpdated() {
    }

    // After a device list load that reached the cloud.
    public void onDevicesLoaded() {
    }

    /**
     * Types: 0 message, 3 spinner, 4 error, 8 update required, 10 notice, 13 clip submitted,
     * 22 confirm. May be called from any thread; a new alert replaces the one shown.
     */
    public void showAlert(final int type, final String title, final String msg) {
        showDialog(MessageDialog.newInstance(title, msg, type, null));
    }

    // The callback hears which button was tapped (0 = positive) or that the dialog was cancelled.
    public void showMessageWithAction(String title, String msg, int type, ConfirmDialog.Callback callback) {
        showDialog(MessageDialog.newInstance(title, msg, type, new ConfirmDialog(callback)));
    }

    private void showDialog(final DialogFragment dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAlert();
                // The old alert is dismissed even when the screen is closing; only the new one is
                // skipped.
                if (isFinishing() || isDestroyed()) return;
                dialogFragment = dialog;
                // Allowing state loss lets the alert be added after the state was saved, at the
                // price of not being restored with it.
                getSupportFragmentManager().beginTransaction().add(dialog, "alert").commitNowAllowingStateLoss();
            }
        });
    }

    public void hideAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAlert();
            }
        });
    }

    private void dismissAlert() {
        // A dialog that was never attached, or was already removed, is not dismissed again.
        if (dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismissAllowingStateLoss();
        }
        dialogFragment = null;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public StatusMonitor getStatusMonitor() {
        return StatusMonitor.instance;
    }

    public MessageClient getMessageClient() {
        // Built on first use, so it picks up the session current at that moment.
        if (messageClient == null) {
            messageClient = new MessageClient();
        }
        return messageClient;
    }

    public JSONObject getScreenInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("screen", getClass().getSimpleName());
            // Any orientation other than landscape is reported as portrait.
            info.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        } catch (JSONException e) {
            e.toString();
        }
        return info;
    }

    // A "ui" status event names the screen, plus whatever the screen adds.
    public void sendScreenAnalytics(String screen, JSONObject extra) {
        StatusMonitor monitor = getStatusMonitor();
        JSONObject event = monitor.events.create("ui");
        try {
            JSONObject value = event.getJSONObject("value");
            value.put("screen", screen);
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Extras are written after "screen", so an extra with that key replaces it:
                    // screen "Home" with extra {"screen":"X"} sends "X".
                    value.put(key, extra.get(key));
                }
            }
        } catch (JSONException e) {
            e.toString();
        }
        monitor.sendEvent(event, false);
    }

    // Tells the cloud what this viewer shows, so the cameras serve it ("live" etc.).
    public void setViewMode(String mode, Object value) {
        JSONObject info = new JSONObject();
        try {
            info.put("mode", mode);
            // With a null value only the mode is sent.
            if (value != null) info.put("value", value);
        } catch (JSONException e) {
            e.toString();
        }
        getMessageClient().send(MessageClient.MessageFactory.create("view_mode", info), false);
    }

    // Asks the cloud to push the topic's changes for the loader's camera.
    public void subscribeToUpdates(String topic, SettingsPreferenceLoader loader) {
        JSONObject info = new JSONObject();
        try {
            info.put("topic", topic);
            // The camera id comes from the loader's settings, so the loader must already hold
            // them.
            info.put("device", loader.cameraSettings.id);
        } catch (JSONException e) {
            e.toString();
        }
        getMessageClient().send(MessageClient.MessageFactory.create("subscribe", info), true);
    }

    public void openActivity(Intent intent, boolean finish) {
        startActivity(intent);
        // The new screen is started before this one finishes.
        if (finish) finish();
    }

    public void showFragment(Fragment fragment) {
        // Added to the back stack, so Back returns to the fragment shown before.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused, the window's decor view supplies the token.
        if (view == null) view = getWindow().getDecorView();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setupViews() {
    }

    public void onOutsideTouch() {
        hideKeyboard();
    }

    // Place of the selected event in the selected camera's events (-1 when it is not there).
    public static int getCurrentEventIndex() {
        // Needs currentDevice set; the lookup uses equals on the camera's event list.
        return currentDevice.events.indexOf(selectedEvent);
    }
}
