// Stand-in for the camera service's plan routes: the upgrades an account is offered and the store purchases it made.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /upgrades?token= → {result:{upgrades:[{id:"<cameras>_<days>"}], accountInfo:{provider, name, …}}}.
 * POST /purchase?token=&provider=android|amazon with {productId, receipt-data, type, amazonuserid?, …}: a "purchase"
 * whose receipt holds for the product offered (Google: productId, purchaseToken, not pending; Amazon: sku, receiptId,
 * not ended, with the Amazon user) and was not given before is recorded in the account's "purchases" and sets its
 * plan; a "restore" answers the plan the recorded purchases set. Either → {result:{accountInfo}}, else {err}.
 * The stand-in cannot ask the stores themselves: a receipt only the store's answer carries is what it checks.
 */
public final class PlanApi {
    /** The plans sold; ids holding 366 are the yearly plans, which the app leaves out. */
    public static final String[] PLANS = {"1_7", "1_30", "2_30", "2_90", "5_30", "5_366"};

    public static void register(CloudServer server) {
        server.route("/upgrades", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONArray upgrades = new JSONArray();
            for (String id : PLANS) upgrades.put(new JSONObject().put("id", id));
            return new JSONObject().put("result", new JSONObject().put("upgrades", upgrades).put("accountInfo", plan(a)));
        });
        server.route("/purchase", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject body = new JSONObject(r.body);
            if ("purchase".equals(body.optString("type"))) {
                String id = offered(body.optString("productId"));
                if (id == null) return CloudServer.Reply.error(400, "Unknown product");
                String receipt = receiptId(r.param("provider"), body);
                if (receipt == null) return CloudServer.Reply.error(400, "The receipt is not valid for this product");
                if (used(server, receipt)) return CloudServer.Reply.error(409, "The receipt was already given");
                if (!a.has("purchases")) a.put("purchases", new JSONArray());
                a.getJSONArray("purchases").put(new JSONObject().put("productId", body.getString("productId"))
                        .put("receipt", receipt).put("provider", r.param("provider")).put("time", body.optLong("time")));
                String[] parts = id.split("_");
                int cameras = Integer.parseInt(parts[0]);
                a.getJSONObject("accountInfo").put("provider", r.param("provider")).put("accountState", "paid").put("name", id)
                        .put("cameras", cameras).put("currentCameraCount", cameras).put("targetCameraCount", cameras)
                        .put("recordingDurationMs", Long.parseLong(parts[1]) * 24 * 3600_000L);
            } else if (!"restore".equals(body.optString("type"))) {
                return CloudServer.Reply.error(400, "Unknown request type");
            }
            return new JSONObject().put("result", new JSONObject().put("accountInfo", plan(a)));
        });
    }

    /** The account's plan as the app reads it; an account that never bought one is on the "Free" plan. */
    static JSONObject plan(JSONObject account) throws Exception {
        JSONObject info = new JSONObject(account.getJSONObject("accountInfo").toString());
        if (!info.has("name")) info.put("name", "Free");
        return info;
    }

    /** "2_30" for the product "2_30_sub" when that plan is sold, else null. */
    static String offered(String productId) {
        for (String id : PLANS) {
            if (!id.contains("366") && (id + "_sub").equals(productId)) return id;
        }
        return null;
    }

    /** The receipt's own id when it is a store receipt of the product, else null. */
    static String receiptId(String provider, JSONObject body) throws Exception {
        String productId = body.getString("productId");
        JSONObject receipt = new JSONObject(body.optString("receipt-data", "{}"));
        if ("android".equals(provider)) {
            JSONArray products = receipt.optJSONArray("productIds");
            boolean forProduct = productId.equals(receipt.optString("productId"))
                    || (products != null && products.length() == 1 && productId.equals(products.optString(0)));
            String token = receipt.optString("purchaseToken", receipt.optString("token"));
            return forProduct && !token.isEmpty() && receipt.optInt("purchaseState", 0) != 4 ? token : null;
        }
        if ("amazon".equals(provider)) {
            String id = receipt.optString("receiptId");
            return productId.equals(receipt.optString("sku")) && !id.isEmpty() && !receipt.has("endDate")
                    && !body.optString("amazonuserid").isEmpty() ? id : null;
        }
        return null;
    }

    static boolean used(CloudServer server, String receipt) {
        for (JSONObject account : server.accounts.values()) {
            JSONArray purchases = account.optJSONArray("purchases");
            for (int i = 0; purchases != null && i < purchases.length(); i++) {
                if (receipt.equals(purchases.optJSONObject(i).optString("receipt"))) return true;
            }
        }
        return false;
    }
}
