/*
 * Image loader listener for the clip picture: when loading finishes it makes the image view
 * visible only while the ready flag is false.
 */
package helpers;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** The clip's picture is in: it shows unless the video already plays over it. */
public final class ThumbnailCallback extends SimpleImageLoadingListener {
    public final ActivityPublicClipFlow flow;

    public ThumbnailCallback(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // ready is set when the video is prepared and cleared when playback stops.
        if (!flow.ready) view.setVisibility(View.VISIBLE);
    }
}
