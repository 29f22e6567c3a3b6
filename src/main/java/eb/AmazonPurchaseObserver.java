/*
 * Receives the Amazon in-app purchasing callbacks and routes them to the plan screen and the store
 * manager. User data is stored as an id and marketplace pair, and then the manager's handler runs.
 * Product data is copied into a list and, on the UI thread, handed to the plan screen's Play
 * Billing processing with a made-up OK result, so both stores share one path. Successful purchases
 * go to the plan screen, and purchase updates are ignored.
 */
package eb;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;

import java.util.ArrayList;

import v1.ValuePair;

/**
 * The Amazon store's answers to the plan screen: the user's data, the products' prices and the
 * purchases.
 */
public class AmazonPurchaseObserver implements PurchasingListener {

    public interface Listener {
        void onPurchaseCompleted(Receipt receipt, UserData userData);
    }

    public final AmazonStoreManager storeManager;
    public final ActivityMyPlan plan;

    public AmazonPurchaseObserver(AmazonStoreManager storeManager, ActivityMyPlan plan) {
        this.storeManager = storeManager;
        this.plan = plan;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // Only success does anything; after a failure, userData keeps its earlier value and the
        // handler does not run.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            storeManager.userData = new ValuePair(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            // userData is assigned before the handler runs, so the handler can read it.
            storeManager.userDataHandler.run();
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // A failed request reports setup error 1, while an empty product set reports 2 further
        // down.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            plan.setupThread.showSetupError(1);
            return;
        }
        // The products are copied into a new list here, so the UI thread works on a fixed
        // snapshot.
        final ArrayList products = new ArrayList(response.getProductData().values());
        plan.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (products.isEmpty()) plan.setupThread.showSetupError(2);
                else ActivityMyPlan.SetupThread.processSkuDetails(plan.setupThread,
                        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), products);
            }
        });
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Any other status is dropped without telling the screen.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            plan.onPurchaseCompleted(response.getReceipt(), response.getUserData());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
