/*
 * Supplies only the page layout and the stream URL that TutorialFragment hands to the video tile.
 */
package tutorial;

import com.pelvilor.manythingviewer.R;

/** The partner programme video (InstallerTutorialActivity.playVideo1 opens it full screen). */
public class TutorialPageTwoFragment extends TutorialFragment {
    public TutorialPageTwoFragment() {
        super(R.layout.tutorial_page_two, "https://assetcdn.example/tutorials/partner-programme/partner.m3u8");
    }
}
