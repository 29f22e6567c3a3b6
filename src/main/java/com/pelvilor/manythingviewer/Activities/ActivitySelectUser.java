/*
 * Builds a header and one menu row per session user; every row opens the camera list.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import db.HeaderBar;
import ja.MenuAdapter;
import ja.MenuAdapter.MenuItem;
import k9.HomeActivity;
import ka.AppSession;

/**
 * The account's users; a tap opens the camera list. With a single user of the account itself it
 * goes straight on to the camera list.
 */
public class ActivitySelectUser extends HomeActivity {
    public ListView optionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asked before super.onCreate, yet super still runs as an activity requires; when creation
        // is prevented, only the screen setup is skipped.
        boolean prevent = preventCreation();
        super.onCreate(savedInstanceState);
        if (prevent) return;

        AppSession session = AppSession.instance;
        // Example: one user and an empty parentAccount go straight to the camera list, while two
        // users, or any parentAccount, show the list.
        if (session.users.size() < 2 && session.parentAccount.length() == 0) {
            startActivity(new Intent(this, ActivityDeviceList.class));
            // Finishing removes this screen, so Back from the camera list skips it.
            finish();
            return;
        }
        setContentView(R.layout.activity_sub_menu);
        HeaderBar headerBar = new HeaderBar(findViewById(R.id.header), this);
        headerBar.setBackVisibility(View.VISIBLE);
        headerBar.setTitle(getString(R.string.select_user));

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        for (AppSession.User user : session.users) {
            items.add(new MenuItem(() -> startActivity(new Intent(this, ActivityDeviceList.class)), user.name));
        }
        optionList = (ListView) findViewById(R.id.optionList);
        optionList.setAdapter(new MenuAdapter(this, items));
    }
}
