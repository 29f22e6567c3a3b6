/*
 * Shows a fixed recruitment page: onCreate fills the layout, sets the header bar title, gives four
 * text views the heading typeface and an underlined "more info" link the main typeface. Tapping
 * the link opens ActivityWebScreens with a "type" extra. preventCreation is read before
 * super.onCreate, and setup stops right after super when it says so.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import eb.AppUtils;
import db.HeaderBar;
import k9.HomeActivity;

public class ActivityWorkForPelvilor extends HomeActivity {

    public HeaderBar headerBar;
    public TextView weLookingText, weSupplyText, youFindText, youGenerateText, moreInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean skipCreate = preventCreation();

        super.onCreate(savedInstanceState);

        if (skipCreate) return;

        setContentView(R.layout.activity_work_for_pelvilor);
        Typeface typefaceHeading = AppUtils.getTypeface(1);
        Typeface typefaceMain = AppUtils.getTypeface(2);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
        headerBar = new HeaderBar(headerLayout, this);
        headerBar.setMode(0);

        headerBar.titleView.setText(AppUtils.getLocalizedString(this, R.string.work_for_pelvilor));

        weLookingText = (TextView) findViewById(R.id.we_are_looking_for_people);
        weSupplyText = (TextView) findViewById(R.id.we_supply_equipment);
        youFindText = (TextView) findViewById(R.id.you_find_customers);
        youGenerateText = (TextView) findViewById(R.id.you_generate_recurring);
        moreInfoText = (TextView) findViewById(R.id.more_info);
        // The underline flag is ORed into the existing paint flags so any flags already set stay
        // on.
        moreInfoText.setPaintFlags(moreInfoText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

        weLookingText.setTypeface(typefaceHeading);
        weSupplyText.setTypeface(typefaceHeading);
        youFindText.setTypeface(typefaceHeading);
        youGenerateText.setTypeface(typefaceHeading);
        moreInfoText.setTypeface(typefaceMain);

        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The page to show is chosen only by the "type" extra; no url or title is passed.
                Intent intent = new Intent(ActivityWorkForPelvilor.this, ActivityWebScreens.class);

                intent.putExtra("type", 10);

                startActivity(intent);
            }
        });
    }
}
