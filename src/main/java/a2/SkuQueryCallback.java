/*
 * Reacts to the store's product query. On success it starts the plan screen's restore; otherwise
 * it shows a setup error. The target must be the plan screen, because it is cast to it, and only
 * the response code decides what follows.
 */
package a2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;

import java.util.List;

/**
 * Store answer to a query of the plan screen; 8 (the only use): the restore asked Google Play for
 * the products, and with its answer the backend restores the account's purchases.
 */
public final class SkuQueryCallback implements SkuDetailsResponseListener {
    public final int which;
    public final Object target;

    public SkuQueryCallback(int which, Object target) {
        this.which = which;
        this.target = target;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        ActivityMyPlan plan = (ActivityMyPlan) target;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ActivityMyPlan.startRestore(plan, null);
        } else {
            // Any code other than OK, such as an unavailable store, shows setup error 1 instead of
            // restoring.
            plan.setupThread.showSetupError(1);
        }
    }
}
