/*
 * State shared by tile, callback and fragment: the callback clears opened, and
 * TutorialFragment.onPageChanged closes player only while opened is true.
 */
package tutorial;

import veg.mediaplayer.sdk.MediaPlayer;

/** Player state of one tutorial video tile: its player, its url and whether the player is open. */
public class TutorialVideoController {
    public boolean opened;
    public MediaPlayer player;
    public String url;
    public TutorialVideoView view;

    public TutorialVideoController(MediaPlayer player, TutorialVideoView view) {
        this.player = player;
        this.view = view;
    }
}
