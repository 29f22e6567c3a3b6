/*
 * Shows the session's devices as a list of names. A tap makes the tapped device the current one
 * and opens the cover-flow stream screen. The names are copied from AppSession.instance.devices in
 * onCreate, and the tapped position is later used as an index into that same live list.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.manythingviewer.Activities.InstallerManager.RecyclerItemTouchListener;
import com.pelvilor.manythingviewer.R;

import adapters.DeviceNameAdapter;
import k9.HomeActivity;
import ka.AppSession;
import db.HeaderBar;
import eb.AppUtils;

public class ActivitySelectDevice extends HomeActivity {
    public RecyclerView recyclerView;
    public String[] deviceNames;

    public ActivitySelectDevice() {
        super();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        AppUtils.clearBackStack(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subscriber);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) this.findViewById(R.id.header), this);
        headerBar.setBackVisibility(View.VISIBLE);
        headerBar.titleView.setText(this.getString(R.string.select_device));
        this.recyclerView = (RecyclerView) this.findViewById(R.id.subscribersRecyclerView);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // The names array has one slot per device, in list order, so adapter position i is device
        // i only while the devices list stays unchanged after this point. An empty list gives an
        // empty array and no rows.
        int deviceCount = AppSession.instance.devices.size();
        this.deviceNames = new String[deviceCount];
        for(int i = 0; i < deviceCount; ++i) {
            this.deviceNames[i] = AppSession.instance.devices.get(i).name;
        }
        DeviceNameAdapter adapter = new DeviceNameAdapter(this.deviceNames);
        this.recyclerView.setAdapter(adapter);
        // Only item clicks do anything; press, release and long press are left empty.
        this.recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this.getBaseContext(), this.recyclerView, new RecyclerItemTouchListener.RecyclerItemCallbacks() {
            @Override
            public void onPress(View view) {
            }

            @Override
            public void onRelease(View view) {
            }

            @Override
            public void onItemClick(View view, int position) {
                // The selection is stored in the static HomeActivity.currentDevice rather than
                // passed as an intent extra.
                HomeActivity.currentDevice = AppSession.instance.devices.get(position);
                ActivitySelectDevice.this.startActivity(new Intent(ActivitySelectDevice.this, ActivityCoverFlowStream.class));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        this.setupViews();
    }
}
