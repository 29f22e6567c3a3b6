/*
 * Sets the warning line's text and visibility together when run on the UI thread.
 */
package u8;

import android.view.View;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Shows the warning line (disk full, no network ...), hidden when empty. */
public class WarningTextUpdater implements Runnable {

    public final ActivityCamera camera;
    public final String text;

    public WarningTextUpdater(ActivityCamera camera, String text) {
        this.camera = camera;
        this.text = text;
    }

    @Override
    public void run() {
        camera.warningText.setText(text);
        // INVISIBLE rather than GONE keeps the line's space, so the layout does not jump as
        // warnings come and go.
        camera.warningText.setVisibility(text == null || text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }
}
