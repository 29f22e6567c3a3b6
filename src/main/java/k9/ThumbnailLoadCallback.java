/*
 * Runs when the image loader finishes the thumbnail. It makes the view visible only while
 * flow.mediaPlayer has no player, so an image that arrives late never appears over a video that is
 * already playing.
 */
package k9;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

/**
 * The cell's event picture has loaded: it shows unless the video already plays over it.
 */
public class ThumbnailLoadCallback extends SimpleImageLoadingListener {
    public final ActivityEventFlow flow;

    public ThumbnailLoadCallback(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (flow.mediaPlayer.player == null) view.setVisibility(View.VISIBLE);
    }
}
