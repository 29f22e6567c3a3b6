/*
 * A static tutorial page; the Fragment layout constructor inflates tutorial_page_four.
 */
package tutorial;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

public class TutorialPageFourFragment extends Fragment {
    public TutorialPageFourFragment() {
        super(R.layout.tutorial_page_four);
    }
}
