/*
 * Opens ActivitySettingsNew with menuScreen 0, the same extra the recorder's settings button
 * sends, but without logging an analytics event.
 */
package ui;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

/**
 * The settings cog: the camera's settings.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public SettingsClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, ActivitySettingsNew.class).putExtra("menuScreen", 0));
    }
}
