package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.R.ViewIdResources;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.ArrayList;
import java.util.Arrays;

import k9.ItemClickListener;
import k9.AlertRuleDefaults;

import ja.StringListAdapter;
import eb.AppUtils;
import db.HeaderBar;
import a5.Analytics;
import a5.AccountHolder;
import sa.CloudAccount;
import ka.AppSession;
import ka.ImageLoaders;
import cc.DisplayImageOptions;

/**
 * Support screen showing the installer logo, email and telephone. The tutorial list is filled but
 * hidden.
 */
public class ActivitySupportTutorials extends AlertRuleDefaults {

	// Global UI variables
	public HeaderBar headerBar;
	public ListView tutorialList;
	public Typeface mediumTypeface;

	//Array of tutorial options.
	public final ArrayList<String> tutorialTitles = new ArrayList<String>(Arrays.asList(
			AppUtils.getString(PelvilorApplication.instance, R.string.tutorial_videos),
			AppUtils.getString(PelvilorApplication.instance, R.string.cloud_recording_explained),
			AppUtils.getString(PelvilorApplication.instance, R.string.direct_to_cloud_guide),
			AppUtils.getString(PelvilorApplication.instance, R.string.cloud_and_recorder_guide),
			AppUtils.getString(PelvilorApplication.instance, R.string.faq),
			AppUtils.getString(PelvilorApplication.instance, R.string.contact_us),
			AppUtils.getString(PelvilorApplication.instance, R.string.terms),
			AppUtils.getString(PelvilorApplication.instance, R.string.privacy_policy)));

	// onBackPressed
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		Analytics.trackEvent("support_back_b");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		boolean preventCreation = preventCreation();
		super.onCreate(savedInstanceState);
		if (preventCreation) return;

		// Set the last-visited screen
		AppSession.session.editor.putInt("lastScreen", 0);
		AppSession.session.editor.commit();

		// Load the font
		mediumTypeface = AppUtils.getTypeface(1);
		
		setContentView(R.layout.activity_support_tutorials);
		
		Analytics.trackScreen("support_v");

		tutorialList = (ListView)findViewById(ViewIdResources.tutorialList);

		// Set up the header bar
		RelativeLayout headerLayout = (RelativeLayout)findViewById(ViewIdResources.header);
		headerBar = new HeaderBar(headerLayout, this);
		headerBar.setBackVisibility(View.VISIBLE);
		headerBar.titleText.setText(R.string.support);

		boolean installerAccount = false;
		// Any CloudAccount counts as installerAccount here.
		if(AccountHolder.getAccount() instanceof CloudAccount) installerAccount = true;

		// remove the direct cloud tutorials for this account type
		if (installerAccount) {
			// remove(Object) drops the first entry equal to the string, matched against the same
			// resources used to build the list.
			tutorialTitles.remove(AppUtils.getString(PelvilorApplication.instance, R.string.direct_to_cloud_guide));
			tutorialTitles.remove(AppUtils.getString(PelvilorApplication.instance, R.string.cloud_and_recorder_guide));
		}

		String[] tutorialArray = new String[ tutorialTitles.size() ];
		tutorialTitles.toArray( tutorialArray );

		StringListAdapter adapter = new StringListAdapter(this, tutorialArray);
		tutorialList.setAdapter(adapter);
		tutorialList.setOnItemClickListener(new ItemClickListener(this, 0));

		//Apply list theme
		RelativeLayout background = (RelativeLayout) findViewById(ViewIdResources.background);
		background.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));
		
		//Set final views
		ImageView installerLogo = (ImageView) findViewById(ViewIdResources.installerLogo);
		DisplayImageOptions.Builder logoOptions = new DisplayImageOptions.Builder();
		logoOptions.l = 0;
		logoOptions.h = true;
		logoOptions.i = true;
		ImageLoaders.getInstance().displayImage(
				AppSession.session.installerLogoUrl,
				installerLogo, logoOptions.build());
		installerLogo.setVisibility(View.VISIBLE);
		
		TextView installerEmail = (TextView) findViewById(ViewIdResources.installerEmail);
		installerEmail.setText(getString(R.string.e_)+AppSession.session.installerEmail);
		installerEmail.setTypeface(mediumTypeface);
		installerEmail.setVisibility(View.VISIBLE);
		
		TextView installerTelephone = (TextView) findViewById(ViewIdResources.installerTelephone);
		installerTelephone.setText(getString(R.string.t_)+AppSession.session.installerTelephone);
		installerTelephone.setTypeface(mediumTypeface);
		installerTelephone.setVisibility(View.VISIBLE);
		
		ImageView cat = (ImageView) findViewById(ViewIdResources.cat);
		cat.setVisibility(View.GONE);
		// Hidden after its adapter and click listener are set, so the list exists but is not
		// shown.
		tutorialList.setVisibility(View.GONE);
	}

	//onResume
	@Override
	public final void onResume() {
		super.onResume();
		//Set row backgrounds to orange
		if ( this.tutorialList != null )
			for (int j = 0; j < tutorialList.getCount(); ++j)
				if (tutorialList.getChildAt(j) != null)
					tutorialList.getChildAt(j).setBackgroundColor(
							PelvilorApplication.instance.getResources().getColor(R.color.pelvilor_orange));
	}
	
	//Log out and go to Login screen
	public void logOut(View v) {
		AppUtils.logOut(this);
		startActivity(new Intent(this, ActivityWelcomeScreen.class));
	}

	//Goto SelectUserType Activity
	public void devicelist(View v) {
		startActivity(new Intent(this, ActivitySelectUser.class));
	};
}
