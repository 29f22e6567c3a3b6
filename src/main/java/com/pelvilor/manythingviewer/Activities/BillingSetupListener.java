/*
 * Handles both Play billing callbacks for the plan screen. The flow runs: the connection finishes,
 * then UpgradesFetchTask loads the upgrade ids, then UpgradesResultListener queries the store with
 * a new instance of this class, then onSkuDetailsResponse passes the products to SetupThread.
 * Every failure along the way goes through setupThread.showSetupError.
 */
package com.pelvilor.manythingviewer.Activities;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing on the plan screen: once the billing service answers, the plan is shown and
 * the upgrades are fetched; the store's details of those upgrades then fill the list.
 */
public final class BillingSetupListener implements BillingClientStateListener, SkuDetailsResponseListener {
    public final ActivityMyPlan plan;

    public BillingSetupListener(ActivityMyPlan plan) {
        this.plan = plan;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Started before the response code is checked, whatever the result, so the error branch
        // below also reports through a running setup thread.
        plan.setupThread.start();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // A qualified instance creation, because UpgradesFetchTask is an inner class of
            // ActivityMyPlan.
            plan.new UpgradesFetchTask(new UpgradesResultListener(plan)).execute();
        } else {
            plan.setupThread.showSetupError(6);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        // The checks run in order: a failed response code, then a null or empty list, and only
        // then processing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            plan.setupThread.showSetupError(1);
        } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            plan.setupThread.showSetupError(2);
        } else {
            // Passes a copy, so the list handed over does not depend on the one the billing
            // library supplied.
            ActivityMyPlan.SetupThread.processSkuDetails(plan.setupThread, result, new ArrayList<>(skuDetailsList));
        }
    }
}
