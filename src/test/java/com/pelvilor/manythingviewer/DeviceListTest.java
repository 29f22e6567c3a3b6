/*
 * Tests the camera list screen against two cameras, Garden and Porch, added to a signed-in
 * account. RxJava's computation scheduler is replaced by a TestScheduler, so the 30-second
 * device-event timer only moves when a test calls advanceTimeBy; the hook is reset after each
 * test. The helpers lay the visible list out at phone size and read each bound row's name and
 * status, call the pull-to-refresh listener through reflection, and click tag items through the
 * popup shadow. The tests cover view modes, refresh, search, tag, site and online filters, hiding
 * offline cameras, drag reordering, snapshot and event updates, and the logged-out redirect.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cloud.DeviceApi;
import host.ScreenKt;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import ja.DeviceListAdapter;
import k9.HomeActivity;
import ka.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** The camera list against the cameras of an account on the cloud stand-in. */
public class DeviceListTest extends CameraAppTest {
    private final TestScheduler clock = new TestScheduler();
    private JSONObject account, garden, porch;

    @Before
    public void signIn() throws Exception {
        // The handler must be set before the list starts, because the timer takes its scheduler
        // when it is created.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock); // the 30 s device-event timer
        account = signedIn("viewer@example.com", "secret123");
        garden = server.addDevice(account, "Garden");
        porch = server.addDevice(account, "Porch");
    }

    @After
    public void resetTimers() {
        RxJavaPlugins.reset();
    }

    private ActivityDeviceList list() {
        ActivityDeviceList list = start(ActivityDeviceList.class, null);
        // The screen's list has one more entry than AppSession, the add-camera entry. A non-null
        // tagSet shows the tag data has loaded.
        waitFor(() -> list.devices.size() == AppSession.instance.devices.size() + 1 && !AppSession.instance.devices.isEmpty() && list.tagSet != null);
        return list;
    }

    /** The rows shown, laid out on a phone screen: name and status of each ("Add camera", "+" last). */
    private static List<String> rows(ActivityDeviceList list) {
        // A short idle first, so pending adapter updates are bound before the rows are read.
        ScreenKt.idle(java.time.Duration.ofMillis(20));
        RecyclerView view = list.deviceList.getVisibility() == View.VISIBLE ? list.deviceList : list.deviceGrid;
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAdapterPosition(view.getChildAt(i)) == RecyclerView.NO_POSITION) continue; // leaving, still animated
            DeviceListAdapter.Holder row = (DeviceListAdapter.Holder) view.getChildViewHolder(view.getChildAt(i));
            rows.add(row.name.getText() + " " + row.status.getText());
        }
        return rows;
    }

    /** What the refresh layout calls when the user pulls the list down. */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        // mListener is not public; calling it does what a pull-down does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    private static void filter(ActivityDeviceList list, String title) {
        list.showTagsDropdown(list.tagDropdownImageView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every submenu is searched and each item whose title matches exactly is clicked, so
            // the caller can name a tag, a site or the online filter alike.
            for (int j = 0; menu.getItem(i).hasSubMenu() && j < menu.getItem(i).getSubMenu().size(); j++) {
                MenuItem item = menu.getItem(i).getSubMenu().getItem(j);
                if (title.equals(item.getTitle().toString())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
    }

    @Test
    public void showsTheCamerasWithTheirStatusAsListGridAndTiles() {
        ActivityDeviceList list = list();
        assertEquals(List.of("Garden Online", "Porch Online", list.getString(R.string.device_list_add_camera) + " +"), rows(list));
        // Each press moves to the next view mode: list, grid (mode 1), tiles (mode 2), then back
        // to the list.
        list.header.actionListener.onAction();
        assertEquals(View.VISIBLE, list.deviceGrid.getVisibility());
        assertEquals(1, list.deviceAdapter.viewMode);
        list.header.actionListener.onAction();
        assertEquals(2, list.deviceAdapter.viewMode);
        assertTrue(rows(list).contains("Porch Online"));
        list.header.actionListener.onAction();
        assertEquals(View.VISIBLE, list.deviceList.getVisibility());
    }

    @Test
    public void pullToRefreshPicksUpANewCamera() throws Exception {
        ActivityDeviceList list = list();
        // The new camera only appears once the list is pulled to refresh.
        server.addDevice(account, "Shed");
        pull(list.listRefresh);
        waitFor(() -> rows(list).contains("Shed Online"));
    }

    @Test
    public void searchFiltersAndHidingOfflineCameras() throws Exception {
        garden.put("tags", new JSONArray().put("outdoor"));
        porch.put("status", 1);
        // Garden is tagged outdoor, Porch is set offline with status 1, and the site Home holds
        // Porch's deviceId. loadAccount makes AppSession pick these up before the list opens.
        account.put("sites", new JSONArray().put(new JSONObject().put("siteName", "Home").put("cloudIds", new JSONArray().put(porch.getString("deviceId")))));
        AppSession.instance.loadAccount();
        ActivityDeviceList list = list();
        waitFor(() -> list.tagSet != null);
        String add = list.getString(R.string.device_list_add_camera) + " +";

        // "gar" matches Garden only.
        list.search.setQuery("gar", false);
        assertEquals(List.of("Garden Online", add), rows(list));
        list.search.setQuery("", false);

        filter(list, "outdoor");
        assertEquals(List.of("Garden Online", add), rows(list));
        // Home alone gives Porch, so choosing a filter replaces the previous one rather than
        // narrowing it.
        filter(list, "Home");
        assertEquals(List.of("Porch Offline", add), rows(list));
        filter(list, list.getString(R.string.online));
        assertEquals(List.of("Garden Online", add), rows(list));
        // Choosing online a second time turns it off, which brings back both cameras and the add
        // entry.
        filter(list, list.getString(R.string.online));
        assertEquals(3, rows(list).size());

        // Hides offline cameras by putting Porch's id into hiddenDeviceIds; calling it again shows
        // Porch once more.
        list.showDevices(null);
        assertTrue(AppSession.instance.hiddenDeviceIds.contains(porch.getString("id")));
        assertEquals(List.of("Garden Online", add), rows(list));
        list.showDevices(null);
        assertTrue(rows(list).contains("Porch Offline"));
    }

    @Test
    public void dragReordersAndTheOrderIsKeptAfterAReload() {
        ActivityDeviceList list = list();
        rows(list);
        list.deviceAdapter.onMoveItem(0, 1); // the drag manager's calls when Garden is dropped below Porch
        // The order is saved when the drag finishes, which is why the reload below still puts
        // Porch first.
        list.deviceAdapter.onItemDragFinished(0, 1, true);
        assertEquals(List.of("Porch Online", "Garden Online"), rows(list).subList(0, 2));

        AppSession.instance.allDevices.clear();
        AppSession.instance.loadSettings();
        assertEquals("Porch", AppSession.instance.devices.get(0).name);
    }

    @Test
    public void snapshotsRefreshEvery30sAndAnEventUpdatesItsRow() throws Exception {
        ActivityDeviceList list = list();
        rows(list);
        waitFor(() -> AppSession.instance.devices.get(0).stillsUrl != null);
        String still = AppSession.instance.devices.get(0).stillsUrl;
        // Snapshots run on real time, not on the TestScheduler, so idling 30 s must change the
        // still URL.
        ScreenKt.idle(java.time.Duration.ofSeconds(30));
        waitFor(() -> !still.equals(AppSession.instance.devices.get(0).stillsUrl));

        garden.put("status", 1);
        DeviceApi.event(account, "updated", garden);
        // The event is queued on the server, and advancing the test clock by 30 s makes the timer
        // fetch it, so row 0 shows Garden offline.
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        waitFor(() -> rows(list).get(0).equals("Garden Offline"));
    }

    @Test
    public void tappingSelectsTheCameraAndLoggedOutGoesToWelcome() {
        ActivityDeviceList list = list();
        rows(list);
        list.deviceList.getChildAt(1).performClick();
        assertEquals("Porch", HomeActivity.currentDevice.name);

        prefs.edit().putString("isLoggedIn", "false").commit();
        // Requests are counted first, so only the requests made by the logged-out screen are
        // checked for /devices.
        int requests = server.log.size();
        ActivityDeviceList loggedOut = start(ActivityDeviceList.class, null);
        assertEquals(ActivityWelcomeScreen.class.getName(), nextScreen(loggedOut));
        assertTrue(server.log.subList(requests, server.log.size()).stream().noneMatch(r -> r.path.equals("/devices")));
    }
}
