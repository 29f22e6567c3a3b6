/*
 * A wizard step whose one button asks the host to search the adapter's network for cameras again.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** Cameras: connect them to the adapter's network, then search for them. */
public class AddCameraStartFragment extends WizardFragment {
    public interface AddCameraListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_add_cameras_start));
        // The step does no searching itself; the host's retryCameraDiscovery does it.
        button(view, R.id.ca_step_first, R.string.ca_search, v -> host().retryCameraDiscovery());
        return view;
    }
}
