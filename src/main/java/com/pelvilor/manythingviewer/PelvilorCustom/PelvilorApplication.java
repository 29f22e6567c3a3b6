/*
 * Runs once when the process starts. After the parent application's own setup, it stores the
 * application context for static access and gives the shared image loader its default caching. It
 * then sets up the install id preference and the session object. Both of those read the context,
 * so they run after it is stored.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;

import com.elvitec.elvitec.ElvitecApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import eb.AppUtils;
import ka.AppSession;

/**
 * The one application of the manifest: the web-view app's setup runs first, then the camera app's.
 */
public class PelvilorApplication extends ElvitecApplication {

    /**
     * Null until onCreate runs. It holds the application context rather than an activity, so
     * keeping it in a static field keeps no screen alive.
     */
    private static Context context;

    // Screens read it in their field initialisers, so it is set before any activity is built.
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Every screen's images are cached in memory and on disk unless its own options say otherwise.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // The loader is a singleton that must be initialised before any display call, and doing it
        // here guarantees that for every screen.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).build());

        // Must come after the context is stored, because getClientUid later reads that static
        // context.
        AppUtils.initialize(context);
        AppSession.instance.initialise(context);
    }
}
