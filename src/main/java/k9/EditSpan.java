/*
 * Clickable text span that hands the tapped widget to the event screen's makePublicClip.
 */
package k9;

import android.text.style.ClickableSpan;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

/**
 * "Edit" on the event's public clip: opens the clip's editor.
 */
public class EditSpan extends ClickableSpan {
    public final ActivityEventFlow flow;

    public EditSpan(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View widget) {
        flow.makePublicClip(widget);
    }
}
