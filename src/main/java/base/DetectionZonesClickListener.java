/*
 * Tap handler for a settings row that starts the detection zone editor. The intent carries no
 * extras, and the settings screen stays beneath the editor.
 */
package base;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySetDetectionZones;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

/** Opens the detection zone editor. */
public class DetectionZonesClickListener implements View.OnClickListener {
    public final ActivitySettingsNew settings;

    public DetectionZonesClickListener(ActivitySettingsNew settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        settings.startActivity(new Intent(settings, ActivitySetDetectionZones.class));
    }
}
