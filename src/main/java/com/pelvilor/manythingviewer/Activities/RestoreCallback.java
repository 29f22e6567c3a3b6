/*
 * Account callback after a purchase or restore. It clears the stored pending purchase, then on the
 * UI thread replaces the owned list with the returned SKU and redraws the plan text and
 * subscription list.
 */
package com.pelvilor.manythingviewer.Activities;

import java.util.ArrayList;

/**
 * The backend answered a purchase or restore with the account's plan: the pending record goes and
 * the screen shows the new plan, with its own subscription marked as owned.
 */
public final class RestoreCallback implements ActivityMyPlan.AccountCallback {
    public final ActivityMyPlan plan;

    public RestoreCallback(ActivityMyPlan plan) {
        this.plan = plan;
    }

    @Override
    public void onAccountLoaded(final String sku, String provider) {
        // Cleared on the calling thread, before any redraw is queued.
        ActivityMyPlan.clearPurchaseDetails();
        plan.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old owned list is replaced with a new list holding only this SKU; the
                // provider argument is not used.
                plan.ownedSubscriptions = new ArrayList();
                plan.ownedSubscriptions.add(sku);
                // The plan text is updated first, then the list is rebuilt, so it can mark the
                // owned SKU.
                plan.updatePlanText();
                plan.buildSubscriptionList();
            }
        });
    }
}
