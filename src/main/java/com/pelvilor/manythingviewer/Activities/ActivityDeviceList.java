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

import f2.j0_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import k9.AlertRuleDefaults;

import org.json.JSONArray;
import org.json.JSONObject;

import a5.Analytics;
import bb.MessageDialog;
import db.HeaderBar;
import eb.AppUtils;
import ja.DeviceListAdapter;
import ka.AppSession;
import ka.CameraSettings;
import ua.DeviceEventListener;

/**
 * Device list screen. Device-event callbacks either set refreshPending, which the 1 s poll picks
 * up, or hand their work to the UI thread. A 30 s timer refreshes visible devices, and a
 * background thread reloads everything every 5 minutes.
 */
public class ActivityDeviceList extends ActivityPelvilorActivity implements DeviceEventListener {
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

    public ArrayList<CameraSettings> devices;
    public ArrayList<CameraSettings> visibleDevices;

    public boolean updateBlocked;
    public SwipeRefreshLayout listRefresh;
    public SwipeRefreshLayout gridRefresh;
    public boolean pendingUpdate;
    public boolean initialized;
    public boolean loaded;

    public Handler refreshHandler;
    public final int refreshDelay = 30000;

    public PollingThread pollingThread;
    public Handler pollHandler;
    public final int pollDelay = 1000;
    public boolean refreshPending = false;

    public uc.e_2 deviceSubscriber;


    /**
     * The saved view mode defaults to 0. applyViewMode treats 1 as grid, 2 as tile and any other
     * value as list.
     */
    public int viewOrder = AppSession.instance.prefs.getInt("listViewOrder", 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);
        Analytics.logScreen("device_list_v");

        // commit() writes synchronously, so lastScreen is stored before the rest of the setup
        // runs.
        AppSession.instance.editor.putInt("lastScreen", 1);
        AppSession.instance.editor.commit();

        header = new HeaderBar((RelativeLayout)findViewById(R.id.header), this);

        header.setLogo(0);
        header.setActionVisibility(0);

        if (header.logo != null) {
            // Resize the header logo to 40dp
            header.logo.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.instance.getResources().getDisplayMetrics());
            header.logo.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.instance.getResources().getDisplayMetrics());
            header.logo.requestLayout();
        }

        // This condition is repeated in onBackPressed. Both must match so that the home icon shown
        // here leads where the back button actually goes.
        if ((AppSession.instance.users.size() < 2 || AlertRuleDefaults.getPendingLink() != null) && AppSession.instance.parentAccount.length() == 0) {

            if (header.backIcon != null) header.backIcon.setImageResource(R.drawable.home_icon);

            if (header.backLabel != null) {
                header.backLabel.setVisibility(View.GONE);
            }

            header.applyHomeStyle();
            header.refreshLayout();
        }

        header.title.setText(R.string.select_cameras);

        // Prefer the custom title, then the account name
        if(AppSession.instance.customTitle != null && !AppSession.instance.customTitle.contentEquals("")){

            header.title.setText(AppSession.instance.customTitle);

        }else if(AppSession.instance.accountName != null && !AppSession.instance.accountName.contentEquals("")){

            header.title.setText(AppSession.instance.accountName);

            // When the account name equals the current user's own name, the generic title is used
            // instead.
            if(AppSession.instance.currentUser().name != null && AppSession.instance.accountName != null && AppSession.instance.currentUser().name.contentEquals(AppSession.instance.accountName)){

                header.title.setText(R.string.select_cameras);
            }
        }

        header.title.setTypeface(AppUtils.getTypeface(1));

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
        // Only the list's pull-to-refresh starts enabled. applyViewMode switches which layout's
        // refresh is active.
        listRefresh.setEnabled(true);
        gridRefresh.setEnabled(false);

        search = (SearchView) findViewById(R.id.cameraSearchView);
        search.setOnQueryTextListener(searchListener);
        search.setIconifiedByDefault(false);
        Spinner tagsSpinner = (Spinner) findViewById(R.id.tagsSpinner);


        tagDropdownImageView = (ImageView) findViewById(R.id.tagDropdownImageView);

        listRefresh.setOnRefreshListener(new SwipeRefreshLayout.f_2() {
            @Override
            public final void a() {
                Analytics.logEvent("device_list_refresh_b");
                new DeviceLoadTask().execute();
            }
        });

        gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.f_2() {
            @Override
            public final void a() {
                Analytics.logEvent("device_list_refresh_b");
                new DeviceLoadTask().execute();
            }
        });

        noCamerasText.setText(AppUtils.localize(this, R.string.havent_set_up_devices));
        deviceText.setTypeface(AppUtils.getTypeface(2));
        deviceText.setText(AppUtils.localize(this, R.string.problem_connecting_tap_reload));
        deviceText.setVisibility(View.GONE);
        devices = new ArrayList<>();
        // The adapter keeps this same list object. refreshDevices therefore refills it in place
        // instead of replacing it.
        devices.addAll(AppSession.instance.devices);

        deviceAdapter = new DeviceListAdapter(this, devices);
        visibleDevices = new ArrayList<>();
        // Narrow the list in landscape orientation

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape list width is 70% of the screen, e.g. 2000 px wide gives 1400 px.
            int width = (int) (displayMetrics.widthPixels * 0.7f);
            deviceList.getLayoutParams().width = width;
        }



        // Both recycler views share deviceAdapter. Each call builds its own swipe and drag
        // managers, so the "already set" checks inside pass. The grid uses 3 columns in any
        // non-portrait orientation and 2 in portrait.
        setupRecyclerView(deviceList, 1);
        setupRecyclerView(deviceGrid,  getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 3 : 2);
        // This must run after both views are set up, because it toggles their visibility and
        // triggers refreshDevices.
        applyViewMode(viewOrder);

        header.actionListener = new k9.c0_2(this);

        AppUtils.sendEvent("viewer_opened", this.getSessionInfo(), true);
        pollHandler = new Handler();
        refreshHandler = new Handler();
    }

    // Periodically runs an update task for visible devices in status 3 or 4
    public final Runnable refreshRunnable = new Runnable() {
        @Override public final void run() {

            try {
                for (int i = 0; i < visibleDevices.size(); i++) {
                    // Only devices with status 4 or 3 among those on screen get a SnapshotTask. An
                    // empty visibleDevices makes this tick do nothing.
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
    public final SearchView.m_2 searchListener = new SearchView.m_2() {
        @Override
        public final void b() {

        }

        @Override
        public final void a(String newText) {

            // The tag dropdown is hidden while a query is typed and shown again once the query is
            // cleared.
            if(!newText.isEmpty()){
                tagDropdownImageView.setVisibility(View.GONE);
            }else {
                tagDropdownImageView.setVisibility(View.VISIBLE);
            }
            // searchText is assigned before refreshDevices, so the rebuilt list is drawn with the
            // new query.
            deviceAdapter.searchText =newText;
            refreshDevices();
        }
    };

    /*Refresh the device list when a change has been flagged*/
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                if (refreshPending) {
                    // The flag is cleared before refreshing, so a change flagged during the
                    // refresh triggers another pass on the next 1 s tick. Many changes within one
                    // second collapse into a single refresh.
                    refreshPending = false;
                    refreshDevices();
                }
            } finally {
                pollHandler.postDelayed(pollRunnable, pollDelay);
            }
        }
    };

    public void openClipChart(View v) {
        Analytics.logEvent("device_list_clip_chart_b");
        Intent clipChart = new Intent(ActivityDeviceList.this, ActivityClipChart.class);
        startActivity(clipChart);
    }

    /**
     * Shows a popup with tag, site and status filters.
     * @param view
     */
    public void showTagsDropdown(View view) {
        String tagsString = AppUtils.localize(getBaseContext(), R.string.tags);
        String sitesString = AppUtils.localize(getBaseContext(), R.string.sites);
        String statusString = AppUtils.localize(getBaseContext(), R.string.status);
        String onlineString = AppUtils.localize(getBaseContext(), R.string.online);
        String offlineString = AppUtils.localize(getBaseContext(), R.string.offline);

        PopupMenu popup = new PopupMenu(this, view);
        try {
            // tagSet stays null until the first DeviceLoadTask finishes. Until then, and when no
            // device has tags, the Tags submenu is left out.
            if (tagSet != null && !tagSet.isEmpty()) {
                Object[] stringList = tagSet.toArray();
                Menu subMenu = popup.getMenu().addSubMenu(tagsString);
                ArrayList<String> tempTags = new ArrayList<>();
                tempTags.add("");
                for (int i = 0; i < stringList.length; i++) {
                    subMenu.add((String) stringList[i]);
                }
            }
            // The Sites submenu is always added, even with no sites, because unmatched cloud IDs
            // are listed in it too.
            Menu subMenu = popup.getMenu().addSubMenu(sitesString);
            JSONArray sites = AppSession.instance.sites;
            if (sites != null && sites.length()> 0) {
                for ( int i = 0 ; i < sites.length(); i++){
                    JSONObject site = sites.getJSONObject(i);
                    subMenu.add(site.getString("siteName"));
                }
            }

            // A cloud ID is listed on its own as "Cloud ID: x" only if no site's cloudIds array
            // contains it.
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

            // The three heading strings are passed to the click listener along with the popup.
            popup.setOnMenuItemClickListener(new k9.a0_2(this, tagsString, sitesString, statusString));
            popup.show();
        }
        catch (Exception e){
            e.getMessage();
        }
    }



    public boolean resumed;
    @Override public final void onResume() {

        super.onResume();
        resumed = true;
        ActivityPelvilorActivity.inBackground = false;

        String isLoggedIn = AppSession.instance.prefs.getString("isLoggedIn", "0");
        // Only the exact string "true" counts as logged in. A missing preference reads as "0".
        if (!"true".equals(isLoggedIn)) {
            // Go back to the welcome screen if not logged in
            Intent i = new Intent(this, ActivityWelcomeScreen.class);
            startActivity(i);
        }
        new DeviceLoadTask().execute();
        // onPause stops the thread and sets this field to null. Each resume therefore starts a
        // fresh Thread, since calling start() twice on one Thread throws
        // IllegalThreadStateException.
        if (pollingThread == null) {
            pollingThread = new PollingThread();
        }
        pollingThread.start();

        // The monitor thread is only recreated when none exists or the previous one has stopped
        // running.
        if (statusMonitor != null && (statusMonitor.monitorThread == null || !statusMonitor.monitorThread.running)) {
            statusMonitor.monitorThread = statusMonitor.new StatusMonitorThread();
            statusMonitor.prepare();
            statusMonitor.monitorThread.start();
        }

        updateMode("live", null);

        // Pending callbacks are removed before the first run so that repeated resumes keep a
        // single 30 s chain. run() executes one pass right away and schedules the next.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshRunnable.run();

        // Same as above for the 1 s poll chain.
        pollHandler.removeCallbacks(pollRunnable);
        pollRunnable.run();

        new Handler().postDelayed(new androidx.emoji2.text.m_2(5, this), 2000);

    }

    @Override
    public final synchronized void onPause() {

        super.onPause();
        this.resumed = false;

        AppSession.instance.save();

        if(pollingThread!=null) {
            // Clearing running and interrupting together makes the thread leave its 5-minute sleep
            // and exit the loop, instead of waking up later.
            pollingThread.running=false;
            pollingThread.interrupt();
        }
        pollingThread=null;

        if (statusMonitor != null && statusMonitor.monitorThread != null) {
            statusMonitor.monitorThread.running = false;
        }

        // Only the snapshot chain stops on pause. The 1 s poll keeps running until onDestroy.
        refreshHandler.removeCallbacks(refreshRunnable);

        if (deviceSubscriber != null && !deviceSubscriber.d()) {
            rc.a_2.a(deviceSubscriber);
        }
    }

    @Override
    public final synchronized void onDestroy() {
        super.onDestroy();
        refreshHandler.removeCallbacks(refreshRunnable);
        pollHandler.removeCallbacks(pollRunnable);

    }

    @Override
    public final void onBackPressed() {

        Analytics.logEvent("device_list_back_b");
        AppUtils.setActiveDevice(null);
        AppSession session = AppSession.instance;

        // A single-function build logs out here. Otherwise the user goes to function selection, or
        // to user selection when several users or a parent account apply.
        if ((session.users.size() < 2 || AlertRuleDefaults.getPendingLink() != null) && session.parentAccount.length() == 0) {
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
        // finish() removes this screen, so going back does not return to it.
        finish();
    }

    // Attaches the swipe and drag-and-drop managers to the recycler view
    public final void setupRecyclerView(RecyclerView rv , int span){
        GridLayoutManager layoutManager = new GridLayoutManager(span);
        layoutManager.K = new k9.d0_2(ActivityDeviceList.this, layoutManager);

        final r8.a_2 mRecyclerViewSwipeManager = new r8.a_2();
        mRecyclerViewSwipeManager.g =true;
        if (!mRecyclerViewSwipeManager.f) {
            mRecyclerViewSwipeManager.f = true;
        }
        final q8.m_2 mRecyclerViewDragDropManager = new q8.m_2();
        mRecyclerViewDragDropManager.R = callback;
        mRecyclerViewDragDropManager.m = false;
        mRecyclerViewDragDropManager.n = false;
        mRecyclerViewDragDropManager.v.a = 250;
        // The wrapped drag adapter requires deviceAdapter to report stable IDs, otherwise setup
        // throws.
        if (!deviceAdapter.b) {
            throw new IllegalArgumentException("The passed adapter does not support stable IDs");
        }
        if (mRecyclerViewDragDropManager.w != null) {
            throw new IllegalStateException("already have a wrapped adapter");
        }
        q8.g_2 wrappedAdapter = mRecyclerViewDragDropManager.w = new q8.g_2<>(mRecyclerViewDragDropManager, deviceAdapter);
        androidx.recyclerview.widget.a0_2 animator = new o8.b_2();
        animator.g = false;
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(wrappedAdapter);
        rv.setItemAnimator(animator);
        RecyclerView.q_2 swipeTouchListener = mRecyclerViewSwipeManager.a;
        if (swipeTouchListener == null) {
            throw new IllegalStateException("Accessing released object");
        }
        if (mRecyclerViewSwipeManager.b != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerViewSwipeManager.b = rv;
        rv.h(swipeTouchListener);
        mRecyclerViewSwipeManager.e = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        RecyclerView.q_2 dragTouchListener = mRecyclerViewDragDropManager.d;
        if (dragTouchListener == null) {
            throw new IllegalStateException("Accessing released object");
        }
        if (mRecyclerViewDragDropManager.a != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerViewDragDropManager.a = rv;
        rv.i(mRecyclerViewDragDropManager.e);
        mRecyclerViewDragDropManager.a.h(dragTouchListener);
        mRecyclerViewDragDropManager.g = mRecyclerViewDragDropManager.a.getResources().getDisplayMetrics().density;
        // The drag threshold is 1.5 times the touch slop, rounded. For example, a slop of 16 px
        // gives (int)(24 + 0.5) = 24 px.
        mRecyclerViewDragDropManager.i = (int) ((mRecyclerViewDragDropManager.h = ViewConfiguration.get(mRecyclerViewDragDropManager.a.getContext()).getScaledTouchSlop()) * 1.5F + 0.5F);
        mRecyclerViewDragDropManager.Q = new q8.m_2.e_2(mRecyclerViewDragDropManager);
        // An edge-effect helper is only created for orientation 0 or 1. For any other value f
        // stays null and the block below is skipped.
        int orientation = s8.b_2.g(mRecyclerViewDragDropManager.a);
        if (orientation != 0) {
            if (orientation == 1) {
                mRecyclerViewDragDropManager.f = new q8.o_2(mRecyclerViewDragDropManager.a);
            }
        } else {
            mRecyclerViewDragDropManager.f = new q8.l_2(mRecyclerViewDragDropManager.a);
        }
        q8.c_2 edgeEffect = mRecyclerViewDragDropManager.f;
        if (edgeEffect != null && !edgeEffect.d) {
            edgeEffect.e = edgeEffect.j(0);
            edgeEffect.f = edgeEffect.j(1);
            edgeEffect.a.g(edgeEffect, -1);
            edgeEffect.d = true;
        }
        // The drag manager is kept as the view's tag.
        rv.setTag(mRecyclerViewDragDropManager);
        rv.i(scrollListener);


        deviceAdapter.hideListener=hideListener;
        // visibleDevices is emptied here, so snapshot ticks do nothing until the scroll listener
        // fills it again.
        visibleDevices = new ArrayList<>();
    }

    public final RecyclerView.r_2 scrollListener =  new RecyclerView.r_2() {
        @Override
        public final void b(RecyclerView rv, int dx, int dy) {

            // Return if it's scrolling
            if (dy != 0) return;

            GridLayoutManager layoutManager = GridLayoutManager.class.cast(rv.getLayoutManager());
            int childCount = layoutManager.x();
            visibleDevices = new ArrayList<>();
            for(int i = 0; i < childCount; i++) {
                View view = rv.getChildAt(i);
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        // Each child view's tag must be an Integer index into devices. Any other
                        // tag type, or an index beyond devices, throws here.
                        int position = (int) tag;
                        visibleDevices.add(devices.get(position));
                    }
                }
            }
        }

        @Override
        public final void a(RecyclerView recyclerView, int newState) {
            // The visible set is rebuilt on every scroll-state change, including when scrolling
            // stops.
            GridLayoutManager layoutManager = GridLayoutManager.class.cast(recyclerView.getLayoutManager());
            int childCount = layoutManager.x();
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


    public final q8.m_2.f_2 callback = new q8.m_2.f_2() {
    };



    @Override
    public final void onDevicesChanged() {
        refreshPending = true;
    }


    public final void refreshDevices() {

        // While updates are blocked, the request is only recorded in pendingUpdate.
        if (!updateBlocked) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // A placeholder entry with type 1 and id "-1" is always appended last, after
                    // the real devices.
                    CameraSettings plusPanel = new CameraSettings();
                    plusPanel.type = 1;
                    plusPanel.id = "-1";

                    devices.clear();
                    devices.addAll(AppSession.instance.devices);

                    devices.add(plusPanel);

                    deviceAdapter.s();
                    listRefresh.setRefreshing(false);
                    gridRefresh.setRefreshing(false);
                }
            };
            // Posted to the UI thread because refreshDevices is also called from PollingThread and
            // from AsyncTask callbacks.
            runOnUiThread(runnable);
        } else {
            pendingUpdate = true;
        }
    }



    public final DeviceListAdapter.DeviceClickListener hideListener = new DeviceListAdapter.DeviceClickListener() {
        @Override
        public final void onHide(CameraSettings connection) {
            Analytics.track("device_list_hide_device_b");

            // The index found in devices is used on AppSession.instance.devices. This relies on
            // the two lists having the same order, with devices only adding the placeholder at its
            // end.
            int index = devices.indexOf(connection);
            CameraSettings temp = AppSession.instance.devices.get(index);
            // The hidden device's order is set to the last index of the session list as it is
            // before removal.
            temp.setOrder(AppSession.instance.devices.size() - 1);
            AppSession.instance.hiddenDeviceIds.add(temp.id);
            AppSession.instance.devices.remove(temp);

            refreshDevices();
        }
    };

    public void showDevices(View view) {
        // This acts as a toggle. If anything is hidden, every device is unhidden. Otherwise every
        // device with status 2, 9 or 1 is hidden.
        if(AppSession.instance.hiddenDeviceIds.size() > 0) {
            Analytics.logEvent("device_list_unhide_devices_b");

            AppSession.instance.hiddenDeviceIds.clear();
            AppSession.instance.rebuildDevices();
            AppSession.instance.save();
            refreshDevices();
        } else {

            Analytics.logEvent("device_list_hide_offline_devices_b");
            // The loop walks a copy because matching devices are removed from the session list
            // inside it.
            ArrayList<CameraSettings> devicesCopy = new ArrayList<>(AppSession.instance.devices);
            CameraSettings temp;
            for(int i = 0; i < devicesCopy.size(); i++) {
                temp = devicesCopy.get(i);
                if (temp.status == 2 || temp.status == 9 || temp.status == 1) {
                    // The size shrinks after each removal, so with 5 devices, the first two hidden
                    // get orders 4 and 3.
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

    public final void applyViewMode(int viewMode){

        if (viewMode == 1) {

            Analytics.logEvent("device_view_grid_b");

            header.setActionIcon(R.drawable.grid_pure_icon);

            deviceAdapter.viewMode = 1;

            deviceList.setVisibility(View.GONE);
            deviceGrid.setVisibility(View.VISIBLE);

            listRefresh.setEnabled(false);
            gridRefresh.setEnabled(true);

            // Grid mode gets 5 dp of padding on each side. Tile mode sets the padding back to 0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            deviceGrid.setPadding(padding, padding, padding, padding);
        } else if (viewMode == 2) {

            Analytics.logEvent("device_view_tile_b");

            header.setActionIcon(R.drawable.list_icon);



            deviceAdapter.viewMode = 2;

            deviceList.setVisibility(View.GONE);
            deviceGrid.setVisibility(View.VISIBLE);

            listRefresh.setEnabled(false);
            gridRefresh.setEnabled(true);

            int padding = 0;
            deviceGrid.setPadding(padding, padding, padding, padding);
        } else {

            Analytics.logEvent("device_view_list_b");

            header.setActionIcon(R.drawable.grid_icon);

            deviceAdapter.viewMode = 0;

            deviceGrid.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);

            gridRefresh.setEnabled(false);
            listRefresh.setEnabled(true);
        }

        // The mode is persisted so the next onCreate restores it through viewOrder.
        AppSession.instance.editor.putInt("listViewOrder", viewMode).commit();
        viewOrder = viewMode;
        refreshDevices();
    }

    public void logOut(View v) {

        Analytics.logEvent("menu_log_out_b");
        AppUtils.clearLogin(getApplicationContext());
        Intent i = new Intent(ActivityDeviceList.this, ActivityWelcomeScreen.class);
        startActivity(i);

    }

    public final class DeviceLoadTask extends AsyncTask<String, Void, String>{
        public boolean offline;
        public boolean initialLoad = false;

        public DeviceLoadTask(){
            this.initialLoad = true;
        }

        @Override
        public final void onPreExecute() {

            ArrayList<CameraSettings> cached = AppSession.instance.devices;

            // Notice 3 is shown only when there is no cached device or the cached data is no
            // longer fresh.
            if (cached == null || cached.size() <= 0 || !AppSession.instance.isDataFresh()) {
                ActivityDeviceList.this.showNotice(3, "", "");
            }

        }

        @Override
        public final String doInBackground(String... params) {

            // Tasks built with the constructor above have initialLoad set to true, so they skip
            // the cache check and always fetch.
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

            // Settings and devices are reloaded after a successful fetch, and also when there is
            // no session token at all.
            if(!this.offline || (AppSession.instance.sessionToken == null || AppSession.instance.sessionToken.isEmpty())){
                AppSession.instance.loadSettings();
                AppSession.instance.reloadDevices();
            }

            if (!this.offline) {
                AlertRuleDefaults.resetConnection();
                new DeviceStatusThread(this).start();
                // Any previous subscriber is passed to disposables.i before a new interval is
                // made. deviceSubscriber then holds only the newest one.
                if (deviceSubscriber != null)
                    disposables.i(deviceSubscriber);
                // Emits every 30 seconds
                TimeUnit unit = TimeUnit.SECONDS;
                xc.b_2 intervalScheduler = ad.a_2.a;
                Objects.requireNonNull(unit, "unit is null");
                Objects.requireNonNull(intervalScheduler, "scheduler is null");
                // Initial delay 0 and period 30 s, so the first emission comes immediately.
                nc.b_2<Long> interval = new vc.g_2(Math.max(0L, 0L), Math.max(0L, 30L), unit, intervalScheduler);
                nc.e_2 workScheduler = ad.a_2.b;
                vc.h_2 scheduled = interval.h(workScheduler).e(workScheduler);
                nc.b_2 observable = new vc.i_2<>(scheduled);
                k9.h_2 onNext = new k9.h_2(1, ActivityDeviceList.this);
                sc.a_2.d_2 onError = sc.a_2.d;
                uc.e_2 subscriber = new uc.e_2<>(onNext, onError);
                observable.a(subscriber);
                deviceSubscriber = subscriber;
                addDisposable(subscriber);
            }

            return null;
        }



        @Override
        public final void onPostExecute(String result) {

            hideNotice();
            // An empty activeServer is replaced with defaultServer.
            if(AppSession.instance.activeServer.contentEquals("") && AppSession.instance.activeServer.contentEquals("")) {
                AppSession.instance.setActiveServer(AppSession.instance.defaultServer);
            }

            runOnUiThread(new k9.b0_2(ActivityDeviceList.this));
            refreshDevices();

            if (!this.offline) {
                onDevicesLoaded();
            }

            // The tag set is rebuilt on every load from allDevices, so tags on hidden devices
            // still appear. Duplicate tags collapse into one entry.
            tagSet = new HashSet<String>();

            // A device whose tags cannot be read stops the loop. Tags from devices after it are
            // then missing until the next load.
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
            // Hidden devices also count here, so the screen stays off the empty state when every
            // device is merely hidden.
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
                    // The wait of 300000 ms (5 minutes) happens before the first reload, not after
                    // it.
                    Thread.sleep(300000L);
                    // running is checked again after the sleep, because onPause may have cleared
                    // it in the meantime.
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

    public ImageView tagDropdownImageView;
    public Set<String> tagSet;

    @Override
    public final void onDeviceRemoved(CameraSettings connection) {
        // Removal is handled on the UI thread because it changes the views.
        runOnUiThread(new j0_2(5, this, connection));

    }

    @Override
    public final void onDisconnected() {
        runOnUiThread(new k9.b0_2(this));
    }

    @Override
    public final void onConnected() {
        runOnUiThread(new k9.b0_2(this));
    }

    @Override
    public final void onDeviceUpdated(final CameraSettings connection) {
        runOnUiThread(new h2.g_2(4, this, connection));
    }

    @Override
    public final void onHdmiOutputChanged(boolean show) {
        // The notice text follows the new HDMI state, and the adapter is told to redraw either
        // way.
        if (show) {
            Analytics.track("device_list_hdmi_enabled_p");
            showNotice(10, null, AppUtils.localize(this.getBaseContext(), R.string.hdmi_output_enabled));
        } else {
            Analytics.track("device_list_hdmi_disabled_p");
            showNotice(10, null, AppUtils.localize(this.getBaseContext(), R.string.hdmi_output_disabled));
        }
        deviceAdapter.s();
    }

    @Override
    public final void onHdmiError() {
        MessageDialog ad = MessageDialog.newInstance(AppUtils.localize(this, R.string.warning___),
                AppUtils.localize(this, R.string.error_occured_try_again),
                3, new g2.v_2(11));
        ad.y1(this.J0(), "onHdmiError");
        deviceAdapter.s();
    }

}
