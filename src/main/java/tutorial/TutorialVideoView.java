package tutorial;

/** A view that shows a tutorial video tile (MediaPlayerViewImpl). */
public interface TutorialVideoView {
}
