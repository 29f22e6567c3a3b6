/*
 * Wizard step with no text that plays the video at tutorialUrl in a VideoView with playback
 * controls, starting as soon as the view is created.
 */
package r9;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** Plays a help video (tutorialUrl). */
public class VideoTutorialFragment extends WizardFragment {
    /**
     * tutorialUrl must be set before the view is created, because it is parsed into the video URI
     * there.
     */
    public String previewUrl, tutorialUrl;
    public VideoView videoView;

    public interface VideoTutorialListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, "");
        videoView = show(view, R.id.ca_step_video);
        videoView.setMediaController(new MediaController(requireContext()));
        videoView.setVideoURI(Uri.parse(tutorialUrl));
        videoView.start();
        return view;
    }
}
