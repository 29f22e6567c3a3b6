/*
 * Records the address of each picture loaded into the header in the shared holder, so a later tap
 * can find the cached file.
 */
package ka;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Notes which picture the header shows once it has loaded (a tap then opens it).
 */
public class ThumbnailLoadListener extends SimpleImageLoadingListener {
    public final ThumbnailHolder holder;

    public ThumbnailLoadListener(ThumbnailHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Only completed loads are recorded; a failed load keeps the previous address.
        holder.imageUri = imageUri;
    }
}
