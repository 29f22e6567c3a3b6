/*
 * Clickable text span that passes the tapped widget to the clip flow screen's makePublicClip.
 */
package helpers;

import android.text.style.ClickableSpan;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** The "edit" link: opens the clip's edit screen. */
public final class EditClipSpan extends ClickableSpan {
    public final ActivityPublicClipFlow flow;

    public EditClipSpan(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View widget) {
        flow.makePublicClip(widget);
    }
}
