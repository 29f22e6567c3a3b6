/*
 * Builds the brand's page links from the session's server URL, supplies the settings choices as
 * paired value and label arrays, and looks up stored passwords. The context and the password map
 * are static, so every Account instance shares them. attach must run before prepareDemo, and
 * before any preference lookup can find a password. Passwords come first from the in-memory map,
 * then from the default preferences when the stored user matches.
 */
package accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.HashMap;

import core.Crypto;
import ka.AppSession;

/**
 * The brand's configuration (its web pages, served by the account server) and the credentials stored
 * on this device.
 */
public class Account {

    /**
     * Set by attach and null until then; while it is null, preferences are treated as absent.
     */
    static Context context;
    /**
     * In-memory passwords by e-mail, checked before the preferences and filled by prepareDemo.
     */
    static final HashMap<String, String> passwords = new HashMap<>();

    /** The brand's colours: status bar, the talk button's gradient, the refresh spinner. */
    public static class Theme {
        public String statusBarColor = "#FF1F5F8B";
        public int gradientStartColor = 0xFF1F5F8B, gradientEndColor = 0xFF3FA9F5, accentColor = 0xFFF57C00;
    }

    public Theme theme = new Theme();

    /** Remembers the app context, whose preferences hold the stored credentials. */
    public void attach(Activity activity) {
        // The application context is kept rather than the activity, so the static field does not
        // hold the screen.
        context = activity.getApplicationContext();
    }

    public String getTermsUrl() {
        return page("/terms");
    }

    public String getPrivacyUrl() {
        return page("/privacy");
    }

    public String getForgotPasswordUrl() {
        return page("/forgotpassword");
    }

    public String getAdditionalUsersUrl() {
        String url = AppSession.instance.additionalUsersUrl;
        // A null or empty server-given link falls back to the server's users page with the session
        // token: server S and token T give S/users?token=T.
        return url != null && !url.isEmpty() ? url : page("/users?token=" + AppSession.instance.token);
    }

    public String getInstallUrl() {
        return page("/install");
    }

    /** Makes the demo account's credentials known, so a login with the demo e-mail can go ahead. */
    public void prepareDemo() {
        // Reads the context set by attach, so it throws if attach has not run.
        passwords.put(context.getString(R.string.demo_email), context.getString(R.string.demo_password));
    }

    public String getUserName(String email) {
        return email;
    }

    public String getPassword(String email) {
        if (passwords.containsKey(email)) return passwords.get(email);
        SharedPreferences prefs = prefs();
        // Only one user's password is stored in preferences. Another e-mail, or no context, gives
        // null. email must be non-null once it is absent from the map.
        if (prefs == null || !email.equals(prefs.getString("user", null))) return null;
        String stored = prefs.getString("password", null);
        // With Crypto enabled, the stored text is decrypted using the context; otherwise it is
        // returned as stored.
        return Crypto.enabled ? new Crypto(context).decrypt(stored) : stored;
    }

    /** The brand's choices for the video quality, screen dimmer and camera facing settings (values, labels). */
    public Object[] getVideoQualityValues() {
        // Each values array pairs by index with its labels array, so both must keep the same
        // length and order. For example, dimmer value 0 pairs with the last label.
        return new String[]{"standard", "good"};
    }

    public String[] getVideoQualityLabels() {
        return labels(R.string.standard_400kbps, R.string.good_600kbps);
    }

    public Object[] getScreenDimmerValues() {
        return new Integer[]{10, 5, 2, 1, 0};
    }

    public String[] getScreenDimmerLabels() {
        return labels(R.string._10_minutes, R.string._5_minutes, R.string._2_minutes, R.string._1_minute, R.string.never);
    }

    public Object[] getCameraFacingValues() {
        return new Boolean[]{true, false};
    }

    public String[] getCameraFacingLabels() {
        return labels(R.string.front_camera, R.string.back_camera);
    }

    /** A detection zone edited here is sent to the camera. */
    public boolean supportsZoneUpdates() {
        return true;
    }

    /** Installer accounts get the PTZ and two-way audio settings. */
    public boolean hasAdvancedFeatures() {
        // Gives false while the session has no preferences.
        return AppSession.instance.prefs != null && AppSession.instance.prefs.getBoolean("ACCOUNT_IS_INSTALLER", false);
    }

    private static String[] labels(int... ids) {
        String[] labels = new String[ids.length];
        // Reads strings through the application class's context, not the one set by attach.
        for (int i = 0; i < ids.length; i++) labels[i] = PelvilorApplication.getContext().getString(ids[i]);
        return labels;
    }

    private static SharedPreferences prefs() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String page(String path) {
        // Appends the path as it is: server S gives S/terms.
        return AppSession.instance.serverUrl + path;
    }

    /** A grey overlay dims the screen behind a confirmation dialog. */
    public boolean usesDialogOverlay() {
        return true;
    }
}
