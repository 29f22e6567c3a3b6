// Stand-in for the camera service's cloud (account API, login/SSO, devices, push/upload credentials) on 127.0.0.1.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Core routes (state in memory, every request in log):
 * GET / (region text; "euwest" = EU) · /login, /register (email, password[, marketingEmailsOptIn]) → {token, uid, email}
 * or {err} · /account, /devices, /devicestatus?ids=, /pushcredentials (token=) · /settings?device= (GET; POST merges
 * a JSON body) · /upload (S3-style multipart POST checked against the upload signature) · /message (POST JSON) ·
 * /sso/location, /sso/authorize (redirects to the app's sign-in end URL), /sso/token, /sso/login (200; 307 first time, linked; 404 no account;
 * 409 not converted) ·
 * pages /terms, /privacy, /install, /forgotpassword, /users. Seeded: the demo account with two cameras.
 */
public class CloudServer {
    public static final String DEMO_EMAIL = "demo@demo.local";
    public static final String DEMO_PASSWORD = "demo";
    /** Area route files wired in by start() when they are on the class path. */
    /** The app's registered sign-in redirect: the web screen catches it before it is loaded. */
    static final String SSO_END = "https://app.streamhub.example/sso/azure/app/end";

    public interface Route { Object handle(Request request) throws Exception; }

    public static class Request {
        public String method, path, body;
        public Map<String, String> query = new HashMap<>(), headers = new HashMap<>(), form = new HashMap<>();
        /** Files of a multipart body, by field name. */
        public Map<String, byte[]> files = new HashMap<>();

        public String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        /** The account named by the token= parameter or the x-token header; null if none. */
        public JSONObject account(CloudServer server) {
            String t = param("token");
            if (t == null) t = headers.get("x-token");
            return t == null ? null : server.accountForToken(t);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            try {
                return json(status, new JSONObject().put("err", message).put("error", message));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    public final List<Request> log = new CopyOnWriteArrayList<>(); // tests read it while requests come in
    /** Typed messages posted by the app's MessageClient, in order. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    /** Objects stored by S3-style uploads, by key. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** E-mail addresses that asked for a password reset. */
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    /** Region answered at GET / (the app offers the EU server when it contains "euwest"). */
    public volatile String region = "uswest";
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, String> ssoCodes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private HttpServer http;

    public static CloudServer start() {
        CloudServer server = new CloudServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "CloudServer");
            thread.setDaemon(true);
            return thread;
        }));
        try {
            server.registerCore();
            server.seedDemo();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AccountApi.register(server);
        DeviceApi.register(server);
        RecorderApi.register(server);
        PushApi.register(server);
        PlanApi.register(server);
        SettingsApi.register(server);
        CameraViewApi.register(server);
        EventApi.register(server);
        ClipApi.register(server);
        InstallApi.register(server);
        DeviceInstallApi.register(server);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Exact path match, any method; a path ending in "/*" matches every path below it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public JSONObject accountForToken(String token) {
        if (token == null) return null;
        for (JSONObject a : accounts.values()) {
            if (token.equals(a.optString("token"))) return a;
        }
        return null;
    }

    public JSONObject addAccount(String email, String password) {
        try {
            return newAccount(email, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject newAccount(String email, String password) throws Exception {
        String uid = String.valueOf(ids.incrementAndGet());
        JSONObject a = new JSONObject()
                .put("email", email).put("password", password).put("token", newToken()).put("uid", uid)
                .put("userId", uid).put("name", email).put("accountName", email).put("userType", "owner")
                .put("customTitle", "").put("parentAccount", "").put("brandId", "").put("fallbackBrandId", "")
                .put("installer", false).put("installerName", "").put("installerEmail", "")
                .put("installerTelephone", "").put("installerLogoUrl", "")
                .put("licences", 0).put("marketingEmailsOptIn", 0)
                .put("categories", new JSONArray()).put("sites", new JSONArray()).put("cloudIds", new JSONArray())
                .put("settings", new JSONObject())
                .put("users", new JSONArray().put(new JSONObject().put("name", email).put("email", email)))
                .put("accountInfo", new JSONObject().put("provider", "free").put("accountState", "free")
                        .put("betaState", "").put("cameras", 1).put("targetCameraCount", 1)
                        .put("recordingDurationMs", 0).put("trialRemainingMs", 0).put("maxAge", 0).put("cloudSeats", 0))
                .put("devices", new JSONArray());
        accounts.put(email, a);
        return a;
    }

    /** Adds a camera to an account: the fields of the app's CameraSettings. */
    public JSONObject addDevice(JSONObject account, String name) {
        try {
            return newDevice(account, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject newDevice(JSONObject account, String name) throws Exception {
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject d = new JSONObject()
                .put("id", id).put("deviceId", id).put("cameraId", id).put("uid", account.getString("uid"))
                .put("name", name).put("serverUrl", url()).put("accountId", account.getString("uid"))
                .put("type", 0).put("status", 4).put("isOwner", true).put("readOnly", false).put("enabled", true)
                .put("cloudRecording", false).put("liveOnly", false).put("hideSettings", false)
                .put("modelName", "Phone").put("connectionType", "wifi").put("firmwareVersion", "1.0")
                .put("timezoneOffset", 0).put("tags", new JSONArray())
                .put("settingsJson", new JSONObject().put("analytics_enabled", false))
                .put("alertSettings", new JSONObject()).put("cameraParameters", new JSONObject());
        account.getJSONArray("devices").put(d);
        return d;
    }

    private void seedDemo() throws Exception {
        JSONObject demo = addAccount(DEMO_EMAIL, DEMO_PASSWORD);
        demo.put("name", "Demo").put("accountName", "Demo account").put("categories", new JSONArray()
                .put(new JSONObject().put("id", "1").put("name", "Pets")).put(new JSONObject().put("id", "2").put("name", "Wildlife")));
        addDevice(demo, "Front door");
        addDevice(demo, "Garden");
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void registerCore() throws Exception {
        route("/", r -> new Reply(200, "text/plain", ("region: " + region).getBytes(StandardCharsets.UTF_8)));
        route("/login", r -> {
            String email = String.valueOf(r.param("email")).trim();
            JSONObject a = accounts.containsKey(email) ? accounts.get(email) : accounts.get(email.toLowerCase());
            if (a == null || !a.getString("password").equals(r.param("password")))
                return Reply.error(401, "Sorry, unknown email/password");
            return session(a);
        });
        route("/register", r -> {
            String email = String.valueOf(r.param("email")).trim().toLowerCase();
            String password = r.param("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, "Invalid e-mail address");
            if (password == null || password.length() < 4) return Reply.error(400, "Password too short");
            if (accounts.containsKey(email)) return Reply.error(409, "An account already exists for this e-mail address");
            JSONObject a = addAccount(email, password);
            a.put("marketingEmailsOptIn", "1".equals(r.param("marketingEmailsOptIn")) ? 1 : 0);
            return session(a);
        });
        route("/account", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            JSONObject out = new JSONObject(a.toString());
            out.remove("password");
            out.remove("devices");
            out.remove("settings");
            out.put("additionalUsersUrl", url() + "/users?token=" + a.getString("token"));
            return out;
        });
        route("/devices", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            return new JSONObject().put("devices", a.getJSONArray("devices")).put("time", System.currentTimeMillis());
        });
        route("/devicestatus", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            List<String> ids = java.util.Arrays.asList(String.valueOf(r.param("ids")).split(","));
            JSONArray statuses = new JSONArray();
            JSONArray devices = a.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                if (!ids.contains(d.getString("id"))) continue;
                JSONObject s = new JSONObject().put("id", d.getString("id")).put("status", d.optInt("status"))
                        .put("streaming", d.optBoolean("streaming")).put("liveMode", d.optString("liveMode", ""));
                for (String k : new String[]{"batteryLevel", "charging", "powerSource"}) if (d.has(k)) s.put(k, d.get(k));
                statuses.put(s);
            }
            return new JSONObject().put("statuses", statuses);
        });
        route("/settings", r -> {
            // one camera's settings, by device id (a phone recorder uses its uid)
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            String device = r.param("device");
            if (device == null) return Reply.error(400, "device required");
            JSONObject all = a.getJSONObject("settings");
            synchronized (all) {
                JSONObject settings = all.optJSONObject(device);
                if (settings == null) all.put(device, settings = new JSONObject());
                if ("POST".equals(r.method)) {
                    JSONObject changed = new JSONObject(r.body);
                    for (java.util.Iterator<String> it = changed.keys(); it.hasNext(); ) {
                        String k = it.next();
                        settings.put(k, changed.get(k));
                    }
                }
                return new JSONObject().put("device", device).put("settings", settings);
            }
        });
        route("/terms", r -> page("Terms of use", "<p>Use of the service is subject to these terms.</p>"));
        route("/privacy", r -> page("Privacy policy", "<p>Account data and recordings are kept for the account only.</p>"));
        route("/install", r -> page("Install a camera", "<p>Open the app on the phone to use as a camera and log in with this account.</p>"));
        route("/forgotpassword", r -> {
            String email = r.param("email");
            if (email == null) return page("Forgotten password", "<form method='post'><input name='email' type='email'/><input type='submit'/></form>");
            if (accounts.containsKey(email.trim())) passwordResets.add(email.trim());
            return page("Forgotten password", "<p>If an account exists for this address, an e-mail is on its way.</p>");
        });
        route("/users", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            JSONArray users = a.getJSONArray("users");
            if (r.form.get("email") != null) {
                users.put(new JSONObject().put("name", String.valueOf(r.form.get("name"))).put("email", r.form.get("email")));
            }
            StringBuilder list = new StringBuilder("<ul>");
            for (int i = 0; i < users.length(); i++) list.append("<li>").append(users.getJSONObject(i).optString("name")).append("</li>");
            return page("Users", list.append("</ul><form method='post'><input name='name'/><input name='email' type='email'/>"
                    + "<input type='submit'/></form>").toString());
        });
        route("/pushcredentials", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            String uid = a.getString("uid");
            String policy = Base64.getEncoder().encodeToString(new JSONObject().put("uid", uid)
                    .put("expiration", System.currentTimeMillis() + 3600_000L).toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("uid", uid).put("credential", sign(a.getString("token"), uid))
                    .put("wowzaServer", "127.0.0.1").put("streamName", "stream" + uid).put("keyPrefix", uid + "/")
                    .put("primary", url() + "/push/register").put("secondary", url() + "/push/register").put("forceMotionMode", false)
                    .put("uploadSignature", new JSONObject().put("accessKeyId", "local" + uid).put("policy", policy)
                            .put("signature", sign(a.getString("token"), policy)).put("uploadUrl", url() + "/upload"));
        });
        route("/upload", r -> {
            String key = r.form.get("key");
            JSONObject a = accountForKey(r.form.get("AWSAccessKeyId"));
            // Only two things are checked here: the HMAC of the policy text and the account's key
            // prefix. The Base64 policy is never decoded, so its expiration and conditions are not
            // enforced, and the MAC is HMAC-SHA256. An S3 browser upload signed with
            // AWSAccessKeyId uses HMAC-SHA1, and S3 turns away an expired policy or a form that
            // breaks the policy's conditions.
            if (a == null || !sign(a.getString("token"), String.valueOf(r.form.get("policy"))).equals(r.form.get("signature")))
                return new Reply(403, "text/plain", "Bad signature".getBytes(StandardCharsets.UTF_8));
            if (key == null || !key.startsWith(a.getString("uid") + "/"))
                return new Reply(403, "text/plain", "Key outside the account".getBytes(StandardCharsets.UTF_8));
            if (!r.files.containsKey("file"))
                return new Reply(400, "text/plain", "key and file required".getBytes(StandardCharsets.UTF_8));
            uploads.put(key, r.files.get("file"));
            return new Reply(204, "text/plain", new byte[0]);
        });
        route("/message", r -> {
            JSONObject a = r.account(this);
            if (a == null) return Reply.error(401, "Session expired");
            JSONObject m = new JSONObject(r.body);
            m.put("uid", a.getString("uid"));
            messages.add(m);
            return new JSONObject().put("result", "ok");
        });
        route("/sso/location", r -> {
            String challenge = r.param("challenge");
            if (challenge == null) return Reply.error(400, "challenge required");
            return new JSONObject().put("location", url() + "/sso/authorize?code_challenge="
                    + URLEncoder.encode(challenge, "UTF-8") + "&redirect_uri="
                    + URLEncoder.encode(SSO_END, "UTF-8"));
        });
        route("/sso/authorize", r -> {
            // sign-in page: the e-mail form posts back here; then on to the redirect with a one-time code
            String email = r.param("email");
            if (email == null) {
                String page = "<html><body><form method='post'><input name='email'/><input name='password' type='password'/>"
                        + "<input type='hidden' name='code_challenge' value='" + r.param("code_challenge") + "'/>"
                        + "<input type='hidden' name='redirect_uri' value='" + r.param("redirect_uri") + "'/>"
                        + "<input type='submit'/></form></body></html>";
                return new Reply(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
            String code = newToken();
            // The password field is never read, so any e-mail signs in, and client_id and
            // response_type are ignored. The posted redirect_uri is followed as given, while an
            // OAuth 2.0 server signs the user in and redirects only to a URI registered for the
            // client.
            ssoCodes.put(code, email.trim().toLowerCase() + "\n" + r.param("code_challenge"));
            Reply reply = new Reply(302, "text/plain", new byte[0]);
            reply.headers.put("Location", r.param("redirect_uri") + "?code=" + code);
            return reply;
        });
        route("/sso/token", r -> {
            String grant = ssoCodes.remove(String.valueOf(r.param("code")));
            if (grant == null) return Reply.error(400, "invalid_grant");
            String[] parts = grant.split("\n", 2);
            String verifier = String.valueOf(r.param("verifier"));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // No code_challenge_method was stored, so the code is redeemed when either the
            // verifier's S256 form or the verifier itself matches the challenge. Under PKCE the
            // server checks only the method named at authorization, which is plain when none is
            // given.
            if (!challenge.equals(parts[1]) && !verifier.equals(parts[1])) return Reply.error(400, "invalid_grant");
            // This id_token is only the Base64url of {"email": …}, with no header, signature,
            // issuer, audience or expiry. An OpenID Connect ID token is a signed JWT. /sso/login
            // decodes the whole string as this JSON, so it accepts only this form.
            String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    new JSONObject().put("email", parts[0]).toString().getBytes(StandardCharsets.UTF_8));
            String refresh = newToken();
            refreshTokens.put(refresh, parts[0]);
            // The reply holds just id_token and refresh_token. An OAuth 2.0 token response also
            // carries access_token and token_type, which this one leaves out.
            return new JSONObject().put("id_token", idToken).put("refresh_token", refresh);
        });
        route("/sso/login", r -> {
            String email = refreshTokens.get(String.valueOf(r.param("refresh_token")));
            if (email == null) return Reply.error(401, "invalid token");
            String claimed = new JSONObject(new String(Base64.getUrlDecoder().decode(String.valueOf(r.param("id_token"))),
                    StandardCharsets.UTF_8)).optString("email");
            if (!email.equals(claimed)) return Reply.error(401, "invalid token");
            JSONObject a = accounts.get(email);
            if (a == null) return Reply.error(404, "No account for " + email);
            if (!a.optBoolean("ssoEnabled", true)) return Reply.error(409, "Account not converted to single sign-on");
            // the first sign-on links the account and asks the app to try again
            if (!a.optBoolean("ssoLinked")) {
                a.put("ssoLinked", true);
                return Reply.error(307, "Account linked, try again");
            }
            return session(a);
        });
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject session(JSONObject a) throws Exception {
        return new JSONObject().put("token", a.getString("token")).put("uid", a.getString("uid"))
                .put("email", a.getString("email"));
    }

    private JSONObject accountForKey(String accessKeyId) throws Exception {
        if (accessKeyId == null || !accessKeyId.startsWith("local")) return null;
        for (JSONObject a : accounts.values()) {
            if (accessKeyId.equals("local" + a.getString("uid"))) return a;
        }
        return null;
    }

    private static String sign(String secret, String data) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private Route find(String path) {
        Route r = routes.get(path);
        if (r != null) return r;
        String best = null;
        for (String p : routes.keySet()) {
            if (p.endsWith("/*") && path.startsWith(p.substring(0, p.length() - 1))
                    && (best == null || p.length() > best.length())) best = p;
        }
        return best == null ? null : routes.get(best);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = null;
        try {
            req = parse(ex);
            Route route = find(req.path);
            Object out = route == null ? Reply.error(404, "No route " + req.path) : route.handle(req);
            if (out instanceof Reply) reply = (Reply) out;
            else if (out instanceof byte[]) reply = new Reply(200, "application/octet-stream", (byte[]) out);
            else if (out instanceof String) reply = new Reply(200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else if (out == null) reply = new Reply(204, "text/plain", new byte[0]);
            else reply = Reply.json(200, out);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        if (req != null) log.add(req); // once handled: a test that sees a request sees what it changed
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
        }
        ex.close();
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        parseQuery(ex.getRequestURI().getRawQuery(), r.query);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        byte[] raw = readAll(ex.getRequestBody());
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            r.body = "";
        } else {
            r.body = new String(raw, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(r.body, r.form);
            } else if (r.body.trim().startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(r.body);
                    for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String k = it.next();
                        r.form.put(k, String.valueOf(json.get(k)));
                    }
                } catch (Exception ignored) {
                    // not JSON: body stays as text
                }
            }
        }
        return r;
    }

    private static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Request r) {
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) r.files.put(m.group(1), bytes);
            else r.form.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
