/*
 * Lists the tags of HomeActivity.currentDevice as plain text rows; that static has to be set
 * before this screen starts.
 */
package com.pelvilor.manythingviewer.Activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import db.HeaderBar;
import k9.HomeActivity;

/**
 * The tags of the selected camera.
 */
public class ActivityCameraTags extends HomeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_tags);
        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setMode(0);
        header.setTitle(getString(R.string.camera_tags));
        ArrayList<String> tags = new ArrayList<>();
        // optString gives the text form of each entry, so the list has one row per array entry.
        for (int i = 0; i < HomeActivity.currentDevice.tags.length(); i++) tags.add(HomeActivity.currentDevice.tags.optString(i));
        ((ListView) findViewById(R.id.tagList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tags));
    }
}
