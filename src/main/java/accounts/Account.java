package accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvilor.manythingviewer.R;

import java.util.HashMap;

import core.Crypto;
import ka.AppSession;

/**
 * The brand's configuration (its web pages, served by the account server) and the credentials stored
 * on this device.
 */
public class Account {

    static Context context;
    static final HashMap<String, String> passwords = new HashMap<>();

    /** Remembers the app context, whose preferences hold the stored credentials. */
    public void attach(Activity activity) {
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
        return url != null && !url.isEmpty() ? url : page("/users?token=" + AppSession.instance.token);
    }

    public String getInstallUrl() {
        return page("/install");
    }

    /** Makes the demo account's credentials known, so a login with the demo e-mail can go ahead. */
    public void prepareDemo() {
        passwords.put(context.getString(R.string.demo_email), context.getString(R.string.demo_password));
    }

    public String getUserName(String email) {
        return email;
    }

    public String getPassword(String email) {
        if (passwords.containsKey(email)) return passwords.get(email);
        SharedPreferences prefs = prefs();
        if (prefs == null || !email.equals(prefs.getString("user", null))) return null;
        String stored = prefs.getString("password", null);
        return Crypto.enabled ? new Crypto(context).decrypt(stored) : stored;
    }

    private static SharedPreferences prefs() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String page(String path) {
        return AppSession.instance.serverUrl + path;
    }
}
