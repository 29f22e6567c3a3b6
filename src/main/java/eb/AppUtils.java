package eb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvitec.elvitec.BuildConfig;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import a5.AppConfig;
import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import v8.StatusMonitor;

/**
 * Helpers shared by the screens: texts, fonts, styling, preferences, session and device state.
 */
public final class AppUtils {

    // Network state of the screen in front (called by HomeActivity, on the UI thread).
    public interface Listener {
        void onConnectionReady();

        void onNetworkStatusChanged();
    }

    // One per start of the app; the recorder hands it on with its settings.
    private static final String startupToken = UUID.randomUUID().toString();

    public static void initialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("clientUid")) {
            prefs.edit().putString("clientUid", UUID.randomUUID().toString()).commit();
        }
    }

    // Stays the same for this installation.
    public static String getClientUid() {
        initialize(PelvilorApplication.getContext());
        return PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getContext()).getString("clientUid", "");
    }

    public static String getStartupToken() {
        return startupToken;
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getLocalizedString(Context context, int resId) {
        return context.getString(resId);
    }

    // 0 regular, 1 medium, 2 bold
    public static Typeface getTypeface(int index) {
        switch (index) {
            case 1:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 2:
                return Typeface.create("sans-serif", Typeface.BOLD);
            default:
                return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }

    // A rounded button in the given colour; 0 = the app's colour.
    public static void applyTint(RelativeLayout layout, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color != 0 ? color : ContextCompat.getColor(layout.getContext(), R.color.pelvilor_blue));
        background.setCornerRadius(6 * layout.getResources().getDisplayMetrics().density);
        layout.setBackground(background);
    }

    public static void underline(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    // 0 when the class has no such resource
    public static int getResourceId(Class<?> resources, String name) {
        try {
            return resources.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    // Settings arrive from the cloud as strings, numbers or booleans; these read any of them.
    public static Object getValue(SharedPreferences prefs, String key) {
        return prefs.getAll().get(key);
    }

    public static String getString(String key, SharedPreferences prefs, String defaultValue) {
        Object value = getValue(prefs, key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static boolean getBoolean(SharedPreferences prefs, String key) {
        return toBoolean(getValue(prefs, key));
    }

    public static long getLong(SharedPreferences prefs, String key) {
        Object value = getValue(prefs, key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(SharedPreferences prefs, String key) {
        return (int) getLong(prefs, key);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // critical: room for the recording to go on at all; otherwise: room before old files go.
    public static boolean hasFreeSpace(Boolean critical) {
        long needed = (critical ? 50L : 200L) * 1024 * 1024;
        return PelvilorApplication.getContext().getFilesDir().getUsableSpace() > needed;
    }

    public static boolean hasElapsed(long interval, long since) {
        return System.currentTimeMillis() - since >= interval;
    }

    public static boolean isSuccessful(Object result) {
        return Boolean.TRUE.equals(result);
    }

    public static boolean isLoggedOut() {
        return !"true".equals(AppSession.instance.prefs.getString("isLoggedIn", "0"));
    }

    // Without the phone-as-camera function the viewer is the app's only function.
    public static boolean isSingleFunction() {
        return !AppConfig.showRedButton;
    }

    public static void setActiveDevice(CameraSettings device) {
        HomeActivity.currentDevice = device;
    }

    // A status event named after what happened, carrying the screen's details.
    public static void trackEvent(String name, Object info, boolean now) {
        StatusMonitor monitor = StatusMonitor.instance;
        JSONObject event = monitor.events.create(name);
        try {
            event.getJSONObject("value").put("info", info);
        } catch (JSONException e) {
            e.toString();
        }
        monitor.sendEvent(event, now);
    }

    // Log out: the stored login goes, so the next start shows the welcome screen.
    public static void clearSession(Context context) {
        SharedPreferences.Editor editor = AppSession.instance.editor;
        editor.putString("isLoggedIn", "false");
        editor.putString("isLoggedInSSO", "false");
        editor.remove("password");
        editor.commit();
        AppSession.instance.token = null;
        HomeActivity.currentDevice = null;
    }

    // The login went through but the account did not load: undo it and say so.
    public static void handleConnectionFailure(Activity activity) {
        clearSession(activity);
        ((HomeActivity) activity).showAlert(4, "", getLocalizedString(activity, R.string.network_problem_error_code));
    }
}
