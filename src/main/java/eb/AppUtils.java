/*
 * Static helpers used across the screens. Several read process-wide state: the application's
 * stored context for preferences, file space and package queries; the session singleton's
 * preferences, editor and token; and static fields of the home activity. Settings are read untyped
 * from shared preferences and converted, so a value stored as a string, number or boolean reads
 * the same. The context-based helpers need the application's onCreate to have run first.
 */
package eb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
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
        // Writes only when the key is absent, so the id survives later starts; commit writes it
        // before the next read.
        if (!prefs.contains("clientUid")) {
            prefs.edit().putString("clientUid", UUID.randomUUID().toString()).commit();
        }
    }

    // Stays the same for this installation.
    public static String getClientUid() {
        // Calls initialize first, so an id missing from the preferences is created before it is
        // read.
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
        // Any index other than 1 or 2, negative ones included, falls back to regular.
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
        // 0 is transparent black, so it cannot be picked as a colour here; it stands for the app
        // colour instead.
        background.setColor(color != 0 ? color : ContextCompat.getColor(layout.getContext(), R.color.pelvilor_blue));
        // 6 dp turned into pixels: at density 2 the corner radius is 12 px.
        background.setCornerRadius(6 * layout.getResources().getDisplayMetrics().density);
        layout.setBackground(background);
    }

    // Taps within extra dp around the target reach it too (set once the views are laid out).
    public static void expandTouchArea(View root, final View target, final int extra) {
        // Posted so the hit rectangle is read after layout; before layout it would be empty.
        root.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                target.getHitRect(area);
                // For example, an extra 10 dp at density 3 adds 30 px on every side.
                int px = (int) (extra * target.getResources().getDisplayMetrics().density);
                // A negative inset grows the rectangle. The parent holds only one touch delegate,
                // so this replaces any earlier one on that parent.
                area.inset(-px, -px);
                ((View) target.getParent()).setTouchDelegate(new TouchDelegate(area, target));
            }
        });
    }

    // A text holding a tappable span: link colour, no highlight block on tap.
    public static void makeClickable(TextView view) {
        view.setLinkTextColor(ContextCompat.getColor(view.getContext(), R.color.pelvilor_blue));
        // A transparent highlight removes the coloured block otherwise drawn behind a tapped span.
        view.setHighlightColor(Color.TRANSPARENT);
    }

    // The apps that can take the intent may read the shared file.
    public static void grantReadAccess(Uri uri, Intent intent) {
        // Besides the flag, every package that can take the intent gets its own grant, so
        // whichever app the user picks can read the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context context = PelvilorApplication.getContext();
        // Only activities that accept the default category are counted, which is what
        // startActivity resolves against.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void underline(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    // 0 when the class has no such resource
    public static int getResourceId(Class<?> resources, String name) {
        try {
            // Reads a public static int field by name through reflection; a missing field, or one
            // that is not a static int, gives 0.
            return resources.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    // Settings arrive from the cloud as strings, numbers or booleans; these read any of them.
    public static Object getValue(SharedPreferences prefs, String key) {
        // getAll returns the value with the type it was stored under, which is why the readers
        // below check the type.
        return prefs.getAll().get(key);
    }

    public static String getString(String key, SharedPreferences prefs, String defaultValue) {
        Object value = getValue(prefs, key);
        // A stored int 5 comes back as "5"; only a missing key gives the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // Numbers are true when non-zero after truncation to int, so 0.5 reads false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // For strings, only "true" in any case or "1" read true; "yes" or "on" read false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static boolean getBoolean(SharedPreferences prefs, String key) {
        return toBoolean(getValue(prefs, key));
    }

    public static long getLong(SharedPreferences prefs, String key) {
        Object value = getValue(prefs, key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Parses through double, so "12.9" gives 12 and "1e3" gives 1000; a missing or
            // unparsable value gives 0.
            return value == null ? 0 : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(SharedPreferences prefs, String key) {
        // A narrowing cast: a value beyond int range wraps instead of being clamped.
        return (int) getLong(prefs, key);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array passes; one permission not granted fails the whole check.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // critical: room for the recording to go on at all; otherwise: room before old files go.
    public static boolean hasFreeSpace(Boolean critical) {
        // The argument must not be null, because it is unboxed. critical needs more than 52428800
        // bytes, otherwise more than 209715200 bytes.
        long needed = (critical ? 50L : 200L) * 1024 * 1024;
        // Measured only on the volume holding the app's internal files directory.
        return PelvilorApplication.getContext().getFilesDir().getUsableSpace() > needed;
    }

    public static boolean hasElapsed(long interval, long since) {
        // With an interval of 60000 and since one minute ago, the result is true; a since in the
        // future gives a negative difference and false.
        return System.currentTimeMillis() - since >= interval;
    }

    // Amazon Device Messaging is there on Fire OS devices only.
    public static boolean hasAdmClass() {
        try {
            // Only whether the class can be found matters; nothing of it is used.
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isSuccessful(Object result) {
        // Only a Boolean true counts; null, the string "true" and the number 1 are false here,
        // unlike in toBoolean.
        return Boolean.TRUE.equals(result);
    }

    public static boolean isLoggedOut() {
        // Only the exact string "true" counts as logged in. A missing key reads "0" and so counts
        // as logged out, as does the "false" written by clearSession.
        return !"true".equals(AppSession.instance.prefs.getString("isLoggedIn", "0"));
    }

    // Without the phone-as-camera function the viewer is the app's only function.
    public static boolean isSingleFunction() {
        return !AppConfig.showRedButton;
    }

    public static void setActiveDevice(CameraSettings device) {
        // Writes a static field on HomeActivity, so every screen that reads it sees the change.
        HomeActivity.currentDevice = device;
    }

    // A status event named after what happened, carrying the screen's details.
    public static void trackEvent(String name, Object info, boolean now) {
        StatusMonitor monitor = StatusMonitor.instance;
        // If the created event has no "value" object, the info is left out but the event is still
        // sent.
        JSONObject event = monitor.events.create(name);
        try {
            event.getJSONObject("value").put("info", info);
        } catch (JSONException e) {
            e.toString();
        }
        monitor.sendEvent(event, now);
    }

    // 2 when the Amazon Appstore installed the app (its purchases then go through Amazon), else 1 (Google Play).
    public static int getStoreType() {
        Context context = PelvilorApplication.getContext();
        // The installer lookup returns null when no installer is known, which compares unequal and
        // gives 1.
        return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName())) ? 2 : 1;
    }

    // A "ui" status event of the store screen naming what happened there.
    public static void reportStoreEvent(String action, StatusMonitor monitor, boolean now) {
        // Built like trackEvent but always named ui, with the text under action, and sent through
        // the monitor passed in instead of the shared one.
        JSONObject event = monitor.events.create("ui");
        try {
            event.getJSONObject("value").put("action", action);
        } catch (JSONException e) {
            e.toString();
        }
        monitor.sendEvent(event, now);
    }

    // Loads the camera's settings again, so the screen shows what the camera holds now.
    public static void syncWithCamera(ka.SettingsPreferenceLoader loader) {
        // The task is an inner class, so it is created through the loader instance, and it is
        // started with an empty argument array.
        loader.new LoadSettingsTask().execute(new String[0]);
    }

    // The account cannot send this change to the camera.
    public static void showUnsupportedDialog(Activity activity) {
        ((HomeActivity) activity).showAlert(0, "", getLocalizedString(activity, R.string.feature_not_supported));
    }

    // Before a new login: the message client is built again with the new session.
    public static void resetNetworkState(Context context) {
        HomeActivity.resetConnection();
    }

    // Log out: the stored login goes, so the next start shows the welcome screen.
    public static void clearSession(Context context) {
        SharedPreferences.Editor editor = AppSession.instance.editor;
        // Writes "false", which isLoggedOut treats as logged out because only "true" counts as
        // logged in.
        editor.putString("isLoggedIn", "false");
        editor.putString("isLoggedInSSO", "false");
        // Only the password is removed here; other stored keys are left.
        editor.remove("password");
        editor.commit();
        AppSession.instance.token = null;
        // Also drops the active camera, so the next login starts with no camera selected.
        HomeActivity.currentDevice = null;
    }

    // The login went through but the account did not load: undo it and say so.
    public static void handleConnectionFailure(Activity activity) {
        // Clears the session first, so the alert is shown over a session that is already logged
        // out.
        clearSession(activity);
        ((HomeActivity) activity).showAlert(4, "", getLocalizedString(activity, R.string.network_problem_error_code));
    }

    public static String getString(Context context, int resId) {
        return getLocalizedString(context, resId);
    }

    // A date or label filter is on in the camera screen.
    public static boolean filterActive;

    public static void styleProgressBar(android.widget.ProgressBar bar) {
        // SRC_IN keeps the spinner drawable's shape and paints it in the app colour.
        bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(bar.getContext(), R.color.pelvilor_blue), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    // Battery level (percent) and charging state of a camera that reports them; hidden when it does not.
    public static void showBatteryStatus(Activity activity, android.widget.ImageView plug, android.widget.ImageView battery, boolean show,
                                         TextView percent, int color, Object level, Object charging, Object source) {
        // Everything hides when show is false or level is null; the plug also needs charging to
        // read true through toBoolean.
        boolean known = show && level != null;
        battery.setVisibility(known ? android.view.View.VISIBLE : android.view.View.GONE);
        percent.setVisibility(known ? android.view.View.VISIBLE : android.view.View.GONE);
        plug.setVisibility(known && toBoolean(charging) ? android.view.View.VISIBLE : android.view.View.GONE);
        percent.setTextColor(color);
        // level is printed as given, so 87 becomes "87%".
        if (known) percent.setText(level + "%");
    }

    // Shows the camera's events in the list, through the list's own adapter (made on first use).
    public static void showEvents(Activity activity, java.util.ArrayList<ka.AlertEvent> events, java.util.List<ka.AlertEvent> deviceEvents,
                                  events.EventAdapter adapter, androidx.recyclerview.widget.RecyclerView list) {
        // An existing EventAdapter is reused, and only its data is replaced.
        if (!(list.getAdapter() instanceof events.EventAdapter)) list.setAdapter(new events.EventAdapter(activity));
        ((events.EventAdapter) list.getAdapter()).setEvents(deviceEvents);
    }

    // An event older than the plan keeps (maxAge days; 0 = no limit) needs an upgrade to open.
    public static boolean isEventRestricted(java.util.List<ka.AlertEvent> events, ka.AlertEvent event) {
        ka.AccountInfo account = AppSession.instance.account;
        // No account loaded counts as no limit.
        long maxAge = account == null ? 0 : account.plan.maxAge;
        // Converts days to milliseconds: maxAge 30 gives 2592000000 ms, and the L suffix keeps the
        // product in long range. startTime is compared as epoch milliseconds.
        return maxAge > 0 && event.startTime < System.currentTimeMillis() - maxAge * 86400000L;
    }

    // Back out of the camera screens: no event stays selected.
    public static void clearBackStack(Object screen) {
        HomeActivity.selectedEvent = null;
    }

    // The event's motion score; an event of another type (a label, a sensor) shows the type instead, with its icon.
    public static void showEventType(android.widget.ImageView icon, TextView score, TextView label, ka.AlertEvent event, int color) {
        // A null, empty or "motion" type counts as motion.
        boolean motion = event.type == null || event.type.isEmpty() || "motion".equals(event.type);
        score.setTextColor(color);
        score.setText(motion ? String.valueOf(event.score) : event.type);
        // label and icon may be null; score must not be.
        if (label != null) label.setVisibility(motion ? android.view.View.VISIBLE : android.view.View.GONE);
        if (icon != null) icon.setVisibility(motion ? android.view.View.GONE : android.view.View.VISIBLE);
    }
}
