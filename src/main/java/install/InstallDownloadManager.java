/*
 * Holder that keeps the system DownloadManager in one final field for the install code.
 */
package install;

import android.app.DownloadManager;

/** The system download manager the install steps use for device files. */
public class InstallDownloadManager {
    public final DownloadManager downloadManager;

    public InstallDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }
}
