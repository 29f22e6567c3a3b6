/*
 * Click listener that logs the clip_details_info_p popup to analytics, then shows an alert with
 * the clip info title and text strings.
 */
package helpers;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;
import com.pelvilor.manythingviewer.R;

import a5.Analytics;

/** The info icon explains public clips. */
public final class InfoClickListener implements View.OnClickListener {
    public final ActivityPublicClipFlow flow;

    public InfoClickListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View v) {
        Analytics.logPopup("clip_details_info_p");
        flow.showAlert(0, flow.getString(R.string.clip_info_title), flow.getString(R.string.clip_info_text));
    }
}
