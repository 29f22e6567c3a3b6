/*
 * Drives the per-camera screen, the camera pickers and the alert-rules activity against an account
 * with two cameras that have PTZ and talkback enabled. Before each test, signIn gives Porch three
 * recorded events placed around local midnight and reloads AppSession, so devices index 1 is Porch
 * and its event list starts with three rows. The helpers lay views out at a fixed size, send real
 * touch events and search the server's recorded messages. Most effects arrive asynchronously, so
 * checks wait with waitFor instead of asserting at once.
 */
package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.Activities.ActivitySelectDevice;
import com.pelvilor.manythingviewer.Activities.AlertRules.AlertRulesActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import cloud.CameraViewApi;
import events.EventAdapter;
import k9.HomeActivity;
import ka.AppSession;
import m9.RuleListFragment;
import n9.AlertTriggerFragment;
import rekog.RekogItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The camera screen (live view, events, filters, PTZ, talkback), the select-device list and the alert rules. */
public class CameraScreenTest extends CameraAppTest {
    private JSONObject account, garden, porch;
    /**
     * Local midnight at the start of the current day, in milliseconds; every event time below is
     * an offset from it.
     */
    private long today;

    @Before
    public void signIn() throws Exception {
        account = loggedIn("viewer@example.com", "secret123");
        garden = server.addDevice(account, "Garden");
        porch = server.addDevice(account, "Porch");
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        today = midnight.getTimeInMillis();
        // getOffset returns milliseconds, so an offset of 19,800,000 ms becomes 5.5 hours.
        // Matching the camera to the phone's zone makes the calendar's "today" cover the same
        // events for both.
        double hours = TimeZone.getDefault().getOffset(today) / 3600000.0; // the camera is in the phone's timezone
        for (JSONObject d : new JSONObject[]{garden, porch}) {
            d.put("firmwareVersion", "14.0.1").put("timezoneOffset", hours).put("cloudRecording", true)
                    .put("type", 3).put("alertLabel", "person").put("settingsJson", new JSONObject().put("analytics_enabled", 1));
            // Settings are keyed by device id; the live-view test needs both the PTZ arrows and
            // the mic.
            account.getJSONObject("settings").put(d.getString("id"), new JSONObject().put("PTZEnabled", true).put("TalkbackEnabled", true));
        }
        // Porch's events: one 15 hours before midnight (the previous day, 20 s long), one at 10:00
        // today (30 s), and a vehicle event at 11:00 today (15 s). Picking today leaves 2, a 10:30
        // start leaves 1, and the vehicle label leaves 1.
        CameraViewApi.addEvent(porch, today - 15 * 3600_000L, today - 15 * 3600_000L + 20_000, "person");
        CameraViewApi.addEvent(porch, today + 10 * 3600_000L, today + 10 * 3600_000L + 30_000, "person");
        CameraViewApi.addEvent(porch, today + 11 * 3600_000L, today + 11 * 3600_000L + 15_000, "vehicle");
        AppSession.instance.initialise(context);
        // AppSession.instance is a shared singleton. Clearing the token and both device lists
        // makes refresh reload this test's cameras instead of keeping those from an earlier test.
        AppSession.instance.token = null;
        AppSession.instance.allDevices.clear();
        AppSession.instance.devices.clear();
        AppSession.instance.refresh();
    }

    private ActivityCoverFlowStream porchScreen() {
        // Set before the screen starts, so the screen opens on Porch.
        HomeActivity.currentDevice = AppSession.instance.devices.get(1);
        ActivityCoverFlowStream screen = start(ActivityCoverFlowStream.class, null);
        // All three events must be listed before any filter is tried.
        waitFor(() -> shown(screen) == 3);
        return screen;
    }

    private static int shown(ActivityCoverFlowStream screen) {
        RecyclerView.Adapter adapter = screen.eventsRecycler.getAdapter();
        // Returns -1 while there is no adapter or a refresh is running, so a stale count from
        // mid-reload cannot satisfy a wait.
        return adapter == null || screen.swipeRefresh.isRefreshing() ? -1 : adapter.getItemCount();
    }

    /** A finger down and up on a view, where the user taps it. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down by 50 ms at the same point, short enough to count as a tap rather than a
        // long press or a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void layOut(View view) {
        // Views have no size until they are measured, so the list has no child rows to pick until
        // it is laid out at 1080 by 1200.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1200);
    }

    private boolean sent(String type, String action) {
        // The server adds messages from another thread, so the list is read while holding its
        // lock.
        synchronized (server.messages) {
            return server.messages.stream().anyMatch(m -> type.equals(m.optString("type")) && action.equals(m.optJSONObject("info").optString("action")));
        }
    }

    @Test
    public void theSelectDeviceListAndTheCameraListOpenTheTappedCamerasScreen() {
        ActivitySelectDevice select = start(ActivitySelectDevice.class, null);
        layOut(select.recyclerView);
        // Child 1 is the second camera, Porch, as the assertion below confirms.
        View row = select.recyclerView.getChildAt(1);
        tap(select.recyclerView, row.getLeft() + 10, row.getTop() + 10);
        assertEquals(ActivityCoverFlowStream.class.getName(), nextScreen(select));
        assertEquals("Porch", HomeActivity.currentDevice.name);

        ActivityDeviceList list = start(ActivityDeviceList.class, null);
        // Three entries: the two cameras plus the add-camera entry the list shows last.
        waitFor(() -> list.devices.size() == 3);
        layOut(list.deviceList);
        list.deviceList.getChildAt(0).performClick();
        assertEquals(ActivityCoverFlowStream.class.getName(), nextScreen(list));
        assertEquals("Garden", HomeActivity.currentDevice.name);
    }

    @Test
    public void eventsOfADayAndTimeAndLabelsAreListedAndPullToRefreshClearsTheFilters() throws Exception {
        ActivityCoverFlowStream screen = porchScreen();

        screen.calendarButton.performClick();
        // onDateClicked is not public, so it is called through reflection to act like a tap on
        // today's date. The previous day's event then drops out, leaving 2.
        Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        click.setAccessible(true);
        click.invoke(screen.calendarView, CalendarDay.from(new java.util.Date(today)), true);
        waitFor(() -> shown(screen) == 2);

        screen.showTimeStartPickerDialog(null);
        // Runs the pending fragment transaction at once, so the time picker's dialog fragment can
        // be found by its tag.
        screen.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("calendarTimePicker")).getDialog();
        // With a 10:30 start, the 10:00 event drops out and only the 11:00 vehicle event remains.
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(screen) == 1);
        assertEquals("10:30", screen.startTimeButton.getText().toString());

        // Clearing the date and time filter brings back all three events.
        screen.cancelCalendarSelected(null);
        waitFor(() -> shown(screen) == 3);
        screen.rekogButton.performClick();
        // The first press opens the label list, which is filled from the server's
        // /alert/rekog/labels request.
        waitFor(() -> server.log.stream().anyMatch(r -> r.path.equals("/alert/rekog/labels")));
        int vehicle = 0;
        while (!((RekogItem) screen.labelListView.getAdapter().getItem(vehicle)).label.equalsIgnoreCase("vehicle")) vehicle++;
        // Selects the row found by the loop above; the second press applies it, and the /alerts
        // request must then carry the vehicle label.
        screen.labelListView.performItemClick(null, vehicle, vehicle);
        screen.rekogButton.performClick();
        waitFor(() -> shown(screen) == 1);
        assertTrue(server.log.stream().anyMatch(r -> r.path.equals("/alerts") && String.valueOf(r.param("labels")).toLowerCase().contains("vehicle")));

        // mListener is not public; calling it directly does what a pull-down does, and the test
        // expects it to clear the label selection as well.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.swipeRefresh)).onRefresh();
        waitFor(() -> shown(screen) == 3);
        assertEquals(0, screen.selectedRekogItems.size());
    }

    @Test
    public void liveViewStartsAndStopsAndPtzAndTalkbackSendTheirMessages() throws Exception {
        // Porch is switched to a streaming live mode, and loadSettings makes AppSession see the
        // change before the screen starts.
        porch.put("type", 0).put("streaming", true).put("liveMode", "normal");
        AppSession.instance.loadSettings();
        HomeActivity.currentDevice = AppSession.instance.devices.get(1);
        // A controller instead of start(), so the test can pause the activity later and check that
        // live view stops.
        ActivityController<ActivityCoverFlowStream> controller = Robolectric.buildActivity(ActivityCoverFlowStream.class).setup();
        ActivityCoverFlowStream screen = controller.get();
        waitFor(() -> sent("live", "start"));

        View up = screen.findViewById(R.id.ptzUp);
        // Holding the arrow sends a move, and lifting the finger sends a stop; the event times are
        // given explicitly.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> sent("ptz", "move"));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> sent("ptz", "stop"));

        // Granted before the mic is tapped, so the talkback panel opens without a permission
        // prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.micIcon.performClick();
        assertEquals(View.VISIBLE, screen.talkBackLayout.getVisibility());
        screen.micButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> sent("talkback", "start"));
        screen.micButton.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> sent("talkback", "stop"));

        controller.pause();
        waitFor(() -> sent("live", "stop"));
    }

    @Test
    public void tappingAnEventOpensTheEventScreenForIt() {
        ActivityCoverFlowStream screen = porchScreen();
        layOut(screen.eventsRecycler);
        View row = screen.eventsRecycler.getChildAt(1);
        // Row 1 is the middle of the three events, the 10:00 one.
        tap(screen.eventsRecycler, row.getLeft() + 10, row.getTop() + 10);
        assertEquals(ActivityEventFlow.class.getName(), nextScreen(screen));
        // The screen hands over the same event object the adapter holds, which is why identity is
        // checked.
        assertSame(((EventAdapter) screen.eventsRecycler.getAdapter()).events.get(1), HomeActivity.selectedEvent);
        assertEquals(today + 10 * 3600_000L, HomeActivity.selectedEvent.startTime);
    }

    @Test
    public void alertRulesListTheRulesOrOpenTheTriggerScreen() {
        HomeActivity.currentDevice = AppSession.instance.devices.get(1);
        // RootScreen 0 with an empty rule list opens the list fragment, and Done returns to the
        // camera screen.
        Intent rules = new Intent(context, AlertRulesActivity.class).putExtra("RootScreen", 0)
                .putParcelableArrayListExtra("RuleList", new ArrayList<Parcelable>());
        AlertRulesActivity list = start(AlertRulesActivity.class, rules);
        assertEquals(list.getString(R.string.alert_rules), list.headerBar.titleView.getText().toString());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RuleListFragment);
        list.findViewById(R.id.ruleListDone).performClick();
        assertEquals(ActivityCoverFlowStream.class.getName(), nextScreen(list));

        // RootScreen 1 opens the trigger fragment directly, which gets the current device itself
        // as its defaults.
        AlertRulesActivity trigger = start(AlertRulesActivity.class, new Intent(context, AlertRulesActivity.class).putExtra("RootScreen", 1));
        assertEquals(trigger.getString(R.string.alert_trigger), trigger.headerBar.titleView.getText().toString());
        AlertTriggerFragment fragment = (AlertTriggerFragment) trigger.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertSame(HomeActivity.currentDevice, fragment.ruleDefaults);
    }
}
