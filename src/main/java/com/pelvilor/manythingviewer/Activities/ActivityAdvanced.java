/*
 * Builds a header with a back button and a two-item menu list; each MenuItem pairs an action with
 * its label.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import db.HeaderBar;
import eb.AppUtils;
import ja.MenuAdapter;
import ja.MenuAdapter.MenuItem;
import k9.HomeActivity;

/**
 * The advanced items that the main menu shows only when AppConfig.showAdvancedItems is set:
 * install / uninstall and tools.
 */
public class ActivityAdvanced extends HomeActivity {
    public ListView optionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // preventCreation is asked before super.onCreate, and super still runs when creation is
        // prevented because an activity has to call it; only the screen setup is skipped.
        boolean prevent = preventCreation();
        super.onCreate(savedInstanceState);
        if (prevent) return;

        setContentView(R.layout.activity_sub_menu);
        HeaderBar headerBar = new HeaderBar(findViewById(R.id.header), this);
        headerBar.setBackVisibility(View.VISIBLE);
        headerBar.setTitle(getString(R.string.advanced));

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        // Opens the web screens activity with type 50; the label joins the localized install and
        // uninstall strings with " / ".
        items.add(new MenuItem(() -> startActivity(new Intent(this, ActivityWebScreens.class).putExtra("type", 50)),
                AppUtils.getLocalizedString(this, R.string.install) + " / " + AppUtils.getLocalizedString(this, R.string.na_uninstall)));
        items.add(new MenuItem(() -> startActivity(new Intent(this, ActivityTools.class)), getString(R.string.tools)));
        optionList = (ListView) findViewById(R.id.optionList);
        optionList.setAdapter(new MenuAdapter(this, items));
    }
}
