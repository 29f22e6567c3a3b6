/*
 * Shows a spinner alert, then runs CameraScanner.startScan on a new thread, because it blocks on
 * network requests; this activity is the scan's listener. Each camera found is added on the UI
 * thread unless an equal one is already listed, and the adapter then redraws. When the scan
 * completes the spinner is hidden, and leaving the screen stops the scan. Only the found, complete
 * and close callbacks act here.
 */
package com.pelvilor.manythingviewer.Activities;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import cameras.CameraAdapter;
import cameras.CameraScanListener;
import cameras.CameraScanner;
import cameras.CloudAdapter;
import db.HeaderBar;
import eb.AppUtils;
import k9.HomeActivity;

/**
 * Lists the IP cameras found on the local network. The speed test continues here.
 */
public class ActivityIPCameraDiscovery extends HomeActivity implements CameraScanListener
{
    /** Set by the speed test whenever it is shown (it starts this screen with extra LAUNCH_FLAG). */
    public static boolean resumedFromSurvey;

    /**
     * Changed only inside runOnUiThread, so the adapter and the list never see a change made from
     * the scanning thread.
     */
    public final ArrayList<CloudAdapter> cameras = new ArrayList<>();
    public CameraAdapter cameraAdapter;
    public CameraScanner cameraScanner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcamera_change_password);
        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setBackVisibility(View.VISIBLE);
        header.titleView.setText(AppUtils.getLocalizedString(this, R.string.install_ip_cameras));
        // The adapter's type is left at 0, so rows are plain labels, not checkable.
        cameraAdapter = new CameraAdapter(this, cameras);
        ((ListView) findViewById(R.id.thirdPartyDeviceList)).setAdapter(cameraAdapter);
        cameraScanner = new CameraScanner(this, this);
        showAlert(3, "", "");
        new Thread(cameraScanner::startScan).start();
    }

    @Override
    public void onDestroy()
    {
        // The scan stops before the next address or camera. A request already running finishes
        // first, and onScanComplete may still arrive after this.
        cameraScanner.stopScan();
        super.onDestroy();
    }

    @Override
    public void onCameraFound(final CloudAdapter camera)
    {
        runOnUiThread(() -> {
            if (!cameras.contains(camera)) cameras.add(camera);
            cameraAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onScanComplete()
    {
        runOnUiThread(this::hideAlert);
    }

    @Override
    public void onCameraSelected(CloudAdapter camera) { }

    @Override
    public void onCameraRemoved(CloudAdapter camera) { }

    @Override
    public void onWifiChanged(WifiManager wifiManager) { }

    @Override
    public void onError(String message) { }

    @Override
    public void onScanStarted() { }

    @Override
    public void onRefresh() { }

    @Override
    public void onReset() { }

    @Override
    public void onCloseRequested()
    {
        finish();
    }
}
