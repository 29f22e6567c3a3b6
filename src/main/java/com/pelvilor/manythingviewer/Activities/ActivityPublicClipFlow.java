/*
 * Shows one clip of the current device: a media cell with its thumbnail and video player and, in
 * portrait, a details panel with date, time, duration and category plus share, download, submit,
 * edit and remove controls. onCreate builds the media cell, loads its thumbnail and binds the
 * portrait views. It then calls onConfigurationChanged, which places the cell for the orientation,
 * fills the details through updateClipDetails and wires playback through setupControls. Share and
 * download work runs in AsyncTasks: the button handlers check the flags downloading, sharingVideo
 * and sharingLink before starting one, and results return through onActivityResult by request
 * code. Clip and device come from the static HomeActivity.currentClip and currentDevice, which
 * switchClip changes when the user swipes to a neighbouring clip.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import a5.Analytics;
import a5.AppConfig;
import ka.AppSession;
import ka.CameraSettings;
import ka.ClipEventTracker;
import ka.ClipInfo;
import ka.HttpClient;
import ka.ImageLoaders;
import db.HeaderBar;
import db.MediaVideoView;
import db.SeekBarController;
import fileio.FileUtils;
import k9.HomeActivity;
import helpers.CompletionListener;
import helpers.ErrorListener;
import helpers.InfoClickListener;
import helpers.PlaybackThread;
import helpers.PreparedListener;
import helpers.EditClipSpan;
import helpers.SlideAnimationListener;
import helpers.ThumbnailCallback;
import helpers.TouchListener;
import helpers.UiStopRunnable;
import helpers.OverlayClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import androidx.core.app.ActivityCompat;
import eb.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPublicClipFlow extends HomeActivity {

    /**
     * Same view as contentLayout, since both are looked up by R.id.relativeLayout; each media cell
     * is added to it, and switchClip treats its child 0 as the cell being replaced.
     */
    public RelativeLayout clipContainer;

    public RelativeLayout mainLayout;
    public MediaVideoView videoView;
    public ImageView thumbnail;
    public RelativeLayout contentLayout;
    public ProgressBar loadingBar;

    /**
     * Replaced by createMediaView for every new media cell; volatile makes each new reference
     * visible to reads on other threads without locking.
     */
    public volatile SeekBarController seekBarController;

    public ImageView infoIconView;
    public RelativeLayout overlay;

    public Typeface customTypeface;

    public TextView shareLinkText;
    public TextView sharePictureText;
    public TextView shareVideoText;
    public LinearLayout shareClipButton;
    public RelativeLayout detailsRow;

    public TextView durationValue;
    public TextView categoryValue;


    public TextView dateText;
    public TextView timeText;
    public TextView amText;
    public TextView pmText;
    public TextView onClipChartLabel;
    public TextView editText;
    public TextView removeText;

    public PopupWindow sharePopup;
    public BubbleLayout sharePopupLayout;
    public LinearLayout shareLayout;
    public RelativeLayout detailsBar = null;

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public TextView headerText;
    public Handler handler;

    /**
     * Kept in step with onResume and onPause; the share and download tasks read it so that a
     * chooser or alert is only shown while the screen is in the foreground.
     */
    public boolean resumed = false;
    /**
     * These three flags form the busy guard for sharing: the download, share video, share picture
     * and share link handlers start work only when all three are false, and each task clears its
     * own flag in onPostExecute.
     */
    public boolean downloading = false;
    public boolean sharingVideo = false;
    public boolean sharingLink = false;
    public boolean ready = false;
    /**
     * True after the pause button is tapped; the play overlay then resumes the same playback
     * instead of starting a new one.
     */
    public boolean paused = false;
    /**
     * Lock for switchClip, set when a slide starts and cleared by SlideAnimationListener.
     */
    public boolean swiping = false;
    public boolean playbackRequested = false;

    public ImageView pauseButton;
    public ImageView replayButton;
    public ImageView playOverlay;

    /**
     * Holds only WRITE_EXTERNAL_STORAGE; the three storage actions check it, and
     * onRequestPermissionsResult reads its first entry for the rationale check.
     */
    public String[] permissions;

    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    public boolean pendingFlag;

    /**
     * Each tracker is created only when its field is null and sent at the start of an action. When
     * the action completes it is marked, stopped and set back to null, so the next action opens a
     * fresh one.
     */
    public ClipEventTracker viewClipTracker;
    public ClipEventTracker shareClipTracker;
    public ClipEventTracker downloadClipTracker;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_public_clip_flow);

        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setMode(0);

        // In landscape the status bar is turned black to match the black backgrounds set below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String color = getResources().getString(R.color.black);
            getWindow().setStatusBarColor(Color.parseColor(color));
        }

        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setBackgroundColor(0xFF000000);
            mainLayout.setBackgroundColor(0xFF000000);
            header.titleView.setText(AppUtils.getLocalizedString(this, R.string.clips));
        }

        // The media cell must exist before loadThumbnail runs, because the thumbnail is shown in
        // the ImageView that createMediaView stores in this.thumbnail.
        clipContainer = (RelativeLayout) findViewById(R.id.relativeLayout);
        View mediaView = this.createMediaView();
        clipContainer.addView(mediaView);
        loadThumbnail();

        // Everything bound in this block exists only in the portrait layout; in landscape these
        // fields stay null, which is why the category lookup below checks categoryValue and
        // updateClipDetails relies on its catch.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Typeface vincentia = AppUtils.getTypeface(0);
            customTypeface = AppUtils.getTypeface(1);
            Typeface bloggerSans = AppUtils.getTypeface(2);
            header.titleView.setText(AppUtils.getLocalizedString(this, R.string.clips));
            overlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
            overlay.setVisibility(View.GONE);
            dateText = (TextView) findViewById(R.id.date);
            durationValue = (TextView) findViewById(R.id.duration);
            timeText = (TextView) findViewById(R.id.time);
            categoryValue = (TextView) findViewById(R.id.category);
            amText = (TextView) findViewById(R.id.am);
            pmText = (TextView) findViewById(R.id.pm);
            detailsRow = (RelativeLayout) findViewById(R.id.relativeLayout4);
            shareClipButton = (LinearLayout) findViewById(R.id.shareClipButton);
            TextView durationText = (TextView) findViewById(R.id.durationText);
            TextView categoryText = (TextView) findViewById(R.id.categoryText);
            TextView submitText = (TextView) findViewById(R.id.submitPublicClipText);
            submitText.setTypeface(customTypeface);
            ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.downloadProgressBar);
            onClipChartLabel = (TextView) findViewById(R.id.onClipChartText);
            editText = (TextView) findViewById(R.id.editText);
            removeText = (TextView) findViewById(R.id.removeText);
            infoIconView = (ImageView) findViewById(R.id.infoIcon);
            timeText.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));
            durationValue.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));
            categoryValue.setTextColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_dark_grey));
            AppUtils.expandTouchArea(infoIconView.getRootView(), infoIconView,40);


            header.titleView.setTypeface(bloggerSans);
            dateText.setTypeface(customTypeface);
            durationValue.setTypeface(customTypeface);
            categoryValue.setTypeface(customTypeface);
            timeText.setTypeface(vincentia);
            amText.setTypeface(vincentia);
            pmText.setTypeface(vincentia);
            durationText.setTypeface(customTypeface);
            categoryText.setTypeface(customTypeface);
            onClipChartLabel.setTypeface(customTypeface);
            editText.setTypeface(customTypeface);
            removeText.setTypeface(customTypeface);
            downloadProgress.setVisibility(View.GONE);
            overlay.setOnClickListener(new OverlayClickListener(this));
            infoIconView.setOnClickListener(new InfoClickListener(this));
            AppUtils.makeClickable(editText);
            AppUtils.makeClickable(removeText);
            shareClipButton.setMinimumWidth(detailsRow.getWidth());

            // The whole text of the edit link becomes one clickable span; LinkMovementMethod is
            // what lets a TextView pass taps to such spans, so without it the link would not
            // respond.
            SpannableString ss = new SpannableString(editText.getText());
            EditClipSpan clickableSpan = new EditClipSpan(this);
            ss.setSpan(clickableSpan, 0, editText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setText(ss);
            editText.setMovementMethod(LinkMovementMethod.getInstance());

            // Same setup for the remove link, with RemoveClipSpan as the click target.
            SpannableString ss2 = new SpannableString(removeText.getText());
            RemoveClipSpan clickableSpan2 = new RemoveClipSpan(this);
            ss2.setSpan(clickableSpan2, 0, removeText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            removeText.setText(ss2);
            removeText.setMovementMethod(LinkMovementMethod.getInstance());

            // Created only in portrait; the share handlers check it for null before posting their
            // delayed alpha reset.
            handler = new Handler();

            java.util.TimeZone defaultTimeZone = TimeZone.getDefault();

            // Full weekday name, short month and day of month, used by updateClipDetails when the
            // clip is neither from today nor from yesterday.
            this.dateFormat = new SimpleDateFormat("EEEE, MMM d");

            // Both patterns end with an AM/PM marker, even the 24-hour one; updateAmPmColors cuts
            // the marker off the text and shows it only through the colours of amText and pmText.
            if (DateFormat.is24HourFormat(this))
                this.timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            else
                this.timeFormat = new SimpleDateFormat("h:mm:ss aa");

            dateFormat.setTimeZone(defaultTimeZone);
            timeFormat.setTimeZone(defaultTimeZone);
        }
        // Looks up the clip's category name. Each entry that does not match sets the text to the
        // localized "none", and the first match overwrites it and stops the loop, so the result is
        // the name when found and "none" otherwise. An empty categories array leaves the text
        // untouched, and an entry that fails to parse is printed and skipped.
        if(categoryValue != null) {

            String categoryId = HomeActivity.currentClip.categoryId;
            for (int i = 0; i < AppSession.instance.categories.length(); i++) {
                try {
                    JSONObject category = AppSession.instance.categories.getJSONObject(i);
                    if (category.getString("id").equalsIgnoreCase(categoryId)) {
                        categoryValue.setText(category.getString("name"));
                        break;
                    } else
                        categoryValue.setText(AppUtils.getLocalizedString(this, R.string.none));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        clipContainer.setOnTouchListener(new TouchListener(this));

        // The system calls onConfigurationChanged only when a change happens, so it is called here
        // once to lay out the media cell, fill the details and wire the controls for the starting
        // orientation.
        onConfigurationChanged(this.getResources().getConfiguration());

    }

    /**
     * Sends the edited fields of one clip to the device server as a GET request to /editclip. The
     * constructor copies the fields and removes the clip from currentDevice.clips right away, on
     * the calling thread, so the clip leaves that list whether or not the request later succeeds.
     * doInBackground returns null in every path, so onPostExecute always receives null.
     */
    public final class EditClipTask extends AsyncTask<String, String, String> {

        private final String clipId;
        private final String title;
        private final String description;
        private final String categoryId;
        private final int favourite;
        private final long startTime;
        private final long endTime;
        private final int duration;

        public EditClipTask(ClipInfo clip) {
            this.clipId = clip.clipId;
            this.title = clip.title;
            this.description = clip.description;
            this.categoryId = clip.categoryId;
            this.favourite = clip.favourite;
            this.startTime = clip.start;
            this.endTime = clip.end;
            // Span of the clip in the units of start and end, cast to int: a start of 1000 and an
            // end of 31000 give 30000. A span beyond the int range would wrap on the cast.
            this.duration = (int) (this.endTime - this.startTime);
            CameraSettings s = HomeActivity.currentDevice;
            s.clips.remove(clip);
        }

        @Override
        protected String doInBackground(String... strings) {

            String response = null;
            CameraSettings conn = HomeActivity.currentDevice;
            String logger = conn.serverUrl;
            String uid = conn.uid;
            AppSession s = AppSession.instance;
            String token = s.token;

            // Title and description are URL-encoded because they are free text inside the query
            // string. Both must be non-null: encode throws NullPointerException on null, and only
            // UnsupportedEncodingException is caught here.
            String t = null;
            String d = null;
            try {
                t = URLEncoder.encode(this.title, "UTF-8");

                d = URLEncoder.encode(this.description, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            // Only title and description are encoded; uid, clip id, category id and token are
            // inserted as they are. shared and allowmanything are always sent as 0, and the token
            // travels both as a query parameter and as the x-token header.
            String req = logger + "/editclip?uid=" + uid + "&id=" + this.clipId + "&title=" + t + "&description=" + d + "&categoryId=" + this.categoryId + "&shared=0&allowmanything=0&user_favourite=" + this.favourite + "&startt=" + this.startTime + "&endt=" + this.endTime + "&duration=" + this.duration + "&token=" + token;
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("x-token", s.token);
            HttpClient.request(req, "GET", null, headers);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the clip's splash still into the external cache as SharedClip<clipId>.png and
     * opens a share chooser for it with request code 3. A failed download leaves sharedFile null:
     * nothing is shared and the share buttons are free again.
     */
    public final class SharePictureTask extends AsyncTask<String, String, String> {

        private File sharedFile;
        private String clipId;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised in onPreExecute, which runs on the UI thread before the background work, so
            // the guard is already up when the button handlers next check it.
            downloading = true;
            // No new tracker is made while one is still open.
            if(shareClipTracker == null) {
                shareClipTracker = new ClipEventTracker(ActivityPublicClipFlow.this);
                shareClipTracker.start("share_clip");
                shareClipTracker.elapsed = 0.0;
                JSONObject payload = new JSONObject();
                try {
                    payload.put("device", HomeActivity.currentDevice.deviceId);
                    payload.put("clip", HomeActivity.currentClip.clipId);
                    payload.put("type", "picture");
                } catch (JSONException e) {
                }
                shareClipTracker.payload = payload;
                shareClipTracker.send();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            Context context = ActivityPublicClipFlow.this;
            String response = null;
            try {
                this.clipId = HomeActivity.currentClip.clipId;
                // Stored in the external cache under a name made from the clip id, so sharing the
                // same clip again writes to the same path.
                String path = context.getApplicationContext().getExternalCacheDir() + "/SharedClip" + this.clipId + ".png";
                String url = AppSession.instance.clipCdn + "/clips/" + this.clipId + "/splash.jpg";
                this.sharedFile = HttpClient.download(url, path);
            }
            catch (Exception e) {
                e.toString();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (sharedFile == null) {
                downloading = false;
                return;
            }
            // The authority must be the package name plus ".fileprovider" to match the
            // FileProvider declared for the app; the receiving app opens the content Uri, not a
            // file path.
            Uri sharedUri = FileProvider.getUriForFile(ActivityPublicClipFlow.this, getApplicationContext().getPackageName() + ".fileprovider", sharedFile);
            sharedUri.toString();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            AppUtils.grantReadAccess(sharedUri, sharingIntent);
            sharingIntent.putExtra(Intent.EXTRA_STREAM,sharedUri);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pelvilor_picture));
            sharingIntent.setType("image/png");

            // Closes the share popup and its dimming overlay before the chooser opens.
            if(sharePopup != null)
                sharePopup.dismiss();
            if(overlay.getVisibility() == View.VISIBLE)
                overlay.setVisibility(View.GONE);
            // Request code 3 brings control back to onActivityResult, which revokes the Uri
            // permissions granted for this share.
            startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)), 3);
            downloading = false;
            if(shareClipTracker != null) {
                shareClipTracker.mark("downloaded");
                shareClipTracker.mark("processed");
                shareClipTracker.mark("completed");
                shareClipTracker.completed = true;
                shareClipTracker.stop();
                shareClipTracker = null;
            }
        }

    }

    /**
     * Downloads the clip's mp4. With share true, the file goes to the app's private sharedvideos
     * folder and a chooser opens with request code 2; with false, it goes to DCIM/Camera and an
     * alert reports the saved file. The constructor looks up views, so it must run on the UI
     * thread after setContentView. Share mode also needs showShareOptions to have run first,
     * because onPreExecute uses the popup's progress bar and mp4 icon, which stay null without
     * sharePopupLayout.
     */
    public final class ShareVideoTask extends AsyncTask<String, String, String> {

        private File sharedFile;
        private final Intent shareIntent;
        private final ProgressBar downloadProgressBar;
        private final LinearLayout downloadLayout;
        private final boolean shareMode;
        private String url;
        private final String subject;
        private ProgressBar shareVideoProgressBar;
        private ImageView mp4File;
        /**
         * Starts true and is set false only when doInBackground throws, so onPostExecute uses
         * sharedFile whenever no exception occurred.
         */
        private boolean succeeded = true;

        public ShareVideoTask(boolean share) {
            super();
            this.shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            this.subject = getString(R.string.pelvilor_video);
            this.downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
            this.downloadLayout = (LinearLayout) findViewById(R.id.download);
            this.shareMode = share;

            if(sharePopupLayout != null) {
                this.shareVideoProgressBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
                this.mp4File = (ImageView) sharePopupLayout.findViewById(R.id.mp4File);
            }
        }

        @Override
        protected void onPreExecute() {
            // Share mode raises sharingVideo and a share tracker of type video; download mode
            // raises downloading and a download tracker. Each tracker is made only if none is
            // open.
            if(this.shareMode){
                sharingVideo = true;
                if(shareClipTracker == null) {
                    shareClipTracker = new ClipEventTracker(ActivityPublicClipFlow.this);
                    shareClipTracker.start("share_clip");
                    shareClipTracker.elapsed = 0.0;
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("device", HomeActivity.currentDevice.deviceId);
                        payload.put("clip", HomeActivity.currentClip.clipId);
                        payload.put("type", "video");
                    } catch (JSONException e) {
                    }
                    shareClipTracker.payload = payload;
                    shareClipTracker.send();
                }
            }
            else {
                downloading = true;
                if(downloadClipTracker == null) {
                    downloadClipTracker = new ClipEventTracker(ActivityPublicClipFlow.this);
                    downloadClipTracker.start("download_clip");
                    downloadClipTracker.elapsed = 0.0;
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("device", HomeActivity.currentDevice.deviceId);
                        payload.put("clip", HomeActivity.currentClip.clipId);
                    } catch (JSONException e) {
                    }
                    downloadClipTracker.payload = payload;
                    downloadClipTracker.send();
                }
            }

            // Swaps the icon for a spinner in the popup when sharing, or the download row for its
            // progress bar when downloading.
            if(this.shareMode) {
                mp4File.setVisibility(View.GONE);
                shareVideoProgressBar.setVisibility(View.VISIBLE);
            } else {
                downloadProgressBar.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String response = null;
            try {
                this.shareIntent.setType("video/mp4");

                String clipId = HomeActivity.currentClip.clipId;

                this.url = AppSession.instance.clipCdn + "/clips/" + clipId + "/clip.mp4";

                // getClipFile picks the folder by mode and prepares it; the returned File is only
                // the target path. download then writes there, and its return value replaces
                // sharedFile.
                File target = this.sharedFile = getClipFile(ActivityPublicClipFlow.this, clipId + ".mp4", this.shareMode);

                this.sharedFile = HttpClient.download(this.url, target.getPath());
                // Let the media scanner index the downloaded file
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(this.sharedFile);
                intent.setData(contentUri);
                ActivityPublicClipFlow.this.sendBroadcast(intent);

            }
            catch (Exception e) {
                // Marks the run as failed, so onPostExecute skips the chooser and the alert.
                this.succeeded = false;
                e.toString();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if(this.succeeded) {
                if (this.shareMode) {
                    Uri sharedUri = FileProvider.getUriForFile(ActivityPublicClipFlow.this, getApplicationContext().getPackageName() + ".fileprovider", this.sharedFile);
                    AppUtils.grantReadAccess(sharedUri, this.shareIntent);
                    this.shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
                    this.shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.subject);

                    // Without the resumed check, a chooser could start while the activity is in
                    // the background; the tracker is closed either way.
                    if (resumed) {
                        shareVideoProgressBar.setVisibility(View.GONE);
                        mp4File.setVisibility(View.VISIBLE);
                        shareVideoText.setText(AppUtils.getLocalizedString(ActivityPublicClipFlow.this, R.string.share));
                        if (sharePopup != null)
                            sharePopup.dismiss();
                        if (overlay.getVisibility() == View.VISIBLE)
                            overlay.setVisibility(View.GONE);
                        // Request code 2 lets onActivityResult revoke the Uri permissions after
                        // the chooser returns.
                        startActivityForResult(Intent.createChooser(this.shareIntent, getString(R.string.share)), 2);
                    }

                    if (shareClipTracker != null) {
                        shareClipTracker.mark("downloaded");
                        shareClipTracker.mark("processed");
                        shareClipTracker.mark("completed");
                        shareClipTracker.completed = true;
                        shareClipTracker.stop();
                        shareClipTracker = null;
                    }
                } else {
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    if (resumed) {
                        String title = getString(R.string.download_completed);
                        String message = getString(R.string.saved_to_gallery_text);
                        showAlert(4, title, message);
                    }
                    if (downloadClipTracker != null) {
                        downloadClipTracker.mark("downloaded");
                        downloadClipTracker.mark("processed");
                        downloadClipTracker.mark("completed");
                        downloadClipTracker.completed = true;
                        downloadClipTracker.stop();
                        downloadClipTracker = null;
                    }
                }
            }
            else{
                // On failure, both modes restore the download progress bar and the download row;
                // the busy flags are still cleared below.
                downloadProgressBar.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
            }

            // Clears the mode's busy flag on success and failure alike, so the share and download
            // buttons work again.
            if(this.shareMode)
                sharingVideo = false;
            else
                downloading = false;
        }

    }

    /**
     * Returns the target file for a clip download. Share mode uses sharedvideos under the app's
     * files folder, and when that folder exists it is deleted with its contents. Every other case,
     * including a missing share folder, goes through mkdirs. Download mode uses the public
     * DCIM/Camera folder.
     */
    public static File getClipFile(ActivityPublicClipFlow flow, String filename, boolean shareMode) {
        File dir;

        if(shareMode)
            dir = new File(flow.getFilesDir(), "sharedvideos");
        else
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera");

        if (dir.exists() && shareMode) {
            try {
                FileUtils.deleteRecursive(dir);
            } catch (Exception e) {
                e.toString();
            }
        }
        else {
            dir.mkdirs();
        }

        return new File(dir, filename);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Read by the tasks before they show a chooser or an alert.
        resumed = true;
        Analytics.logView("clip_dtls_v");
        AppUtils.trackEvent("event_screen_opened", getScreenInfo(), true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        // Leaving the screen ends playback and, through stopPlayback, cancels any open view
        // tracker.
        this.stopPlayback(false);
    }

    /**
     * Inflates a new media cell and points videoView, playOverlay, thumbnail, loadingBar,
     * pauseButton, replayButton, detailsBar and seekBarController at its views, replacing any
     * earlier cell's references. Of the views set here, only the thumbnail starts visible; the
     * play overlay keeps the visibility set in its layout.
     */
    public final View createMediaView() {

        LayoutInflater inflater = this.getLayoutInflater();
        View root = inflater.inflate(R.layout.layout_pelvilor_media_cell, null);

        this.videoView = (MediaVideoView) root.findViewById(R.id.videoView1);
        this.playOverlay = (ImageView) root.findViewById(R.id.imageView2);
        this.thumbnail = (ImageView) root.findViewById(R.id.imageView1);
        this.loadingBar = (ProgressBar) root.findViewById(R.id.progressBar1);
        this.pauseButton = (ImageView) root.findViewById(R.id.pause);
        this.replayButton = (ImageView) root.findViewById(R.id.replayinbox);
        this.detailsBar = (RelativeLayout) root.findViewById(R.id.eventDetailsBar);
        this.seekBarController = new SeekBarController((SeekBar) root.findViewById(R.id.media_controller_seek_bar));

        this.videoView.setVisibility(View.GONE);
        this.loadingBar.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.replayButton.setVisibility(View.GONE);

        this.thumbnail.setVisibility(View.VISIBLE);

        return root;
    }

    /**
     * Builds a new share popup on every call and keeps its layout in sharePopupLayout, where
     * ShareVideoTask later finds its progress bar and icon.
     */
    public void showShareOptions(View button) {
        Analytics.logButton("clip_details_share_b");
        sharePopupLayout = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.custom_sharing_popup, null);
        shareLinkText = (TextView) sharePopupLayout.findViewById(R.id.shareLinkText);
        sharePictureText = (TextView) sharePopupLayout.findViewById(R.id.sharePictureText);
        shareVideoText = (TextView) sharePopupLayout.findViewById(R.id.shareVideoText);

        shareLinkText.setTypeface(customTypeface);
        sharePictureText.setTypeface(customTypeface);
        shareVideoText.setTypeface(customTypeface);

        ProgressBar shareVideoProgress = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
        shareLayout = (LinearLayout) findViewById(R.id.share);
        ImageView mp4File = (ImageView) sharePopupLayout.findViewById(R.id.mp4File);

        sharePopup = BubblePopupHelper.create(this, sharePopupLayout);

        // The popup is placed at the button's left edge and lifted by six times the height of the
        // share row: a button at y 1500 with a share row 100 high gives y 900.
        int[] loc_int = new int[2];
        button.getLocationOnScreen(loc_int);

        sharePopupLayout.setArrowDirection(BubbleLayout.ArrowDirection.BOTTOM);
        int height = this.shareLayout.getHeight();

        sharePopup.showAtLocation(button, Gravity.NO_GRAVITY, loc_int[0], loc_int[1] - height * 6);

        // If a video share is still running, the new popup shows the preparing state so that it
        // matches the task in progress.
        if(sharingVideo) {
            shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
            shareVideoProgress.setVisibility(View.VISIBLE);
            mp4File.setVisibility(View.GONE);
        }
        else {
            shareVideoProgress.setVisibility(View.GONE);
            mp4File.setVisibility(View.VISIBLE);
        }

        // The overlay covers the screen while the popup is open; the share actions hide it again
        // before their chooser opens.
        overlay.setVisibility(View.VISIBLE);
    }

    public void downloadVideo(View button) {

        // Without the storage permission, a request is made with code 2 and the method returns;
        // onRequestPermissionsResult starts the download once it is granted. Below API 23 no
        // request is made and nothing happens.
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, this.permissions, 2);
            }
            return;
        }

        // Ignored while any share or download is running.
        if(!downloading && !sharingVideo && !sharingLink ) {
            Analytics.logButton("clip_details_download_b");
            new ShareVideoTask(false).execute();
        }
    }

    public void shareVideo(View button){


        // The text is dimmed as press feedback. It returns to full alpha when a task starts, or
        // 200 ms later when the busy guard rejects the tap.
        shareVideoText.setAlpha((float) 0.5);
        // Permission request code 0 resumes this share in onRequestPermissionsResult.
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, this.permissions, 0);
            }
            return;
        }

        if(!downloading && !sharingVideo && !sharingLink ) {
            Analytics.logButton("clip_details_share_video_b");
            shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
            shareVideoText.setAlpha((float) 1);
            new ShareVideoTask(true).execute();
        }else {

            if(handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareVideoText.setAlpha((float) 1);
                    }
                }, 200);
            }
        }

    }

    public void sharePicture(View button){
        sharePictureText.setAlpha((float) 0.5);

        // Request code 1 resumes this share in onRequestPermissionsResult.
        if (!AppUtils.hasPermissions(this, this.permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, this.permissions, 1);
            }
            return;
        }

        if(!downloading && !sharingVideo && !sharingLink ) {
            Analytics.logButton("clip_details_share_picture_b");
            new SharePictureTask().execute();
        }else {

            if(handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharePictureText.setAlpha((float) 1);
                    }
                }, 200);
            }
        }
    }

    /**
     * Shares a link to the clip instead of a file, so no storage permission is needed. The link is
     * http plus AppConfig.host plus the clip id, passed through Html.fromHtml as the text extra.
     */
    public void shareLink(View button){
        shareLinkText.setAlpha((float) 0.5);

        if(!downloading && !sharingVideo && !sharingLink ) {

            Analytics.logButton("clip_details_share_link_b");

            // sharingLink is raised and cleared within this one call on the UI thread, so it
            // blocks the other handlers only while this method runs.
            sharingLink = true;

            String shareText = "http://" + AppConfig.host + "/" + HomeActivity.currentClip.clipId;

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareText));
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppUtils.getLocalizedString(this, R.string.pelvilor_clip_link));
            sharingIntent.setType("text/html");

            if(sharePopup != null)
                sharePopup.dismiss();
            if(overlay.getVisibility() == View.VISIBLE)
                overlay.setVisibility(View.GONE);
            // Request code 4: code 1 is the edit screen's result.
            startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)), 4);
            sharingLink = false;
        }
        else {

            if(handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareLinkText.setAlpha((float) 1);
                    }
                }, 200);
            }
        }
    }

    /**
     * Opens the public clip screen with the current clip's fields and clipCreated set to true.
     * Its result comes back as request code 1 in onActivityResult.
     */
    public void makePublicClip(View button) {

        Analytics.logButton("clip_details_submit_clip_b");

        CameraSettings cameraSettings = HomeActivity.currentDevice;
        String logger = cameraSettings.serverUrl;
        String cameraId = cameraSettings.uid;
        String clipId = HomeActivity.currentClip.clipId;
        long startt = HomeActivity.currentClip.start;
        long endt = HomeActivity.currentClip.end;
        int allowPelvilor = HomeActivity.currentClip.allowPelvilor;
        int shared = HomeActivity.currentClip.shared;
        String title = HomeActivity.currentClip.title;
        String description = HomeActivity.currentClip.description;
        String categoryId = HomeActivity.currentClip.categoryId;
        int userFavourite = HomeActivity.currentClip.favourite;
        // Same splash still path that SharePictureTask downloads.
        String stillUrl = AppSession.instance.clipCdn + "/clips/" + HomeActivity.currentClip.clipId + "/splash.jpg";
        boolean clipCreated = true;

        Intent makePublicIntent = new Intent(this, ActivityPublicClipCreation.class);
        makePublicIntent.putExtra("uid", cameraId);
        makePublicIntent.putExtra("logger", logger);
        makePublicIntent.putExtra("clipId", clipId);
        makePublicIntent.putExtra("startt", startt);
        makePublicIntent.putExtra("endt", endt);
        makePublicIntent.putExtra("stillUrl", stillUrl);
        makePublicIntent.putExtra("allowPelvilor", allowPelvilor);
        makePublicIntent.putExtra("shared", shared);
        makePublicIntent.putExtra("title", title);
        makePublicIntent.putExtra("description", description);
        makePublicIntent.putExtra("categoryId", categoryId);
        makePublicIntent.putExtra("favourite", userFavourite);
        makePublicIntent.putExtra("clipCreated", clipCreated);

        this.startActivityForResult(makePublicIntent, 1);
        // Applied right after starting the creation screen, so that screen slides up from the
        // bottom while this one stays in place.
        this.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes match the callers: 0 from shareVideo, 1 from sharePicture and 2 from
        // downloadVideo. A granted result repeats the action that the request interrupted.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rechecks the busy guard, since another share may have started while the
                    // permission dialog was open.
                    if (!downloading && !sharingVideo && !sharingLink ) {
                        Analytics.logButton("clip_details_share_video_b");
                        shareVideoText.setText(AppUtils.getLocalizedString(this, R.string.preparing_file));
                        shareVideoText.setAlpha((float) 1);
                        new ShareVideoTask(true).execute();
                    }

                } else {

                    // A denial closes the share popup and its overlay, then explains why storage
                    // access is needed.
                    sharePopup.dismiss();
                    overlay.setVisibility(View.GONE);
                    String title = AppUtils.getLocalizedString(this, R.string.activity_event_flow_permissions_required_title_text);
                    String message = AppUtils.getLocalizedString(this, R.string.activity_event_flow_storage_permissions_text);
                    showAlert(0, title, message);

                }
                return;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.logButton("clip_details_share_picture_b");
                    sharePictureText.setAlpha((float) 0.5);
                    new SharePictureTask().execute();

                } else {

                    sharePopup.dismiss();
                    overlay.setVisibility(View.GONE);
                    String title = AppUtils.getLocalizedString(this, R.string.activity_event_flow_permissions_required_title_text);
                    String message = AppUtils.getLocalizedString(this, R.string.activity_event_flow_storage_permissions_text);
                    showAlert(0, title, message);
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.logButton("event_dtls_download_b");
                    new ShareVideoTask(false).execute();
                } else {
                    // shouldShowRequestPermissionRationale returns false after a denial with
                    // "don't ask again", so the explanation alert appears only then; a plain
                    // denial shows nothing.
                    boolean showRationale = shouldShowRequestPermissionRationale(this.permissions[0]);
                    if(!showRationale) {
                        String title = AppUtils.getLocalizedString(this, R.string.activity_event_flow_permissions_required_title_text);
                        String message = AppUtils.getLocalizedString(this, R.string.activity_event_flow_storage_permissions_text);
                        showAlert(0, title, message);
                    }
                }
                return;
            }
        }
    }

    @Override
    public final synchronized void onDestroy() {
        super.onDestroy();


    }

    /**
     * Request code 1 with RESULT_OK copies the edited category, allowPelvilor, title and
     * description back into currentClip. It then swaps the submit button for the edit and remove
     * links. Codes 2 and 3 come back from the video and picture choosers.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // data must be non-null here, since its extras are read without a check.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            String cId = data.getStringExtra("categoryId");
            int num = AppSession.instance.categories.length();
            // Same lookup rule as in onCreate: the first match sets the category name, and
            // otherwise the text ends as "none".
            for (int i = 0; i < AppSession.instance.categories.length(); i++) {
                try {
                    JSONObject category = AppSession.instance.categories.getJSONObject(i);

                    if (category.getString("id").equalsIgnoreCase(cId)) {
                        categoryValue.setText(category.getString("name"));
                        break;
                    } else
                        categoryValue.setText(AppUtils.getLocalizedString(this, R.string.none));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            HomeActivity.currentClip.categoryId = cId;  //Save value from activity to eventinfo.
            // A missing allowPelvilor extra defaults to 1.
            HomeActivity.currentClip.allowPelvilor = (data.getIntExtra("allowPelvilor", 1));
            HomeActivity.currentClip.description = data.getStringExtra("description");
            HomeActivity.currentClip.title = data.getStringExtra("title");


            // The clip now counts as submitted, so the submit button gives way to the edit and
            // remove links, the same split updateClipDetails makes when shared is 1.
            shareClipButton.setVisibility(View.GONE);
            onClipChartLabel.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            removeText.setVisibility(View.VISIBLE);


        }
        else if(requestCode == 2){
            //remove the uri permissions
            try {
                // Undoes the Uri grants given when the video was shared; a null data or a missing
                // stream extra throws, and the exception is ignored.
                Uri sharedUri = (Uri)data.getExtras().get(Intent.EXTRA_STREAM);
                PelvilorApplication.getContext().revokeUriPermission(sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {
            }

        }
        else if(requestCode == 3){
            //remove the uri permissions
            try {
                // Same revocation for the picture share.
                Uri sharedUri = (Uri)data.getExtras().get(Intent.EXTRA_STREAM);
                PelvilorApplication.getContext().revokeUriPermission(sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {

            }
        }


    }


    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        Analytics.logButton("clip_details_back_b");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Playback is stopped before the media frame is moved between parents.
        if(this.videoView.isPlaying()) {
            this.stopPlayback(false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        ViewGroup parent;

        // In landscape the media frame is taken out of its parent and added to the window's
        // content frame, so it is drawn over the whole screen, with the thumbnail fitted inside
        // and the details bar hidden.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            View eventFrameRoot = findViewById(R.id.eventFrameRoot);
            parent = (ViewGroup) eventFrameRoot.getParent();
            if (parent != null) {
                parent.removeView(eventFrameRoot);
            }
            FrameLayout thisFrame = (FrameLayout) findViewById(android.R.id.content);
            thisFrame.addView(eventFrameRoot);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(lp);

            ImageView imagePlaceHolder = this.thumbnail;
            if (imagePlaceHolder != null)
                imagePlaceHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);

            RelativeLayout detailsBar = this.detailsBar;
            detailsBar.setVisibility(View.INVISIBLE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // in portrait

            // In portrait the frame goes back into relativeLayout, sized to the screen width.
            View eventFrameRoot = findViewById(R.id.eventFrameRoot);
            parent = (ViewGroup) eventFrameRoot.getParent();
            if (parent != null) {
                parent.removeView(eventFrameRoot);
            }
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
            layout.addView(eventFrameRoot);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp.width = width;
            // Height is the width divided by about 4/3, for a 4:3 frame: a width of 1080 gives
            // 810.
            lp.height = (int) (width / 1.3333334f);
            layout.setLayoutParams(lp);

            ImageView imagePlaceHolder = this.thumbnail;
            if (imagePlaceHolder != null)
                imagePlaceHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout detailsBar = this.detailsBar;
            detailsBar.setVisibility(View.GONE);
        }

        // Both steps run on every call, whether from onCreate, switchClip or the system, so the
        // details and the control listeners follow the current clip and media cell.
        this.updateClipDetails();

        try {
            // setupControls uses the current cell's views; its exceptions are swallowed so that
            // the layout change still completes.
            this.setupControls();
        }
        catch (Exception e) {
            e.toString();
        }


    }

    /**
     * Hides the info, submit and edit controls, shows those that fit the clip, then fills date, time,
     * duration and category from currentClip. Fields bound only in portrait are null in landscape,
     * so there this stops at the first line and the catch swallows it.
     */
    public final void updateClipDetails() {

        try {
            infoIconView.setVisibility(View.GONE);
            shareClipButton.setVisibility(View.GONE);
            onClipChartLabel.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            removeText.setVisibility(View.GONE);
            // A public clip offers its edit and remove links, an unpublished one the submit button.
            if (HomeActivity.currentClip.shared == 1) {
                onClipChartLabel.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                removeText.setVisibility(View.VISIBLE);
            } else shareClipButton.setVisibility(View.VISIBLE);

            // Both dates are built from start, so the time line shows the clip's start time.
            Date startDate = new Date(HomeActivity.currentClip.start);
            Date endDate = new Date(HomeActivity.currentClip.start);
            String dateString = this.dateFormat.format(startDate);
            updateAmPmColors(this.timeFormat.format(endDate));

            // Yesterday is tested first, by comparing year and day of year against the current
            // time moved back one day; today uses DateUtils.isToday; anything else shows the
            // formatted date.
            Calendar dBYesterday = Calendar.getInstance();
            dBYesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(startDate);

            if(dBYesterday.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)&&
                    dBYesterday.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)){
                this.dateText.setText(AppUtils.getLocalizedString(this, R.string.yesterday));
            }
            else if (DateUtils.isToday(HomeActivity.currentClip.start)) {
                this.dateText.setText(AppUtils.getLocalizedString(this, R.string.today));
            }
            else {
                this.dateText.setText(dateString);
            }

            // end minus start, divided by 1000 with truncation, then "s": a span of 45500 gives
            // "45s".
            this.durationValue.setText(Long.toString((HomeActivity.currentClip.end-HomeActivity.currentClip.start)/1000) + "s");
            // The raw category id is shown first, and the loop below replaces it with a name or
            // "none"; with an empty categories array the id stays. A JSONException here leaves the
            // loop through the outer catch.
            categoryValue.setText(HomeActivity.currentClip.categoryId);

            String categoryId;

            this.durationValue.setText(Long.toString((HomeActivity.currentClip.end-HomeActivity.currentClip.start)/1000) + "s");
            categoryId = HomeActivity.currentClip.categoryId;
            for (int i = 0; i < AppSession.instance.categories.length(); i++) {
                JSONObject category = AppSession.instance.categories.getJSONObject(i);
                String txt = category.toString(2);
                if (category.getString("id").equalsIgnoreCase(categoryId)) {
                    categoryValue.setText(category.getString("name"));
                    break;
                } else
                    categoryValue.setText(AppUtils.getLocalizedString(this, R.string.none));
            }


        } catch (Exception e) {
                e.toString();
        }

    }

    /**
     * Splits a formatted time such as "10:19:26 am" into the part shown in timeText and the AM/PM
     * marker, which is shown only by colouring amText and pmText. It scans for 'a'/'A' or
     * 'p'/'P', and the last match sets the cut point. For "10:19:26 am" the 'a' sits at
     * index 9, so characters 0..8 are kept: "10:19:26 " with its trailing space. With no such
     * letter the cut stays at length - 1, so only the final character is dropped. An empty string
     * gives an end of -1, and copyOfRange throws.
     */
    public final void updateAmPmColors(String time) {

        //orig  10:19:26 am
        char[] newtime = new char[time.length()];
        char[] chars = time.toCharArray();

        int timeLength = chars.length -1;

        // Each character is copied into newtime; a marker letter also sets the colours, dark for
        // the matched marker and light for the other one.
        for(int i = 0; i < time.length(); i++) {

            if (chars[i] == 'a' || chars[i] == 'A') {
                pmText.setTextColor(Color.parseColor("#F0EFEF"));
                amText.setTextColor(Color.parseColor("#424143"));
                timeLength = i;
            }
            if (chars[i] == 'p' || chars[i] == 'P') {
                amText.setTextColor(Color.parseColor("#F0EFEF"));
                pmText.setTextColor(Color.parseColor("#424143"));
                timeLength = i;
            }

            newtime[i] = chars[i];
        }

        // Keeps only the characters before the last marker letter found.
        newtime = Arrays.copyOfRange(newtime, 0, timeLength);
        timeText.setText(String.valueOf(newtime));
    }

    /**
     * Wires the buttons of the current media cell, so it must run again after each
     * createMediaView; onConfigurationChanged does that.
     */
    public final void setupControls() {
        if(seekBarController.seekBar != null) {
            seekBarController.seekBar.setProgress(0);
        }

        // Replay restarts the loaded video from the beginning without starting a new playback.
        this.replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logButton("event_dtls_replay_b");
                ActivityPublicClipFlow.this.pauseButton.setVisibility(View.GONE);
                ActivityPublicClipFlow.this.replayButton.setVisibility(View.GONE);
                ActivityPublicClipFlow.this.videoView.seekTo(0);
                ActivityPublicClipFlow.this.videoView.start();
            }
        });

        // Pause keeps the video loaded and sets paused, so the next tap on the play overlay
        // resumes instead of restarting.
        this.pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logButton("event_dtls_pause_b");
                ActivityPublicClipFlow.this.paused = true;
                ActivityPublicClipFlow.this.videoView.pause();
                ActivityPublicClipFlow.this.pauseButton.setVisibility(View.GONE);
                ActivityPublicClipFlow.this.replayButton.setVisibility(View.GONE);
                ActivityPublicClipFlow.this.playOverlay.setImageResource(R.drawable.playiconshadow);
                ActivityPublicClipFlow.this.playOverlay.setVisibility(View.VISIBLE);
            }
        });

        this.playOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logButton("event_dtls_play_b");
                // A paused video resumes and its seek bar updates restart. Otherwise a new
                // playback begins, and a view tracker is opened if none is open, with the clip id
                // under the key event.
                if(paused) {
                    ActivityPublicClipFlow.this.videoView.start();
                    ActivityPublicClipFlow.this.playOverlay.setVisibility(View.GONE);
                    ActivityPublicClipFlow.this.seekBarController.startUpdates();
                    ActivityPublicClipFlow.this.paused = false;
                }
                else {
                    // create video tracker here
                    // start play in the thread
                    ActivityPublicClipFlow.this.playbackRequested = true;
                    try {
                        startPlayback(ActivityPublicClipFlow.this);
                    }
                    catch (Exception e) {
                        e.toString();
                    }

                    if(ActivityPublicClipFlow.this.viewClipTracker == null) {
                        ActivityPublicClipFlow.this.viewClipTracker = new ClipEventTracker(ActivityPublicClipFlow.this);
                        ActivityPublicClipFlow.this.viewClipTracker.start("view_clip");
                        ActivityPublicClipFlow.this.viewClipTracker.elapsed = 0.0;
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("device", HomeActivity.currentDevice.deviceId);
                            payload.put("event", HomeActivity.currentClip.clipId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ActivityPublicClipFlow.this.viewClipTracker.payload = payload;
                        ActivityPublicClipFlow.this.viewClipTracker.send();
                    }
                }
            }
        });

        this.seekBarController.start();
    }

    /**
     * Shows the clip's thumbnail from the device server's getalertthumb path, built from the
     * camera uid and the clip's alertId. An empty URI or a failed load shows the nocamera image,
     * results are cached in memory and on disk, and ThumbnailCallback receives the load events.
     * Any exception, such as a missing current device, is swallowed and leaves the thumbnail as it
     * was.
     */
    public final void loadThumbnail() {

        try {
            CameraSettings cameraSettings = HomeActivity.currentDevice;
            String logger = cameraSettings.serverUrl;
            String cameraId = cameraSettings.uid;
            long alertId = HomeActivity.currentClip.alertId;
            String thumburl = logger + "/getalertthumb/" + cameraId + "/" + alertId;

            ImageLoader loader = ImageLoaders.getInstance();
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageForEmptyUri(R.drawable.nocamera);
            builder.showImageOnFail(R.drawable.nocamera);
            builder.extraForDownloader(ImageLoaders.getOptions());
            builder.delayBeforeLoading(0);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            loader.displayImage(thumburl, this.thumbnail, builder.build(), new ThumbnailCallback(this));
        }
        catch (Exception e) {
            e.toString();
        }

    }

    /**
     * Starts a new playback: installs the prepared, completion and error listeners, swaps the play
     * overlay for the video view and loading bar, and hands the rest to a PlaybackThread. It logs
     * the play button event, which the play overlay also logs, so a tap records it twice.
     */
    public static void startPlayback(ActivityPublicClipFlow that) {

        Analytics.logButton("event_dtls_play_b");
        that.videoView.setOnPreparedListener(new PreparedListener(that));
        that.videoView.setOnCompletionListener(new CompletionListener(that));
        that.videoView.setOnErrorListener(new ErrorListener(that));

        that.playOverlay.setVisibility(View.GONE);
        that.videoView.setVisibility(View.VISIBLE);
        that.loadingBar.setVisibility(View.VISIBLE);

        PlaybackThread playThread = new PlaybackThread(that);
        playThread.start();

    }

    /**
     * Resets the controls through UiStopRunnable on the UI thread, then clears the video source
     * and stops the player, ignoring errors. runOnUiThread runs the runnable at once when already
     * on the UI thread and queues it otherwise. It also clears playbackRequested and cancels any
     * open view tracker, so the next play starts a fresh one.
     */
    public final void stopPlayback(boolean completed) {
        this.runOnUiThread(new UiStopRunnable(this, completed));

        try {
            this.videoView.setVideoURI(null);
            this.videoView.stopPlayback();
        } catch (Exception e) {
            e.toString();
        }

        this.playbackRequested = false;

        if(this.viewClipTracker != null) {
            this.viewClipTracker.mark("cancel");
            this.viewClipTracker.stop();
            this.viewClipTracker = null;
        }
    }

    /**
     * Moves to a neighbouring clip in currentCamera.clips: dir 0 goes to index + 1, and any other
     * value goes to index - 1. The caller must make sure that neighbour exists, or get() throws
     * IndexOutOfBoundsException after playback has already been stopped and swiping set. If
     * currentClip is not in the list, indexOf gives -1, so dir 0 lands on the first clip.
     */
    public static void switchClip(ActivityPublicClipFlow that, int dir) {

        // Swiping does nothing in landscape.
        if(that.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;

        // swiping acts as a lock, so a second swipe during the slide is ignored.
        // SlideAnimationListener clears it when the slide ends.
        if(that.swiping)
            return;
        that.swiping = true;

        // Playback of the old clip ends before currentClip changes.
        that.stopPlayback(false);

        Animation slide_out;
        Animation slide_in;
        // dir 0 slides the old cell out to the right and the new one in from the left; any other
        // value slides them the opposite way.
        if(dir == 0) {
            int index = HomeActivity.currentDevice.clips.indexOf(HomeActivity.currentClip);
            HomeActivity.currentClip = HomeActivity.currentDevice.clips.get(index + 1);
            slide_out = AnimationUtils.loadAnimation(that, R.anim.slide_out_right);
            slide_in = AnimationUtils.loadAnimation(that, R.anim.slide_in_left);
        }
        else {
            int index = HomeActivity.currentDevice.clips.indexOf(HomeActivity.currentClip);
            HomeActivity.currentClip = HomeActivity.currentDevice.clips.get(index - 1);
            slide_out = AnimationUtils.loadAnimation(that, R.anim.slide_out_left);
            slide_in = AnimationUtils.loadAnimation(that, R.anim.slide_in_right);
        }

        // The old cell is taken as child 0 before the new one is added, and it is handed to
        // SlideAnimationListener together with the slide-in animation.
        View oldMediaView = that.clipContainer.getChildAt(0);

        // createMediaView rebinds the fields to the new cell, so the thumbnail load and the
        // onConfigurationChanged call that follow work on the new cell and wire its buttons.
        View newMediaView = that.createMediaView();
        that.loadThumbnail();
        that.onConfigurationChanged(that.getResources().getConfiguration());
        that.clipContainer.addView(newMediaView);

        slide_in.setAnimationListener(new SlideAnimationListener(that, oldMediaView));
        oldMediaView.startAnimation(slide_out);
        newMediaView.startAnimation(slide_in);

        that.updateClipDetails();

    }

}
