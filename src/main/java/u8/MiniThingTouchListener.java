/*
 * Reuses SettingsTouchListener's behaviour unchanged; the constructor only passes the camera
 * through.
 */
package u8;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Pressed look of the button while touched (the same as the settings button's). */
public class MiniThingTouchListener extends SettingsTouchListener {

    public MiniThingTouchListener(ActivityCamera camera) {
        super(camera);
    }
}
