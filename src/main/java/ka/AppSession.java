/*
 * One shared session object (instance) keeps the login state, the account data and the camera
 * lists. It reads and writes the default SharedPreferences through one stored editor. initialise
 * must run first, since prefs, editor and serverUrl are set there and every login or request uses
 * them. Login calls post a form and, on a reply with a token, go through startSession. Account and
 * camera loads go through get, which adds the token, tries once more after a 401 by logging in
 * again through resume, and records in connected, via reply, whether the server answered. The
 * camera lists are rebuilt under the object's lock.
 */
package ka;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import accounts.Account;
import accounts.CloudAccount;
import accounts.LocalAccount;
import common.AccountHolder;
import core.Crypto;

/**
 * The logged-in session: the app's preferences, the login steps against the account server (whose
 * address is the activeServer preference), the account's data and its cameras.
 */
public class AppSession {

    /**
     * Created when the class loads, with no Context until initialise is called.
     */
    public static final AppSession instance = new AppSession();

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * serverUrl is the base of every request. initialise sets it to activeServer, or to
     * defaultServer when activeServer is empty.
     */
    public String email, password, token, serverUrl, activeServer = "", defaultServer = "", errorMessage;
    /**
     * marketingEmailsOptIn is sent with a registration and refreshed from /account.
     */
    public int loginState, marketingEmailsOptIn;
    /** The server no longer accepts this login: the app logs out. */
    public boolean sessionExpired;
    /** The session ended during an install: the user has to log in again. */
    public boolean loginRequired;
    /** The install wizard was opened from the login screen (its back logs in again with savedUser/savedPassword). */
    public boolean launchedFromLogin;
    public String savedUser, savedPassword;

    /**
     * Replaced by a new AccountInfo on each successful loadAccount.
     */
    public AccountInfo account;
    public Object licences;
    /**
     * Through text(), any of these that is missing, empty or "null" is stored as null;
     * parentAccount instead falls back to "".
     */
    public String installerLogoUrl, installerName, installerEmail, installerTelephone, additionalUsersUrl, userType,
            accountName, customTitle, parentAccount = "", userId, brandId, fallbackBrandId;
    /** The people who use this account. */
    public List<User> users = new ArrayList<>();
    /**
     * Replaced by loadAccount, and an absent array becomes a new empty one, so these are never
     * null.
     */
    public JSONArray sites = new JSONArray(), categories = new JSONArray();
    // Base of the public clip pictures and videos; the clipCdn preference (tests, runs) points it at another server.
    public String clipCdn = "https://clips.media-host.example";

    /** The cameras shown (allDevices less the hidden ones, in the user's order). */
    public ArrayList<CameraSettings> devices = new ArrayList<>();
    public ArrayList<CameraSettings> allDevices = new ArrayList<>();
    /**
     * An insertion-ordered set, loaded from and saved to the hiddenDeviceIds preference.
     * rebuildDevices skips the cameras whose id it contains.
     */
    public Collection<String> hiddenDeviceIds = new LinkedHashSet<>();

    public float screenWidthDp;
    public double screenInches;
    public int displayWidth, displayHeight;

    Context context;
    private Object state;
    /**
     * The cloud ids from the last loadAccount. getCloudIds returns this same list, not a copy.
     */
    private final ArrayList<String> cloudIds = new ArrayList<>();
    /**
     * Time of the last successful loadSettings in ms. It is 0 until then, which isDataFresh treats
     * as stale.
     */
    private long devicesLoadedAt;
    /**
     * Set by reply on every response; it is false only when the result code was 0.
     */
    private boolean connected;

    public static class User {
        public String name, email, id;
    }

    /** Reads the preferences: server address, stored login, hidden cameras, screen size. */
    public void initialise(Context ctx) {
        // The application context is kept, so this long-lived singleton holds no Activity.
        context = ctx.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is kept and reused. Every writer here ends with commit, which writes
        // synchronously.
        editor = prefs.edit();
        defaultServer = context.getString(R.string.default_server);
        activeServer = prefs.getString("activeServer", defaultServer);
        // An empty stored activeServer falls back to the default_server resource.
        serverUrl = activeServer.isEmpty() ? defaultServer : activeServer;
        clipCdn = prefs.getString("clipCdn", clipCdn);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        // Width in density-independent pixels: 1080 px at density 3.0 gives 360 dp.
        screenWidthDp = metrics.widthPixels / metrics.density;
        // The diagonal in inches, from physical dpi. A screen 2.5 in wide and 5.0 in tall gives
        // about 5.59.
        screenInches = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);

        // Cleared before loading, so calling initialise again replaces the hidden set rather than
        // merging into it.
        hiddenDeviceIds.clear();
        // Copied into the session's own set. Later changes reach the preference only through save.
        hiddenDeviceIds.addAll(prefs.getStringSet("hiddenDeviceIds", new HashSet<>()));

        // The isLoggedIn preference must be the string "true". Anything else clears the token, so
        // requests start without one.
        if ("true".equals(prefs.getString("isLoggedIn", ""))) {
            email = prefs.getString("user", email);
            String stored = prefs.getString("password", null);
            // A stored password is decrypted when Crypto.enabled; otherwise it is used as stored.
            if (stored != null) password = Crypto.enabled ? new Crypto(context).decrypt(stored) : stored;
            // A token already in memory wins over the stored one.
            if (token == null || token.isEmpty()) token = prefs.getString("token", null);
        } else {
            token = null;
        }
    }

    /**
     * Changes the request base at once and stores it. Unlike initialise, an empty server is taken
     * as it is.
     */
    public void setActiveServer(String server) {
        activeServer = server;
        serverUrl = server;
        editor.putString("activeServer", server);
        editor.commit();
    }

    /**
     * Logs in (or registers, then logs in) with email and password. False with errorMessage set when
     * the server refused, with errorMessage null when it could not be reached.
     */
    public boolean login(boolean registration) {
        // Cleared first, so a failure with no JSON reply leaves it null and callers can tell an
        // unreachable server from a refusal.
        errorMessage = null;
        HashMap<String, String> form = new HashMap<>();
        // String.valueOf turns a null email or password into the text "null" instead of failing.
        form.put("email", String.valueOf(email));
        form.put("password", String.valueOf(password));
        if (registration) form.put("marketingEmailsOptIn", String.valueOf(marketingEmailsOptIn));
        HttpClient.UploadResult result = HttpClient.request(serverUrl + (registration ? "/register" : "/login"), "POST", form, null, null);
        JSONObject json = reply(result);
        // Success needs an ok result and a JSON body with a token. A refusal with a JSON body
        // copies its err field, or null when err is absent.
        if (!result.ok || json == null || !json.has("token")) {
            if (json != null) errorMessage = json.optString("err", null);
            return false;
        }
        startSession(json);
        return true;
    }

    /** The server's PKCE sign-in page for the challenge: {location}. */
    public JSONObject requestSsoLocation(String challenge) throws JSONException {
        HashMap<String, String> form = new HashMap<>();
        form.put("challenge", String.valueOf(challenge));
        // Unlike login, the reply is parsed without checking result.ok or updating connected. A
        // body that is not a JSON object throws JSONException to the caller.
        return new JSONObject(HttpClient.request(serverUrl + "/sso/location", "POST", form, null, null).body);
    }

    /** Trades the sign-in page's code for {id_token, refresh_token}. */
    public JSONObject requestTokens(String callbackUrl, String verifier, String code) throws JSONException {
        HashMap<String, String> form = new HashMap<>();
        form.put("redirect_uri", String.valueOf(callbackUrl));
        form.put("verifier", String.valueOf(verifier));
        form.put("code", String.valueOf(code));
        // The reply is parsed the same unchecked way as in requestSsoLocation.
        return new JSONObject(HttpClient.request(serverUrl + "/sso/token", "POST", form, null, null).body);
    }

    /** Logs in with single sign-on tokens: 200 ok, 307 try again, 404 no account, 409 account not converted. */
    public int loginWithToken(String idToken, String refreshToken) {
        HashMap<String, String> form = new HashMap<>();
        form.put("id_token", String.valueOf(idToken));
        form.put("refresh_token", String.valueOf(refreshToken));
        HttpClient.UploadResult result = HttpClient.request(serverUrl + "/sso/login", "POST", form, null, null);
        JSONObject json = reply(result);
        if (result.ok && json != null && json.has("token")) {
            // The password is emptied, so resume will not try a password login for this session.
            password = "";
            startSession(json);
            return 200;
        }
        // Any other outcome returns the raw HTTP code, for example 307, 404 or 409.
        return result.code;
    }

    private void startSession(JSONObject json) {
        token = json.optString("token");
        userId = json.optString("uid");
        email = json.optString("email", email);
        sessionExpired = false;
        editor.putString("token", token);
        // lastLoggedInUsers is read, copied into a new set and written back. It grows by one id
        // for each new user, and a repeat login leaves it unchanged.
        editor.putString("lastLoggedInUser", userId);
        Set<String> known = new HashSet<>(prefs.getStringSet("lastLoggedInUsers", new HashSet<>()));
        known.add(userId);
        editor.putStringSet("lastLoggedInUsers", known);
        editor.commit();
    }

    /** Logs in again with the stored e-mail and password (after a restart or a refused token). */
    private boolean resume() {
        // Needs both an e-mail and a non-empty password. Sign-on logins empty the password, so
        // they never resume this way.
        if (email == null || password == null || password.isEmpty()) return false;
        if (login(false)) return true;
        // Only a server refusal (errorMessage set) marks the session expired. An unreachable
        // server just fails and keeps the session.
        if (errorMessage != null) sessionExpired = true;
        return false;
    }

    /** Loads the account: plan, names, installer, users, sites, categories. */
    public boolean loadAccount() {
        // get already renews the token. null means an error status, an empty or unreadable body,
        // or a second 401.
        JSONObject json = get("/account");
        if (json == null) return false;
        userId = json.optString("uid", userId);
        userType = text(json, "userType");
        accountName = text(json, "accountName");
        customTitle = text(json, "customTitle");
        parentAccount = json.optString("parentAccount", "");
        brandId = text(json, "brandId");
        fallbackBrandId = text(json, "fallbackBrandId");
        installerName = text(json, "installerName");
        installerEmail = text(json, "installerEmail");
        installerTelephone = text(json, "installerTelephone");
        installerLogoUrl = text(json, "installerLogoUrl");
        additionalUsersUrl = text(json, "additionalUsersUrl");
        licences = json.opt("licences");
        marketingEmailsOptIn = json.optInt("marketingEmailsOptIn", marketingEmailsOptIn);
        // An absent or non-array value becomes an empty array.
        sites = json.optJSONArray("sites") != null ? json.optJSONArray("sites") : new JSONArray();
        categories = json.optJSONArray("categories") != null ? json.optJSONArray("categories") : new JSONArray();
        // cloudIds is refilled in place, so a list obtained earlier from getCloudIds sees the new
        // ids.
        cloudIds.clear();
        JSONArray ids = json.optJSONArray("cloudIds");
        for (int i = 0; ids != null && i < ids.length(); i++) cloudIds.add(ids.optString(i));
        ArrayList<User> list = new ArrayList<>();
        JSONArray people = json.optJSONArray("users");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            User user = new User();
            user.name = person.optString("name");
            user.email = person.optString("email");
            user.id = person.optString("id");
            list.add(user);
        }
        // The users list is built aside and swapped in whole, not cleared and refilled.
        users = list;
        AccountInfo info = new AccountInfo();
        JSONObject plan = json.optJSONObject("accountInfo");
        if (plan != null) info.parse(plan);
        // The new AccountInfo starts from defaults, so plan fields missing from this reply do not
        // carry over.
        account = info;
        // ACCOUNT_IS_INSTALLER stores the reply's installer flag, or false when it is absent.
        editor.putBoolean("ACCOUNT_IS_INSTALLER", json.optBoolean("installer"));
        editor.commit();
        // Any installer name that is non-null after text() selects CloudAccount; otherwise
        // LocalAccount is used.
        useAccount(installerName != null ? new CloudAccount() : new LocalAccount());
        return true;
    }

    /** Loads the account's cameras (logging in again first when there is no token). */
    public boolean loadSettings() {
        // Without a token, a password login through resume is tried first; if that fails, nothing
        // is loaded.
        if ((token == null || token.isEmpty()) && !resume()) return false;
        JSONObject json = get("/devices");
        JSONArray list = json != null ? json.optJSONArray("devices") : null;
        if (list == null) return false;
        // The saved order, which maps camera id to position, is read before the lock is taken.
        JSONObject order = savedOrder();
        synchronized (this) {
            ArrayList<CameraSettings> loaded = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                CameraSettings camera = null;
                // An existing CameraSettings with the same id is reused and parsed again, so
                // references held elsewhere stay current. With duplicate ids the last match wins.
                for (CameraSettings known : allDevices) {
                    if (known.id != null && known.id.equals(item.optString("id"))) camera = known;
                }
                if (camera == null) camera = new CameraSettings();
                camera.parse(item);
                // Cameras with no saved position go after the others. With 5 cameras already
                // known, the third item of the reply (i = 2) gets 5 + 2 = 7.
                camera.setOrder(order.optInt(camera.id, allDevices.size() + i));
                loaded.add(camera);
            }
            // allDevices is swapped only after every item is parsed. Cameras missing from the
            // reply drop out.
            allDevices.clear();
            allDevices.addAll(loaded);
            rebuildDevices();
        }
        devicesLoadedAt = System.currentTimeMillis();
        return true;
    }

    public boolean fetchDevices() {
        // Unlike loadSettings, this never tries a password login: no token means false at once.
        return token != null && !token.isEmpty() && loadSettings();
    }

    public void reloadDevices() {
        fetchDevices();
    }

    /** Cameras loaded within the last minute. */
    public boolean isDataFresh() {
        // The limit is 60000 ms, so devices loaded 59 s ago are fresh and devices loaded 61 s ago
        // are not.
        return devicesLoadedAt > 0 && System.currentTimeMillis() - devicesLoadedAt < 60000;
    }

    /** devices = allDevices less the hidden ones, in the saved order. */
    public synchronized void rebuildDevices() {
        ArrayList<CameraSettings> shown = new ArrayList<>();
        for (CameraSettings camera : allDevices) {
            if (!hiddenDeviceIds.contains(camera.id)) shown.add(camera);
        }
        // List.sort is stable, so cameras with equal order keep their allDevices order.
        shown.sort(Comparator.comparingInt(camera -> camera.order));
        devices.clear();
        devices.addAll(shown);
    }

    /** Stores the order of the shown cameras and which ones are hidden. */
    public synchronized void save() {
        // Renumbers the shown cameras 0, 1, 2 and so on by their current list position, so any
        // reordering of devices becomes their new order.
        for (int i = 0; i < devices.size(); i++) devices.get(i).setOrder(i);
        JSONObject order = new JSONObject();
        try {
            for (CameraSettings camera : allDevices) {
                // Hidden cameras keep their old order values and are saved too. Cameras with order
                // Integer.MAX_VALUE or a null id are left out of the map.
                if (camera.id != null && camera.order != Integer.MAX_VALUE) order.put(camera.id, camera.order);
            }
        } catch (JSONException e) {
            e.toString();
        }
        editor.putString("deviceOrder", order.toString());
        // Copied into a HashSet, so the saved set is a separate object without the in-memory
        // insertion order.
        editor.putStringSet("hiddenDeviceIds", new HashSet<>(hiddenDeviceIds));
        editor.commit();
    }

    private JSONObject savedOrder() {
        try {
            // A missing preference gives "{}" and an unreadable one an empty object, so the caller
            // always gets a map.
            return new JSONObject(prefs.getString("deviceOrder", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Asks the server for the live state of the cameras: status, battery, power, streaming. */
    public void requestStatus(ArrayList<CameraSettings> cameras) {
        // Joins the non-null ids with commas, for example "a,b,c", and sends them URL-encoded as
        // one parameter. With no ids, no request is made.
        StringBuilder ids = new StringBuilder();
        for (CameraSettings camera : cameras) {
            if (camera.id == null) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(camera.id);
        }
        if (ids.length() == 0) return;
        JSONObject json = get("/devicestatus?ids=" + encode(ids.toString()));
        JSONArray list = json != null ? json.optJSONArray("statuses") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            for (CameraSettings camera : cameras) {
                // Every camera whose id matches the status entry parses it, so the status fields
                // merge into the existing objects.
                if (item.optString("id").equals(camera.id)) camera.parse(item);
            }
        }
    }

    /**
     * The camera's events from startMs to endMs (0: no bound), newest first, into camera.events;
     * labels (a JSON array of label names, null = any) and max (0 = all) narrow them.
     */
    public void loadEvents(CameraSettings camera, long startMs, long endMs, Object labels, int max) {
        // startMs and endMs go out as startt and endt. labels is sent as its toString text, and
        // uid and id go through String.valueOf, so null becomes "null".
        String path = "/alerts?uid=" + encode(String.valueOf(camera.uid)) + "&device=" + encode(String.valueOf(camera.id))
                + "&startt=" + startMs + "&endt=" + endMs + "&max=" + max + (labels != null ? "&labels=" + encode(labels.toString()) : "");
        JSONObject json = get(path);
        JSONArray list = json != null ? json.optJSONArray("events") : null;
        // With no reply, camera.events stays as it was; a reply replaces the list whole.
        if (list == null) return;
        ArrayList<AlertEvent> events = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            AlertEvent event = new AlertEvent();
            event.alertId = item.optLong("alertId");
            event.startTime = item.optLong("startTime");
            event.endTime = item.optLong("endTime");
            event.timestamp = item.optLong("timestamp");
            event.rom = item.optBoolean("rom");
            event.hasThumbnail = item.optBoolean("hasThumbnail");
            event.score = item.optInt("score");
            // type is "motion" when the entry has none.
            event.type = item.optString("type", "motion");
            // Each event is tagged with camera.deviceId, not camera.id.
            event.sourceDeviceId = camera.deviceId;
            events.add(event);
        }
        camera.events = events;
    }

    /** The days ("yyyy-MM-dd") the camera recorded on; the calendar takes its range from them again. */
    public void loadRecordingDates(CameraSettings camera) {
        JSONObject json = get("/recordingdates?uid=" + encode(String.valueOf(camera.uid)) + "&device=" + encode(String.valueOf(camera.id)));
        JSONArray list = json != null ? json.optJSONArray("dates") : null;
        if (list == null) return;
        ArrayList<String> dates = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) dates.add(list.optString(i));
        // resetCalendarRange is raised only after new dates arrive.
        camera.recordingDates = dates;
        camera.resetCalendarRange = true;
    }

    /** Brings the account and its cameras up to date (RefreshThread); marks the session expired when refused. */
    public void refresh() {
        // Uses the same token check as loadSettings, and cameras load only when the account
        // loaded.
        if ((token == null || token.isEmpty()) && !resume()) return;
        if (loadAccount()) loadSettings();
    }

    /** The server answered the last request. */
    public boolean isConnected() {
        return connected;
    }

    public boolean isSessionValid() {
        // A valid session needs a non-empty token and no expiry mark; startSession clears the
        // mark.
        return token != null && !token.isEmpty() && !sessionExpired;
    }

    public boolean hasMultipleUsers() {
        return users.size() > 1;
    }

    /** The user logged in (by e-mail), else the first one. */
    public User currentUser() {
        for (User user : users) {
            // E-mails are compared ignoring case. With no match the first user is returned; with
            // no users, a new User carries the session e-mail as both name and email.
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        if (!users.isEmpty()) return users.get(0);
        User user = new User();
        user.name = email;
        user.email = email;
        return user;
    }

    public ArrayList<String> getCloudIds() {
        return cloudIds;
    }

    public Account getAccount() {
        // The account object lives in AccountHolder, not in this session, and useAccount sets the
        // same holder.
        return AccountHolder.get();
    }

    public void useAccount(Account account) {
        AccountHolder.set(account);
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    /** GET on the account server with the token; a refused token is renewed once with the stored login. */
    private JSONObject get(String path) {
        // At most two tries. The first 401 calls resume, and when that logs in, the loop builds
        // the URL again with the new token.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The token is added after & or ?, depending on whether path already has a query; a
            // null token is sent as "null".
            String url = serverUrl + path + (path.contains("?") ? "&" : "?") + "token=" + encode(String.valueOf(token));
            HttpClient.UploadResult result = HttpClient.request(url, "GET", null, null, null);
            if (result.code == 401 && attempt == 0 && resume()) continue;
            JSONObject json = reply(result);
            // A 401 on the second try, or on the first when resume failed, marks the session
            // expired and keeps the server's err text.
            if (result.code == 401) {
                sessionExpired = true;
                if (json != null) errorMessage = json.optString("err", null);
            }
            // Any result that is not ok returns null, even when its body was JSON.
            return result.ok ? json : null;
        }
        return null;
    }

    private JSONObject reply(HttpClient.UploadResult result) {
        // Code 0 counts as not connected; any HTTP status, even an error, counts as connected.
        connected = result.code != 0;
        try {
            // An empty or non-JSON body gives null rather than an exception.
            return result.body == null || result.body.isEmpty() ? null : new JSONObject(result.body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The text cut to maxLen characters (ending in "..." when cut); "" for null. */
    public static String formatTitle(int maxLen, String title) {
        if (title == null) return "";
        // A cut keeps maxLen - 3 characters and adds "...", so the result is exactly maxLen long
        // when maxLen is at least 3. For example, maxLen 10 and "Front door camera" give "Front
        // d...". Below 3, only "..." remains.
        return title.length() <= maxLen ? title : title.substring(0, Math.max(0, maxLen - 3)) + "...";
    }

    private static String text(JSONObject json, String key) {
        String value = json.optString(key, "");
        // Both an empty value and the literal text "null" become Java null.
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so the checked exception is only rethrown as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    // The account's cameras by group (the event screen finds an event's source camera here).
    public java.util.HashMap<String, CameraGroup> cameraGroups = new java.util.HashMap<>();
}
