/*
 * Fills the survey screen's results on the UI thread once testing is done. It asks getMaxCameras
 * for counts at a rate of 20 and at the screen's highFps and lowFps, and writes each count as
 * text.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;

/**
 * Ends the speed test: hides the spinner and shows how many cameras the line carries at each frame
 * rate, and the continue button. Posted to the survey's worker thread, so it moves to the UI
 * thread itself.
 */
public class FinishRunnable implements Runnable
{
    public final ActivitySiteSurvey activity;

    public FinishRunnable(ActivitySiteSurvey activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Views may only be touched on the UI thread, and this runnable can run on another thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.loadingSpinner.setVisibility(View.GONE);
                activity.topProgressBar.setProgress(1f);
                activity.results4kFramerateValue.setText(String.valueOf(activity.getMaxCameras(20)));
                activity.resultsHighFramerateValue.setText(String.valueOf(activity.getMaxCameras(activity.highFps)));
                activity.resultsLowFramerateValue.setText(String.valueOf(activity.getMaxCameras(activity.lowFps)));
                // The results box and continue button become visible only after all three values
                // are written.
                activity.resultBoxHolder.setVisibility(View.VISIBLE);
                activity.continueButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
