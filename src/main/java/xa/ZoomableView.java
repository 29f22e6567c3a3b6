/*
 * Lets an implementing view report the lowest and highest scale a pinch zoom may reach.
 */
package xa;

/**
 * A view that can be pinch-zoomed between its minimum and maximum scale.
 */
public interface ZoomableView {
    float getMinScale();

    float getMaxScale();
}
