/*
 * Set on the info overlay of the public clip screen. Any click hides activity.transparentOverlay
 * with GONE, so it also stops taking space and touches.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;

/** A tap on the info overlay closes it. */
public final class TransparentOverlayClickListener implements View.OnClickListener {
    public final ActivityPublicClipCreation activity;

    public TransparentOverlayClickListener(ActivityPublicClipCreation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.transparentOverlay.setVisibility(View.GONE);
    }
}
