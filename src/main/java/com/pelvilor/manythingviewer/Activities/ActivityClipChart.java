/*
 * Collects the title of every clip marked shared == 1 across the session's devices, in order of
 * device and then clip. When there are none, the list shows the noClipsText view. Opening the
 * screen logs an analytics view event.
 */
package com.pelvilor.manythingviewer.Activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import a5.Analytics;
import db.HeaderBar;
import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import ka.ClipInfo;

/** Clip chart: the public clips of the account's cameras, by title. */
public class ActivityClipChart extends HomeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_chart);
        Analytics.logView("clip_chart_v");
        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.titleView.setText(R.string.clip_chart);
        ArrayList<String> titles = new ArrayList<>();
        for (CameraSettings device : AppSession.instance.devices)
            if (device.clips != null) for (ClipInfo clip : device.clips) if (clip.shared == 1) titles.add(clip.title);
        ListView list = findViewById(R.id.clipList);
        list.setEmptyView(findViewById(R.id.noClipsText));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the closing transition slides the previous screen in
        // from the left.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
