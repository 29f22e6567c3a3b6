/*
 * Logs the popup for analytics, hides the soft keyboard, then shows the clip screen's transparent
 * overlay.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;

import a5.Analytics;

/** The info icon shows the overlay that explains public clips. */
public final class InfoIconClickListener implements View.OnClickListener {
    public final ActivityPublicClipCreation activity;

    public InfoIconClickListener(ActivityPublicClipCreation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Analytics.logPopup("submit_clip_info_p");
        // The keyboard is closed first so it does not cover part of the overlay.
        activity.hideKeyboard();
        activity.transparentOverlay.setVisibility(View.VISIBLE);
    }
}
