/*
 * Fills the account screen from AppSession.instance in one pass during onCreate: user name,
 * licences, camera count, plan length, installer logo and contacts, then the plan summary line.
 * The summary joins a camera phrase from getAccountSummary with a plan-length phrase from
 * buildPlanDurationText. updatePlanSummary must run after the views and typefaces are set, because
 * it styles a date row built in code and fills monthFormat and yearFormat. addChangeDateRow reads
 * those formats, and it adds the row to the hidden gray header, and shows the header, only when a
 * change date parses.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.license.LicenseFormatter;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import db.HeaderBar;
import eb.AppUtils;
import ka.AccountInfo;
import ka.AppSession;
import ka.ImageLoaders;
import k9.HomeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the plan summary, licences, plan length, camera count and installer contacts, all read
 * from AppSession.instance.
 */
public class ActivityAccount extends HomeActivity
{
	public TextView accountNameText;
	public TextView licencesText;
	public TextView cloudText;
	public TextView planText;
	public TextView  camerasText;
	public TextView cloudOptionsText;
	public TextView installerProviderText;
	public ImageView installerLogo;
    public TextView installerNameText;
    public TextView installerEmailText;
    public TextView installerTelephoneText;
    public Typeface headingTypeface;
    public Typeface bodyTypeface;
    public Typeface planTypeface;
    public LinearLayout grayHeader;
    public TextView changeDateText;
    /**
     * Stops changeDateText from being added to grayHeader twice, since addView fails for a view
     * that already has a parent.
     */
    public boolean changeDateAdded=false;
    /**
     * Provider name from the account, which updatePlanSummary uses to decide where the change date
     * comes from.
     */
    public String planType;

	@Override
	public final synchronized void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public final void onBackPressed()
	{
		super.onBackPressed();
	}

	public void openResetPasswordScreen(View view)
	{
		startActivity(new Intent(this, ActivityResetPassword.class));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The result is taken before super.onCreate but acted on after it, because an activity
		// must always call through to super.onCreate. When it is true, the layout is never built.
		boolean shouldRedirect = preventCreation();

		super.onCreate(savedInstanceState);

		if (shouldRedirect)
		{
			return;
		}

		setContentView(R.layout.activity_account);

        // Get typefaces for styling
        headingTypeface = AppUtils.getTypeface(2);
        bodyTypeface = AppUtils.getTypeface(1);
        planTypeface = AppUtils.getTypeface(0);

		HeaderBar header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this);
		header.setBackVisibility(View.VISIBLE);
		header.titleView.setText(R.string.my_plan);

        grayHeader = (LinearLayout)findViewById(R.id.grayHeader);
        LinearLayout grayHeaderContainer = (LinearLayout)findViewById(R.id.grayHeaderContainer);

        // Plan summary text
        planText = (TextView)findViewById(R.id.textPlan);
        planText.setTypeface(planTypeface);

		accountNameText = (TextView)findViewById(R.id.accountName);
		// The label and value are joined with a space, and a null email would show as the text
		// "null".
		accountNameText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.username_) + " " + AppSession.instance.email);
		accountNameText.setTypeface(bodyTypeface);

		licencesText = (TextView)findViewById(R.id.accountLicences);
		licencesText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.licences) + "\n" + LicenseFormatter.format(AppSession.instance.licences));
		licencesText.setTypeface(bodyTypeface);

        cloudText = (TextView)findViewById(R.id.cloudText);
        // false selects the short form, a bare hour or day count, whereas the summary line passes
        // true for the longer labels.
        cloudText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_) + " " + buildPlanDurationText(false));
        cloudText.setTypeface(bodyTypeface);

        camerasText = (TextView)findViewById(R.id.camerasText);
        camerasText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cameras_) + " " + AppSession.instance.account.cameras);
        camerasText.setTypeface(bodyTypeface);

		// Stays hidden until addChangeDateRow has a date to show; that method is the only place
		// that makes it visible again.
		grayHeader.setVisibility(View.GONE);

		// The same rows with their full labels: camerasText the cloud camera count, cloudText
		// the plan length.
		camerasText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_cameras_) + " " + AppSession.instance.account.cameras);

		cloudText.setText(AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_length_) + " " + buildPlanDurationText(false));

		AppUtils.applyTint((RelativeLayout)findViewById(R.id.resetPasswordButton), 0);


		TextView resetPasswordText = (TextView)findViewById(R.id.resetPasswordText);
        resetPasswordText.setTypeface(headingTypeface);

        cloudOptionsText = (TextView)findViewById(R.id.cloudRecordingOptionsText);
		cloudOptionsText.setText(R.string.change_plan_contact_installer);
        cloudOptionsText.setTypeface(this.bodyTypeface);

        installerProviderText = (TextView)findViewById(R.id.installerProvider);
        installerProviderText.setText(R.string.provider);
        installerProviderText.setTypeface(bodyTypeface);

		installerLogo = (ImageView)findViewById(R.id.installerLogo);
		DisplayImageOptions.Builder logoOptions = new DisplayImageOptions.Builder();
		logoOptions.showImageForEmptyUri(0);
		logoOptions.cacheInMemory(true);
		logoOptions.cacheOnDisk(true);
		// The logo is cached in memory and on disk, so reopening the screen need not fetch it
		// again.
		ImageLoaders.getInstance().displayImage(AppSession.instance.installerLogoUrl, installerLogo, logoOptions.build());

        // A null field hides its row with INVISIBLE, which keeps the row's space in the layout. An
        // empty or "null" string still shows the row, with the fallback from firstNonEmpty.
        if (AppSession.instance.installerName != null)
        {
            installerNameText = (TextView)findViewById(R.id.installerName);
            // For the name the fallback is an empty string, so the row shows blank.
            installerNameText.setText(firstNonEmpty(AppSession.instance.installerName, ""));
            installerNameText.setTypeface(bodyTypeface);
        }
        else
        {
            findViewById(R.id.installerName).setVisibility(View.INVISIBLE);
        }

        if (AppSession.instance.installerEmail != null)
        {
            installerEmailText = (TextView)findViewById(R.id.installerEmail);
            // Email and telephone fall back to the localized not-available text after their
            // prefix.
            installerEmailText.setText(getString(R.string.e_) + " " + firstNonEmpty(AppSession.instance.installerEmail, getString(R.string.activity_account_data_not_available)));
            installerEmailText.setTypeface(bodyTypeface);
        }
        else
        {
            findViewById(R.id.installerEmail).setVisibility(View.INVISIBLE);
        }

        if (AppSession.instance.installerTelephone != null)
        {
            installerTelephoneText = (TextView)findViewById(R.id.installerTelephone);
            installerTelephoneText.setText(getString(R.string.t_) + " " + firstNonEmpty(AppSession.instance.installerTelephone, getString(R.string.activity_account_data_not_available)));
            installerTelephoneText.setTypeface(bodyTypeface);
        }
        else
        {
            findViewById(R.id.installerTelephone).setVisibility(View.INVISIBLE);
        }

        // Initialise text view for the plan change date
        changeDateText = new TextView(this);

		// A failure while building the summary is printed, and the rest of the screen stays as set
		// above.
		try
		{
			updatePlanSummary();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

    /**
     * Treats null, the empty string and the literal text "null" alike as missing; for example,
     * firstNonEmpty("null", "x") returns "x".
     */
    public static String firstNonEmpty(String value, String fallback)
    {
        if (value != null && !value.isEmpty() && !value.equals("null"))
        {
            return value;
        }
        else
        {
            return fallback;
        }
    }

	public final void updatePlanSummary()
	{
        planText.setText(getAccountSummary());

        // Show the date on which the plan changes
        try {

            changeDateText.setTypeface(planTypeface);
            // The date row takes planText's layout parameters so that it sits like the plan line.
            changeDateText.setLayoutParams((planText.getLayoutParams()));
            changeDateText.setTextColor(Color.WHITE);

            double screenInches = AppSession.instance.screenInches;
            final AccountInfo accountStats = AppSession.instance.account;

            // A value of exactly 6.0 falls into the smaller style.
            if (screenInches > 6.0) {
                changeDateText.setTextSize(23);
                changeDateText.setPadding(0, 27, 0, 0);

            } else {
                changeDateText.setTextSize(17);
                changeDateText.setPadding(0, 18, 0, 0);
            }
            // All three formatters use the device's default zone, so parsing and display agree on
            // the day.
            TimeZone zone = TimeZone.getDefault();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // addChangeDateRow reads these fields, so they must be set here before it runs.
            monthFormat = new SimpleDateFormat("MMMM");
            yearFormat = new SimpleDateFormat("yyyy");
            simpleDateFormat.setTimeZone(zone);
            monthFormat.setTimeZone(zone);
            yearFormat.setTimeZone(zone);
            planType = accountStats.provider;
            long changeDateLong = accountStats.downgradeTime;
            // Only a known provider gets a change-date row.
            if ((planType == null || planType.isEmpty()) == false) {
                // For "paypal" the date comes from the changeDate text. Any other provider uses
                // downgradeTime in milliseconds, where 0 means there is no date.
                if (accountStats.provider.equals("paypal")) {
                    // Equal payment start and end values produce no date row.
                    if (accountStats.paymentStart == accountStats.paymentEnd) {

                    } else {
                        String changeDateString = accountStats.changeDate;
                        // Keeps the text before the first "T", the yyyy-MM-dd part of an ISO
                        // timestamp; text with no "T" passes through whole.
                        String[] date = changeDateString.split("T");
                        addChangeDateRow(date[0], simpleDateFormat);
                    }

                } else if (changeDateLong != 0) {
                    // Formatted to yyyy-MM-dd so that addChangeDateRow receives the same text
                    // shape on both paths.
                    Date resultDate = new Date(changeDateLong);
                    String changeDateString = simpleDateFormat.format(resultDate);
                    addChangeDateRow(changeDateString, simpleDateFormat);
                }
            }

        } catch (Exception e) {
            // Any exception, such as a null changeDate, ends the method with the plan text set and
            // no date row.
            e.toString();
        }
	}

    /**
     * Set in updatePlanSummary and null until that method first runs.
     */
    public SimpleDateFormat monthFormat, yearFormat;

    public final void addChangeDateRow(String stringDate, SimpleDateFormat simpleDateFormat) {

        Date date = null;
        try {
            // A missing value, including the literal "null", leaves the row untouched.
            if (stringDate == null || stringDate.isEmpty() || stringDate.equals("null")) {
                return;
            }
            // If parsing fails, date stays null and nothing is shown.
            date = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.getMessage();
        }
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("d");
            // The day of the month, 1 to 31, indexes DAY_SUFFIXES directly.
            int dateValue = Integer.parseInt(formatter.format(date));
            String dayNum = String.valueOf(dateValue);
            // For example, day 22 gives "nd" and day 11 gives "th", so the row reads the full
            // month name, then "22nd", then the year.
            String daySufix = DAY_SUFFIXES[dateValue];
            String formattedDate = monthFormat.format(date) + " " + dayNum + daySufix + " " + yearFormat.format(date);

            String change_text = AppUtils.getLocalizedString(this, R.string.changing_on);
            changeDateText.setText(change_text + " " + formattedDate);
            // The text is replaced on every call, but the view is added and the header shown only
            // once.
            if (changeDateAdded == false) {
                changeDateAdded = true;
                grayHeader.addView(changeDateText);
                grayHeader.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Overwritten on each getAccountSummary call with the session's camera count.
	 */
	public static int cameraCount;

	private String getAccountSummary()
	{
		String text;

		cameraCount = AppSession.instance.account.cameras;

		if (cameraCount == 1)
		{
			text = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string._1_camera_value).replace(", %s", ""); // Drop the %s placeholder
		}
		else if (cameraCount == 0)
		{
			// A count of 0 is shown as unlimited cameras.
			text = AppUtils.getLocalizedString(this, R.string.unlimited_cameras);
		}
		else
		{
			// For 3 cameras, the template's "%1$ld" becomes "3" and ", %2$s" is removed, which
			// leaves only the camera phrase.
			text = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_cameras_value).replace("%1$ld", Integer.toString(cameraCount)).replace(", %2$s", ""); // Fill in the camera count and drop the %2$s placeholder
		}

        // The camera phrase is followed by a comma and the long duration phrase.
        return text + ", " + buildPlanDurationText(true);
	}

	// Ordinal suffix for each day of the month, indexed by day number
	public static final String[] DAY_SUFFIXES = { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
	                                     "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
	                                     "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
	                                     "th", "st" };

    /**
     * Converts recordingDurationMs to whole hours and days. For example, 604,800,000 ms gives 168
     * hours and therefore 7 days. showLive picks the longer labels used in the summary line; false
     * gives the short value shown after the cloud length label.
     */
    public static String buildPlanDurationText(boolean showLive)
    {
        String planLength = "";

        AccountInfo accountStats = AppSession.instance.account;

        // Integer division truncates, so 47.9 hours counts as 47 and stays in the hours branch,
        // while 48 hours becomes 2 days.
        long durationHours = accountStats.recordingDurationMs / 1000 / 60 / 60;
        long durationDays = durationHours / 24;

        if (showLive)
        {
            // Up to 4 hours, inclusive, is shown as live streaming in both modes.
            if (durationHours <= 4)
            {
                planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.live_streaming);
            }
            else if (durationHours < 48)
            {
                planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_hours_recording).replace("%llu", Long.toString(durationHours));
            }
            else
            {
                // A trial with less than one whole day left shows the plain cloud recording label.
                // Otherwise the day count comes from the plan duration, not from the trial's
                // remaining time.
                if (accountStats.accountState.equals("trial"))
                {
                    long maxDays = AppSession.instance.account.trialRemainingMs / 1000 / 60 / 60 / 24;

                    if (maxDays <= 0)
                    {
                        planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.cloud_recording);
                    }
                    else
                    {
                        planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_days_cloud_recording).replace("%llu", Long.toString(durationDays));
                    }
                }
                else
                {
                    planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_days_cloud_recording).replace("%llu", Long.toString(durationDays));
                }
            }
        }
        else
        {
            if (durationHours <= 4)
            {
                planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.live_streaming);
            }
            else
            {
                if (durationHours < 48)
                {
                    // The short forms fill a "%d" placeholder, whereas the long forms fill "%llu".
                    planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_hours).replace("%d", Long.toString(durationHours));
                }
                else
                {
                    planLength = AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.value_days).replace("%d", Long.toString(durationDays));
                }
            }
        }

        return planLength;
    }
}
