/*
 * Explains public clips in a plain message alert, type 0 of showAlert, with a localized title and
 * text on the event screen.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

/**
 * The info icon explains what a public clip is.
 */
public class InfoClickListener implements View.OnClickListener {
    public final ActivityEventFlow flow;

    public InfoClickListener(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View view) {
        flow.showAlert(0, AppUtils.getLocalizedString(flow, R.string.event_public_clip_title), AppUtils.getLocalizedString(flow, R.string.event_public_clip_info));
    }
}
