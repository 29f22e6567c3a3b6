/*
 * Opens the header's event picture full screen. ThumbnailLoadListener records the loaded address
 * in the shared ThumbnailHolder; a tap looks that address up in the image loader's disk cache and
 * passes the file's path to ActivityImageViewer.
 */
package ka;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.Activities.ActivityImageViewer;

import java.io.File;

/**
 * A tap on the header's event picture opens it in the zoomable image viewer (from the image cache).
 */
public class ThumbnailClickListener implements View.OnClickListener {
    public final ThumbnailHolder holder;
    public final ActivityEventFlow flow;

    public ThumbnailClickListener(ThumbnailHolder holder, ActivityEventFlow flow) {
        this.holder = holder;
        this.flow = flow;
    }

    @Override
    public void onClick(View view) {
        File picture = holder.imageUri == null ? null : ImageLoaders.getInstance().getDiskCache().get(holder.imageUri);
        // A tap does nothing before any picture has loaded or once the cached file is gone.
        if (picture == null || !picture.exists()) return;
        Intent intent = new Intent(flow, ActivityImageViewer.class);
        intent.putExtra("ImagePathKey", picture.getPath());
        flow.startActivity(intent);
    }
}
