/*
 * Plays a single video given by URL in a VideoView with standard media controls. The activity
 * closes itself on either outcome: after normal completion, or after showing a short error toast.
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelvilor.manythingviewer.R;

/**
 * Plays the video of the "url" extra full screen; closes when it ends or cannot be played.
 */
public class ActivityVideoPlayer extends Activity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The activity closes as soon as playback reaches the end.
        videoView.setOnCompletionListener(player -> finish());
        videoView.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, R.string.cannot_play_video, Toast.LENGTH_SHORT).show();
            finish();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not call the completion listener afterwards.
            return true;
        });
        // A missing "url" extra passes null to Uri.parse.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
