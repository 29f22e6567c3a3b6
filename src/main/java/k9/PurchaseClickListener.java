/*
 * Holds one plan screen and one subscription option, fixed at construction. Each click passes the
 * pair to the static ActivityMyPlan.purchaseButtonClicked, so one listener class serves the button
 * of every option.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;

import ka.SubscriptionOption;

/** The button of a subscription on the plan screen: buys it. */
public final class PurchaseClickListener implements View.OnClickListener {
    public final ActivityMyPlan plan;
    public final SubscriptionOption subscription;

    public PurchaseClickListener(ActivityMyPlan plan, SubscriptionOption subscription) {
        this.plan = plan;
        this.subscription = subscription;
    }

    @Override
    public void onClick(View view) {
        ActivityMyPlan.purchaseButtonClicked(plan, subscription);
    }
}
