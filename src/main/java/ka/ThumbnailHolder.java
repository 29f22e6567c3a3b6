/*
 * Shared by the load and click listeners; imageUri is null until a load completes.
 */
package ka;

import android.widget.ImageView;

/**
 * The header's picture of the event, and the address it was loaded from.
 */
public class ThumbnailHolder {
    public final ImageView thumbnail;
    public String imageUri;

    public ThumbnailHolder(ImageView thumbnail) {
        this.thumbnail = thumbnail;
    }
}
