/*
 * Navigation contract between the wizard steps and their activity. Each step's buttons call one of
 * these methods to change step, and the shared camera map and selection live behind it.
 */
package s9;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import cameras.CloudAdapter;
import db.HeaderBar;

/** The activity hosting the cloud adapter wizard: its steps call these to move on. */
public interface InstallWizardHost {
    HeaderBar getHeaderBar();

    void setCurrentFragment(Fragment fragment);

    /** The cameras found so far, by hostname + channel. */
    HashMap getAdaptersByKey();

    void checkWifiConnected();

    /**
     * Raw lists; the wizard steps pass lists of CloudAdapter here.
     */
    void setSelectedCameras(ArrayList selectedCloudAdapters);

    void confirmSelectedCameras(ArrayList selectedCloudAdapters);

    void showIntroStep();

    void showCloudLogin();

    void showDiscoveryProgress();

    void showNetworkSetup();

    void showDnsStep();

    void showDnsStepAgain();

    void showAdapterDetail(CloudAdapter cameraAdapter);

    void showCameraSelectStep();

    void showCameraSelectRetry();

    void showAccessoryStep();

    void showAddIpStep();

    void showStatusStep();

    void showSummaryStep();

    void showVideoTutorialMouse();

    void showVideoTutorialNoMouse();

    void startCameraDiscovery();

    void retryCameraDiscovery();

    void restartCameraDiscovery();
}
