/*
 * Tests the plan screen of an Amazon Appstore install, where the test plays the store's part by
 * calling AmazonPurchaseObserver callbacks by hand with builder-made responses. open starts the
 * screen and waits for its setup. storeOffers, storeReportsUser and storeReportsPurchase then
 * inject products, the store user and purchases in whatever order each test needs. The fake
 * server's request log is the witness: purchases counts the /purchase calls the screen made, and
 * the server's account JSON shows what was stored.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;
import eb.AmazonPurchaseObserver;

import org.junit.Before;
import org.junit.Test;

/**
 * The plan screen on an install from the Amazon Appstore, whose store is not here: it answers nothing
 * unless the test itself makes it report the user, the products or a purchase. (On a Google Play
 * install the screen stops at Play services' error dialog under Robolectric.)
 */
public class MyPlanTest extends CameraAppTest {
    /**
     * The screen under test, replaced by each call to open.
     */
    private ActivityMyPlan plan;
    /**
     * An observer wired to the screen's store manager; calling its callbacks is how the test
     * answers for the store.
     */
    private AmazonPurchaseObserver store;

    @Before
    public void installedFromAmazon() {
        // The installer name marks the app as installed from the Amazon Appstore, so the screen
        // uses that store.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
        signedIn("pat@example.com", "secret123");
    }

    private void open(Intent intent) {
        plan = start(ActivityMyPlan.class, intent);
        store = new AmazonPurchaseObserver(plan.storeManager, plan);
        // Waits for the SKU list, a non-empty plan text and the end of the setup thread, so later
        // callbacks meet a fully set-up screen.
        waitFor(() -> plan.skuIds != null && plan.planText.getText().length() > 0 && !plan.setupThread.isAlive());
        tasksDone(); // the account reload setupThread starts
    }

    /** The store answers the products query with a price of its own for each product. */
    private void storeOffers() {
        Map<String, Product> products = new LinkedHashMap<>();
        // Each SKU gets a price built from its own name, so 2_30_sub becomes £2_30 and each
        // button's text shows which product it belongs to.
        for (Object sku : plan.skuIds) {
            products.put((String) sku, new ProductBuilder().setSku((String) sku).setProductType(ProductType.SUBSCRIPTION)
                    .setTitle("Plan").setDescription("Plan").setSmallIconUrl("").setPrice("£" + ((String) sku).replace("_sub", "")).build());
        }
        // One successful response that lists every SKU and marks none unavailable. dataLoaded
        // turns true once the screen has taken it in.
        store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products).setUnavailableSkus(new HashSet<>()).build());
        waitFor(() -> plan.dataLoaded);
    }

    /**
     * The same store user in every response, so the user report and the purchases belong to one
     * account.
     */
    private UserData user() {
        return new UserDataBuilder().setUserId("amzn1.user").setMarketplace("GB").build();
    }

    private void storeReportsUser() {
        store.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build());
    }

    private void storeReportsPurchase(String sku, String receiptId) {
        store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipt(new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(ProductType.SUBSCRIPTION)
                        .setPurchaseDate(new Date()).build()).build());
    }

    /**
     * Collects every Button under view, depth first in layout order, so index 2 is the third
     * offer.
     */
    private List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) found.add((Button) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /**
     * Counts the /purchase requests in the fake server's log, so a repeated call would raise the
     * count.
     */
    private int purchases() {
        int count = 0;
        for (CloudServer.Request request : server.log) if (request.path.equals("/purchase")) count++;
        return count;
    }

    @Test
    public void opensWithThePlanTheReasonAndTheOffersEachWithItsOwnPrice() {
        // A time in epoch milliseconds; the top text must contain it formatted with the default
        // locale and time zone.
        long eventStart = 1700000000000L;
        open(new Intent(context, ActivityMyPlan.class).putExtra("UpgradeReason", "alert_expired")
                .putExtra("AlertId", "12").putExtra("EventStartTime", Long.toString(eventStart)));
        // Before the store answers, the current plan is shown, the progress bar is visible and
        // there are no offer buttons.
        assertEquals("1 camera, " + plan.getString(R.string.live_streaming), plan.planText.getText().toString());
        assertTrue(plan.topText.getText().toString().contains(DateFormat.getDateTimeInstance().format(new Date(eventStart))));
        assertEquals(View.VISIBLE, plan.progressBar.getVisibility());
        assertTrue(buttons(plan.subscriptionList).isEmpty());

        storeOffers();
        List<String> prices = new ArrayList<>();
        for (Button button : buttons(plan.subscriptionList)) prices.add(button.getText().toString());
        // The buttons follow the order of skuIds, and each price comes from storeOffers.
        assertEquals(List.of("£1_7", "£1_30", "£2_30", "£2_90", "£5_30"), prices);
        assertEquals(View.GONE, plan.progressBar.getVisibility());
    }

    @Test
    public void aPurchaseCompletesOnlyWhenTheStoreReportsItThenTheNewPlanShows() throws Exception {
        open(null);
        storeOffers();
        // The third button, £2_30, is the 2_30_sub product.
        Button twoCameras = buttons(plan.subscriptionList).get(2);
        twoCameras.performClick();
        // Buying before the store has reported a user first asks the user to log in to the store.
        assertEquals("Please login to Amazon to continue", alert(plan));
        storeReportsUser();
        // Once the user is known the screen makes one /purchase call. Waiting for
        // restoreInProgress to clear lets that call finish.
        waitFor(() -> purchases() == 1 && !ActivityMyPlan.restoreInProgress);
        // A second tap on its own makes no server call: the count stays 1 and the plan is
        // unchanged until the store reports the purchase.
        twoCameras.performClick();
        host.ScreenKt.idle(java.time.Duration.ofMillis(500));
        assertEquals(1, purchases());
        assertEquals("1 camera, " + plan.getString(R.string.live_streaming), plan.planText.getText().toString());

        // The store's report sends the receipt to the server, which records 2_30_sub, and the
        // screen then shows two cameras with 30 days.
        storeReportsPurchase("2_30_sub", "receipt-1");
        waitFor(() -> plan.planText.getText().toString().startsWith("2 cameras"));
        assertEquals("2 cameras, 30 days cloud recording", plan.planText.getText().toString());
        assertEquals("2_30_sub", server.accounts.get("pat@example.com").getJSONArray("purchases").getJSONObject(0).getString("productId"));
    }

    @Test
    public void aRefusedReceiptIsNotRetriedAndLeavesPurchasesOpen() throws Exception {
        open(null);
        // With an empty receipt id the screen sends one /purchase, and the server stores nothing.
        storeReportsPurchase("2_30_sub", "");
        waitFor(() -> purchases() == 1 && !ActivityMyPlan.restoreInProgress);
        // The account has no purchases key, and the plan still reads 1 camera.
        assertFalse(server.accounts.get("pat@example.com").has("purchases"));
        assertEquals("1 camera, " + plan.getString(R.string.live_streaming), plan.planText.getText().toString());
    }

    @Test
    public void restoreShowsThePlanBoughtElsewhereAndPurchasesGoOnAfterIt() throws Exception {
        open(null);
        storeOffers();
        // Buys 1_30_sub first, so the account already has a purchase before the restore.
        storeReportsPurchase("1_30_sub", "receipt-2");
        waitFor(() -> plan.planText.getText().toString().startsWith("1 camera, 30 days") && !ActivityMyPlan.restoreInProgress);
        // Bought on another device: the server has the plan, this screen does not.
        server.accounts.get("pat@example.com").getJSONObject("accountInfo").put("cameras", 5);

        // Restore asks the store for the user. After the report the plan is reloaded and shows the
        // 5 cameras set on the server.
        plan.restoreText.performClick();
        storeReportsUser();
        waitFor(() -> plan.planText.getText().toString().startsWith("5 cameras") && !ActivityMyPlan.restoreInProgress);
        buttons(plan.subscriptionList).get(2).performClick();
        // No dialog is open after the restore, so the purchase goes on as usual.
        assertNull(plan.dialogFragment);
        storeReportsPurchase("2_30_sub", "receipt-3");
        waitFor(() -> plan.planText.getText().toString().startsWith("2 cameras"));
        // Two purchases are stored, from receipt-2 and receipt-3.
        assertEquals(2, server.accounts.get("pat@example.com").getJSONArray("purchases").length());
    }

    @Test
    public void manageSubscriptionOpensTheStorePageAndTheCloudLinkItsWebScreen() {
        open(null);
        // Manage subscription opens the store's subscriptions page with a view intent.
        plan.manageSubscriptionText.performClick();
        Intent page = shadowOf(plan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs", page.getDataString());

        plan.cloudRecordingLink.performClick();
        Intent web = shadowOf(plan).getNextStartedActivity();
        assertEquals(ActivityWebScreens.class.getName(), web.getComponent().getClassName());
        assertEquals(5, web.getIntExtra("type", 0));
    }
}
