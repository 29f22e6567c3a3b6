/*
 * Wizard step where the user types a recorder's address. Add reports it to the host activity as a
 * found, ticked camera through ManualCameraFragment.add and then moves to the waiting step. Two
 * other buttons open the help videos, one for a recorder with a mouse and one without.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvilor.manythingviewer.R;

import k9.HomeActivity;
import k9.WizardFragment;

/** A recorder or camera by its IP address; the videos show how to find a recorder's address with or without a mouse. */
public class AddIpFragment extends WizardFragment {
    public EditText addressField;

    public interface AddIpListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_add_ip));
        addressField = show(view, R.id.ca_step_input);
        button(view, R.id.ca_step_first, R.string.ca_add, v -> {
            // The text is trimmed so stray spaces from the keyboard do not become part of the
            // hostname and ipv4 values that add builds. The camera is reported before the activity
            // switches to the wait step.
            ManualCameraFragment.add(this, addressField.getText().toString().trim());
            ((HomeActivity) requireActivity()).showFragment(new CameraWaitFragment());
        });
        button(view, R.id.ca_step_second, R.string.ca_video_mouse, v -> host().showVideoTutorialMouse());
        button(view, R.id.ca_step_third, R.string.ca_video_no_mouse, v -> host().showVideoTutorialNoMouse());
        return view;
    }
}
