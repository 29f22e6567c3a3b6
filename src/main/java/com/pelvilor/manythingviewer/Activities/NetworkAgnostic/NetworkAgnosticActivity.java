/*
 * Hosts a step-by-step device install flow, showing each step as a fragment through the base
 * class's showFragment. onCreate builds the header, an IoT client whose shadow publisher wraps an
 * AwsIotShadow, and an InstallPresenter that combines the session, client, device queue and
 * download manager, then opens the Wi-Fi step. The presenter moves between steps through the
 * InstallNavigator methods, and showPrevious records whether the current step allows going back.
 * As the MQTT status callback, the activity reconnects the presenter's client when the connection
 * is lost. finish hands off to a background task when login is required.
 */
package com.pelvilor.manythingviewer.Activities.NetworkAgnostic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ka.AppSession;

import a5.Analytics;

import awsiot.AwsIotClient;

import b2.DialogAnswerListener;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

import base.BaseInstallActivity;

import cloudid.EnterCloudIdFragment;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Classes.iot.model.AwsIotShadow;
import com.pelvilor.manythingviewer.Classes.iot.model.CaLink;
import com.pelvilor.manythingviewer.R;

import complete.CompleteFragment;

import connect.ConnectFragment;

import devicelist.DeviceQueueFragment;

import devicequeue.DeviceQueue;

import bb.MessageDialog;

import enterwifi.EnterWifiFragment;

import failure.FailureFragment;

import db.HeaderBar;

import install.InstallContract;
import install.InstallDownloadManager;
import install.InstallNavigator;
import install.InstallPresenter;

import pairing.PairingFragment;

import search.SearchFragment;

import session.SessionProvider;

import shadow.ShadowPublisher;

import steps.BaseStepFragment;

import wifiresult.WifiResultFragment;

public class NetworkAgnosticActivity extends BaseInstallActivity implements InstallNavigator, AWSIotMqttClientStatusCallback {
    public static final int      	NO_VALUE                    = 0;

    public HeaderBar              	header;
    public InstallPresenter presenter;
    /**
     * Starts true and is changed only by showEnterCloudIdStep and setShowPrevious; canShowPrevious
     * returns it.
     */
    public boolean showPrevious = true;

    @Override
    public HeaderBar getHeader() { return header; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate
        setContentView(R.layout.activity_network_agnostic);

        // prepare header
        (header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this)).setMode(0);
        // The title comes from a string resource, so it follows the device locale.
        header.titleView.setText(getString(R.string.install));

        final ShadowPublisher<AwsIotShadow>
                shadowPublisher         = new ShadowPublisher<>(new AwsIotShadow());

        final AwsIotClient iotClient
                = new AwsIotClient<>(shadowPublisher);

        // The activity is the status callback, so connection loss reaches onStatusChanged.
        iotClient.statusCallback = this;

        // prepare presenter
        presenter = new InstallPresenter(new SessionProvider(AppSession.instance),
                iotClient, new DeviceQueue(),
                new InstallDownloadManager(getDownloadManager()));

        // set first fragment
        showEnterWifi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so the presenter and the IoT client it holds are released with
        // the activity.
        presenter.destroy();
    }

    @Override
    public void setCurrentFragment(Fragment fragment) {
        if(!AppSession.instance.isSessionValid()){
        finish();
        }
        // Every fragment passed here must be a BaseStepFragment, or the cast throws
        // ClassCastException.
        currentFragment = (BaseStepFragment) fragment;
    }

    @Override
    public InstallContract getPresenter() {
        return presenter;
    }

    @Override
    public void showFailure() {
        showFragment(new FailureFragment());
    }

    @Override
    public void showSearch() {
        showFragment(new SearchFragment());
    }

    @Override
    public void showEnterCloudIdStep(boolean showPreviousStep) {
        EnterCloudIdFragment fragment = new EnterCloudIdFragment();
        // Unlike showEnterCloudId, this variant also records whether back is allowed from the
        // cloud-id step.
        showPrevious = showPreviousStep;
        showFragment(fragment);
    }

    @Override
    public void showPairing() {
        showFragment(new PairingFragment());
    }

    @Override
    public void showComplete() {
        showFragment(new CompleteFragment());
    }

    @Override
    public void showEnterWifi() {
        showFragment(new EnterWifiFragment());
    }

    @Override
    public void showEnterCloudId() {
        // Leaves showPrevious at whatever value the last step set.
        showFragment(new EnterCloudIdFragment());
    }

    @Override
    public void setShowPrevious(boolean showPreviousStep) {
        this.showPrevious = showPreviousStep;
    }

    @Override
    public void  showConnect() {
        showFragment(new ConnectFragment());
    }

    @Override
    public void showDeviceQueue(DeviceQueue queue) {
        DeviceQueueFragment fragment = new DeviceQueueFragment();
        // With a null queue the fragment keeps its default queue and device list.
        if (queue != null) {
            fragment.queue = queue;
            // The devices are copied into the fragment's list once, when the step is shown.
            fragment.devices.addAll( queue.getDevices() );
        }
        showFragment(fragment);
    }

    @Override
    public void showWifiResult(int count) {
        WifiResultFragment wifiResult = new WifiResultFragment();
        // The count is set before the fragment is shown, so it is in place by the time the step
        // appears.
        wifiResult.count = count;

        showFragment(wifiResult);
    }

    @Override
    public void closeInstall(){
        // This goes through the overridden finish, so the login-required path applies here too.
        finish();
    }

    @Override
    public void openDeviceList() {

        // When login is required, a dialog is shown and the activity stays open. Otherwise the
        // device list opens and finish runs; because loginRequired is false on that path, the
        // override falls through to super.finish.
        if(AppSession.instance.loginRequired){
            MessageDialog.newInstance(getString(R.string.log_in_required), getString(R.string.log_in_as_subscriber),
                    0, new DialogAnswerListener(12)).show(getSupportFragmentManager(), null);
        } else {
            startActivity(new Intent(this, ActivityDeviceList.class));
            finish();
        }
    }

    @Override
    public void onStatusChanged(AWSIotMqttClientStatus status, Throwable cause) {
        // Any other status is ignored, including a successful connect.
        if (status == AWSIotMqttClientStatus.ConnectionLost) {
            Analytics.logButton("iot_connection_error");

            AwsIotClient iotClient = presenter.iotClient;
            // The callback is cleared while the manager disconnects (which reports a loss of its
            // own). For a connection that was open it is set again, so a later loss on the
            // reconnected client reaches here too; a connect that never opened is retried once.
            iotClient.statusCallback = null;
            // The previous state is captured before open is cleared, because it decides whether
            // the callback is restored below.
            boolean wasOpen = iotClient.open;
            if (iotClient.open) {
                iotClient.open = false;
            }
            iotClient.mqttManager.disconnect();
            if (wasOpen) iotClient.statusCallback = this;

            // reconnect with the client's CA link
            AwsIotClient reconnectClient = presenter.iotClient;
            CaLink caLink = reconnectClient.caLink;
            // The reconnect reuses the CA link stored on the client from its earlier connect.
            reconnectClient.connect(caLink);
        }
    }

    @Override
    public boolean canShowPrevious(){
        return showPrevious;
    }

    @Override
    public void finish(){
        if (AppSession.instance.loginRequired) {
            // The activity is not closed directly here; the task receives the activity and is
            // started with execute.
            new NetworkAgnosticTasks.FinishTask(this).execute();
        }else {
            super.finish();
        }
    }


}
