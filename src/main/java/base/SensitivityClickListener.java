/*
 * Tap handler that opens the shared option screen with five sensitivity steps for a preference
 * key. The sound setting reuses the same static helper.
 */
package base;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** Opens the motion sensitivity choice (MotionSensitivity, 1..100, higher finds smaller movements). */
public class SensitivityClickListener implements View.OnClickListener {
    public final ActivitySettingsNew settings;

    public SensitivityClickListener(ActivitySettingsNew settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        open(settings, "MotionSensitivity", settings.getString(R.string.sensitivity_threshold));
    }

    /** The option screen (menuScreen 6) for a 1..100 sensitivity key. */
    static void open(ActivitySettingsNew settings, String key, String title) {
        // Labels and values are paired by index, so choosing "30" saves Integer 30 under the key.
        ActivitySettingsNew.pendingMenuLabels = new String[]{"10", "30", "50", "70", "90"};
        ActivitySettingsNew.pendingMenuValues = new Integer[]{10, 30, 50, 70, 90};
        ActivitySettingsNew.pendingTitleKey = key;
        ActivitySettingsNew.pendingHeaderKey = title;
        // No settings row backs this screen, so the provider is cleared.
        ActivitySettingsNew.activeRowProvider = null;
        // The statics must be set before starting, because the new screen reads them when it
        // starts.
        settings.startActivity(new Intent(settings, ActivitySettingsNew.class).putExtra("menuScreen", 6));
    }
}
