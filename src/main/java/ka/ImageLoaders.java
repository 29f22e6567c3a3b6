package ka;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The image loader the application configured at start.
 */
public final class ImageLoaders {

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
