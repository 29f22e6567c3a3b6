/*
 * accept runs on the worker thread that delivered the reply. It saves the video where
 * getSharedFile points for this mode, then passes success or failure to finish on the UI thread.
 * finish resets the mode's busy flag and views and uses the file. On failure it shows one error
 * alert. It then closes the matching ClipEventTracker.
 */
package f2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.R;

import java.io.IOException;

import eb.AppUtils;
import io.reactivex.rxjava3.functions.Consumer;
import k9.HomeActivity;
import ka.ClipEventTracker;
import ka.HttpClient;

import org.json.JSONObject;

/**
 * The event's video is ready on the camera's server ({"url"}): downloads it (on the worker thread the reply came
 * on), then, on the UI thread, shares it through a chooser (code 4) or reports it saved to the gallery, and frees
 * the screen for the next download or share.
 */
public class ShareDataCallback implements Consumer<JSONObject> {
    public final ActivityEventFlow.DownloadEventTask task;

    public ShareDataCallback(ActivityEventFlow.DownloadEventTask task) {
        this.task = task;
    }

    @Override
    public void accept(JSONObject reply) {
        final ActivityEventFlow flow = task.flow;
        boolean saved;
        try {
            // The name comes from the static HomeActivity.selectedEvent, which must still be set
            // when the reply arrives; e.g. alert 42 is saved as 42.mp4.
            String name = HomeActivity.selectedEvent.alertId + ".mp4";
            task.videoFile = ActivityEventFlow.getSharedFile(flow, name, task.shareVideo);
            // download's return value replaces videoFile, so later steps use the file it reports.
            task.videoFile = HttpClient.download(reply.getString("url"), task.videoFile.getPath());
            saved = true;
        } catch (Exception e) {
            task.statusText = e.toString();
            saved = false;
        }
        final boolean ok = saved;
        flow.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish(flow, ok);
            }
        });
    }

    public void finish(ActivityEventFlow flow, boolean ok) {
        ClipEventTracker tracker;
        if (task.shareVideo) {
            // The flag and views are reset whether or not the download worked, so another share
            // can start.
            flow.shareVideoInProgress = false;
            if (task.shareVideoProgressBar != null) task.shareVideoProgressBar.setVisibility(View.GONE);
            if (task.mp4FileIcon != null) task.mp4FileIcon.setVisibility(View.VISIBLE);
            if (flow.shareVideoText != null) flow.shareVideoText.setText(AppUtils.getLocalizedString(flow, R.string.event_share_video));
            if (flow.sharePopup != null) flow.sharePopup.dismiss();
            if (ok) {
                // The authority is the package name plus .fileprovider, so it has to match a
                // provider declared with that authority; the chooser apps read the file through
                // this granted URI.
                Uri video = FileProvider.getUriForFile(flow, flow.getApplicationContext().getPackageName() + ".fileprovider", task.videoFile);
                task.shareIntent.putExtra(Intent.EXTRA_STREAM, video);
                task.shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getLocalizedString(flow, R.string.pelvilor_video));
                task.shareIntent.setType("video/mp4");
                AppUtils.grantReadAccess(video, task.shareIntent);
                flow.startActivityForResult(Intent.createChooser(task.shareIntent, flow.getString(R.string.share)), 4);
            }
            tracker = flow.shareEventTracker;
            // The tracker is taken and its field cleared together, so each tracker is stopped at
            // most once.
            flow.shareEventTracker = null;
        } else {
            flow.downloadInProgress = false;
            task.downloadProgressBar.setVisibility(View.GONE);
            task.downloadLayout.setVisibility(View.VISIBLE);
            if (ok) {
                // The media scanner broadcast makes the saved file appear in the gallery.
                flow.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(task.videoFile)));
                flow.showAlert(0, AppUtils.getLocalizedString(flow, R.string.download_completed), AppUtils.getLocalizedString(flow, R.string.saved_to_gallery_text));
            }
            tracker = flow.downloadEventTracker;
            flow.downloadEventTracker = null;
        }
        if (!ok) flow.showAlert(4, AppUtils.getLocalizedString(flow, R.string.error), AppUtils.getLocalizedString(flow, R.string.event_video_failed));
        if (tracker != null) {
            // e.g. a failed download is marked "failed: " followed by the exception text stored in
            // accept.
            tracker.mark(ok ? "completed" : "failed: " + task.statusText);
            tracker.completed = ok;
            tracker.stop();
        }
    }
}
