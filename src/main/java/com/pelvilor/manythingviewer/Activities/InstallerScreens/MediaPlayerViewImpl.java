/*
 * Compound view that shows a preview image and a play button, and opens a video stream in the
 * media player SDK the first time play is tapped. The constructor inflates the layout, looks up
 * its four child views, creates a TutorialVideoController around the player and this view, and
 * posts a runnable that shows the preview. setVideoURL only stores the address on the controller.
 * The click handler reads it when building the player config, so it must be set before the first
 * tap.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import tutorial.ShowLoadingRunnable;
import tutorial.ShowPreviewRunnable;
import tutorial.TutorialPlayerCallback;
import tutorial.TutorialVideoController;
import tutorial.TutorialVideoView;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class MediaPlayerViewImpl extends RelativeLayout implements TutorialVideoView {

    public MediaPlayer videoView;
    public ImageView previewImage;
    public ImageView playButton;
    public ProgressBar progressBar;
    public TutorialVideoController controller;

    public MediaPlayerViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is built before controller is assigned, but it reads controller only when
        // clicked, by which time the constructor has set it.
        View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialVideoController controller = MediaPlayerViewImpl.this.controller;
                // The flag is set before Open, so later taps, including ones made while the
                // connection is still opening, do nothing.
                if (!controller.opened) {
                    controller.opened = true;
                    MediaPlayer player = controller.player;
                    String url = controller.url;
                    MediaPlayerConfig config = new MediaPlayerConfig();
                    config.setConnectionUrl(url);
                    config.setConnectionNetworkProtocol(-1);
                    config.setConnectionDetectionTime(5000);
                    config.setConnectionTimeout(10000);
                    config.setConnectionBufferingTime(3000);
                    config.setDecodingType(1);
                    config.setRendererType(1);
                    config.setSynchroEnable(1);
                    config.setSynchroNeedDropVideoFrames(1);
                    config.setEnableColorVideo(1);
                    config.setEnableAspectRatio(2);
                    config.setDataReceiveTimeout(30000);
                    config.setNumberOfCPUCores(0);
                    // The callback gets the controller, so player events reach the same controller
                    // that holds this view.
                    player.Open(config, new TutorialPlayerCallback(controller));
                    MediaPlayerViewImpl view = (MediaPlayerViewImpl) controller.view;
                    // post queues the loading runnable on the UI thread, so it runs after this
                    // click handler returns.
                    view.post(new ShowLoadingRunnable(view));
                }
            }
        };
        inflate(getContext(), R.layout.layout_installer_tutorial_video_view, this);
        this.videoView = findViewById(R.id.installer_tut_video_view);
        this.previewImage = findViewById(R.id.installer_tut_video_view_preview);
        this.playButton = findViewById(R.id.installer_tut_video_view_play_button);
        this.progressBar = findViewById(R.id.installer_tut_video_view_progress_bar);

        playButton.setOnClickListener(playClickListener);

        //Create controller
        controller = new TutorialVideoController(videoView, this);
        // View.post before attachment holds the runnable until the view is attached, then runs it
        // on the UI thread.
        post(new ShowPreviewRunnable(this));
    }

    public void setPreviewImage(Drawable drawable) {
        this.previewImage.setImageDrawable(drawable);
    }

    public void setVideoURL(String url) {
        // Because play opens the stream only once, a URL changed after the first tap does not
        // affect what is already playing.
        controller.url = url;
    }
}
