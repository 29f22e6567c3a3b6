/*
 * Shows an account sub-menu with two rows. One opens the plan screen; the other opens the
 * additional users web screen when the session holds a URL for it, and otherwise shows an alert.
 * Each row is a MenuItem built in the constructor, pairing a Runnable with a label, and onCreate
 * hands the rows to a MenuAdapter. onResume repaints the visible rows with the grey background.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import a5.Analytics;
import db.HeaderBar;
import eb.AppUtils;
import ja.MenuAdapter;
import ja.MenuAdapter.MenuItem;
import k9.HomeActivity;
import ka.AppSession;

public class ActivityAccountMenu extends HomeActivity
{
    public ListView optionList;

    public final MenuItem additionalUsersOption;
    public final MenuItem myPlanOption;

    /**
     * Runs before onCreate, so the labels are resolved from the application context rather than
     * this activity. The Runnables run only later, from the list.
     */
    public ActivityAccountMenu()
    {
        myPlanOption = new MenuItem(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(new Intent(ActivityAccountMenu.this, ActivityAccount.class));
            }

        }, AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.my_plan));

        additionalUsersOption = new MenuItem(new Runnable()
        {
            @Override
            public void run()
            {
                String url = AppSession.instance.additionalUsersUrl;

                // A null or empty URL counts as unavailable.
                if (url != null && !url.isEmpty())
                {
                    startActivity(new Intent(ActivityAccountMenu.this, ActivityWebScreens.class).putExtra("type", 49));
                }
                else
                {
                    showAlert(10, getString(R.string.not_available_in_app), getString(R.string.please_login_website_feature));
                }
            }

        }, AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.additional_users));
    }

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();

        // The button is logged after super.onBackPressed has run.
        Analytics.logButton("menu_back_b");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // When preventCreation returns true, onCreate stops after super, and optionList stays
        // null.
        boolean shouldRedirect = preventCreation();

        super.onCreate(savedInstanceState);

        if (shouldRedirect)
        {
            return;
        }

        setContentView(R.layout.activity_sub_menu);

        HeaderBar header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this);
        header.setBackVisibility(View.VISIBLE);
        header.setTitle(getString(R.string.account));

        optionList = (ListView)findViewById(R.id.optionList);

        ArrayList<MenuItem> options = new ArrayList<>();
        // The order of adding is the order in which rows appear.
        options.add(myPlanOption);
        options.add(additionalUsersOption);

        MenuAdapter adapter = new MenuAdapter(this, options);
        optionList.setAdapter(adapter);

        ((RelativeLayout)findViewById(R.id.background)).setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));

        ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.pelvilor_dark_grey));
        optionList.setDivider(color);
        optionList.setDividerHeight(1);

        // Mask top and bottom
        RelativeLayout line = new RelativeLayout(new ContextThemeWrapper(PelvilorApplication.getContext(), R.style.Line));
        // The header and footer views count as list positions, so getCount is the two options plus
        // two.
        optionList.addHeaderView(line);
        optionList.addFooterView(new RelativeLayout(new ContextThemeWrapper(PelvilorApplication.getContext(), R.style.Line)));

        optionList.setVerticalScrollBarEnabled(false);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // This is null when onCreate returned early after preventCreation.
        if (optionList == null)
        {
            return;
        }

        // Reset every visible row to the default grey background
        for (int i = 0; i < optionList.getCount(); i++)
        {
            // getChildAt covers only rows currently laid out, so the other positions return null
            // and are skipped.
            if (optionList.getChildAt(i) != null)
            {
                optionList.getChildAt(i).setBackgroundColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey_background));
            }
        }
    }
}
