/*
 * Base for tutorial pages that carry a video tile. The subclass supplies the layout and the stream
 * URL. onViewCreated finds the tile and gives it the preview and URL, and onPageChanged closes the
 * player while it is open.
 */
package tutorial;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.Activities.InstallerScreens.MediaPlayerViewImpl;
import com.pelvilor.manythingviewer.R;

/** A tutorial page with a video tile; a page change stops its video. */
public class TutorialFragment extends Fragment {
    public final String videoUrl;
    public MediaPlayerViewImpl videoTile;

    public TutorialFragment(int layout, String videoUrl) {
        super(layout);
        this.videoUrl = videoUrl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout passed to the constructor must contain tutorialVideoTile, or the calls below
        // fail.
        videoTile = view.findViewById(R.id.tutorialVideoTile);
        videoTile.setPreviewImage(ContextCompat.getDrawable(view.getContext(), R.drawable.tutorial_video_preview));
        videoTile.setVideoURL(videoUrl);
    }

    public void onPageChanged() {
        // videoTile stays null until the view exists, so a page change before that does nothing.
        if (videoTile != null && videoTile.controller.opened) videoTile.controller.player.Close();
    }
}
