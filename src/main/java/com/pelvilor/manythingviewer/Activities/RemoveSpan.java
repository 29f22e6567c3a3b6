/*
 * Click handler for "Remove" on the event screen. It finds the current camera's clip for the
 * selected event by alertId, sends an edit for it, detaches it from the event and turns the links
 * back into plain text.
 */
package com.pelvilor.manythingviewer.Activities;

import android.text.style.ClickableSpan;
import android.view.View;

import k9.HomeActivity;
import ka.ClipInfo;

/**
 * "Remove" on the event's public clip: the clip is taken off the public list (shared 0) and out of the camera's
 * clips.
 */
public class RemoveSpan extends ClickableSpan {
    public final ActivityEventFlow flow;

    public RemoveSpan(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onClick(View widget) {
        // Only the first clip whose alertId matches is edited; if none matches, nothing happens.
        for (ClipInfo clip : HomeActivity.currentDevice.clips) {
            if (clip.alertId == HomeActivity.selectedEvent.alertId) {
                // Runs with an empty argument array.
                flow.new EditClipTask(clip).execute(new String[0]);
                HomeActivity.selectedEvent.clip = null;
                // Edit and remove stay as plain texts until the next clip is made.
                flow.editText.setText(flow.editText.getText().toString());
                flow.removeText.setText(flow.removeText.getText().toString());
                return;
            }
        }
    }
}
