/*
 * Loads the current device's still into the given view through the shared image loader.
 */
package ui;

import android.widget.ImageView;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import k9.HomeActivity;
import ka.ImageLoaders;

/**
 * Shows the camera's newest still (its stillsUrl).
 */
public class SnapshotRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;
    public final ImageView view;

    public SnapshotRunnable(ActivityCoverFlowStream activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        String url = HomeActivity.currentDevice.stillsUrl;
        // A null or empty URL leaves whatever picture the view already shows.
        if (url != null && !url.isEmpty()) ImageLoaders.getInstance().displayImage(url, view);
    }
}
