/*
 * Receives the cameras found behind the adapter, either as a batch or one at a time.
 */
package s9;

import java.util.List;

import cameras.CloudAdapter;

/** Hears of the cameras found behind the cloud adapter (any thread). */
public interface ScanCallbacks {
    void onCamerasFound(List<CloudAdapter> cameras);

    void onCameraFound(CloudAdapter camera);
}
