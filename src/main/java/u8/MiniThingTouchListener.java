package u8;

import android.view.MotionEvent;
import android.view.View;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Pressed look of the button while touched. */
public class MiniThingTouchListener implements View.OnTouchListener {

    public final ActivityCamera camera;

    public MiniThingTouchListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1f);
        }
        return false;
    }
}
