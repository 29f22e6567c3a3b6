/*
 * Tap handler that opens the same five-step option screen as motion sensitivity, saving under
 * SoundSensitivity with its own title.
 */
package base;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** Opens the sound sensitivity choice (SoundSensitivity, 1..100). */
public class SoundSensitivityClickListener implements View.OnClickListener {
    public final ActivitySettingsNew settings;

    public SoundSensitivityClickListener(ActivitySettingsNew settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        SensitivityClickListener.open(settings, "SoundSensitivity", settings.getString(R.string.sound_sensitivity_threshold));
    }
}
