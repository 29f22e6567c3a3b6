// Stand-in for the cloud's push registration server (FCM / ADM tokens of the app's users) on 127.0.0.1.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /push/register (token, provider "google" | "amazon", users = comma-separated user ids) adds
 * {token, provider} to each named account's "pushTokens" (once) and answers the push servers
 * {primary, secondary}; 400 without a token, an unknown provider or no known user.
 */
public final class PushApi {

    private PushApi() {
    }

    public static void register(final CloudServer server) {
        server.route("/push/register", r -> {
            String token = r.param("token");
            String provider = r.param("provider");
            if (token == null || token.isEmpty()) return CloudServer.Reply.error(400, "token required");
            if (!"google".equals(provider) && !"amazon".equals(provider)) return CloudServer.Reply.error(400, "unknown provider");
            int known = 0;
            for (String uid : String.valueOf(r.param("users")).split(",")) {
                for (JSONObject a : server.accounts.values()) {
                    if (!uid.equals(a.optString("uid"))) continue;
                    synchronized (a) {
                        if (!a.has("pushTokens")) a.put("pushTokens", new JSONArray());
                        JSONArray tokens = a.getJSONArray("pushTokens");
                        boolean stored = false;
                        for (int i = 0; i < tokens.length(); i++) stored |= token.equals(tokens.getJSONObject(i).optString("token"));
                        if (!stored) tokens.put(new JSONObject().put("token", token).put("provider", provider));
                    }
                    known++;
                }
            }
            if (known == 0) return CloudServer.Reply.error(400, "no known user");
            String push = server.url() + "/push/register";
            return new JSONObject().put("primary", push).put("secondary", push);
        });
    }
}
