/*
 * Receives the swipe direction from ZoomTouchListener while the player is unzoomed.
 */
package cb;

/**
 * Hears a horizontal swipe over the player: 0 towards the next (older) event, 1 towards the previous one.
 */
public interface SwipeCallback {
    void swipeToEvent(int direction);
}
