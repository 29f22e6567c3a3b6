package com.pelvilor.manythingviewer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import base.RefreshListTask;
import base.ShowEmptyListTask;
import base.StartScanTask;
import cameras.CameraAdapter;
import cameras.CameraScanListener;
import cameras.CameraScanner;
import cameras.CloudAdapter;
import db.HeaderBar;
import eb.AppUtils;
import k9.HomeActivity;

/**
 * This class handles the Activity that allows a user to change the password on a 3rd party camera
 */
public class ActivityIPCameraChangePassword extends HomeActivity implements CameraScanListener {

    // ------------------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------------------

    /**
     * The number of milliseconds after the first camera is found before scanning for cameras is stopped
     */
    private static final int RESPONSE_TIMEOUT = 25000;

    /**
     * The name of the class - used for the name of the {@link HandlerThread} that uses the Handler
     */
    public final String threadName = ActivityIPCameraChangePassword.class.getSimpleName();

    // ------------------------------------------------------------------------------------------------
    // Local Variables
    // ------------------------------------------------------------------------------------------------
    /**
     * The {@link ListView} used to display the list of cameras
     */
    public ListView cameraListView;

    /**
     * An ArrayList containing all the cameras that the camera scanner discovers on the network
     */
    public ArrayList<CloudAdapter> foundCameras;

    /**
     * An ArrayList containing the cameras shown by the list adapter
     */
    public ArrayList<CloudAdapter> adapterCameras;

    /**
     * The CameraScanner used to scan the local network for cameras
     */
    public CameraScanner cameraScanner;

    /**
     * The {@link HandlerThread} that holds a the {@link #handler}, which is used to post the
     * {@link #cameraScanner} into a new thread so that it doesn't block the processing of the UI thread
     */
    public HandlerThread handlerThread;

    /**
     * The {@link Handler} used to post to the {@link #cameraScanner}
     */
    public Handler handler;

    /**
     * An adapter that holds the data used by a single item when being displayed in a {@link android.widget.ListView}
     */
    public CameraAdapter cameraAdapter;

    /**
     * Whether we've registered {@link #connectivityReceiver}
     */
    public boolean receiverRegistered = false;

    /**
     * Whether the Handler has been setup to stop the camera scanner after a timeout
     */
    public boolean scanScheduled = false;

    /**
     * Set by the header button to the same list object as foundCameras, including unselected
     * cameras, so the next screen sees every camera with its selected flag. Being static, it
     * outlives this activity.
     */
    public static ArrayList<CloudAdapter> sharedCameras;

    /**
     * A class that extends {@link BroadcastReceiver} to enable the activity to listen for changes in
     * connectivity and finish when there is no wifi connection
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Runs on each connectivity change. The activity stays open only while the active network
        // is a connected wifi network; no active network, a disconnected one, or mobile data all
        // finish it.
        @Override
        public final void onReceive(Context context, Intent intent) {

            boolean noConnectivity = true;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {

                int networkType = networkInfo.getType();

                if (networkType == ConnectivityManager.TYPE_WIFI) {

                    // We have connectivity via wifi
                    noConnectivity = false;
                }
            }

            if (noConnectivity) {

                // There are no wifi connections, so finish the activity
                ActivityIPCameraChangePassword.this.finish();
            }
        }
    };

    /**
     * Called when the activity is first started.
     *
     * @param savedInstanceState Bundle that contains the data supplied in onSaveInstanceState(Bundle),
     *                           otherwise null
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Call the Activity base class
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ipcamera_change_password);

        // Set up the header bar
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        HeaderBar headerHelper = new HeaderBar(header, this);

        // Show the title
        headerHelper.setTitleVisibility(View.VISIBLE);
        headerHelper.titleView.setText(AppUtils.getLocalizedString(this, R.string.select_cameras));

        // Set up the listener that will handle the right button of the header
        headerHelper.actionListener = selectionListener;
        TextView rightText = headerHelper.rightButton;
        if (rightText != null) {
            rightText.setText(AppUtils.getLocalizedString(this, R.string.next));
        }

        // Set up the list of cameras
        cameraListView = (ListView) findViewById(R.id.thirdPartyDeviceList);
        foundCameras = new ArrayList<>();
        adapterCameras = new ArrayList<>();
        // The adapter is bound to adapterCameras, while foundCameras holds every discovered camera
        // separately.
        cameraAdapter = new CameraAdapter(this, adapterCameras);
        // List item type used for third party cameras
        cameraAdapter.type = 1;
        cameraListView.setAdapter(cameraAdapter);
        cameraListView.setOnItemClickListener(itemClickListener);

        // Setup a new cameraScanner to scan for cameras
        cameraScanner = new CameraScanner(this, this);

        // The thread must be started before its looper is taken for the Handler. Scanning then
        // runs here instead of on the UI thread.
        this.handlerThread = new HandlerThread(threadName);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

        // Setup a receiver so that we know when changes to the wifi network occur
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }

        cameraListView.setVisibility(View.VISIBLE);
        showAlert(3, "", "");
        // Posted last, after the list, adapter and handler exist, because onCameraFound uses all
        // of them.
        handler.post(new StartScanTask(this));
    }

    /**
     * This method gets called when everything about the activity is finished and the activity is
     * being destroyed
     */
    @Override
    public final void onDestroy() {

        // Call the parent to finish the activity
        super.onDestroy();

        if (handler != null) {

            // Cleanup is posted rather than run directly, so it runs after any scan task already
            // queued on the handler thread.
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Setting scanScheduled first stops onCameraFound from posting a delayed stop
                    // to the handler, which is set to null below.
                    scanScheduled = true;
                    cameraScanner.stopScan();
                    handlerThread.interrupt();
                    handlerThread = null;
                    handler.removeCallbacksAndMessages(null);
                    handler.getLooper().quit();
                    handler = null;
                }
            });
        }

        if (receiverRegistered) {

            // Destroy the receiver that listened out for changes to the wifi network
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * The onResume method - called when the activity comes back into view after having been hidden
     * by another activity
     */
    @Override
    public final void onResume() {

        super.onResume();

        runOnUiThread(new RefreshListTask(this));
    }

    /**
     * Called when a {@link CloudAdapter} is found using the supplied {@link CameraScanner}
     *
     * @param camera supplies the discovered {@link CloudAdapter} object
     */
    @Override
    public final void onCameraFound(CloudAdapter camera) {

        // Cameras can be reported off the UI thread while the header button counts selections, so
        // both lock foundCameras. A camera already in the list, by CloudAdapter equality, is not
        // added twice.
        synchronized (foundCameras) {

            if (!foundCameras.contains(camera)) {

                foundCameras.add(camera);
            }
        }

        runOnUiThread(new RefreshListTask(ActivityIPCameraChangePassword.this));

        if (cameraAdapter.getCount() > 0) {

            hideAlert();
        }

        // The stop timer is armed only once, on the first camera found. The scan then stops
        // RESPONSE_TIMEOUT (25000 ms) later, however many more cameras arrive. If no camera is
        // ever found, nothing here stops the scan.
        if (!scanScheduled) {

            scanScheduled = true;

            handler.postDelayed(new Runnable() {

                @Override
                public final void run() {

                    cameraScanner.stopScan();
                }
            }, RESPONSE_TIMEOUT);
        }
    }

    @Override
    public final void onCameraSelected(CloudAdapter camera) {

    }

    @Override
    public final void onCameraRemoved(CloudAdapter camera) {
        // Do nothing
    }

    @Override
    public final void onWifiChanged(WifiManager wifiManager) {
        // Do nothing
    }

    @Override
    public final void onError(String message) {
        // Do nothing
    }

    @Override
    public final void onScanStarted() {
        // Do nothing
    }

    @Override
    public final void onRefresh() {
        // Do nothing
    }

    /**
     * Shows the empty list state on the UI thread
     */
    @Override
    public final void onScanComplete() {

        runOnUiThread(new ShowEmptyListTask(this));
    }

    @Override
    public final void onReset() {
        // Do nothing
    }

    @Override
    public final void onCloseRequested() {

        this.finish();
    }

    /**
     * The OnItemClickListener used to select the cameras the user wishes to change the password on
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        /**
         * Called when an item is selected from the cameraListView
         *
         * @param parent supplies the {@link ListView} that this item is part of
         * @param view supplies the item that got clicked
         * @param position supplies the index of the item on the cameraListView that got clicked
         * @param id supplies the ID of the view that got clicked
         */
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            runOnUiThread(new RefreshListTask(ActivityIPCameraChangePassword.this));
        }
    };

    /**
     * Listener used to perform header actions
     */
    public final HeaderBar.HeaderActionListener selectionListener = new HeaderBar.HeaderActionListener() {

        /**
         * Listens out for when the right button on the header bar has been pressed
         */
        @Override
        public final void onAction() {

            int selectionCount = 0;

            // Counting and publishing hold the same lock as onCameraFound, so the list cannot
            // change while it is walked or handed on.
            synchronized (foundCameras) {

                for (int i = 0; i < foundCameras.size(); i++) {

                    if (foundCameras.get(i).selected) {

                        selectionCount++;
                    }
                }

                if (selectionCount > 0) {

                    sharedCameras = foundCameras;
                    openActivity(new Intent(ActivityIPCameraChangePassword.this, ActivityResetPassword.class)
                            .putExtra("ResetModeKey", 1), false);
                } else {  // If no cameras were selected then display an error alert

                    // With no camera selected, the user stays on this screen and sees this alert.
                    showAlert(10, "", AppUtils.getLocalizedString(ActivityIPCameraChangePassword.this, R.string.select_cameras));
                }
            }
        }
    };
}
