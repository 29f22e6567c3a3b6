/*
 * Wizard step explaining the cloud adapter. Done pops the parent fragment manager's back stack,
 * returning to whichever step opened it.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** What a cloud adapter is; back to the step before. */
public class IntroFragment extends WizardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_intro));
        button(view, R.id.ca_step_first, R.string.done, v -> getParentFragmentManager().popBackStack());
        return view;
    }
}
