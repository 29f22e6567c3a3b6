/*
 * Shows one web page inside a WebView, picked by the integer "type" extra of the launching intent.
 * onCreate sets up the WebView, wipes web storage once per process, sets the header title and
 * loads the matching URL. An anonymous WebViewClient reports page events back through shared
 * fields: onPageCommitVisible sets pageCommitted and hides the alert shown before loading, while
 * onPageFinished schedules postLoadAction and a watchdog that reloads pages that never became
 * visible. Link clicks are filtered so that a sign-in end URL finishes the activity with that URL
 * as its result, PDF links open in the Google Docs viewer, and one install link starts
 * CAInstallationActivity. The pageType stored during loading later decides how the back button
 * behaves.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;


import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;

import db.HeaderBar;
import eb.AppUtils;
import ka.AppSession;
import a5.Analytics;
import common.AccountHolder;
import k9.HomeActivity;
import handlers.ActivityRunnable;
import subscribers.SubscriberCheck;

/**
 * Its public fields are shared between onCreate, the WebViewClient callbacks and onBackPressed,
 * which all run on the UI thread.
 */
public class ActivityWebScreens extends HomeActivity {
    public WebView webView;
    /**
     * Static, so it belongs to the process rather than to one screen. It starts true, the first
     * instance created wipes storage and sets it false, and later instances keep the cookies and
     * storage gathered since.
     */
    public static boolean cacheCleared = true;
    /**
     * Only set by onCreate of this instance, so the alert is shown once for each activity
     * instance.
     */
    public boolean initialLoadDone;
    /**
     * Reset to false before the page load starts and set true by onPageCommitVisible. The watchdog
     * reads it to decide whether to reload.
     */
    public boolean pageCommitted;
    /**
     * Only incremented inside the watchdog and never reset, so one activity instance makes at most
     * three watchdog reloads over its whole life, across every page it shows.
     */
    public int reloads;
    /**
     * Null unless case 35, 49 or 50 sets it. When set, it runs one second after every main-frame
     * onPageFinished, not only the first, so it runs again after each reload or navigation in this
     * screen.
     */
    public Runnable postLoadAction;
    /**
     * Holds the screen's type as set by the switch in onCreate (for case -1 it comes from the
     * "webViewType" extra). onBackPressed reads it to pick its analytics label and to special-case
     * 35. It keeps its default of 0 when the type matches no case.
     */
    public int pageType;

    /**
     * Builds the screen in a fixed order: layout and header, WebView settings, the one-time
     * storage wipe, the WebViewClient, the loading alert, and finally the page load. The client is
     * installed before any loadUrl, so every callback for the first page reaches it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.pelvilor.manythingviewer.R.layout.activity_web_screens);

        // getExtras returns null when the intent carries no extras, and the getInt call below
        // would then throw, so callers must always pass at least "type". A missing "type" reads as
        // 0, which selects the FAQ page.
        Bundle extras = getIntent().getExtras();

        // set up header bar
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(com.pelvilor.manythingviewer.R.id.header), this);
        headerBar.setMode(0);

        webView = (WebView) findViewById(com.pelvilor.manythingviewer.R.id.webView);
        // JavaScript must stay enabled: evaluateJavascript in fillSignIn depends on it.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);

        extras.getInt("type");

        // WebStorage, cookies, HTTP cache, form data, history and SSL choices are cleared
        // together, so the first screen of the process starts with no earlier web session. The
        // flush writes the cookie removal to storage.
        if (cacheCleared) {
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.clearSslPreferences();


            cacheCleared = false;
        }

        // With a WebViewClient installed, links followed inside the page load in this WebView
        // instead of leaving the app, except where shouldOverrideUrlLoading returns true.
        webView.setWebViewClient(new WebViewClient() {

            /**
             * Notify the host application that a page has finished loading. This method is called
             * only for main frame. When onPageFinished() is called, the rendering picture may not
             * be updated yet.
             *
             * @param view The WebView that is initiating the callback.
             * @param url  The url of the page.
             */
            public void onPageFinished(WebView view, String url) {

                // The Handler is created on the UI thread inside the callback, so the delayed
                // runnable and the action both run on the UI thread one second later.
                if (postLoadAction != null) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(postLoadAction);
                        }
                    }, 1000);

                }

                // reload if the page has not been committed yet
                Handler watchdog = new Handler();
                // This watchdog runs 500 ms after every onPageFinished. If onPageCommitVisible has
                // not set pageCommitted by then, the page is reloaded. The reload ends in another
                // onPageFinished, which schedules another check, so reloads repeat until a page
                // commits or three reloads have been made.
                watchdog.postDelayed(new Runnable() {
                    public void run() {
                        // Because of short-circuit evaluation, reloads is only incremented when
                        // the page has not committed, so a visible page never uses up the reload
                        // budget.
                        if (!pageCommitted && reloads++ < 3) {
                            webView.reload();
                        }
                    }
                }, 500);
            }

            /**
             * Notify the host application that a page has been committed. When committed, the rendering picture
             * can be updated.
             *
             * @param view The WebView that is initiating the callback.
             * @param url  The url of the page.
             */
            @Override
            public void onPageCommitVisible(WebView view, String url) {

                // Dismisses the alert that onCreate showed before the first load, once content can
                // actually be drawn.
                hideAlert();

                pageCommitted = true;

            }

            // Shows the error text as a toast and hides the loading alert, so a failed load does
            // not leave the alert up. The watchdog still runs from onPageFinished and may reload.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(ActivityWebScreens.this, description, Toast.LENGTH_SHORT).show();
                hideAlert();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A contains test rather than an equality test, so the end URL still matches when
                // it carries query parameters such as a code or state. The full URL is handed back
                // as the "url" extra with RESULT_OK, and the screen closes for whichever activity
                // started it for a result.
                if(url.contains("https://app.streamhub.example/sso/azure/app/end")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }

                // Open PDF links through the Google Docs viewer
                if (url.contains(".pdf") && !url.contains("google.com")) {
                    webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                    return true;
                }
                // The install page's cloud adapter link opens the app's own install wizard.
                if (url.endsWith("/install/cloudadapter")) {
                    startActivity(new Intent(ActivityWebScreens.this, CAInstallationActivity.class));
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }

        });


        // On a fresh instance the flag is always false here, so the alert appears before every
        // first load. hideAlert in onPageCommitVisible or onReceivedError removes it.
        if (!initialLoadDone) {
            showAlert(3, "", "");
            initialLoadDone = true;
        }
        // Cleared right before loadUrl so that the watchdog judges only this load and not a state
        // left over from earlier.
        pageCommitted = false;
        // Each case sets the header title, starts one page load and records pageType. A type with
        // no case loads nothing, leaves the title unchanged and keeps pageType at 0. The URLs for
        // localized pages come from string resources through AppUtils.getLocalizedString.
        switch (extras.getInt("type")) {
            case 0:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.faq);
                webView.loadUrl("https://www.homecam.example/faqs.html?app=true");
                pageType = 0;
                break;
            case 6:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.accessories);
                webView.loadUrl("https://homecam.example/accessories.html?app=true");
                pageType = 6;
                break;
            case 2:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.forgot_password_url));
                pageType = 2;
                break;
            case 7:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.ifttt);
                webView.loadUrl("https://homecam.example/ifttt.html?app=true");
                pageType = 7;
                break;
            case 5:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.cloud_recording_upper);

                webView.loadUrl("https://homecam.example/cloud-recording.html?app=true");
                pageType = 5;
                break;
            case 8:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.activity_web_screens_plans_title);
                webView.loadUrl("https://homecam.example/android-pricing.html");
                pageType = 8;
                break;
            case 3:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.activity_web_screens_pricing_title);
                webView.loadUrl("https://www.homecam.example/android-pricing.html");
                pageType = 3;
                break;
            case 4:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.activity_web_screens_stills_beta_title);
                webView.loadUrl("https://www.homecam.example/android-app-news.html");
                pageType = 4;
                break;
            // Cases 10, 11 and 13 show a page with no title, with the header and status bar both
            // dark grey. FLAG_TRANSLUCENT_STATUS must be cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, or setStatusBarColor has no visible effect.
            case 11:
                headerBar.titleView.setText(null);
                headerBar.setBackgroundColor(getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                // The local declared here is in scope for the whole switch block, so cases 10 and
                // 13 below assign it without declaring it. Moving this case below them, or putting
                // it in braces, stops them from compiling.
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(PelvilorApplication.getContext().getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                webView.loadUrl("https://homecam.example/tell-an-installer.html?app=true");
                pageType = 11;
                break;
            // Braces give the case its own scope. The break after the block still ends the case.
            case 1: {

                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.terms_url));
                pageType = 1;
            }
            break;

            case 12:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.terms_url_epcom));
                pageType = 12;
                break;
            case 18:

                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url));
                pageType = 18;
                break;
            case 9:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.activity_web_screens_upgrade_title);
                webView.loadUrl("https://homecam.example/homecam4.html");
                pageType = 9;
                break;
            case 10:
                headerBar.titleView.setText(null);
                headerBar.setBackgroundColor(getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(PelvilorApplication.getContext().getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                webView.loadUrl("https://homecam.example/franchise.html");
                pageType = 10;
                break;
            case 13:
                headerBar.titleView.setText(null);
                headerBar.setBackgroundColor(getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(PelvilorApplication.getContext().getResources().getColor(com.pelvilor.manythingviewer.R.color.pelvilor_dark_grey));
                webView.loadUrl("https://www.homecam.example/models.html");
                pageType = 13;
                break;

            case 14:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_cctv));
                pageType = 14;
                break;

            case 15:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_cctv));
                pageType = 15;
                break;

            case 16:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_pro));

                pageType = 14;
                break;

            case 17:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_pro_manager));
                pageType = 14;
                break;

            case 23:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_adesco));
                pageType = 23;
                break;

            case 24:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_sitesec));
                pageType = 24;
                break;


            case 25:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_adesco));
                pageType = 25;
                break;

            case 26:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_sitesec));
                pageType = 26;
                break;

            case 27:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_ssi));
                pageType = 27;
                break;

            case 28:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_ssi));
                pageType = 28;
                break;

            case 19:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_epcom));
                pageType = 19;
                break;

            case 20:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_cctv));
                pageType = 20;
                break;

            case 21:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_pro));
                pageType = 21;
                break;

            case 22:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_pro_manager));
                pageType = 22;
                break;

            case 37:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_elvitec));
                pageType = 37;
                break;

            case 29:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_epcom));
                pageType = 29;
                break;

            case 32:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_sitesec));
                pageType = 32;
                break;

            case 33:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_ssi));
                pageType = 33;
                break;

            case 36:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_elvitec));
                pageType = 36;
                break;

            case 38:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_elvitec));
                pageType = 38;
                break;

            case 39:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_tronix));
                pageType = 39;
                break;

            case 40:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_tronix));
                pageType = 40;
                break;

            case 41:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_tronix));
                pageType = 41;
                break;

            case 30:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.terms_url_ionodes));
                pageType = 30;
                break;

            case 31:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_ionodes));
                pageType = 31;
                break;

            case 34:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_ionodes));
                pageType = 34;
                break;

            case 42:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.purchase_cloud_adapter);
                webView.loadUrl(AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.purchase_cloud_adapter_url));
                pageType = 42;
                break;

            // Here the document URL from resources is wrapped in the Google Docs viewer directly,
            // because loadUrl does not pass through shouldOverrideUrlLoading and so the PDF rule
            // there would not apply.
            case 43: {
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.direct_to_cloud_title);
                String pdfUrl = AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.direct_to_cloud_url);
                webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdfUrl);
                pageType = 43;
            }
            break;

            case 44: {
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.cloud_and_recorder_title);
                String pdfUrl = AppUtils.getLocalizedString(
                        this,
                        com.pelvilor.manythingviewer.R.string.cloud_and_recorder_url);
                webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdfUrl);
                pageType = 44;
            }
            break;

            case 35:
                headerBar.titleView.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.add_subscriber));
                webView.loadUrl("https://www.homecam.example/sign-in.html?redirect=new-subscriber&app=true");

                pageType = 35;

                // Only this case pre-fills a sign-in form. Only this pageType makes onBackPressed
                // run SubscriberCheck and close the screen at once.
                postLoadAction = () -> fillSignIn();
                break;

            case 48:
                headerBar.titleView.setText(AppUtils.getLocalizedString(this, com.pelvilor.manythingviewer.R.string.get_started_upper_case));
                webView.loadUrl("https://app.streamhub.example/get-started?type=enduser&app=true");

                pageType = 48;

                break;

            case 45:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.terms);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.terms_url_chubb));
                pageType = 45;
                break;

            case 46:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.privacy_policy);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.privacy_policy_url_chubb));
                pageType = 46;
                break;

            case 47:
                headerBar.titleView.setText(com.pelvilor.manythingviewer.R.string.forgotten_your_password);
                webView.loadUrl(AppUtils.getLocalizedString(this,
                        com.pelvilor.manythingviewer.R.string.forgot_password_url_chubb));
                pageType = 47;
                break;

            case 49:
                headerBar.titleView.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.additional_users));
                webView.loadUrl(AccountHolder.get().getAdditionalUsersUrl());
                pageType = 49;
                // Picks the post-load action from whether the session has an e-mail address. Like
                // case 50, it loads a URL supplied by the AccountHolder singleton.
                initPostLoadAction();
                break;

            case 50:
                headerBar.titleView.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.install) + " / " + AppUtils.getLocalizedString(PelvilorApplication.getContext(), com.pelvilor.manythingviewer.R.string.na_uninstall));
                webView.loadUrl(AccountHolder.get().getInstallUrl());
                pageType = 50;
                initPostLoadAction();
                break;

            // A generic screen: the caller supplies the title, the URL and the pageType as the
            // "title", "url" and "webViewType" extras. Missing strings default to empty, and a
            // missing "webViewType" gives 0.
            case -1:
                headerBar.titleView.setText(extras.getString("title", ""));
                webView.loadUrl(extras.getString("url", ""));
                pageType = extras.getInt("webViewType");
                break;


        }

        // Set on the static HomeActivity flag once the page load has been started, for whatever
        // type was given.
        HomeActivity.webScreenShown = true;

    }

    /**
     * Chooses what runs after each page of cases 49 and 50 finishes. It must be called after the
     * URL is chosen, and it replaces any action set before.
     */
    public final void initPostLoadAction() {

        String emailAddress = AppSession.instance.email;

        // A null or empty e-mail address both take the else branch.
        if (emailAddress != null && !emailAddress.isEmpty()) {

            // ActivityRunnable receives this activity, and it runs on the UI thread through
            // runOnUiThread in onPageFinished.
            postLoadAction = new ActivityRunnable(5, this);

        } else {

            // With no signed-in e-mail, the action only gives the WebView focus after loading.
            postLoadAction = () -> webView.requestFocus();

        }
    }

    /**
     * Fills the page's sign-in form with the session's e-mail address and password. The form is
     * not submitted: the user confirms it.
     */
    public final void fillSignIn() {
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
        // quotes or backslashes in the e-mail or password cannot break out of the script. The
        // script fills the first e-mail input and the first password input it finds; the password
        // is written only when non-empty, because an empty string is falsy. The null callback
        // discards the script's result. Since this runs after every page finish, the fields are
        // filled again on each reload.
        webView.evaluateJavascript("(function(e,p){var f=document.querySelector('input[type=email],input[name=email]'),g=document.querySelector('input[type=password]');if(f)f.value=e;if(g&&p)g.value=p;})("
                + org.json.JSONObject.quote(AppSession.instance.email) + "," + org.json.JSONObject.quote(AppSession.instance.password) + ")", null);
    }



    /**
     * Listener passed to SubscriberCheck from onBackPressed. Both callbacks have empty bodies, so
     * starting the check is the only effect.
     */
    public static final class WebScreenCallback implements SubscriberCheck.Listener {

        @Override
        public void onError() {

        }

        @Override
        public void onResult(boolean otherSubscriberAdded) {

        }
    }

    /**
     * Three paths: type 35 always closes the screen after starting a subscriber check; otherwise
     * the WebView's own history is walked back first; the activity closes only when there is no
     * history left.
     */
    @Override
    public final void onBackPressed() {

        // This path ignores any WebView history, so a user who navigated inside the sign-in page
        // still leaves the screen at once.
        if (pageType == 35) {
            new SubscriberCheck(new WebScreenCallback()).start();
            super.onBackPressed();
            overridePendingTransition(com.pelvilor.manythingviewer.R.anim.slide_in_left, com.pelvilor.manythingviewer.R.anim.slide_out_right);
        } else {
            // canGoBack reports the WebView's history only. Because the storage wipe in onCreate
            // also cleared history, the first page of a fresh screen has nothing to go back to.
            if (webView.canGoBack()) {
                // Only types 0, 1, 2, 5, 6 and 7 log a back button name; the others go back
                // without logging.
                switch (pageType) {
                    case 0:
                        Analytics.logButton("faq_back_b");
                        break;
                    case 6:
                        Analytics.logButton("accessories_back_b");
                        break;
                    case 5:
                        Analytics.logButton("cloud_recording_back_b");
                        break;
                    case 1:
                        Analytics.logButton("terms_back_b");
                        break;
                    case 2:
                        Analytics.logButton("forgot_password_back_b");
                        break;
                    case 7:
                        Analytics.logButton("ifttt_back_b");
                }
                webView.goBack();
            } else {
                // super.onBackPressed finishes the activity, and overridePendingTransition has to
                // follow it immediately to replace the default exit animation with the
                // left-to-right slide.
                super.onBackPressed();
                overridePendingTransition(com.pelvilor.manythingviewer.R.anim.slide_in_left, com.pelvilor.manythingviewer.R.anim.slide_out_right);
            }
        }
    }

}
