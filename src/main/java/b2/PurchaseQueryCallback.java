/*
 * Receives the product query result for a chosen subscription and opens the store's purchase flow
 * for the entry whose product ID equals sku. The target is cast to the plan screen, which supplies
 * the billing client and hosts the flow.
 */
package b2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;

import java.util.List;

/**
 * Store answer to a query of the plan screen; 5 (the only use): the user picked a subscription, and
 * Google Play's purchase screen opens for its product.
 */
public final class PurchaseQueryCallback implements SkuDetailsResponseListener {
    public final int which;
    public final Object target;
    public final String sku;

    public PurchaseQueryCallback(int which, Object target, String sku) {
        this.which = which;
        this.target = target;
        this.sku = sku;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        ActivityMyPlan plan = (ActivityMyPlan) target;
        // A failed query or a null list shows setup error 1. An empty list passes this check, and
        // then nothing happens.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
            plan.setupThread.showSetupError(1);
            return;
        }
        for (SkuDetails details : skuDetailsList) {
            // If no entry matches, no flow starts and no error is shown.
            if (details.getSku().equals(sku)) {
                plan.billingClient.launchBillingFlow(plan, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            }
        }
    }
}
