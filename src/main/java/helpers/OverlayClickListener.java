/*
 * Click listener on the overlay behind the share popup: it dismisses the popup when there is one
 * and hides the overlay in every case.
 */
package helpers;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** A tap beside the share popup closes it. */
public final class OverlayClickListener implements View.OnClickListener {
    public final ActivityPublicClipFlow flow;

    public OverlayClickListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View v) {
        if (flow.sharePopup != null) flow.sharePopup.dismiss();
        flow.overlay.setVisibility(View.GONE);
    }
}
