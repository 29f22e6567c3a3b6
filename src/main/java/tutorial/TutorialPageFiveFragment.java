/*
 * A static tutorial page; the Fragment layout constructor inflates tutorial_page_five.
 */
package tutorial;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

public class TutorialPageFiveFragment extends Fragment {
    public TutorialPageFiveFragment() {
        super(R.layout.tutorial_page_five);
    }
}
