/*
 * Builds the main menu screen. Each MenuItem pairs a localised label with a Runnable that opens
 * another screen, and most of them also log an analytics hit. onCreate adds the items to a
 * MenuAdapter, with install and tools added only when AppConfig.showAdvancedItems is set. onCreate
 * stops early for logged-out sessions or a true preventCreation result, and it sends installer
 * accounts that have not seen the tutorial to that screen. The camera button and
 * onRequestPermissionsResult share request code 0. onResume recolours the rows and, unless the
 * session has expired, starts a RefreshThread.
 */
package com.pelvilor.manythingviewer.Activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import ja.MenuAdapter;
import ja.MenuAdapter.MenuItem;
import common.AccountHolder;
import a5.Analytics;
import a5.AppConfig;
import k9.HomeActivity;
import common.PermissionRationaleDialog;
import ka.AppSession;
import ka.ImageLoaders;
import eb.AppUtils;

public class ActivitySelectFunction extends HomeActivity {
    public ListView optionList;
    public MenuAdapter optionAdapter;
    /**
     * These are built once in the constructor; onCreate decides which of them are shown and in
     * what order.
     */
    public final MenuItem advancedItem;
    public final MenuItem installItem;
    public final MenuItem accountItem;
    public final MenuItem whatsNewItem;
    public final MenuItem toolsItem;
    public final MenuItem privacyItem;
    public final MenuItem termsItem;

    /**
     * Labels are read through the application context because the activity has no base context
     * attached while it is being constructed. The getString calls inside each Runnable run only
     * when an item is tapped, by which time the activity is attached.
     */
    public ActivitySelectFunction() {
        super();
        String accountLabel = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.account);
        Runnable accountAction = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityAccountMenu.class);
                startActivity(intent);
            }
        };
        // MenuItem takes the action first and the label second.
        this.accountItem = new MenuItem(accountAction, accountLabel);
        String label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.tools);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Analytics.logButton("menu_tools");
                // Passes the current state back into setState before leaving for the tools screen;
                // the advanced item does the same.
                AppSession.instance.setState(AppSession.instance.getState());
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityTools.class);
                startActivity(intent);
            }
        };
        this.toolsItem = new MenuItem(action, label);
        label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.advanced);
        action = new Runnable() {
            @Override
            public void run() {
                Analytics.logButton("menu_advanced");
                AppSession.instance.setState(AppSession.instance.getState());
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityAdvanced.class);
                startActivity(intent);
            }
        };
        this.advancedItem = new MenuItem(action, label);
        label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.terms);
        action = new Runnable() {
            @Override
            public void run() {
                Analytics.logButton("menu_terms_b");
                // Terms and privacy open the same web screen with type -1 and a URL from the
                // account holder. They differ only in title, URL and webViewType, which is 1 here
                // and 18 for privacy.
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", -1)
                        .putExtra("title", getString(R.string.terms))
                        .putExtra("url", AccountHolder.get().getTermsUrl())
                        .putExtra("webViewType", 1);
                startActivity(intent);
            }
        };
        this.termsItem = new MenuItem(action, label);
        label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.privacy_policy);
        action = new Runnable() {
            @Override
            public void run() {
                Analytics.logButton("menu_privacy_policy_b");
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", -1)
                        .putExtra("title", getString(R.string.privacy_policy))
                        .putExtra("url", AccountHolder.get().getPrivacyUrl())
                        .putExtra("webViewType", 18);
                startActivity(intent);
            }
        };
        this.privacyItem = new MenuItem(action, label);
        label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.whats_new);
        action = new Runnable() {
            @Override
            public void run() {
                // The header row may not exist yet, so both levels are null-checked before it is
                // hidden.
                if(optionAdapter.headerRow != null && optionAdapter.headerRow.rowView != null) {
                    optionAdapter.headerRow.rowView.setVisibility(View.GONE);
                }

                // Remember that the "what's new" page has been seen
                Context context = PelvilorApplication.getContext();
                // In private mode the marker file is overwritten on each visit. The
                // file name carries the same version string shown in versionText.
                try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput("whatsnew_12.8.13.dat", Context.MODE_PRIVATE))) {
                    writer.write("whatsnew");
                } catch (IOException e) {
                    e.toString();
                }
                Analytics.logButton("menu_whats_new_b");
                // Uses the same webViewType as privacy, but with a fixed URL rather than one from
                // the account holder.
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", -1)
                        .putExtra("title", getString(R.string.whats_new))
                        .putExtra("url", "https://camera-vendor.example/product-updates/?app=true")
                        .putExtra("webViewType", 18);
                startActivity(intent);
            }
        };
        this.whatsNewItem = new MenuItem(action, label);
        label = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.install) + " / " + AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.na_uninstall);
        action = new Runnable() {
            @Override
            public void run() {
                // Unlike the other web screens, this one gets only type 50, with no title, url or
                // webViewType extras.
                Intent intent = new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", 50);
                startActivity(intent);
            }
        };
        this.installItem = new MenuItem(action, label);
    }

    @Override
    public final void onBackPressed() {
        // super is not called, so pressing back on the menu only logs the hit and leaves the
        // activity open.
        Analytics.logButton("menu_back_b");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity, so execution carries on past this block. The
        // isFinishing check after super.onCreate is what stops the rest of the setup.
        if(AppUtils.isLoggedOut()) {
            this.logOut(null);
            this.finish();
        }

        // Initialise the session
        AppSession.instance.initialise(getBaseContext());

        // preventCreation is evaluated before super.onCreate, but super.onCreate still runs
        // unconditionally, since Android requires it even for an activity that leaves at once.
        boolean redirect = this.preventCreation();
        super.onCreate(savedInstanceState);

        // When preventCreation returned true or the logged-out path called finish(), no layout is
        // built and optionList stays null.
        if(redirect || this.isFinishing()) {
            return;
        }

        // An installer account sees the installer tutorial once, in place of the menu; its Skip opens the menu.
        if(AppSession.instance.prefs.getBoolean("ACCOUNT_IS_INSTALLER", false) && !AppSession.instance.prefs.getBoolean("tutorialScreenViewed", false)) {
            this.startActivity(new Intent(this, InstallerTutorialActivity.class));
            this.finish();
            return;
        }

        this.setContentView(R.layout.activity_select_function);

        //Set menu type
        HomeActivity.menuState = 1;

        // Analytics view hit for the menu screen
        Analytics.logView("menu_v");
        this.optionList = (ListView) this.findViewById(R.id.optionList);
        // The typeface from getTypeface(1) is applied to all four text labels on this screen:
        // logout, viewer, camera and version.
        Typeface typeface = AppUtils.getTypeface(1);
        TextView logoutText = (TextView) this.findViewById(R.id.logout);
        TextView viewerButtonText = (TextView) this.findViewById(R.id.viewerButtonText);
        ImageView kidsImage = (ImageView) this.findViewById(R.id.kids);
        ImageView poweredByImage = (ImageView) this.findViewById(R.id.poweredByPelvilor);
        ImageView logo = (ImageView) this.findViewById(R.id.logo);
        TextView versionText = (TextView) this.findViewById(R.id.versionText);
        logoutText.setTypeface(typeface);
        viewerButtonText.setTypeface(typeface);
        versionText.setTypeface(typeface);
        versionText.setTextColor(Color.parseColor("#999999"));

        versionText.setText("12.8.13 (1031)");

        if(kidsImage != null) {
            // Both branches give the same result: the kids image is invisible and powered-by is
            // visible.
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                kidsImage.setVisibility(View.INVISIBLE);
                poweredByImage.setVisibility(View.VISIBLE);
            }
            else {
                kidsImage.setVisibility(View.INVISIBLE);
                poweredByImage.setVisibility(View.VISIBLE);
            }
        }

        // The add order is the on-screen order. With advanced items enabled the list is install,
        // tools, account, terms, privacy, advanced, what's new; without them, the first two are
        // absent.
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        if(AppConfig.showAdvancedItems) {
            items.add(this.installItem);
            items.add(this.toolsItem);
        }

        items.add(this.accountItem);
        items.add(this.termsItem);
        items.add(this.privacyItem);
        items.add(this.advancedItem);
        items.add(this.whatsNewItem);

        // optionAdapter must exist before any what's new tap, because that Runnable reads its
        // headerRow.
        this.optionAdapter = new MenuAdapter(this, items);
        this.optionList.setAdapter(this.optionAdapter);

        TextView cameraButtonText = (TextView) this.findViewById(R.id.cameraButtonText);
        cameraButtonText.setTypeface(typeface);

        // Either starts the camera in viewer mode or, when permissions are missing, asks for them.
        // The answer arrives in onRequestPermissionsResult under request code 0.
        this.findViewById(R.id.redButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions;
                if(!AppUtils.hasPermissions(ActivitySelectFunction.this, ActivityCamera.requiredPermissions)) {
                    // Runtime permission requests exist only from API 23, so older versions get
                    // the message with a PermissionRationaleDialog action instead.
                    if(android.os.Build.VERSION.SDK_INT >= 23) {
                        permissions = ActivityCamera.requiredPermissions;
                        androidx.core.app.ActivityCompat.requestPermissions(ActivitySelectFunction.this, permissions, 0);
                    }
                    else {
                        PermissionRationaleDialog rationaleDialog = new PermissionRationaleDialog(ActivitySelectFunction.this);
                        String title = AppUtils.getLocalizedString(ActivitySelectFunction.this, R.string.activity_select_permissions_required_title);
                        String text = AppUtils.getLocalizedString(ActivitySelectFunction.this, R.string.activity_select_permissions_required_text);
                        ActivitySelectFunction.this.showMessageWithAction(title, text, 15, rationaleDialog);
                    }
                }
                else {
                    Analytics.logButton("menu_camera_b");
                    // viewerMode is set before the camera starts, both here and in the
                    // permission-result path, so both routes enter the camera the same way.
                    HomeActivity.viewerMode = true;
                    startActivity(new Intent(ActivitySelectFunction.this, ActivityCamera.class).putExtra("type", 1));
                }
            }
        });
        ((RelativeLayout) this.findViewById(R.id.background)).setBackgroundColor(this.getResources().getColor(R.color.pelvilor_grey_background));

        if(!AppConfig.showRedButton) {
            // Invisible, so the button still takes its place in the layout.
            this.findViewById(R.id.redButton).setVisibility(View.INVISIBLE);
        }

        //Don't show mini thing logo
        this.findViewById(R.id.miniThing).setVisibility(View.GONE);

        ImageView installerLogo = (ImageView) this.findViewById(R.id.installerLogo);
        // The logo view is shown whether or not a logo URL exists; the continue button is placed
        // below it further down.
        installerLogo.setVisibility(View.VISIBLE);

        boolean logoSet = false;
        // The URL is skipped when it is null, empty or the literal text "null". Only a usable
        // address reaches the loader and triggers the resizing below.
        if(AppSession.instance.installerLogoUrl != null && !AppSession.instance.installerLogoUrl.isEmpty() && !AppSession.instance.installerLogoUrl.equals("null")) {
            com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoaders.getInstance();
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            // No delay, and caching in both memory and on disk, so repeat visits can be served
            // from the cache.
            optionsBuilder.delayBeforeLoading(0);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            imageLoader.displayImage(AppSession.instance.installerLogoUrl, installerLogo, optionsBuilder.build());
            logoSet = true;
        }

        if (logoSet)
        {
            // The logo height is a fifth of the screen height and its width is twice that.
            // Example: a 1920 px screen at density 3.0 is 640 dp; a fifth is 128 dp, which is 384
            // px, so the logo becomes 768 by 384 px. Dividing and then multiplying by density
            // cancel out, so the height is simply a fifth of the pixel height.
            final DisplayMetrics metrics = this.getBaseContext().getResources().getDisplayMetrics();
            float screenHeightDp = (float)metrics.heightPixels / metrics.density;

            float newHeight = screenHeightDp / 5.0F;
            newHeight = newHeight * metrics.density;
            installerLogo.getLayoutParams().width = (int)(newHeight * 2.0F);
            installerLogo.getLayoutParams().height = (int)newHeight;
            installerLogo.requestLayout();
        }

        RelativeLayout continueButton = (RelativeLayout)this.findViewById(R.id.continueButton);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)continueButton.getLayoutParams();
        // Puts the continue button under the installer logo.
        lp.addRule(RelativeLayout.BELOW, installerLogo.getId());
        continueButton.setLayoutParams(lp);

        this.optionList.setDivider(new ColorDrawable(this.getResources().getColor(R.color.pelvilor_dark_grey)));
        this.optionList.setDividerHeight(1);

        ContextThemeWrapper styledContext = new ContextThemeWrapper(PelvilorApplication.getContext(), R.style.Line);
        RelativeLayout footerView = new RelativeLayout(styledContext);
        // One empty view is the header of the list, another its footer.
        this.optionList.addHeaderView(new RelativeLayout(styledContext));
        // The header and footer each add one position to getCount, which onResume loops over.
        this.optionList.addFooterView(footerView);

        this.optionList.setVerticalScrollBarEnabled(false);

        boolean logoFound = false;
        // Looks up a drawable named id_<brandId>_powered, and a positive id counts as found.
        // Otherwise the fallback brand id is tried the same way. For a brand id of 7, the name
        // would be id_7_powered.
        int resourceId = AppUtils.getResourceId(R.drawable.class, "id_" + AppSession.instance.brandId + "_powered");
        if(resourceId > 0) {
            logoFound = true;
        }

        if (!logoFound)
        {
            resourceId = AppUtils.getResourceId(R.drawable.class, "id_" + AppSession.instance.fallbackBrandId + "_powered");
            if(resourceId > 0) {
                logoFound = true;
            }
        }

        if (logoFound)
        {
            // poweredByImage may be absent from the current layout, so both branches null-check
            // it. When neither brand has an image, the view is made invisible but keeps its space.
            if(poweredByImage != null) {
                poweredByImage.setVisibility(View.VISIBLE);
                poweredByImage.setImageDrawable(this.getBaseContext().getResources().getDrawable(resourceId));
            }
        } else {
            if(poweredByImage != null) {
                poweredByImage.setVisibility(View.INVISIBLE);
            }
        }

        // Continue and logout are tinted with 0, and the camera button with a fixed red.
        AppUtils.applyTint((RelativeLayout) findViewById(R.id.continueButton), 0);
        AppUtils.applyTint((RelativeLayout) findViewById(R.id.redButton), Color.parseColor("#e02d17"));
        AppUtils.applyTint((RelativeLayout) findViewById(R.id.logoutButton), 0);
    }

    @Override
    @TargetApi(23)
    public final void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults){
        // Request code 0 is the one the camera button uses; any other code is ignored here.
        if(requestCode == 0) {
            // Both of the first two results must be granted, matching the rationale checks below
            // on requiredPermissions[0] and [1].
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Analytics.logButton("menu_camera_b");
                HomeActivity.viewerMode = true;
                this.startActivity(new Intent(this, ActivityCamera.class).putExtra("type", 1));
            } else {
                // shouldShowRequestPermissionRationale is false when the user has chosen not to be
                // asked again, and in that case the message with a PermissionRationaleDialog
                // action is shown. If both permissions would still show a rationale, nothing
                // happens and the next tap asks again.
                if (!this.shouldShowRequestPermissionRationale(ActivityCamera.requiredPermissions[0]) || !this.shouldShowRequestPermissionRationale(ActivityCamera.requiredPermissions[1])){
                    PermissionRationaleDialog rationaleDialog = new PermissionRationaleDialog(this);
                    String title = AppUtils.getLocalizedString(this, R.string.activity_select_permissions_required_title);
                    String text = AppUtils.getLocalizedString(this, R.string.activity_select_permissions_required_text);
                    this.showMessageWithAction(title, text, 15, rationaleDialog);
                }
            }
        }
    }

    /**
     * Opens the user selection screen for the viewer flow and sets viewerMode as the camera paths
     * do. The View-taking signature fits a layout onClick handler.
     */
    public void launchDeviceList(View view) {
        Analytics.logButton("menu_viewer_b");
        HomeActivity.viewerMode = true;
        startActivity(new Intent(this, ActivitySelectUser.class));
    }

    /**
     * Also called from onCreate with null for a logged-out session. logOut itself does not finish
     * this activity; onCreate does that after the call.
     */
    public void logOut(View v) {
        Analytics.logButton("menu_log_out_b");
        AppUtils.clearSession(this.getApplicationContext());
        this.startActivity(new Intent(this, ActivityWelcomeScreen.class));
    }

    @Override
    public final void onResume() {
        super.onResume();

        // optionList is null when onCreate returned before building the layout.
        if(this.optionList != null) {
            int index = 0;
            while(true) {
                if(index >= this.optionList.getCount()) {
                    break;
                }

                // getChildAt covers only the row views currently attached to the ListView, so
                // indexes past them return null and are skipped.
                if(this.optionList.getChildAt(index) != null) {
                    this.optionList.getChildAt(index).setBackgroundColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey_background));
                }

                ++index;
            }
        }

        // An expired session clears and leaves, without the refresh below.
        if(AppSession.instance.sessionExpired) {
            AppUtils.clearSession(this.getApplicationContext());
            this.startActivity(new Intent(this, ActivityWelcomeScreen.class));
            this.finish();
            return;
        }

        // Each resume that passes the expiry check starts its own thread for AppSession.refresh.
        new RefreshThread().start();
    }
}
