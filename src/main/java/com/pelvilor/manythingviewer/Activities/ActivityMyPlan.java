/*
 * Shows the account's current plan and the subscription offers for it, and carries purchases and
 * restores from Google Play Billing or the Amazon store through to the backend. onCreate builds
 * the screen and, by store type, connects the billing client or registers the Amazon observer.
 * SetupThread refreshes the session and the plan text, while UpgradesFetchTask loads the offered
 * upgrade ids and the owned plan from the server. processSkuDetails then groups those ids by
 * camera count with store prices, and buildSubscriptionList renders them; dataLoaded and
 * loadPending decide whether the list appears at once or as soon as it is built. A purchase click
 * or a store report runs a PurchaseRequest on its own thread, and the static restoreInProgress
 * flag refuses new purchases until that request ends.
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import k9.AmazonUserDataHandler;
import k9.PurchaseClickListener;
import k9.StopPaypalListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import a2.SkuQueryCallback;
import a5.Analytics;
import b2.PurchaseQueryCallback;
import db.HeaderBar;
import eb.AmazonPurchaseObserver;
import eb.AmazonStoreManager;
import eb.AppUtils;
import eb.RestoreRequest;
import g7.AccountState;
import k9.HomeActivity;
import ka.AccountInfo;
import ka.AppSession;
import ka.ConfirmDialog;
import ka.SettingsDialogFragmentHolder;
import ka.HttpClient;
import ka.SubscriptionOption;
import v1.ValuePair;
import v8.Callbacks;
import v8.PushCredentials;
import v8.StatusMonitor;

public class ActivityMyPlan extends HomeActivity implements PurchasesUpdatedListener, AmazonPurchaseObserver.Listener {

    public Typeface kindleBoldTypeface;
    public Typeface kindleTypeface;
    public Typeface boldTypeface;
    public Typeface mediumTypeface;
    public Typeface regularTypeface;
    public EditText headerTitle;
    public TextView planText;
    public TextView topText;
    public TextView manageSubscriptionText;
    public TextView whatIsCloudRecordingText;
    public TextView restoreText;
    public TextView hintText;
    public TextView changeDateText;
    public LinearLayout grayHeader;
    public LinearLayout grayHeaderContainer;
    public ScrollView scrollView;
    public TextView cloudRecordingLink;
    public LinearLayout subscriptionList;
    public LinearLayout subscriptionList2;
    public RelativeLayout bottomLayout;
    public RelativeLayout subscriptionListHolder;
    public TextView fetchingText;
    public ProgressBar progressBar;
    public ImageView storeBoyImage;
    /**
     * Set in updatePlanText and read by showChangeDate, which in this class runs only from
     * updatePlanText after both are assigned.
     */
    public SimpleDateFormat monthFormat;
    public SimpleDateFormat yearFormat;
    public Set<String> productIdSet;
    /**
     * Maps a camera count to its options, in ascending camera order once processSkuDetails copies
     * it into a TreeMap. It is null until then, and buildSubscriptionList does nothing while it is
     * null.
     */
    public Map<Integer, List<SubscriptionOption>> subscriptionGroups;
    /**
     * Store sku ids rebuilt by buildSkuIds, one per upgrade id and in the same order, so index i
     * here matches index i of upgradeIds.
     */
    public ArrayList skuIds;
    /**
     * Upgrade ids from the /upgrades response, leaving out any id containing 366. Each id is read
     * as a camera count, an underscore and a days value.
     */
    public List<String> upgradeIds;
    /**
     * Sku keys of plans the account already has, built as the lowercase plan name plus _sub.
     * buildSubscriptionList greys out matching buttons and needs this list to be set.
     */
    public ArrayList ownedSubscriptions;
    public BillingClient billingClient;
    public AmazonStoreManager storeManager;
    /**
     * Copy of the account's provider, taken each time updatePlanText runs.
     */
    public String provider;
    public AccountState accountState;
    public SetupThread setupThread;
    /**
     * True when the /upgrades response names the account's plan Free. isPaypalAccount counts a
     * provider of the string null as PayPal only when this is false.
     */
    public boolean isFreeAccount;
    /**
     * Start of the expired alert's event in epoch milliseconds, from the EventStartTime extra; it
     * stays 0 when the screen was not opened for an expired alert.
     */
    public long alertEventStart = 0L;
    /**
     * Keys of subscriptionGroups in ascending order, so position i in buildSubscriptionList picks
     * the i-th smallest camera count.
     */
    public ArrayList cameraCounts;
    /**
     * Keeps changeDateText from being added to grayHeader a second time when updatePlanText runs
     * more than once.
     */
    public boolean changeDateAdded = false;
    /**
     * Gate for Amazon purchases: while it is false, purchaseButtonClicked asks the user to log in
     * to the store instead of buying.
     */
    public boolean hasSubscription = false;
    /**
     * Set in onResume and cleared in onPause; showSetupError shows its dialog only while this is
     * true.
     */
    public boolean isResumed;
    /**
     * Read at the end of onCreate and set by buildSubscriptionList. Together with loadPending it
     * makes sure showContent runs once the offers exist, whichever of the two gets there first.
     */
    public volatile boolean dataLoaded;
    public volatile boolean loadPending;
    /**
     * Number of cameras on the account, copied from the session each time updatePlanText runs.
     * Being static, it is shared by every instance.
     */
    public static int cameraCount;

    /**
     * True from the start of a PurchaseRequest until it ends, including the wait between retries.
     * Being static, it applies across every instance and thread.
     */
    public static volatile boolean restoreInProgress;

    /**
     * Leaving the store runs the normal back handling, then logs the back button and reports
     * store_closed, which pairs with the store_opened report in onCreate.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        Analytics.logButton("plan_back_p");
        AppUtils.reportStoreEvent("store_closed", getStatusMonitor(), true);
    }

    /**
     * Builds and styles the screen for the store type, checks Play services, reads why the screen
     * was opened, then starts the store connection and data loading and wires the links. The offer
     * list shows either now or when buildSubscriptionList finishes.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // preventCreation is asked first, but super.onCreate still runs before the early return,
        // because Android throws if an activity's onCreate returns without calling it.
        boolean login_expired = preventCreation();
        super.onCreate(savedInstanceState);
        if (login_expired) {
            return;
        }

        setContentView(com.pelvilor.manythingviewer.R.layout.activity_my_plan);

        Analytics.logView("plan_v");

        HeaderBar headerBar = new HeaderBar(findViewById(com.pelvilor.manythingviewer.R.id.header), this);
        headerBar.setMode(0);

        headerTitle = headerBar.titleView;
        headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan));

        kindleBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/DroidSans/DroidSans.ttf");
        // Store type 2 is the Amazon build, 1 the Google Play build
        if (AppUtils.getStoreType() == 2) {
            headerTitle.setTypeface(kindleBoldTypeface);

            Typeface typeface1 = kindleBoldTypeface;
            if (headerBar.rightButton != null) {
                headerBar.rightButton.setTypeface(typeface1);
            }
        }

        grayHeader = findViewById(com.pelvilor.manythingviewer.R.id.grayHeader);
        grayHeaderContainer = findViewById(com.pelvilor.manythingviewer.R.id.grayHeaderContainer);
        subscriptionList = findViewById(com.pelvilor.manythingviewer.R.id.subscriptionlist);
        subscriptionList2 = findViewById(com.pelvilor.manythingviewer.R.id.subscriptionlist2);
        scrollView = findViewById(com.pelvilor.manythingviewer.R.id.scrollView);
        planText = findViewById(com.pelvilor.manythingviewer.R.id.textPlan);
        topText = findViewById(com.pelvilor.manythingviewer.R.id.topText);
        manageSubscriptionText = findViewById(com.pelvilor.manythingviewer.R.id.manageSubscription);

        // Only a wide landscape screen (at least 720 dp) uses the layout that has bottomLayout and
        // the list holder. showContent tests the same condition before using them, and in any
        // other configuration they stay null.
        if (AppSession.instance.screenWidthDp >= 720 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomLayout = findViewById(com.pelvilor.manythingviewer.R.id.bottomLayout);
            subscriptionListHolder = findViewById(com.pelvilor.manythingviewer.R.id.subscriptionlistholder);
        }

        restoreText = findViewById(com.pelvilor.manythingviewer.R.id.restoreSubscription);
        whatIsCloudRecordingText = findViewById(com.pelvilor.manythingviewer.R.id.whatIsCloudRecording);
        hintText = findViewById(com.pelvilor.manythingviewer.R.id.hint);
        cloudRecordingLink = findViewById(com.pelvilor.manythingviewer.R.id.cloudRecordingExplained);
        storeBoyImage = findViewById(com.pelvilor.manythingviewer.R.id.store_boy);

        ImageView studyCloud = findViewById(com.pelvilor.manythingviewer.R.id.fluffyCloud);

        fetchingText = findViewById(com.pelvilor.manythingviewer.R.id.fetchingText);
        progressBar = findViewById(com.pelvilor.manythingviewer.R.id.subscriptionProgress);


        // Underline the link-style texts
        manageSubscriptionText.setPaintFlags(manageSubscriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        restoreText.setPaintFlags(restoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cloudRecordingLink.setPaintFlags(cloudRecordingLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        boldTypeface = AppUtils.getTypeface(2);
        mediumTypeface = AppUtils.getTypeface(1);
        regularTypeface = AppUtils.getTypeface(0);
        kindleTypeface = Typeface.createFromAsset(getAssets(), "fonts/DroidSans/DroidSans.ttf");
        subscriptionList.setVisibility(View.VISIBLE);
        // The second list exists only in layouts that have one, so each use of it is null-checked.
        if (subscriptionList2 != null)
            subscriptionList2.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        topText.setTextColor(Color.BLACK);
        // Type 2 gets the bundled font and type 1 the app's styled typefaces; any other store type
        // keeps the fonts from the layout.
        if (AppUtils.getStoreType() == 2) {
            planText.setTypeface(kindleTypeface);
            topText.setTypeface(kindleBoldTypeface);
            manageSubscriptionText.setTypeface(kindleBoldTypeface);
            restoreText.setTypeface(kindleBoldTypeface);
            whatIsCloudRecordingText.setTypeface(kindleBoldTypeface);
            hintText.setTypeface(kindleBoldTypeface);
            cloudRecordingLink.setTypeface(kindleBoldTypeface);
            fetchingText.setTypeface(kindleTypeface);
            fetchingText.setTextColor(Color.WHITE);
        } else if (AppUtils.getStoreType() == 1) {
            planText.setTypeface(mediumTypeface);
            topText.setTypeface(regularTypeface);
            manageSubscriptionText.setTypeface(regularTypeface);
            restoreText.setTypeface(regularTypeface);
            whatIsCloudRecordingText.setTypeface(regularTypeface);
            hintText.setTypeface(regularTypeface);
            cloudRecordingLink.setTypeface(regularTypeface);
            fetchingText.setTypeface(mediumTypeface);
        }

        // Created here, but attached to grayHeader only when showChangeDate first has a date to
        // show.
        changeDateText = new TextView(this);

        // The Amazon build uses a dark theme, with a matching status bar color, and hides the
        // store illustration.
        if (AppUtils.getStoreType() == 2) {
            headerBar.setBackgroundColor(Color.parseColor("#454545"));
            RelativeLayout background = findViewById(com.pelvilor.manythingviewer.R.id.background);
            background.setBackgroundColor(Color.parseColor("#333333"));

            Window window = getWindow();
            // The translucent status flag must be cleared and system bar backgrounds drawn for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#454545"));

            grayHeader.setBackgroundColor(Color.parseColor("#333333"));
            grayHeaderContainer.setBackgroundColor(Color.parseColor("#333333"));
            topText.setTextColor(Color.parseColor("#999997"));
            manageSubscriptionText.setTextColor(Color.parseColor("#448ccb"));
            restoreText.setTextColor(Color.parseColor("#448ccb"));
            whatIsCloudRecordingText.setTextColor(Color.parseColor("#999997"));
            hintText.setTextColor(Color.parseColor("#999997"));
            cloudRecordingLink.setTextColor(Color.parseColor("#448ccb"));
            if (storeBoyImage != null)
                storeBoyImage.setVisibility(View.GONE);
        }


        getString(com.pelvilor.manythingviewer.R.string.keyPart4XML);


        // Reported as soon as the layout is ready, before the Play services check can end onCreate
        // early.
        AppUtils.reportStoreEvent("store_opened", getStatusMonitor(), true);
        if (AppUtils.getStoreType() == 1) {
            // A missing service that is being updated is reported as updating (18)
            Integer isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ActivityMyPlan.this);
            // 0 means the services are available
            if (isGooglePlayServicesAvailable != 0) {
                int resultCode = isGooglePlayServicesAvailable;
                // When Play services report a problem and offer a dialog, onCreate returns after
                // showing it, so no store connection, setup thread or click listener is set up.
                // Without a dialog, setup carries on.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 0, null);
                if (dialog != null) {
                    dialog.show();
                    return;
                }
            }
        }

        // UpgradeReason selects the line shown above the offers: alert_expired uses the
        // EventStartTime extra, and any reason starting with camera_limit_reached shows the camera
        // limit text.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("UpgradeReason")) {
            if (getIntent().getExtras().containsKey("AlertId")) {
                Long alertId = Long.parseLong(getIntent().getExtras().getString("AlertId"));
            }
            if (getIntent().getExtras().getString("UpgradeReason").equalsIgnoreCase("alert_expired")) {
                String value = getIntent().getExtras().getString("EventStartTime");
                if (value != null) {
                    // EventStartTime arrives as a string of epoch milliseconds and is shown in
                    // place of %s with the device's default date and time format.
                    alertEventStart = Long.parseLong(value);
                    // The reason shows above the offers: the event is older than the plan keeps.
                    topText.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_event_expired).replace("%s", DateFormat.getDateTimeInstance().format(new Date(alertEventStart))));
                }
            } else if (getIntent().getExtras().getString("UpgradeReason").startsWith("camera_limit_reached")) {
                topText.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.camera_limit_reached));
            }
        }

        // Created for both stores but started at different points. showSetupError's retry later
        // replaces this field with a new thread.
        setupThread = new SetupThread();
        if (AppUtils.getStoreType() == 1) {
            // enablePendingPurchases must be called before build in the Play Billing library. This
            // activity is the purchases listener, so every purchase result reaches
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            // The listener starts setupThread and the upgrades query once the Play billing service answers.
            billingClient.startConnection(new BillingSetupListener(this));
        } else if (AppUtils.getStoreType() == 2) {

            // For Amazon the observer is registered on the application context, and setupThread
            // starts here.
            storeManager = new AmazonStoreManager(new AmazonUserDataHandler(this));
            final AmazonPurchaseObserver observer = new AmazonPurchaseObserver(storeManager, this);
            PurchasingService.registerListener(getApplicationContext(), observer);
            setupThread.start();
            // The fetch result goes to UpgradesResultListener, which receives true when the
            // request or its parsing failed.
            new UpgradesFetchTask(new UpgradesResultListener(this)).execute();
        }

        // Opens the store's own subscription management page; subscriptions are not changed inside
        // the app.
        manageSubscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logButton("plan_manage_subscriptions_b");
                if (AppUtils.getStoreType() == 1) {
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    // The market: scheme opens the Play Store app, and when no app handles it the
                    // same page opens in a browser.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else if (AppUtils.getStoreType() == 2) {
                    // The Amazon site follows the marketplace held in the stored user data: for
                    // example GB opens .co.uk and NZ shares .com.au. Unknown marketplaces and
                    // missing user data fall back to .com.
                    String domain = ".com";
                    ValuePair userData = storeManager.userData;
                    if (userData != null) {
                        String marketplace = (String) userData.second;
                        // When user data exists but its marketplace is null, no page is opened.
                        if (marketplace != null) {
                            switch (marketplace) {
                                case "AU":
                                case "NZ":
                                    domain = ".com.au";
                                    break;
                                case "BR":
                                    domain = ".com.br";
                                    break;
                                case "CA":
                                    domain = ".ca";
                                    break;
                                case "CN":
                                    domain = ".cn";
                                    break;
                                case "DE":
                                    domain = ".de";
                                    break;
                                case "ES":
                                    domain = ".es";
                                    break;
                                case "FR":
                                    domain = ".fr";
                                    break;
                                case "GB":
                                    domain = ".co.uk";
                                    break;
                                case "IT":
                                    domain = ".it";
                                    break;
                                case "JP":
                                    domain = ".jp";
                                    break;
                            }

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon" + domain + "/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs")));
                        }
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon" + domain + "/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs")));
                    }
                }

            }
        });

        cloudRecordingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logButton("plan_cloud_recording_b");
                ActivityMyPlan.this.startActivity(new Intent(ActivityMyPlan.this, ActivityWebScreens.class).putExtra("type", 5));
            }
        });

        restoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logButton("plan_restore_purchases_b");

                // A Play restore starts by querying the subscription skus built from upgradeIds.
                // That throws while billingClient or upgradeIds is still null, which lands in the
                // catch below.
                if (AppUtils.getStoreType() == 1) {
                    try {
                        billingClient.querySkuDetailsAsync(
                                SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(buildSkuIds(upgradeIds))).setType(BillingClient.SkuType.SUBS).build(),
                                new SkuQueryCallback(8, ActivityMyPlan.this)
                        );
                    } catch (Exception e) {
                        // the restore cannot start (no store connection or plans yet)
                        showAlert(4, getString(com.pelvilor.manythingviewer.R.string.error), getString(com.pelvilor.manythingviewer.R.string.my_plan_something_went_wrong_text));
                    }
                } else if (AppUtils.getStoreType() == 2) {
                    // For Amazon the restore goes through a user data request, and the answer
                    // reaches the observer registered in onCreate.
                    PurchasingService.getUserData();
                }
            }
        });

        Analytics.logButton("plan_continue_b");
        AppUtils.reportStoreEvent("store_intro_button", getStatusMonitor(), true);

        // If the offers were built before this point, they are shown now. Otherwise the load is
        // marked pending, so buildSubscriptionList shows them when it finishes, with the fetching
        // text and spinner visible meanwhile.
        if (dataLoaded) showContent();
        else {
            loadPending = true;
            fetchingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the session off the UI thread and updates the plan text before and after. It also
     * holds the static step that turns store sku details into offer groups.
     */
    public final class SetupThread extends Thread {

        public static final int NO_ERROR = 0;

        /**
         * Builds subscriptionGroups from upgradeIds and the store's sku details, then renders the
         * list. It returns false, changing nothing, when the store query did not succeed.
         */
        public static boolean processSkuDetails(SetupThread thread, BillingResult billingResult, ArrayList skuDetailsList) {
            // Response code 0 means the query succeeded
            if (billingResult.getResponseCode() == 0) {
                Map<Integer, List<SubscriptionOption>> tempMap =
                        new HashMap<Integer, List<SubscriptionOption>>();
                List<SubscriptionOption> groupList = null;
                int cameraCount = 0;
                // Relies on skuIds matching upgradeIds index for index. This holds because
                // buildSkuIds makes one sku per upgrade id, and upgradeIds never contains ids with
                // 366.
                for (int i = 0; i < thread.outerPlan().upgradeIds.size(); i++) {


                    // Each id reads as camera count, underscore, days. For example, 2_30 joins the
                    // group for 2 cameras as a 30-day option with the sku 2_30_sub. Ids without an
                    // underscore are skipped.
                    String[] subscriptionInfo = thread.outerPlan().upgradeIds.get(i).split("_");
                    if (subscriptionInfo.length >= 2) {
                        // A new list starts whenever the leading number differs from the previous
                        // id's, so only consecutive ids with the same camera count share a list.
                        if (groupList == null || Integer.parseInt(subscriptionInfo[0]) != cameraCount) {
                            groupList = new ArrayList<SubscriptionOption>();
                            cameraCount = Integer.parseInt(subscriptionInfo[0]);
                            tempMap.put(cameraCount, groupList);
                        }

                        // The price comes from priceOf and is null when the store returned no
                        // details for that sku.
                        groupList.add(new SubscriptionOption(subscriptionInfo[1], priceOf(skuDetailsList, thread.outerPlan().skuIds.get(i).toString()), thread.outerPlan().skuIds.get(i).toString()));


                    }
                }

                // Copying into a TreeMap orders the groups by ascending camera count, which is the
                // order buildSubscriptionList shows them in.
                Map<Integer, List<SubscriptionOption>> subscriptionGroups =
                        new TreeMap<Integer, List<SubscriptionOption>>(tempMap);
                thread.outerPlan().subscriptionGroups = subscriptionGroups;
                thread.outerPlan().buildSubscriptionList();
                return true;


            }

            return false;
        }


        /**
         * Maps an error code to its message and, only while the activity is resumed, offers a
         * retry. Codes outside 1 to 6 get the same generic message as 5.
         */
        public final void showSetupError(int errorCode) {
            String text;
            switch (errorCode) {
                case 1:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_google_query_products_error_text);
                    break;
                case 2:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_no_products_returned_error_text);
                    break;
                case 3:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_upgrades_call_failed_text);
                    break;
                case 4:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_account_levels_call_failed_text);
                    break;
                case 5:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_something_went_wrong_text);
                    break;
                case 6:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_iab_setup_error_text);
                    break;
                default:
                    text = getString(com.pelvilor.manythingviewer.R.string.my_plan_something_went_wrong_text);
                    break;
            }

            Analytics.logPopup("plan_payment_error_p");

            if (isResumed) {
                showMessageWithAction(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.error), text, 11,
                        new ConfirmDialog.Callback() {
                            @Override
                            public void onSelect(int choice) {
                                // Choice 0 retries the setup
                                if (choice == 0) {
                                    // A new thread is needed because a Java Thread object can be
                                    // started only once.
                                    outerPlanRef().setupThread = new SetupThread();
                                    outerPlanRef().setupThread.start();
                                    outerPlanRef().showAlert(3, "", "");
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        }

        @Override
        public final void run() {

            final Activity activity = ActivityMyPlan.this;

            try {
                // Views may be touched only on the UI thread, so each plan text update is posted
                // with runOnUiThread, and its exceptions are only printed.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            updatePlanText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                final AppSession appSession = AppSession.instance;
                // Runs on this worker thread, not on the UI thread.
                appSession.refresh();

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            updatePlanText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                try {

                    // The callback adds no code of its own, so finishing the task triggers nothing
                    // in this class.
                    AccountInfo.RefreshCallback refreshComplete = new AccountInfo.RefreshCallback() {
                    };

                    appSession.account.new RefreshTask(refreshComplete).execute(new String[0]);
                } catch (Exception e) {
                    showSetupError(5);
                }
            } catch (Exception e) {
                showSetupError(5);
            }
        }

        private ActivityMyPlan outerPlan() {
            return ActivityMyPlan.this;
        }

        final ActivityMyPlan outerPlanRef() {
            return ActivityMyPlan.this;
        }
    }

    @Override
    public final synchronized void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (storeManager != null) {
            if (AppUtils.getStoreType() == 2) {
                PurchasingService.getUserData();
            }
        }
        isResumed = true;
    }

    /**
     * Records a pending restore in preferences, then posts it to the backend on a new thread
     * unless a purchase request is already running.
     */
    public static void startRestore(ActivityMyPlan plan, RestoreRequest request) {
        SharedPreferences.Editor editor = SettingsDialogFragmentHolder.getPreferences().edit();
        // Stored as comma-separated fields: null product, the push uid, null receipt, restore, and
        // the current time in milliseconds. The record is written even when no new request starts.
        editor.putString("purchaseDetails", "null," + PushCredentials.instance.uid + ",null,restore," + System.currentTimeMillis());
        editor.commit();
        // RestoreCallback receives the plan's sku and provider when the backend answers with
        // account info.
        if (!restoreInProgress) {
            new Thread(new PurchaseRequest(null, null, null, null, "restore", new RestoreCallback(plan))).start();
        }
    }

    /**
     * Removes the record that startRestore writes under purchaseDetails.
     */
    public static void clearPurchaseDetails() {
        SharedPreferences.Editor editor = SettingsDialogFragmentHolder.getPreferences().edit();
        editor.remove("purchaseDetails");
        editor.commit();
    }

    /**
     * Turns upgrade ids into store skus by lowercasing them and adding _sub, so 3_30 becomes
     * 3_30_sub, and drops ids containing 366. skuIds is replaced, not appended to. A null list
     * throws, which both callers catch.
     */
    public final List buildSkuIds(List<String> upgradeIds) {
        skuIds = new ArrayList();
        for (String id : upgradeIds) {
            if (!id.contains("366")) {
                String key = id.toLowerCase() + "_sub";
                skuIds.add(key);
            }
        }

        return skuIds;
    }

    /**
     * True when the account's provider is paypal, or is the string null on an account that is not
     * free; any other provider gives false.
     */
    public static boolean isPaypalAccount(boolean isFreeAccount) {
        String provider = AppSession.instance.account.provider;
        if (provider.equals("paypal"))
            return true;
        else if (provider.equals("null") && !isFreeAccount)
            return true;

        return false;
    }

    /**
     * Parses a yyyy-MM-dd date and shows it in grayHeader as the changing_on prefix, the month,
     * the ordinal day and the year. Null, empty, the string null and unparsable dates show
     * nothing.
     */
    public final void showChangeDate(String date, SimpleDateFormat formatter1) {
        Date date2 = null;
        if (date != null && !date.isEmpty() && !date.equals("null")) {
            try {
                date2 = formatter1.parse(date);
            } catch (ParseException e) {
                // unparsable dates are not shown
            }
            if (date2 != null) {
                // The day of the month (1 to 31) indexes ORDINAL_SUFFIXES directly, so 3 gives
                // 3rd, 11 gives 11th and 22 gives 22nd.
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("d");
                int day = Integer.parseInt(dateFormat2.format(date2));
                String dateEnd;
                dateEnd = day + ORDINAL_SUFFIXES[day];
                String dateString = monthFormat.format(date2) + " " + dateEnd + " " + yearFormat.format(date2);
                String prefix = AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.changing_on);
                changeDateText.setText(prefix + " " + dateString);
                if (!changeDateAdded) {
                    changeDateAdded = true;
                    grayHeader.addView(changeDateText);
                }
            }
        }
    }

    /**
     * Rebuilds the plan summary and header title from the session account, then prepares the
     * change date line. It touches views, so in this class it runs through runOnUiThread.
     */
    public final void updatePlanText() {
        StringBuilder builder = new StringBuilder();
        AppSession session = AppSession.instance;
        cameraCount = session.account.cameras;

        // One camera uses the single-camera string with its ", %s" part removed; zero cameras is
        // treated as the free plan with unlimited cameras; any other count fills %1$ld with the
        // number.
        if (cameraCount == 1)
            builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string._1_camera_value).replace(", %s", ""));
        else if (cameraCount == 0) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
            builder.append(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.unlimited_cameras));
        } else {
            builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.value_cameras_value).replace("%1$ld", Integer.toString(cameraCount)).replace(", %2$s", ""));
        }

        builder.append(", ");

        AccountInfo accountInfo = session.account;
        // For example, 259,200,000 ms is 72 hours, or 3 days. Four hours or less reads as live
        // streaming, under 48 hours as an hour count, and anything longer as days of cloud
        // recording.
        long hours = accountInfo.recordingDurationMs / 1000 / 60 / 60;
        // number of days cloud recording
        long days = hours / 24;

        if (hours <= 4) builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.live_streaming));
        else if (hours < 48) builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.value_hours_recording).replace("%llu", Long.toString(hours)));
        else if (accountInfo.accountState.equals("trial")) {
            // A trial with no whole day left shows plain cloud recording; otherwise the text shows
            // the plan's recording days, not the days left in the trial.
            long daysRemaining = accountInfo.trialRemainingMs / (1000 * 60 * 60 * 24);
            if (daysRemaining <= 0) builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.cloud_recording));
            else builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.value_days_cloud_recording).replace("%llu", Long.toString(days)));
        } else builder.append(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.value_days_cloud_recording).replace("%llu", Long.toString(days)));

        planText.setText(builder.toString());

        String accountState = accountInfo.accountState;
        String beta = accountInfo.betaState;
        int currCamCount = accountInfo.currentCameraCount;
        int camCount = 0;

        // camCount becomes the largest camera level key, or stays 0 when there are no levels.
        for (int key : accountInfo.cameraLevels.keySet()) {
            if (key > camCount) camCount = key;
        }


        // Paid states, from the account or the beta, keep the My Plan title on both branches of
        // the camera test. The listed free and trial pairs switch to the free title, and any other
        // pair leaves the title as it was.
        if (beta.equals("paid") || accountState.equals("paid")) {
            if (accountState.equals("paid")) {
                if (currCamCount >= camCount)
                    headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan));
                else headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan));
            }

            if (beta.equals("paid")) {
                if (currCamCount >= camCount)
                    headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan));
                else headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan));
            }
        } else if (beta.equals("betaTrial") && accountState.equals("null")) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
        } else if (beta.equals("betaTransition") && accountState.equals("null")) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
        } else if (beta.equals("null") && accountState.equals("trial")) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
        } else if (beta.equals("free") && accountState.equals("null")) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
        } else if (beta.equals("free") && accountState.equals("trial")) {
            headerTitle.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.my_plan_free));
        }

        try {
            if (AppUtils.getStoreType() == 2)
                changeDateText.setTypeface(kindleBoldTypeface);
            else
                changeDateText.setTypeface(regularTypeface);

            changeDateText.setLayoutParams(planText.getLayoutParams());
            changeDateText.setTextColor(Color.WHITE);

            if (AppSession.instance.screenInches > 6) {
                changeDateText.setTextSize(23f);
                changeDateText.setPadding(0, 27, 0, 0);
            } else {
                changeDateText.setTextSize(17f);
                changeDateText.setPadding(0, 18, 0, 0);
            }

            // All formatters use the device's default time zone, so the date shown is the local
            // calendar day of the change.
            TimeZone currTimeZone = TimeZone.getDefault();

            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatter2 = new SimpleDateFormat("MMMM dd yyyy");

            formatter1.setTimeZone(currTimeZone);

            SimpleDateFormat dateFormat2 = new SimpleDateFormat("d");
            dateFormat2.setTimeZone(currTimeZone);

            monthFormat = new SimpleDateFormat("MMMM");
            monthFormat.setTimeZone(currTimeZone);
            yearFormat = new SimpleDateFormat("yyyy");
            yearFormat.setTimeZone(currTimeZone);

            AccountInfo currentAccount = AppSession.instance.account;
            provider = currentAccount.provider;
            long timeToDowngrade = currentAccount.downgradeTime;

            // Without a provider there is no change date to show, and the rest is skipped.
            if (provider == null || provider.isEmpty()) {
                return;
            }
            // For paypal accounts the date comes from changeDate, keeping only the part before T,
            // and only while the current and target camera counts differ.
            if (currentAccount.provider.equals("paypal")) {
                if (currentAccount.currentCameraCount != currentAccount.targetCameraCount) {
                    showChangeDate(currentAccount.changeDate.split("T")[0], formatter1);
                }
            } else {
                // Other providers use downgradeTime in epoch milliseconds, where 0 means no
                // change. It is formatted to yyyy-MM-dd so that showChangeDate can parse it back.
                if (timeToDowngrade != 0) {
                    Date datePaid = new Date(timeToDowngrade);
                    SimpleDateFormat backendFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    backendFormat2.setTimeZone(TimeZone.getDefault());
                    showChangeDate(formatter1.format(datePaid), formatter1);
                }
            }
        } catch (Exception e) {
            // the change date is optional
        }
    }

    /**
     * Hides the loading indicators and shows the lists. Content below them is placed under the
     * list holder on wide landscape screens, and otherwise the manage subscription link goes under
     * the first list.
     */
    public final void showContent() {
        fetchingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        RelativeLayout.LayoutParams linLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (AppSession.instance.screenWidthDp >= 720 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            linLayParams.addRule(RelativeLayout.BELOW, subscriptionListHolder.getId());
            bottomLayout.setLayoutParams(linLayParams);
        } else {
            linLayParams.addRule(RelativeLayout.BELOW, subscriptionList.getId());
            manageSubscriptionText.setLayoutParams(linLayParams);
        }
        scrollView.setVisibility(View.VISIBLE);
        subscriptionList.setVisibility(View.VISIBLE);
        if (subscriptionList2 != null)
            subscriptionList2.setVisibility(View.VISIBLE);
    }

    /**
     * Views of one camera-count row, kept as that row's tag; each array holds one entry per
     * option, in option order.
     */
    public final class SubscriptionViewHolder {

        public View[] priceViews;
        public TextView cameraText;
        public TextView[] cloudRecordingTexts;
        public LinearLayout detailHolder;
        public Button[] subscriptionButtons;
    }

    /**
     * Rebuilds the offer rows from subscriptionGroups, one row per camera count in ascending order
     * and one price button per option, then shows the content if onCreate is waiting for it.
     */
    public final void buildSubscriptionList() {


        if (subscriptionGroups != null) {

            cameraCounts = new ArrayList(subscriptionGroups.keySet());

            // Old rows are removed first, so a second call replaces the list instead of adding to
            // it.
            subscriptionList.removeAllViewsInLayout();
            if (subscriptionList2 != null)
                subscriptionList2.removeAllViewsInLayout();
            boolean addSubscriptionToList1 = true;


            for (int i = 0; i < subscriptionGroups.size(); i++) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                SubscriptionViewHolder viewHolder = new SubscriptionViewHolder();
                View mView = null;
                // Amazon and Play builds use different row and option layouts.
                if (AppUtils.getStoreType() == 2) {
                    mView = layoutInflater.inflate(com.pelvilor.manythingviewer.R.layout.layout_subscription_item_kindle, null, false);
                } else if (AppUtils.getStoreType() == 1) {
                    mView = layoutInflater.inflate(com.pelvilor.manythingviewer.R.layout.layout_subscription_item, null, false);
                }

                viewHolder.cameraText = mView.findViewById(com.pelvilor.manythingviewer.R.id.cameraText);

                if (AppUtils.getStoreType() == 2) {
                    viewHolder.cameraText.setTypeface(kindleTypeface);
                } else {
                    viewHolder.cameraText.setTypeface(mediumTypeface);
                }
                viewHolder.detailHolder = mView.findViewById(com.pelvilor.manythingviewer.R.id.subDetailHolder);

                int count = subscriptionGroups.get(cameraCounts.get(i)).size();

                viewHolder.priceViews = new View[count];
                viewHolder.cloudRecordingTexts = new TextView[count];
                viewHolder.subscriptionButtons = new Button[count];

                for (int j = 0; j < subscriptionGroups.get(cameraCounts.get(i)).size(); j++) {


                    if (AppUtils.getStoreType() == 2) {
                        viewHolder.priceViews[j] = layoutInflater.inflate(com.pelvilor.manythingviewer.R.layout.layout_subscription_inner_item_kindle, null, false);
                    } else if (AppUtils.getStoreType() == 1) {
                        viewHolder.priceViews[j] = layoutInflater.inflate(com.pelvilor.manythingviewer.R.layout.layout_subscription_inner_item, null, false);
                    }

                    viewHolder.cloudRecordingTexts[j] = viewHolder.priceViews[j].findViewById(com.pelvilor.manythingviewer.R.id.cloudRecordingText);
                    if (AppUtils.getStoreType() == 2)
                        viewHolder.cloudRecordingTexts[j].setTypeface(kindleBoldTypeface);
                    else
                        viewHolder.cloudRecordingTexts[j].setTypeface(regularTypeface);
                    viewHolder.subscriptionButtons[j] = viewHolder.priceViews[j].findViewById(com.pelvilor.manythingviewer.R.id.subscriptionButton);
                    viewHolder.subscriptionButtons[j].setTextColor(Color.WHITE);

                    // The last option's divider view is hidden, so no line follows the final
                    // option.
                    if (j == subscriptionGroups.get(cameraCounts.get(i)).size() - 1) {
                        viewHolder.priceViews[j].findViewById(com.pelvilor.manythingviewer.R.id.view).setVisibility(View.GONE);
                    }
                    viewHolder.detailHolder.addView(viewHolder.priceViews[j]);
                }

                mView.setTag(viewHolder);

                for (int j = 0; j < subscriptionGroups.get(cameraCounts.get(i)).size(); j++) {
                    SubscriptionOption subscription = subscriptionGroups.get(cameraCounts.get(i)).get(j);
                    // %d is filled with the option's days text, such as 30 for the id 2_30.
                    String cloudRecording = AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.intvalue_days_cloud_recording).replace("%d", subscription.days);
                    // Buttons for plans the account already owns are greyed and get no click
                    // listener; the rest start a purchase through PurchaseClickListener.
                    if (!(ownedSubscriptions.contains(subscription.sku))) {
                        if (AppUtils.getStoreType() == 2)
                            viewHolder.subscriptionButtons[j].setBackgroundResource(com.pelvilor.manythingviewer.R.drawable.kindle_orange_button);
                        else if (AppUtils.getStoreType() == 1)
                            viewHolder.subscriptionButtons[j].setBackgroundResource(com.pelvilor.manythingviewer.R.drawable.pelvilor_blue_button_new_2);
                        viewHolder.subscriptionButtons[j].setOnClickListener(new PurchaseClickListener(this, subscription));
                    } else {
                        viewHolder.subscriptionButtons[j].setBackgroundResource(com.pelvilor.manythingviewer.R.drawable.pelvilor_button_grey);
                        viewHolder.subscriptionButtons[j].setOnClickListener(null);
                    }

                    if (AppUtils.getStoreType() == 2)
                        viewHolder.cloudRecordingTexts[j].setTypeface(kindleTypeface);
                    else
                        viewHolder.cloudRecordingTexts[j].setTypeface(mediumTypeface);
                    viewHolder.cloudRecordingTexts[j].setText(cloudRecording);
                    if (AppUtils.getStoreType() == 2) {

                        viewHolder.subscriptionButtons[j].setTypeface(kindleTypeface);
                    } else
                        viewHolder.subscriptionButtons[j].setTypeface(boldTypeface);
                    viewHolder.subscriptionButtons[j].setText(subscription.price);
                }


                Integer cameraNum = (Integer) cameraCounts.get(i);
                String autoCam;

                // One camera and counts above one get their own labels; 0 or less reads as
                // unlimited cameras.
                if (cameraNum.equals(1)) {
                    autoCam = AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string._1_camera);
                } else if (cameraNum > 1) {
                    autoCam = AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.up_to_value_cameras).replace("%ld", String.valueOf(cameraNum));
                } else autoCam = AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.my_plan_unlimited_cameras_text);
                (viewHolder.cameraText).setText(autoCam);

                // Groups alternate between the two lists, starting with the first
                if (subscriptionList2 == null || addSubscriptionToList1) {
                    subscriptionList.addView(mView);
                } else {
                    subscriptionList2.addView(mView);
                }

                // Each group is followed by a spacer 30 pixels high in the same list the group
                // went into.
                if (i < subscriptionGroups.size()) {
                    LinearLayout emptyLinearLayoutHori2 = new LinearLayout(this);
                    emptyLinearLayoutHori2.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            30));
                    if (subscriptionList2 == null || addSubscriptionToList1) {
                        subscriptionList.addView(emptyLinearLayoutHori2);
                    } else {
                        subscriptionList2.addView(emptyLinearLayoutHori2);
                    }
                }
                // Flipping after each group sends groups 1, 3 and 5 to the first list and groups 2
                // and 4 to the second, when the second list exists.
                addSubscriptionToList1 = !addSubscriptionToList1;
            }

            // Marks the data ready. If onCreate already finished and set loadPending, the content
            // is shown now and the flag is cleared.
            dataLoaded = true;

            if (loadPending) {
                showContent();
                loadPending = false;
            }
        }

    }

    /**
     * English ordinal suffixes indexed by day of month. Its 32 entries make indexes 0 to 31 valid:
     * 1, 21 and 31 take st, 2 and 22 take nd, 3 and 23 take rd, and every other day takes th.
     */
    public static final String[] ORDINAL_SUFFIXES = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};

    /**
     * Fetches the offered upgrades and the account's current plan from the backend's /upgrades
     * endpoint in the background, then hands the outcome to the listener on the UI thread.
     */
    public final class UpgradesFetchTask extends AsyncTask {
        public final Callbacks.ResultListener listener;

        public UpgradesFetchTask(UpgradesResultListener listener) {
            this.listener = listener;
        }

        @Override
        public final Object doInBackground(Object[] objects) {
            try {

                String uid = PushCredentials.instance.uid;
                AppSession session = AppSession.instance;
                String token = session.token;
                String country = Locale.getDefault().getCountry();
                // The query carries the push uid, the session token and the country code of the
                // device locale.
                String url = session.serverUrl + "/upgrades?uid=" + uid + "&token=" + token + "&country=" + country + "&version=1.2";
                String result = HttpClient.request(url, "GET", new String());

                // Any failure in the request or its parsing returns TRUE, so the result means an
                // error happened; FALSE means success.
                JSONObject o = new JSONObject(result);
                JSONObject r = (JSONObject) o.get("result");

                // Both lists are replaced on each run before parsing, so a failure partway leaves
                // them partly filled.
                upgradeIds = new ArrayList<String>();
                ownedSubscriptions = new ArrayList();

                String key;
                if (r.has("upgrades")) {
                    JSONArray upgrades = r.getJSONArray("upgrades");

                    for (int i = 0; i < upgrades.length(); i++) {
                        JSONObject upgrade = upgrades.getJSONObject(i);

                        key = upgrade.getString("id");
                        if (!key.contains("366")) {
                            upgradeIds.add(key);
                        }
                    }
                }

                if (r.has("accountInfo")) {
                    JSONObject accountInfo = r.getJSONObject("accountInfo");

                    // The provider from the response is written straight into the shared session
                    // account, which updatePlanText and isPaypalAccount read.
                    AppSession.instance.account.provider = accountInfo.getString("provider");
                    String name = accountInfo.getString("name");

                    // The account's current plan counts as already owned
                    isFreeAccount = name.equals("Free");
                    key = (name + "_sub").toLowerCase();
                    ownedSubscriptions.add(key);
                }
            } catch (Exception e) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        }

        @Override
        public final void onPostExecute(Object o) {
            Boolean error = (Boolean) o;
            listener.onResult(error);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // endConnection failures are ignored, and the client is dropped either way.
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {
                // the connection is dropped anyway
            }
        }
        billingClient = null;

        if (skuIds != null)
            skuIds.clear();

        if (upgradeIds != null)
            upgradeIds.clear();


    }

    /**
     * Posts a purchase or restore to the backend and retries while the backend cannot be reached. The callback runs on
     * the thread that runs this; the requests started in this class use new threads, never the UI
     * thread.
     */
    public static final class PurchaseRequest implements Runnable {
        /**
         * Store sku of the purchase; null for a restore.
         */
        public final String productId;
        /**
         * Store receipt as JSON text; null for a restore.
         */
        public final String receiptData;
        public final AccountCallback callback;
        public final String purchaseType;
        /**
         * Set only when both Amazon values are given; otherwise both stay null and are left out of
         * the request body.
         */
        public String amazonUserId;
        public String amazonMarketplace;
        /**
         * 0 on the first try. Each retry carries attempt + 1, and a failure at attempt 2 gives up.
         */
        public int attempt;

        public PurchaseRequest(String productId, String receiptData,
                               String amazonUserId, String amazonMarketplace,
                               String purchaseType, AccountCallback callback) {
            this.productId = productId;
            this.receiptData = receiptData;
            this.callback = callback;
            this.purchaseType = purchaseType;
            if (amazonUserId != null && amazonMarketplace != null) {
                this.amazonUserId = amazonUserId;
                this.amazonMarketplace = amazonMarketplace;
            }
        }

        @Override
        public final void run() {
            String result;

            try {
                // This is set for every request, not only restores. purchaseButtonClicked refuses
                // new purchases while it is true; it is cleared when the request ends.
                restoreInProgress = true;
                String uid = PushCredentials.instance.uid;
                AppSession session = AppSession.instance;
                String token = session.token;
                String app_version_raw = AppUtils.getAppVersion();

                String host = session.serverUrl;

                String country = Locale.getDefault().getCountry();
                // Seconds since the epoch, sent as time in the body.
                long epoch = System.currentTimeMillis() / 1000;

                // The app version goes into the query string, so it is URL-encoded.
                String app_version = URLEncoder.encode(app_version_raw, "UTF-8");
                String provider;
                // The provider tells the backend which store issued the receipt: amazon for store
                // type 2, android for any other.
                if (AppUtils.getStoreType() == 2)
                    provider = "amazon";
                else provider = "android";

                // The uid and token go in the query string and the purchase itself in the JSON
                // body.
                String url = host + "/purchase?uid=" + uid + "&token=" + token + "&app_version=" + app_version + "&version=1.2&provider=" + provider;

                JSONObject o = new JSONObject();

                o.put("country", country);
                o.put("productId", productId);
                o.put("receipt-data", receiptData);
                if (amazonUserId != null && amazonMarketplace != null) {
                    o.put("amazonuserid", amazonUserId);
                    o.put("amazonmarketplace", amazonMarketplace);
                }
                o.put("time", epoch);
                o.put("version", 1.2);
                o.put("type", purchaseType);
                o.toString(2);
                result = HttpClient.sendJson(url, "POST", o);
            } catch (Exception e) {
                // A failed send leaves result null, which the next block treats as the server not
                // having been reached.
                result = null;
            }

            try {
                final AppSession s = AppSession.instance;
                // The provider before this purchase is saved before account.parse runs on the new
                // account info.
                s.account.previousProvider = s.account.provider;

                JSONObject o = new JSONObject(result);
                JSONObject r = (JSONObject) o.get("result");

                // A response without accountInfo ends the request quietly: the flag is cleared and
                // the callback is not called.
                if (r.has("accountInfo")) {
                    JSONObject accountInfo = r.getJSONObject("accountInfo");
                    s.account.parse(accountInfo);
                    accountInfo.toString(2);
                    String provider = accountInfo.getString("provider");
                    if (callback != null) {
                        // The sku is built the same way as the owned key in UpgradesFetchTask, so
                        // a plan named Free gives free_sub.
                        String sku = (accountInfo.getString("name") + "_sub").toLowerCase();
                        s.refresh();
                        PushCredentials.instance.refresh();
                        // The session and push credentials are refreshed before the callback, so
                        // it sees the updated account.
                        callback.onAccountLoaded(sku, provider);
                    }
                }
                // Cleared only after the callback returns, so purchases stay blocked while it
                // runs.
                restoreInProgress = false;
            } catch (Exception e) {
                // A refusal from the server is final; when the server was not reached the whole
                // request is retried after 20 seconds, three tries in all.
                if (result != null || attempt >= 2) {
                    restoreInProgress = false;
                    return;
                }
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                // Each retry starts a fresh thread with the same arguments, and that thread sets
                // restoreInProgress again when it runs.
                PurchaseRequest retry = new PurchaseRequest(productId, receiptData, amazonUserId, amazonMarketplace, purchaseType, callback);
                retry.attempt = attempt + 1;
                new Thread(retry).start();
            }
        }
    }

    /**
     * Starts a purchase of the chosen option: it logs the choice, then for Play queries the sku
     * details first, and for Amazon checks the login and the existing provider before buying.
     */
    public static void purchaseButtonClicked(ActivityMyPlan plan, SubscriptionOption subscription) {
        String k1 = subscription.sku;

        Bundle params = new Bundle();
        params.putString("item_id", k1);
        Analytics.logEvent(params, "begin_checkout");

        StatusMonitor sm = plan.getStatusMonitor();
        String productId = subscription.sku;
        // The ui event is sent even when the product fields could not be added.
        JSONObject event = StatusMonitor.EventFactory.create("ui");
        try {
            JSONObject value = event.getJSONObject("value");
            value.put("action", "store_select_product");
            value.put("productId", productId);
        } catch (JSONException e) {
            // the event is sent without the product details
        }
        sm.sendEvent(event, true);


        // While any PurchaseRequest is running, a new purchase is refused with an updating-account
        // message.
        if (restoreInProgress) {
            Analytics.logPopup("plan_updating_account_p");
            plan.showAlert(0, AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.updating_your_account), AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.account_updating_please_wait));
        } else {


            try {
                if (AppUtils.getStoreType() == 1) {

                    // The query asks for every offered sku, and PurchaseQueryCallback receives the
                    // results together with the chosen sku k1.
                    plan.billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(plan.buildSkuIds(plan.upgradeIds))).setType(BillingClient.SkuType.SUBS).build(),
                            new PurchaseQueryCallback(5, plan, k1)
                    );
                } else if (AppUtils.getStoreType() == 2) {
                    // On Amazon a purchase needs hasSubscription. An existing paypal plan, or a
                    // paid plan whose provider is null, asks the user to stop it first; an apple
                    // or android subscription must be cancelled by hand; any other provider buys
                    // directly.
                    if (plan.hasSubscription) {
                        if (isPaypalAccount(plan.isFreeAccount)) {
                            Analytics.logPopup("plan_existing_paypal_p");
                            String message;
                            message = AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.continue_stop_subscription_replace);
                            plan.showMessageWithAction(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.to_change_your_subscription), message,
                                    9,
                                    new StopPaypalListener(k1));
                        } else if (AppSession.instance.account.provider.equals("apple") || AppSession.instance.account.provider.equals("apple_group")) {
                            Analytics.logPopup("plan_existing_apple_p");
                            plan.showAlert(10, AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.to_change_your_subscription), "Please cancel your Apple subscription before purchasing an Amazon subscription");
                        } else if (AppSession.instance.account.provider.equals("android")) {
                            Analytics.logPopup("plan_existing_android_p");
                            plan.showAlert(10, "To change your subscription", "Please cancel your Google Play subscription before purchasing an Amazon subscription");
                        } else {
                            PurchasingService.purchase(k1);
                        }
                    } else {
                        plan.showAlert(10, "Login to Amazon", "Please login to Amazon to continue");
                    }
                }
            } catch (Exception e) {
                // the purchase is simply not started
            }
        }
    }

    /**
     * Receives the new plan's sku, built as the lowercase plan name plus _sub, and the account's
     * provider.
     */
    public interface AccountCallback {
        void onAccountLoaded(String sku, String provider);
    }

    /**
     * Google Play reports the purchases the user made: each one bought goes to the backend, which
     * checks its receipt and returns the new plan.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A failed or empty result is ignored, and only purchases in the PURCHASED state are sent,
        // so pending ones wait for a later update.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Only the first sku of each purchase is sent as its product id, with the full
                // purchase JSON as the receipt.
                new Thread(new PurchaseRequest(purchase.getSkus().get(0), purchase.getOriginalJson(), null, null, "purchase", new RestoreCallback(this))).start();
            }
        }
    }

    /**
     * Amazon reports a completed purchase: its receipt goes to the backend with the Amazon user.
     */
    @Override
    public void onPurchaseCompleted(Receipt receipt, UserData userData) {
        // Each completed purchase gets its own request thread. This path does not check
        // restoreInProgress, which only purchaseButtonClicked and startRestore test.
        new Thread(new PurchaseRequest(receipt.getSku(), receipt.toJSON().toString(), userData.getUserId(), userData.getMarketplace(), "purchase", new RestoreCallback(this))).start();
    }

    /**
     * The store's price for the sku (Google SkuDetails or Amazon Products), null when the store
     * has none for it.
     */
    public static String priceOf(List details, String sku) {
        // Returns the price of the first item whose sku matches exactly; items of any other type
        // are passed over.
        for (Object item : details) {
            if (item instanceof SkuDetails && ((SkuDetails) item).getSku().equals(sku)) return ((SkuDetails) item).getPrice();
            if (item instanceof Product && ((Product) item).getSku().equals(sku)) return ((Product) item).getPrice();
        }
        return null;
    }

}
