/*
 * Base screen for the install steps. It tracks the step in front, hands out the system download
 * manager, and turns Back into either a step back or a close.
 */
package base;

import android.app.DownloadManager;
import android.content.Context;

import androidx.fragment.app.Fragment;

import db.HeaderBar;
import k9.HomeActivity;
import steps.BaseStepFragment;

/** Host of the install steps: each step is a fragment in fragment_container; Back goes to the step before. */
public abstract class BaseInstallActivity extends HomeActivity {
    public BaseStepFragment currentFragment;

    public abstract HeaderBar getHeader();

    /** A step came to the front (each step tells the host when it resumes). */
    public void setCurrentFragment(Fragment fragment) {
        // Every step must be a BaseStepFragment, or this cast throws.
        currentFragment = (BaseStepFragment) fragment;
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping would empty the container, so the screen closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) super.onBackPressed();
        else finish();
    }
}
