/*
 * Screen-side interface the install presenter calls to switch steps, show results and leave the
 * flow; it also hands back its presenter.
 */
package install;

import devicequeue.DeviceQueue;

/** The install screen as the presenter drives it: one method per step. */
public interface InstallNavigator {
    void showFailure();
    void showSearch();
    void showEnterCloudIdStep(boolean showPrevious);
    void showPairing();
    void showComplete();
    void showEnterWifi();
    void showEnterCloudId();
    void setShowPrevious(boolean showPreviousStep);
    void showConnect();
    /**
     * Receives the queue after pairing has filled it with the new device names.
     */
    void showDeviceQueue(DeviceQueue queue);
    void showWifiResult(int count);
    void closeInstall();
    void openDeviceList();
    boolean canShowPrevious();
    InstallContract getPresenter();
}
