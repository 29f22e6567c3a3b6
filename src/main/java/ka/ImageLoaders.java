/*
 * Gives access to the shared image loader singleton and to the extra value its downloader receives
 * with each request.
 */
package ka;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The image loader the application configured at start.
 */
public final class ImageLoaders {

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }

    // Handed to the downloader with each image: the session token.
    public static Object getOptions() {
        // Read at every call, so a new session token is picked up at once.
        return AppSession.instance.token;
    }
}
