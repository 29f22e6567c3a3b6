/*
 * A static tutorial page; the Fragment layout constructor inflates tutorial_page_one.
 */
package tutorial;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

public class TutorialPageOneFragment extends Fragment {
    public TutorialPageOneFragment() {
        super(R.layout.tutorial_page_one);
    }
}
