/*
 * Carries one progress value to the survey's top bar. It only sets the bar, so whoever runs it
 * must do so on the UI thread that owns the view.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;

/**
 * Moves the speed test's top progress bar (UI thread).
 */
public class ProgressUpdater implements Runnable
{
    public final ActivitySiteSurvey activity;
    public final float progress;

    public ProgressUpdater(ActivitySiteSurvey activity, float progress)
    {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run()
    {
        activity.topProgressBar.setProgress(progress);
    }
}
