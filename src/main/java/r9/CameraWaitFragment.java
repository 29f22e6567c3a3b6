/*
 * Wizard step with a single Next button that returns to the camera selection step through
 * host().showCameraSelectRetry(), used after a camera has been added by address.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** A camera given by address: continue to the camera list once it is connected. */
public class CameraWaitFragment extends WizardFragment {
    public interface CameraWaitListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_camera_wait));
        button(view, R.id.ca_step_first, R.string.next, v -> host().showCameraSelectRetry());
        return view;
    }
}
