/*
 * Activity that shows the session's cameras as a list, grid or tile view: two RecyclerViews share
 * one DeviceListAdapter over the `devices` list, and refreshDevices rebuilds that list from
 * AppSession.instance.devices plus a trailing panel entry. Each resume checks the stored login
 * flag, runs a DeviceLoadTask, and starts several loops: a five-minute PollingThread, a status
 * thread, a 30-second snapshot loop over the on-screen devices and a one-second loop that applies
 * changes flagged by onDevicesChanged. The scroll listener rebuilds visibleDevices from child view
 * tags, and the snapshot loop uses it. onPause stops the threads, the snapshot loop and the RxJava
 * interval, and onDestroy removes both handler loops.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import f2.DeviceRemovedRunnable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import k9.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import a5.Analytics;
import bb.MessageDialog;
import db.HeaderBar;
import eb.AppUtils;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import ja.DeviceListAdapter;
import ka.AppSession;
import ka.CameraSettings;
import ua.DeviceEventListener;

/**
 * DeviceEventListener callbacks may arrive on any thread, so each handler at the end of the class
 * posts its work with runOnUiThread.
 */
public class ActivityDeviceList extends HomeActivity implements DeviceEventListener {
    public final String logTag = "ActivityDeviceList";

    public HeaderBar header;
    public RecyclerView deviceList;
    public RelativeLayout listContainer;
    public DeviceListAdapter deviceAdapter;
    public RelativeLayout noDevices;
    public RelativeLayout cameraList;
    public TextView noCamerasText;
    public TextView deviceText;
    public RecyclerView deviceGrid;
    public SearchView search;

    /**
     * Backing list of the adapter. The same instance is passed to DeviceListAdapter, so
     * refreshDevices clears and refills it in place rather than replacing it.
     */
    public ArrayList<CameraSettings> devices;
    /**
     * Devices currently laid out on screen. The scroll listener and setupRecyclerView replace this
     * list with a new one rather than changing it.
     */
    public ArrayList<CameraSettings> visibleDevices;

    /**
     * While true, refreshDevices does not rebuild the list and only sets pendingUpdate.
     */
    public boolean updateBlocked;
    public SwipeRefreshLayout listRefresh;
    public SwipeRefreshLayout gridRefresh;
    public boolean pendingUpdate;
    public boolean initialized;
    public boolean loaded;

    public Handler refreshHandler;
    /**
     * Milliseconds between snapshot rounds (30 s).
     */
    public final int refreshDelay = 30000;

    public PollingThread pollingThread;
    public Handler pollHandler;
    /**
     * Milliseconds between checks of refreshPending, so a burst of onDevicesChanged calls leads to
     * at most one rebuild per second.
     */
    public final int pollDelay = 1000;
    public boolean refreshPending = false;

    public Disposable deviceSubscriber;


    /**
     * Read when the activity object is built, before onCreate, so AppSession.instance must already
     * exist. Default 0 selects the list mode in applyViewMode.
     */
    public int viewOrder = AppSession.instance.prefs.getInt("listViewOrder", 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);
        Analytics.logView("device_list_v");

        // The lastScreen value is committed synchronously rather than applied later.
        AppSession.instance.editor.putInt("lastScreen", 1);
        AppSession.instance.editor.commit();

        header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this);

        header.setLogo(View.VISIBLE);
        header.setActionVisibility(View.VISIBLE);

        // applyDimension converts dp to pixels, e.g. 40 dp at density 2.0 gives 80 px, and the
        // cast drops any fraction.
        if (header.logo != null) {
            // Resize the header logo to 40dp
            header.logo.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.getContext().getResources().getDisplayMetrics());
            header.logo.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.getContext().getResources().getDisplayMetrics());
            header.logo.requestLayout();
        }

        // Same test as in onBackPressed: when back leads to function selection or logout rather
        // than the user picker, the back icon is shown as a home icon.
        if ((AppSession.instance.users.size() < 2 || HomeActivity.getPendingLink() != null) && AppSession.instance.parentAccount.length() == 0) {

            if (header.backIcon != null) header.backIcon.setImageResource(R.drawable.home_icon);

            if (header.backLabel != null) {
                header.backLabel.setVisibility(View.GONE);
            }

            header.applyHomeStyle();
            header.refreshLayout();
        }

        header.titleView.setText(R.string.select_cameras);

        // Prefer the custom title, then the account name
        if(AppSession.instance.customTitle != null && !AppSession.instance.customTitle.contentEquals("")){

            header.titleView.setText(AppSession.instance.customTitle);

        }else if(AppSession.instance.accountName != null && !AppSession.instance.accountName.contentEquals("")){

            header.titleView.setText(AppSession.instance.accountName);

            if(AppSession.instance.currentUser().name != null && AppSession.instance.accountName != null && AppSession.instance.currentUser().name.contentEquals(AppSession.instance.accountName)){

                header.titleView.setText(R.string.select_cameras);
            }
        }

        header.titleView.setTypeface(AppUtils.getTypeface(1));

        listContainer = findViewById(R.id.listContainer);
        deviceList = findViewById(R.id.deviceList);
        deviceGrid = findViewById(R.id.deviceGrid);
        deviceText = findViewById(R.id.deviceText);
        noDevices = findViewById(R.id.noDevices);
        cameraList = findViewById(R.id.cameraList);
        RelativeLayout background = findViewById(R.id.background);
        noCamerasText = findViewById(R.id.noCamerasText);
        listRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list);
        gridRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_grid);
        // Only the refresh layout wrapping the visible view is enabled. applyViewMode swaps which
        // one that is.
        listRefresh.setEnabled(true);
        gridRefresh.setEnabled(false);

        search = (SearchView) findViewById(R.id.cameraSearchView);
        search.setOnQueryTextListener(searchListener);
        search.setIconifiedByDefault(false);
        Spinner tagsSpinner = (Spinner) findViewById(R.id.tagsSpinner);


        tagDropdownImageView = (ImageView) findViewById(R.id.tagDropdownImageView);

        // Each swipe builds a new DeviceLoadTask, because an AsyncTask instance can only be
        // executed once.
        listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                Analytics.logButton("device_list_refresh_b");
                new DeviceLoadTask().execute();
            }
        });

        gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                Analytics.logButton("device_list_refresh_b");
                new DeviceLoadTask().execute();
            }
        });

        noCamerasText.setText(AppUtils.getLocalizedString(this, R.string.havent_set_up_devices));
        deviceText.setTypeface(AppUtils.getTypeface(2));
        deviceText.setText(AppUtils.getLocalizedString(this, R.string.problem_connecting_tap_reload));
        deviceText.setVisibility(View.GONE);
        devices = new ArrayList<>();
        // Seeds the list from the session before the first load. The trailing panel entry is only
        // added by refreshDevices.
        devices.addAll(AppSession.instance.devices);

        deviceAdapter = new DeviceListAdapter(this, devices);
        visibleDevices = new ArrayList<>();
        // Narrow the list in landscape orientation

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // In landscape the list is 70% of the screen width, e.g. 2000 px wide gives 1400 px.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            int width = (int) (displayMetrics.widthPixels * 0.7f);
            deviceList.getLayoutParams().width = width;
        }



        // Both views wrap the same adapter. The list uses one column; the grid uses 3 columns when
        // not in portrait and 2 in portrait.
        setupRecyclerView(deviceList, 1);
        setupRecyclerView(deviceGrid,  getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 3 : 2);
        // Must run after the header, adapter, views and refresh layouts are set, because
        // applyViewMode touches all of them and then calls refreshDevices.
        applyViewMode(viewOrder);

        header.actionListener = new k9.ViewModeAction(this);

        AppUtils.trackEvent("viewer_opened", this.getScreenInfo(), true);
        // Both handlers are created on the main thread in onCreate, so the runnables they post run
        // on the main thread, and onResume can rely on them existing.
        pollHandler = new Handler();
        refreshHandler = new Handler();
    }

    // Periodically runs an update task for visible devices in status 3 or 4
    public final Runnable refreshRunnable = new Runnable() {
        @Override public final void run() {

            try {
                // Starts a new SnapshotTask for each on-screen device whose status is 3 or 4. If
                // no scroll callback has filled visibleDevices yet, the round does nothing.
                for (int i = 0; i < visibleDevices.size(); i++) {
                    if (visibleDevices.get(i).status == 4 || visibleDevices.get(i).status == 3)
                        visibleDevices.get(i).new SnapshotTask().execute(new String[0]);

                }
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                refreshHandler.postDelayed(refreshRunnable, refreshDelay);
            }
        }
    };
    /**
     * Returning false on submit leaves submit handling to the SearchView. Each text change stores
     * the text in the adapter's searchText and rebuilds the list.
     */
    public final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public final boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public final boolean onQueryTextChange(String newText) {

            // The tag filter button is hidden while a search query is typed and shown again when
            // the query is empty.
            if(!newText.isEmpty()){
                tagDropdownImageView.setVisibility(View.GONE);
            }else {
                tagDropdownImageView.setVisibility(View.VISIBLE);
            }
            deviceAdapter.searchText =newText;
            refreshDevices();
            return true;
        }
    };

    /*Refresh the device list when a change has been flagged*/
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                // The flag is cleared before the rebuild, so a change flagged during the rebuild
                // is picked up on the next tick.
                if (refreshPending) {
                    refreshPending = false;
                    refreshDevices();
                }
            } finally {
                pollHandler.postDelayed(pollRunnable, pollDelay);
            }
        }
    };

    public void openClipChart(View v) {
        Analytics.logButton("device_list_clip_chart_b");
        Intent clipChart = new Intent(ActivityDeviceList.this, ActivityClipChart.class);
        startActivity(clipChart);
    }

    /**
     * Shows a popup with tag, site and status filters.
     * @param view
     */
    public void showTagsDropdown(View view) {
        String tagsString = AppUtils.getLocalizedString(getBaseContext(), R.string.tags);
        String sitesString = AppUtils.getLocalizedString(getBaseContext(), R.string.sites);
        String statusString = AppUtils.getLocalizedString(getBaseContext(), R.string.status);
        String onlineString = AppUtils.getLocalizedString(getBaseContext(), R.string.online);
        String offlineString = AppUtils.getLocalizedString(getBaseContext(), R.string.offline);

        PopupMenu popup = new PopupMenu(this, view);
        try {
            // tagSet stays null until the first DeviceLoadTask finishes, so until then the Tags
            // submenu is left out.
            if (tagSet != null && !tagSet.isEmpty()) {
                Object[] stringList = tagSet.toArray();
                Menu subMenu = popup.getMenu().addSubMenu(tagsString);
                ArrayList<String> tempTags = new ArrayList<>();
                tempTags.add("");
                for (int i = 0; i < stringList.length; i++) {
                    subMenu.add((String) stringList[i]);
                }
            }
            Menu subMenu = popup.getMenu().addSubMenu(sitesString);
            JSONArray sites = AppSession.instance.sites;
            if (sites != null && sites.length()> 0) {
                for ( int i = 0 ; i < sites.length(); i++){
                    JSONObject site = sites.getJSONObject(i);
                    subMenu.add(site.getString("siteName"));
                }
            }

            ArrayList<String> cloudIds = AppSession.instance.getCloudIds();
            for ( int i = 0 ; i < cloudIds.size() ; i++ ){
                String cloudId = cloudIds.get(i);

                boolean isMatch = false;
                if (sites != null && sites.length()> 0) {
                    for ( int j = 0 ; j < sites.length() ; j++){
                        JSONObject site = sites.getJSONObject(j);
                        JSONArray temp = site.getJSONArray("cloudIds");
                        for ( int k = 0 ; k < temp.length() ; k++){
                            if (cloudId.contentEquals(temp.getString(k))){
                                isMatch = true;
                                break;
                            }
                        }
                        if (isMatch)
                            break;
                    }
                }
                if (!isMatch){
                    subMenu.add("Cloud ID: "+ cloudId);
                }
            }


            Menu statusSubMenu = popup.getMenu().addSubMenu(statusString);
            statusSubMenu.add(onlineString);
            statusSubMenu.add(offlineString);

            // The three heading strings go to the click listener along with the activity.
            popup.setOnMenuItemClickListener(new k9.FilterMenuClickListener(this, tagsString, sitesString, statusString));
            popup.show();
        }
        catch (Exception e){
            e.getMessage();
        }
    }



    /**
     * Tracks whether the activity is between onResume and onPause. The delayed refresh at the end
     * of onResume checks it.
     */
    public boolean resumed;
    @Override public final void onResume() {

        super.onResume();
        resumed = true;
        HomeActivity.inBackground = false;

        // The flag is stored as a string. Only the exact value "true" passes; a missing key reads
        // as "0" and redirects. The early return skips the load and all loops.
        String isLoggedIn = AppSession.instance.prefs.getString("isLoggedIn", "0");
        if (!"true".equals(isLoggedIn)) {
            // Go back to the welcome screen if not logged in
            Intent i = new Intent(this, ActivityWelcomeScreen.class);
            startActivity(i);
            return;
        }
        new DeviceLoadTask().execute();
        // onPause sets pollingThread to null, so each resume creates and starts a fresh thread.
        if (pollingThread == null) {
            pollingThread = new PollingThread();
        }
        pollingThread.start();

        // A new status thread is created only when none exists or the previous one is no longer
        // running.
        if (getStatusMonitor() != null && (getStatusMonitor().statusThread == null || !getStatusMonitor().statusThread.running)) {
            getStatusMonitor().statusThread = getStatusMonitor().new StatusThread();
            getStatusMonitor().prepareStatusThread();
            getStatusMonitor().statusThread.start();
        }

        setViewMode("live", null);

        // Removing pending callbacks before calling run directly makes the first round happen now.
        // Each loop then reposts itself, and only one chain is active.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshRunnable.run();

        pollHandler.removeCallbacks(pollRunnable);
        pollRunnable.run();

        // One extra rebuild two seconds after resuming, skipped if the activity has been paused by
        // then.
        new Handler().postDelayed(() -> { if (resumed) refreshDevices(); }, 2000);

    }

    @Override
    public final synchronized void onPause() {

        super.onPause();
        this.resumed = false;

        AppSession.instance.save();

        if(pollingThread!=null) {
            pollingThread.running=false;
            pollingThread.interrupt();
        }
        pollingThread=null;

        if (getStatusMonitor() != null && getStatusMonitor().statusThread != null) {
            getStatusMonitor().statusThread.running = false;
        }

        refreshHandler.removeCallbacks(refreshRunnable);

        // Stops the 30-second interval that DeviceLoadTask subscribed.
        if (deviceSubscriber != null && !deviceSubscriber.isDisposed()) {
            deviceSubscriber.dispose();
        }
    }

    @Override
    public final synchronized void onDestroy() {
        super.onDestroy();
        refreshHandler.removeCallbacks(refreshRunnable);
        pollHandler.removeCallbacks(pollRunnable);

    }

    /**
     * Clears the active device, then picks the back target with the same test as onCreate:
     * single-function apps log out, others go to function selection, and multi-user or parent
     * accounts go to user selection. The slide animation is set before finish().
     */
    @Override
    public final void onBackPressed() {

        Analytics.logButton("device_list_back_b");
        AppUtils.setActiveDevice(null);
        AppSession session = AppSession.instance;

        if ((session.users.size() < 2 || HomeActivity.getPendingLink() != null) && session.parentAccount.length() == 0) {
            if (AppUtils.isSingleFunction())
                logOut(null);
            else {
                Intent i = new Intent(this, ActivitySelectFunction.class);
                startActivity(i);
            }
        }else {
            Intent i = new Intent(this, ActivitySelectUser.class);
            startActivity(i);
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    // Attaches the swipe and drag-and-drop managers to the recycler view
    public final void setupRecyclerView(RecyclerView rv , int span){
        GridLayoutManager layoutManager = new GridLayoutManager(this, span);
        layoutManager.setSpanSizeLookup(new k9.TileSpanSizeLookup(ActivityDeviceList.this, layoutManager));

        final RecyclerViewTouchActionGuardManager mRecyclerViewSwipeManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewSwipeManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewSwipeManager.setEnabled(true);
        final RecyclerViewDragDropManager mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setOnItemDragEventListener(callback);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(false);
        mRecyclerViewDragDropManager.setInitiateOnTouch(false);
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(250);
        if (!deviceAdapter.hasStableIds()) {
            throw new IllegalArgumentException("The passed adapter does not support stable IDs");
        }
        RecyclerView.Adapter wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(deviceAdapter);
        DraggableItemAnimator animator = new DraggableItemAnimator();
        animator.setSupportsChangeAnimations(false);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(wrappedAdapter);
        rv.setItemAnimator(animator);
        mRecyclerViewSwipeManager.attachRecyclerView(rv);
        mRecyclerViewDragDropManager.attachRecyclerView(rv);
        rv.setTag(mRecyclerViewDragDropManager);
        rv.addOnScrollListener(scrollListener);


        deviceAdapter.hideListener=hideListener;
        visibleDevices = new ArrayList<>();
    }

    /**
     * Both callbacks rebuild visibleDevices from the laid-out children. Each child's tag must be
     * an Integer position into devices; a null tag skips the child. onScrolled only does this when
     * dy is 0, so it is skipped while the view is moving vertically.
     */
    public final RecyclerView.OnScrollListener scrollListener =  new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrolled(RecyclerView rv, int dx, int dy) {

            // Return if it's scrolling
            if (dy != 0) return;

            GridLayoutManager layoutManager = GridLayoutManager.class.cast(rv.getLayoutManager());
            int childCount = layoutManager.getChildCount();
            visibleDevices = new ArrayList<>();
            for(int i = 0; i < childCount; i++) {
                View view = rv.getChildAt(i);
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        int position = (int) tag;
                        visibleDevices.add(devices.get(position));
                    }
                }
            }
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            GridLayoutManager layoutManager = GridLayoutManager.class.cast(recyclerView.getLayoutManager());
            int childCount = layoutManager.getChildCount();
            visibleDevices = new ArrayList<>();
            for(int i = 0; i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        int position = (int) tag;
                        visibleDevices.add(devices.get(position));
                    }
                }
            }
        }

    };


    /**
     * Drag events are received but ignored, so a drop does not change any order here.
     */
    public final RecyclerViewDragDropManager.OnItemDragEventListener callback = new RecyclerViewDragDropManager.OnItemDragEventListener() {
        @Override public void onItemDragStarted(int position) {}
        @Override public void onItemDragPositionChanged(int fromPosition, int toPosition) {}
        @Override public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {}
        @Override public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {}
    };



    @Override
    public final void onDevicesChanged() {
        refreshPending = true;
    }


    /**
     * Runs on the UI thread: copies the session devices into the adapter's list, appends a panel
     * entry with type 1 and id "-1", notifies the adapter and stops both refresh spinners. For
     * example, 3 session devices give 4 adapter rows.
     */
    public final void refreshDevices() {

        if (!updateBlocked) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    CameraSettings plusPanel = new CameraSettings();
                    plusPanel.type = 1;
                    plusPanel.id = "-1";

                    devices.clear();
                    devices.addAll(AppSession.instance.devices);

                    devices.add(plusPanel);

                    deviceAdapter.notifyDataSetChanged();
                    listRefresh.setRefreshing(false);
                    gridRefresh.setRefreshing(false);
                }
            };
            runOnUiThread(runnable);
        } else {
            pendingUpdate = true;
        }
    }



    /**
     * Uses the clicked device's index in devices to pick the session entry. This relies on devices
     * mirroring AppSession.instance.devices, which refreshDevices keeps because it copies them in
     * order and only appends the panel after them. The hidden device gets the last order index,
     * its id is recorded as hidden, and it is removed from the session list.
     */
    public final DeviceListAdapter.DeviceClickListener hideListener = new DeviceListAdapter.DeviceClickListener() {
        @Override
        public final void onHide(CameraSettings connection) {
            Analytics.logButton("device_list_hide_device_b");

            int index = devices.indexOf(connection);
            CameraSettings temp = AppSession.instance.devices.get(index);
            temp.setOrder(AppSession.instance.devices.size() - 1);
            AppSession.instance.hiddenDeviceIds.add(temp.id);
            AppSession.instance.devices.remove(temp);

            refreshDevices();
        }
    };

    /**
     * Acts as a toggle. If any devices are hidden, it clears the hidden set and rebuilds;
     * otherwise it hides every device with status 2, 9 or 1. It loops over a copy so removals
     * don't shift the loop. Each order value uses the shrinking size, e.g. with 5 devices and two
     * matches the first gets 4 and the second 3.
     */
    public void showDevices(View view) {
        if(AppSession.instance.hiddenDeviceIds.size() > 0) {
            Analytics.logButton("device_list_unhide_devices_b");

            AppSession.instance.hiddenDeviceIds.clear();
            AppSession.instance.rebuildDevices();
            AppSession.instance.save();
            refreshDevices();
        } else {

            Analytics.logButton("device_list_hide_offline_devices_b");
            ArrayList<CameraSettings> devicesCopy = new ArrayList<>(AppSession.instance.devices);
            CameraSettings temp;
            for(int i = 0; i < devicesCopy.size(); i++) {
                temp = devicesCopy.get(i);
                if (temp.status == 2 || temp.status == 9 || temp.status == 1) {
                    temp.setOrder(AppSession.instance.devices.size() - 1);
                    AppSession.instance.hiddenDeviceIds.add(temp.id);
                    AppSession.instance.devices.remove(temp);
                }
            }
            AppSession.instance.rebuildDevices();
            AppSession.instance.save();
            refreshDevices();
        }
    }

    /**
     * 1 selects grid with 5 dp padding and 2 selects tile with no padding. Any other value shows
     * the list with adapter mode 0, but the raw value is still stored in the listViewOrder
     * preference and in viewOrder. Each call, including the one from onCreate, logs an analytics
     * button event and rebuilds the list.
     */
    public final void applyViewMode(int viewMode){

        if (viewMode == 1) {

            Analytics.logButton("device_view_grid_b");

            header.setActionIcon(R.drawable.grid_pure_icon);

            deviceAdapter.viewMode = 1;

            deviceList.setVisibility(View.GONE);
            deviceGrid.setVisibility(View.VISIBLE);

            listRefresh.setEnabled(false);
            gridRefresh.setEnabled(true);

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            deviceGrid.setPadding(padding, padding, padding, padding);
        } else if (viewMode == 2) {

            Analytics.logButton("device_view_tile_b");

            header.setActionIcon(R.drawable.list_icon);



            deviceAdapter.viewMode = 2;

            deviceList.setVisibility(View.GONE);
            deviceGrid.setVisibility(View.VISIBLE);

            listRefresh.setEnabled(false);
            gridRefresh.setEnabled(true);

            int padding = 0;
            deviceGrid.setPadding(padding, padding, padding, padding);
        } else {

            Analytics.logButton("device_view_list_b");

            header.setActionIcon(R.drawable.grid_icon);

            deviceAdapter.viewMode = 0;

            deviceGrid.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);

            gridRefresh.setEnabled(false);
            listRefresh.setEnabled(true);
        }

        AppSession.instance.editor.putInt("listViewOrder", viewMode).commit();
        viewOrder = viewMode;
        refreshDevices();
    }

    /**
     * Clears the session and opens the welcome screen. This method does not finish the activity;
     * onBackPressed does that after calling it.
     */
    public void logOut(View v) {

        Analytics.logButton("menu_log_out_b");
        AppUtils.clearSession(getApplicationContext());
        Intent i = new Intent(ActivityDeviceList.this, ActivityWelcomeScreen.class);
        startActivity(i);

    }

    /**
     * Shows a loading alert, fetches devices in the background, then updates the empty state and
     * the tag set on the main thread. Each instance is executed once.
     */
    public final class DeviceLoadTask extends AsyncTask<String, Void, String>{
        public boolean offline;
        public boolean initialLoad = false;

        public DeviceLoadTask(){
            // Tasks built here always have initialLoad set, which makes doInBackground call
            // fetchDevices.
            this.initialLoad = true;
        }

        @Override
        public final void onPreExecute() {

            ArrayList<CameraSettings> cached = AppSession.instance.devices;

            // Alert 3 is shown when the cache is empty or stale, and hideAlert in onPostExecute
            // clears it.
            if (cached == null || cached.size() <= 0 || !AppSession.instance.isDataFresh()) {
                ActivityDeviceList.this.showAlert(3, "", "");
            }

        }

        @Override
        public final String doInBackground(String... params) {

            if(!this.initialLoad) {
                ArrayList<CameraSettings> cached = AppSession.instance.devices;
                boolean hasDevices = cached != null && cached.size() > 0;
                if (hasDevices && AppSession.instance.isDataFresh()) {
                    this.offline = false;
                } else {
                    this.offline = !AppSession.instance.fetchDevices();
                }
            } else {
                this.offline = !AppSession.instance.fetchDevices();
            }

            // Settings and devices are reloaded after a successful fetch, or whenever there is no
            // token at all, even offline.
            if(!this.offline || (AppSession.instance.token == null || AppSession.instance.token.isEmpty())){
                AppSession.instance.loadSettings();
                AppSession.instance.reloadDevices();
            }

            // Only after a successful fetch: resets the connection, starts a DeviceStatusThread
            // and replaces the 30-second interval subscription.
            if (!this.offline) {
                HomeActivity.resetConnection();
                new DeviceStatusThread(ActivityDeviceList.this).start();
                // Any previous subscriber is removed from disposables before a new interval is
                // made. deviceSubscriber then holds only the newest one.
                if (deviceSubscriber != null)
                    disposables.remove(deviceSubscriber);
                // Emits every 30 seconds, the first emission immediately
                deviceSubscriber = Observable.interval(0, 30, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new k9.DeviceEventPoller(ActivityDeviceList.this));
                // Registered with the activity's disposables. onPause also disposes it through
                // deviceSubscriber.
                addDisposable(deviceSubscriber);
            }

            return null;
        }



        @Override
        public final void onPostExecute(String result) {

            hideAlert();
            if(AppSession.instance.activeServer.contentEquals("") && AppSession.instance.activeServer.contentEquals("")) {
                AppSession.instance.setActiveServer(AppSession.instance.defaultServer);
            }

            runOnUiThread(new k9.ConnectionNoticeRunnable(ActivityDeviceList.this));
            refreshDevices();

            if (!this.offline) {
                onDevicesLoaded();
            }

            tagSet = new HashSet<String>();

            try {
                for (CameraSettings connection : AppSession.instance.allDevices) {
                    JSONArray temp = connection.tags;
                    for (int j = 0; j < temp.length(); j++) {
                        String tag = temp.getString(j);
                        tagSet.add(tag);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
            // The list and search stay visible when every device is hidden, because hidden IDs
            // count. The empty-state screen appears only when both counts are zero.
            if (AppSession.instance.devices.size() > 0 || AppSession.instance.hiddenDeviceIds.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noDevices.setVisibility(View.GONE);
                        cameraList.setVisibility(View.VISIBLE);

                        noCamerasText.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                        listContainer.setVisibility(View.VISIBLE);
                        deviceText.setVisibility(View.GONE);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        noDevices.setVisibility(View.VISIBLE);
                        cameraList.setVisibility(View.GONE);

                        noCamerasText.setVisibility(View.VISIBLE);
                        listContainer.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    // Reloads the devices every five minutes while running
    public final class PollingThread extends Thread {

        public boolean running;

        @Override
        public final void run() {
            String s = ActivityDeviceList.this.logTag;
            this.getId();
            this.running = true;
            while (this.running) {
                try {
                    Thread.sleep(300000L);
                    if (this.running) {
                        AppSession.instance.reloadDevices();
                        ActivityDeviceList.this.refreshDevices();
                    }
                } catch (Exception e) {
                    String s1 = ActivityDeviceList.this.logTag;
                    e.toString();
                }
            }
        }


    }

    /**
     * Hidden while a search query is present.
     */
    public ImageView tagDropdownImageView;
    /**
     * Distinct tags across all devices, rebuilt after each load and read by showTagsDropdown.
     */
    public Set<String> tagSet;

    @Override
    public final void onDeviceRemoved(CameraSettings connection) {
        runOnUiThread(new DeviceRemovedRunnable(this, connection));

    }

    /**
     * Disconnect and connect both post the same notice runnable that each finished load also runs.
     */
    @Override
    public final void onDisconnected() {
        runOnUiThread(new k9.ConnectionNoticeRunnable(this));
    }

    @Override
    public final void onConnected() {
        runOnUiThread(new k9.ConnectionNoticeRunnable(this));
    }

    @Override
    public final void onDeviceUpdated(final CameraSettings connection) {
        runOnUiThread(new h2.DeviceUpdatedRunnable(this, connection));
    }

    /**
     * Shows alert 10 with the enabled or disabled message, then redraws every row.
     */
    @Override
    public final void onHdmiOutputChanged(boolean show) {
        runOnUiThread(() -> {
        if (show) {
            Analytics.logButton("device_list_hdmi_enabled_p");
            showAlert(10, null, AppUtils.getLocalizedString(this.getBaseContext(), R.string.hdmi_output_enabled));
        } else {
            Analytics.logButton("device_list_hdmi_disabled_p");
            showAlert(10, null, AppUtils.getLocalizedString(this.getBaseContext(), R.string.hdmi_output_disabled));
        }
        deviceAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public final void onHdmiError() {
        runOnUiThread(() -> {
        MessageDialog ad = MessageDialog.newInstance(AppUtils.getLocalizedString(this, R.string.warning___),
                AppUtils.getLocalizedString(this, R.string.error_occured_try_again),
                3, new g2.HdmiErrorDismissListener());
        ad.show(getSupportFragmentManager(), "onHdmiError");
        deviceAdapter.notifyDataSetChanged();
        });
    }

}
