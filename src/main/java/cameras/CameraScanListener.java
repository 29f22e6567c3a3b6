/*
 * Callbacks a scan reports to its owner; CameraScanner calls onScanStarted, onCameraFound for each
 * camera and onScanComplete from the thread that runs startScan.
 */
package cameras;

import android.net.wifi.WifiManager;

/**
 * Callbacks of a {@link CameraScanner}.
 */
public interface CameraScanListener
{
    void onCameraFound(CloudAdapter camera);

    void onCameraSelected(CloudAdapter camera);

    void onCameraRemoved(CloudAdapter camera);

    void onWifiChanged(WifiManager wifiManager);

    void onError(String message);

    void onScanStarted();

    void onRefresh();

    void onScanComplete();

    void onReset();

    void onCloseRequested();
}
