/*
 * Checks the tutorial shown to an account flagged as installer, and the spinner used to pick cloud
 * IDs. The first test walks the five-page pager, opens full-screen videos, plays one tile in place
 * and stops it with a page change. It then skips to the menu and checks that the skip is
 * remembered, so a fresh menu start no longer finishes itself. The second test checks that
 * choosing the same spinner item twice is reported twice.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.MediaPlayerViewImpl;
import com.pelvilor.manythingviewer.Activities.NetworkAgnostic.Fragments.EnterCloudId.CustomSpinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ScreenKt;
import ka.AppSession;

import org.json.JSONObject;
import org.junit.Test;

/** The installer tutorial, and the cloud-ID spinner of the device wizard. */
public class InstallerTutorialTest extends CameraAppTest {
    /**
     * The streams the first two tutorial pages pass to the full-screen player, compared by value.
     */
    static final String PARTNER = "https://assetcdn.example/tutorials/partner-programme/partner.m3u8";
    static final String HIKVISION = "https://assetcdn.example/tutorials/hikvision/hikvision.m3u8";

    @Test
    public void installerSeesFivePagesOnceTheirVideosPlayAndSkipOpensTheMenu() throws Exception {
        JSONObject account = signedIn("ann@example.com", "secret123");
        // The flag is set on the server account and then reloaded, so the session sees it before
        // the menu starts.
        account.put("installer", true);
        AppSession.instance.loadAccount();
        InstallerTutorialActivity tutorial = open(start(ActivitySelectFunction.class, null), () -> { });
        ViewPager pager = tutorial.findViewById(R.id.installerTutorialViewPager);
        // Five pages, with one dot tab per page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((TabLayout) tutorial.findViewById(R.id.tabLayoutDots)).getTabCount());

        pager.setCurrentItem(2, false);
        // Idles so the pager settles before buttons inside the fragments are clicked.
        ScreenKt.idle(Duration.ofMillis(100));
        tutorial.firstFragment.requireView().findViewById(R.id.tutorialFullScreenButton).performClick();
        // The full-screen button starts the video player activity and passes the page's stream in
        // the url extra.
        Intent video = next(tutorial);
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(PARTNER, video.getStringExtra("url"));
        tutorial.secondFragment.requireView().findViewById(R.id.tutorialFullScreenButton).performClick();
        assertEquals(HIKVISION, next(tutorial).getStringExtra("url"));

        // the tile plays its video in place, and a page change stops it
        MediaPlayerViewImpl tile = tutorial.secondFragment.requireView().findViewById(R.id.tutorialVideoTile);
        // Playing in the tile sets the stream on its VideoView and shows the progress bar while
        // the video loads.
        tile.playButton.performClick();
        ScreenKt.idle(Duration.ofMillis(100));
        assertEquals(HIKVISION, shadowOf((VideoView) tile.videoView).getVideoURIString());
        assertEquals(View.VISIBLE, tile.progressBar.getVisibility());
        // An animated page change, given 500 ms to finish, closes the tile's controller and shows
        // its play button again.
        pager.setCurrentItem(3, true);
        ScreenKt.idle(Duration.ofMillis(500));
        assertFalse(tile.controller.opened);
        assertEquals(View.VISIBLE, tile.playButton.getVisibility());

        // Skip returns to the menu and stores tutorialScreenViewed, so a new menu start stays open
        // instead of finishing.
        tutorial.findViewById(R.id.skipTextView).performClick();
        assertEquals(ActivitySelectFunction.class.getName(), nextScreen(tutorial));
        assertTrue(prefs.getBoolean("tutorialScreenViewed", false));
        assertFalse(start(ActivitySelectFunction.class, null).isFinishing());
    }

    @Test
    public void cloudIdSpinnerReportsTheSameChoiceAgain() {
        // Wrapped in the app theme because the spinner is built outside any activity.
        CustomSpinner spinner = new CustomSpinner(new ContextThemeWrapper(context, R.style.Theme_Pelvilor), null);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new String[] {"CA-1", "CA-2"}));
        List<Integer> chosen = new ArrayList<>();
        // A plain Spinner does not call its listener when the current item is selected again. This
        // listener must be called for that repeated choice too.
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosen.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(1);
        spinner.setSelection(1);
        // Both selections of index 1 are reported.
        assertEquals(Arrays.asList(1, 1), chosen);
    }
}
