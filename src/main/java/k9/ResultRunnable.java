/*
 * Holds one speed-test result. When run on any thread, it posts a second Runnable to the
 * activity's UI thread, and that Runnable writes the average into speedText.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.R;

/**
 * Shows the running average upload speed. Posted to the survey's worker thread, so it moves to
 * the UI thread itself.
 */
public class ResultRunnable implements Runnable
{
    public final ActivitySiteSurvey activity;
    public final int averageKbps, lastKbps, change;
    public final double uploadTime;

    public ResultRunnable(ActivitySiteSurvey activity, int averageKbps, int lastKbps, double uploadTime, int change)
    {
        this.activity = activity;
        this.averageKbps = averageKbps;
        this.lastKbps = lastKbps;
        this.uploadTime = uploadTime;
        this.change = change;
    }

    @Override
    public void run()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // getString fills the speed_kbps format with averageKbps as its only argument.
                activity.speedText.setText(activity.getString(R.string.speed_kbps, averageKbps));
            }
        });
    }
}
