/*
 * Click listener for the camera screen's title that puts the header into edit mode, but only for
 * the camera's owner.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import k9.HomeActivity;

/**
 * A tap on the camera screen's title: the owner edits the camera's name there.
 */
public class HeaderTitleClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public HeaderTitleClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Taps by anyone who is not the owner do nothing.
        if (HomeActivity.currentDevice.isOwner) activity.headerView.setActive(true);
    }
}
