/*
 * Supplies only the page layout and the stream URL that TutorialFragment hands to the video tile.
 */
package tutorial;

import com.pelvilor.manythingviewer.R;

/** The Hikvision camera video (InstallerTutorialActivity.playVideo2 opens it full screen). */
public class TutorialPageThreeFragment extends TutorialFragment {
    public TutorialPageThreeFragment() {
        super(R.layout.tutorial_page_three, "https://assetcdn.example/tutorials/hikvision/hikvision.m3u8");
    }
}
