/*
 * Runs a five-page swipeable intro for installers, with tab dots, a skip link and two video
 * launchers. onCreate sets up the header, attaches the pager adapter, registers the page-change
 * listener and links the dot tabs to the pager. The adapter stores the pages at positions 1 and 2
 * in the activity's fields, and the listener notifies both on every scroll-state change. Skipping
 * records a session flag and opens the function selection screen. The two play methods open the
 * video player only when a connected network is present.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import ka.AppSession;

import db.HeaderBar;

import tutorial.TutorialFragment;
import tutorial.TutorialPageFiveFragment;
import tutorial.TutorialPageFourFragment;
import tutorial.TutorialPageOneFragment;
import tutorial.TutorialPageThreeFragment;
import tutorial.TutorialPageTwoFragment;

public class InstallerTutorialActivity extends FragmentActivity {

    /**
     * Set by the adapter when it creates the pages at positions 1 and 2, and null until then. Both
     * get onPageChanged on every scroll state change of the pager.
     */
    public TutorialFragment firstFragment;
    public TutorialFragment secondFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar returns null when the window has no framework action bar, so the up arrow
        // is enabled only when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_installer_tutorial);

        HeaderBar header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this);
        header.setMode(0);
        // INVISIBLE hides the back button but keeps its space in the header layout, which GONE
        // would not.
        View leftButton = header.backButton;
        if (leftButton != null) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        header.setTitle("Installer Intro");

        ViewPager viewPager = findViewById(R.id.installerTutorialViewPager);
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // add to the pager's page change listener list
        viewPager.addOnPageChangeListener(pageChangeListener);

        TabLayout tabLayout = findViewById(R.id.tabLayoutDots);
        // setupWithViewPager makes one tab per adapter page, so the count of 5 gives five dots
        // that follow the swipes.
        tabLayout.setupWithViewPager(viewPager);

        TextView skipText = findViewById(R.id.skipTextView);
        // OR-ing in the underline flag keeps any paint flags the view already had.
        skipText.setPaintFlags(skipText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skipText.setOnClickListener(skipClickListener);
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public final void onPageSelected(int position) {}

        @Override
        public final void onPageScrollStateChanged(int state) {
            if(firstFragment != null) {
                firstFragment.onPageChanged();
            }
            if(secondFragment != null) {
                secondFragment.onPageChanged();
            }
        }
    };

    /**
     * Inner rather than static, so getItem can write the activity's firstFragment and
     * secondFragment fields.
     */
    public final class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Must match the positions handled in getItem; 5 covers positions 0 to 4.
            return 5;
        }

        @Override
        public final Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for a position with no existing fragment, so
            // pages that the fragment manager restores are reused and do not set the two fields.
            if(position == 0) {
                return new TutorialPageOneFragment();
            } else if(position == 1) {
                return firstFragment = new TutorialPageTwoFragment();
            } else if(position == 2) {
                return secondFragment = new TutorialPageThreeFragment();
            } else if(position == 3) {
                return new TutorialPageFourFragment();
            } else if (position == 4) {
                return new TutorialPageFiveFragment();
            } else {
                // With a count of 5 the pager never asks for this position; the fallback just
                // returns a page-one instance.
                return new TutorialPageOneFragment();
            }
        }
    }

    public void playVideo1(View v) {
        // getActiveNetworkInfo returns null when there is no default network; in that case, or
        // when the network is not connected, the tap does nothing and no message is shown.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            startActivity(new Intent(this, ActivityVideoPlayer.class)
                    .putExtra("url", "https://assetcdn.example/tutorials/partner-programme/partner.m3u8"));
        }
    }

    /**
     * Same network check as playVideo1, but the player receives a different stream address in its
     * "url" extra.
     */
    public void playVideo2(View v) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            startActivity(new Intent(this, ActivityVideoPlayer.class)
                    .putExtra("url", "https://assetcdn.example/tutorials/hikvision/hikvision.m3u8"));
        }
    }

    public final View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final Context context = InstallerTutorialActivity.this;
            // commit writes the flag before the next screen is started. The tutorial activity is
            // not finished here, so it stays under the new screen on the back stack.
            AppSession.instance.editor.putBoolean("tutorialScreenViewed", true).commit();
            context.startActivity(new Intent(context, ActivitySelectFunction.class));
        }
    };
}
