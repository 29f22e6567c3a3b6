/*
 * Click handler for the clip-details "remove" link: it logs the tap, clears the clip's public
 * flags, sends the edit and refreshes the details at once.
 */
package com.pelvilor.manythingviewer.Activities;

import android.text.style.ClickableSpan;
import android.view.View;

import a5.Analytics;
import k9.HomeActivity;
import ka.ClipInfo;

/** The "remove" link: the clip stops being public and leaves the camera's clips. */
public final class RemoveClipSpan extends ClickableSpan {
    public final ActivityPublicClipFlow flow;

    public RemoveClipSpan(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View widget) {
        Analytics.logButton("clip_details_remove_b");
        ClipInfo clip = HomeActivity.currentClip;
        // Both flags are set to 0 before the task is created, so the edit sends the cleared
        // values.
        clip.shared = 0;
        clip.allowPelvilor = 0;
        flow.new EditClipTask(clip).execute();
        // The details are redrawn straight away, without waiting for the edit task to finish.
        flow.updateClipDetails();
    }
}
