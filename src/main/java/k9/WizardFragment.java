/*
 * Base for the install wizard's steps. On every resume a step registers itself with its host
 * activity, which must implement InstallWizardHost or host() throws ClassCastException. The
 * helpers inflate the shared step layout with its text and reveal the views a step uses.
 */
package k9;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

import s9.InstallWizardHost;

/** A step of the install wizard: the host knows it as its current step once it shows. */
public class WizardFragment extends Fragment {

    /** 1: back goes to the previous step; anything else closes the wizard. */
    public int getBackBehavior() {
        // A step goes back one step unless a subclass overrides this.
        return 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        host().setCurrentFragment(this);
    }

    public InstallWizardHost host() {
        return (InstallWizardHost) requireActivity();
    }

    /** The step layout with its text; a step shows the other views it needs. */
    public View step(LayoutInflater inflater, ViewGroup container, String text) {
        View view = inflater.inflate(R.layout.fragment_ca_step, container, false);
        ((TextView) view.findViewById(R.id.ca_step_text)).setText(text);
        return view;
    }

    /**
     * The id must exist in step, since setVisibility is called on whatever findViewById returns. T
     * is inferred from the caller, so a wrong type fails with a cast error at the caller.
     */
    public <T extends View> T show(View step, int id) {
        T view = step.findViewById(id);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Reveals the button, sets its label from a string resource and sets its click listener in one
     * call.
     */
    public Button button(View step, int id, int label, View.OnClickListener listener) {
        Button button = show(step, id);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }
}
