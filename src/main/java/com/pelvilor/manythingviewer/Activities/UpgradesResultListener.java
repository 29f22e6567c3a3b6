/*
 * Result callback of the plan screen's upgrade fetch. On success it turns upgradeIds into store
 * product ids and asks the active store for their details: Play billing when getStoreType() is 1,
 * with BillingSetupListener receiving the answer, and Amazon's PurchasingService otherwise.
 * Failures go to the setup thread's error reporting.
 */
package com.pelvilor.manythingviewer.Activities;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import eb.AppUtils;
import v8.Callbacks;

/**
 * The upgrades the server offers arrived (or failed): the store is asked for their products.
 */
public final class UpgradesResultListener implements Callbacks.ResultListener {
    public final ActivityMyPlan plan;

    public UpgradesResultListener(ActivityMyPlan plan) {
        this.plan = plan;
    }

    @Override
    public void onResult(Boolean error) {
        if (error) {
            plan.setupThread.showSetupError(3);
            return;
        }
        // Built from plan.upgradeIds, which the fetch has just filled.
        List<String> skus = plan.buildSkuIds(plan.upgradeIds);
        // With no ids there is nothing to ask the store about, so this counts as an error.
        if (skus.isEmpty()) {
            plan.setupThread.showSetupError(2);
        } else if (AppUtils.getStoreType() == 1) {
            // Queries subscription products, and a new BillingSetupListener receives them in
            // onSkuDetailsResponse.
            plan.billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skus))
                    .setType(BillingClient.SkuType.SUBS).build(), new BillingSetupListener(plan));
        } else {
            // The HashSet drops duplicate ids; the answer arrives through Amazon's purchasing
            // callback, not here.
            PurchasingService.getProductData(new HashSet<>(skus));
        }
    }
}
