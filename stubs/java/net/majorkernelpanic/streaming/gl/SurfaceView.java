// Stand-in for the GL camera preview view of the app's libstreaming fork (net.majorkernelpanic.streaming.gl.SurfaceView).
package net.majorkernelpanic.streaming.gl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View that draws nothing, unlike libstreaming's gl.SurfaceView, which is an
 * android.view.SurfaceView that renders the preview with OpenGL.
 */
public class SurfaceView extends View {

    /** Told once the view has a size, i.e. the preview surface can be used. */
    public interface b_2 {
        void onSurfaceReady();
    }

    // still (snapshot) size
    public int z = 480;
    public int A = 360;
    public boolean portrait;
    public int shaderMode;
    public int deviceRotation;
    public Activity activity;
    public b_2 callback;

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setSurfaceViewCallback(b_2 callback) {
        this.callback = callback;
    }

    public void setShaderMode(int mode) {
        this.shaderMode = mode;
    }

    public void setDeviceRotation(int rotation) {
        this.deviceRotation = rotation;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && callback != null) {
            callback.onSurfaceReady();
        }
    }
}
