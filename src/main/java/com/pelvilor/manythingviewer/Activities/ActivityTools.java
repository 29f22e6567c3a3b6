/*
 * Shows the tools menu as a list of MenuItem entries, each pairing a label with a Runnable, and
 * passes them to MenuAdapter. Both items are built in the constructor. onCreate always adds the
 * speed test and adds the subscriber entry only for installer accounts. The speed test sets
 * ActivitySiteSurvey.cameFromTools before opening the survey, which changes that screen's button
 * wording and sends its continue and skip actions back here. onResume repaints any laid-out rows
 * grey.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.ArrayList;

import k9.HomeActivity;

import ja.MenuAdapter;
import ja.MenuAdapter.MenuItem;
import db.HeaderBar;
import eb.AppUtils;
import a5.Analytics;
import ka.AppSession;

public class ActivityTools extends HomeActivity {

	public ListView optionList;

	// Menu items
	public final MenuItem speedTestItem;
	public final MenuItem subscriberItem;

	/**
	 * Runs before the activity is attached to its context, so labels come from the application
	 * context; the runnables capture ActivityTools.this and start activities only when a menu row
	 * runs them later.
	 */
	public ActivityTools() {

		Context c = PelvilorApplication.getContext();

		String ipItemLabel = AppUtils.getLocalizedString(c, R.string.install_ip_cameras);
		String dvrItemLabel = AppUtils.getLocalizedString(c, R.string.install_dvr_nvr);
		String speedTestLabel = AppUtils.getLocalizedString(c, R.string.speed_test);

		// Launch the speed test
		Runnable launchSpeedTest = new Runnable() {
			public void run() {

				Analytics.logButton("tools_speed_test");
				
				// Load the site survey screen
				ActivitySiteSurvey.cameFromTools = true;
				// The static flag is set just before the survey starts; the survey's continue and
				// skip buttons read it, clear it and reopen this screen.
				ActivityTools.this.startActivity(new Intent(ActivityTools.this, ActivitySiteSurvey.class));
			}
		};
		this.speedTestItem = new MenuItem( launchSpeedTest, speedTestLabel );

		String subscriberLabel = AppUtils.getLocalizedString(c, R.string.add_subscriber);

        // Allow installers to add subscribers
		Runnable launchSubscriberAuthorisation = new Runnable() {
			public void run() {
				//Launch subscriber authorization
				startActivity(new Intent(ActivityTools.this, ActivityWebScreens.class).putExtra("type", 35));
			}
		};
		this.subscriberItem = new MenuItem( launchSubscriberAuthorisation, subscriberLabel );

	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		Analytics.logButton("menu_back_b");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		boolean preventCreation = preventCreation();
		super.onCreate(savedInstanceState);
		if (preventCreation) return;

		setContentView(R.layout.activity_sub_menu);

		// Get the header bar
		RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.header);
		HeaderBar headerBar = new HeaderBar(headerContainer, this);
		headerBar.setBackVisibility(View.VISIBLE);
		headerBar.setTitle(getString(R.string.tools));

		// Add the list items
		this.optionList = (ListView) findViewById(R.id.optionList);
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(this.speedTestItem);

		// Check if the user is an installer account that can add subscribers
        AppSession session = AppSession.instance;
        // Both conditions must hold: userType must be "i" and the stored flag must be true, and a
        // missing preference counts as false, so the Boolean is never null when unboxed below.
        Boolean isInstaller = "i".equals(session.userType) ? session.prefs.getBoolean("ACCOUNT_IS_INSTALLER", false) : false;
        if (isInstaller)
        {
            items.add(this.subscriberItem);
        }

		// The order in items is the order of the menu rows: speed test first, then the subscriber
		// entry when present.
		MenuAdapter adapter = new MenuAdapter(this, items);
		this.optionList.setAdapter(adapter);

		RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
		background.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));
		this.optionList.setDivider(new ColorDrawable(getResources().getColor(R.color.pelvilor_dark_grey)));
		this.optionList.setDividerHeight(1);

		// Add header and footer to avoid grey background on listview
		RelativeLayout emptyLayout = new RelativeLayout( new ContextThemeWrapper(PelvilorApplication.getContext(), R.style.Line));
		// The empty header and footer each add one to the list's count, so the loop bound in
		// onResume includes them.
		this.optionList.addHeaderView( emptyLayout );
		this.optionList.addFooterView( new RelativeLayout( new ContextThemeWrapper(PelvilorApplication.getContext(), R.style.Line)) );
		this.optionList.setVerticalScrollBarEnabled(false);
	}

	//onResume
	@Override
	public final void onResume() {
		// On a first resume the rows may not be laid out yet, so getChildAt can return null and
		// those rows are skipped; optionList is null if onCreate returned early.
		super.onResume();
		//Set row backgrounds to grey
		if ( this.optionList != null )
			for (int j = 0; j < this.optionList.getCount(); ++j)
				if (this.optionList.getChildAt(j) != null)
					this.optionList.getChildAt(j).setBackgroundColor(
							PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey_background));
	}
}
