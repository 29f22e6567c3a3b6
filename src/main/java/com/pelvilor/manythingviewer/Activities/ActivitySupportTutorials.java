/*
 * Shows the support screen: a header with a back button, the installer's logo, email and
 * telephone, and a list of tutorial titles whose clicks go to ItemClickListener. The title list is
 * filled from localized strings when the object is made. For CloudAccount holders onCreate trims
 * two guides from it, then hands it to StringListAdapter as an array. onResume tints any row views
 * orange, and two public methods taking a View either log out to the welcome screen or open the
 * user-selection screen.
 */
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
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.ArrayList;
import java.util.Arrays;

import k9.ItemClickListener;
import k9.HomeActivity;

import ja.StringListAdapter;
import eb.AppUtils;
import db.HeaderBar;
import a5.Analytics;
import common.AccountHolder;
import accounts.CloudAccount;
import ka.AppSession;
import ka.ImageLoaders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ActivitySupportTutorials extends HomeActivity {

	// Global UI variables
	public HeaderBar headerBar;
	public ListView tutorialList;
	public Typeface mediumTypeface;

	//Array of tutorial options.
	public final ArrayList<String> tutorialTitles = new ArrayList<String>(Arrays.asList(
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.tutorial_videos),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_recording_explained),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.direct_to_cloud_guide),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_and_recorder_guide),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.faq),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.contact_us),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.terms),
			AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.privacy_policy)));

	// onBackPressed
	@Override
	public final void onBackPressed() {
		// The base class handles the back press first; the analytics event is logged after that
		// call returns, on every back press.
		super.onBackPressed();
		Analytics.logButton("support_back_b");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// The check is read before super.onCreate, but super.onCreate still runs in every case;
		// when it is true the method stops before any layout is set, so tutorialList stays null,
		// which onResume's null check covers.
		boolean preventCreation = preventCreation();
		super.onCreate(savedInstanceState);
		if (preventCreation) return;

		// Set the last-visited screen
		AppSession.instance.editor.putInt("lastScreen", 0);
		// Writes through the editor shared on AppSession; commit saves the value synchronously
		// before the screen is built.
		AppSession.instance.editor.commit();

		// Load the font
		mediumTypeface = AppUtils.getTypeface(1);
		
		setContentView(R.layout.activity_support_tutorials);
		
		Analytics.logView("support_v");

		tutorialList = (ListView)findViewById(R.id.tutorialList);

		// Set up the header bar
		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.header);
		headerBar = new HeaderBar(headerLayout, this);
		headerBar.setBackVisibility(View.VISIBLE);
		headerBar.titleView.setText(R.string.support);

		boolean installerAccount = false;
		// instanceof is false for a null account, so with no account the full list of eight titles
		// is kept.
		if(AccountHolder.get() instanceof CloudAccount) installerAccount = true;

		// remove the direct cloud tutorials for this account type
		if (installerAccount) {
			// List.remove(Object) drops only the first entry equal to this text, so the match
			// relies on getLocalizedString returning the same string as when the field was filled;
			// if nothing matches, the list is left unchanged.
			tutorialTitles.remove(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.direct_to_cloud_guide));
			tutorialTitles.remove(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_and_recorder_guide));
		}

		// The array is sized exactly to the list, so toArray fills it in place and keeps the
		// list's order.
		String[] tutorialArray = new String[ tutorialTitles.size() ];
		tutorialTitles.toArray( tutorialArray );

		StringListAdapter adapter = new StringListAdapter(this, tutorialArray);
		tutorialList.setAdapter(adapter);
		tutorialList.setOnItemClickListener(new ItemClickListener(this));

		//Apply list theme
		RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
		background.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));
		
		//Set final views
		ImageView installerLogo = (ImageView) findViewById(R.id.installerLogo);
		// The logo loads with no delay and is cached in memory and on disk, so later visits can
		// show it without fetching it again.
		DisplayImageOptions.Builder logoOptions = new DisplayImageOptions.Builder();
		logoOptions.delayBeforeLoading(0);
		logoOptions.cacheInMemory(true);
		logoOptions.cacheOnDisk(true);
		ImageLoaders.getInstance().displayImage(
				AppSession.instance.installerLogoUrl,
				installerLogo, logoOptions.build());
		installerLogo.setVisibility(View.VISIBLE);
		
		TextView installerEmail = (TextView) findViewById(R.id.installerEmail);
		installerEmail.setText(getString(R.string.e_)+AppSession.instance.installerEmail);
		installerEmail.setTypeface(mediumTypeface);
		installerEmail.setVisibility(View.VISIBLE);
		
		TextView installerTelephone = (TextView) findViewById(R.id.installerTelephone);
		installerTelephone.setText(getString(R.string.t_)+AppSession.instance.installerTelephone);
		installerTelephone.setTypeface(mediumTypeface);
		installerTelephone.setVisibility(View.VISIBLE);
		
		ImageView cat = (ImageView) findViewById(R.id.cat);
		cat.setVisibility(View.GONE);
		// The list is still filled and bound above but hidden here, as is the cat image, so the
		// installer's logo and contact details stand in its place.
		tutorialList.setVisibility(View.GONE);
	}

	//onResume
	@Override
	public final void onResume() {
		// getChildAt returns only row views that are currently laid out and gives null for the
		// rest, hence the per-row null check; the list itself is null if onCreate returned early.
		super.onResume();
		//Set row backgrounds to orange
		if ( this.tutorialList != null )
			for (int j = 0; j < tutorialList.getCount(); ++j)
				if (tutorialList.getChildAt(j) != null)
					tutorialList.getChildAt(j).setBackgroundColor(
							PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_orange));
	}
	
	//Log out and go to Login screen
	public void logOut(View v) {
		// The session is cleared before the welcome screen starts; this activity is not finished
		// here.
		AppUtils.clearSession(this);
		startActivity(new Intent(this, ActivityWelcomeScreen.class));
	}

	//Goto SelectUserType Activity
	public void devicelist(View v) {
		startActivity(new Intent(this, ActivitySelectUser.class));
	};
}
