/*
 * Runs when the store's user data arrives: flags hasSubscription on the plan screen, then starts
 * restoring purchases through ActivityMyPlan.startRestore with null as its second argument.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;

/**
 * The Amazon store gave the user's data (the user is logged in to Amazon): purchases may start, and
 * the backend restores the account's purchases.
 */
public final class AmazonUserDataHandler implements Runnable {
    public final ActivityMyPlan plan;

    public AmazonUserDataHandler(ActivityMyPlan plan) {
        this.plan = plan;
    }

    @Override
    public void run() {
        plan.hasSubscription = true;
        ActivityMyPlan.startRestore(plan, null);
    }
}
