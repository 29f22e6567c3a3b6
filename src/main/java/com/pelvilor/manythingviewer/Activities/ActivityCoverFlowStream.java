/*
 * Runs the camera detail screen: a live feed area above a list of recorded events that can be
 * filtered by day, time window and recognition labels, plus panels for pan-tilt control and
 * push-to-talk. A LiveUpdateThread polls the device status about once a second and starts,
 * switches or stops the live stream as the device's live mode changes. LoadEventsTask and
 * loadFilteredEvents fetch events off the main thread and post the results back through
 * runOnUiThread. The day and time filter is kept in selectedDate, selectedDay and the start and
 * end hour and minute fields; the two window getters turn these into a millisecond range that the
 * event and label loaders share. Most state is read from the static HomeActivity.currentDevice,
 * which onCreate dereferences without a check, so it must be set before this screen starts.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pelvilor.manythingviewer.Activities.InstallerManager.RecyclerItemTouchListener;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import accounts.Account;
import accounts.CloudAccount;
import accounts.LocalAccount;
import callbacks.TextUpdateRunnable;
import common.AccountHolder;
import a5.Analytics;
import a5.AppConfig;
import dialogs.TimePickerDialog;
import dialogs.TimePickerListener;
import events.EventAdapter;
import handlers.ActivityRunnable;
import handlers.CreateAlertClickListener;
import handlers.WarningClickListener;
import db.HeaderBar;
import live.LiveFeedController;
import live.LiveSession;
import messaging.AudioTouchHandler;
import messaging.MessageClient;
import messaging.PttTouchHandler;
import messaging.TouchHandler;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import ka.AlertEvent;
import ka.AppSession;
import ka.CameraSettings;
import ka.ClipEventTracker;
import ka.ClipInfo;
import model.DeviceInfo;
import model.DevicePrefs;
import ka.ImageLoaders;
import ka.SettingsPreferenceLoader;
import b9.IgnoreErrorConsumer;
import a2.HashUtils;
import ptz.ContinuousModeListener;
import ptz.PtzApi;
import ptz.PtzPresenter;
import ptz.PtzView;
import rekog.RekogAdapter;
import rekog.RekogController;
import rekog.RekogItem;
import rekog.RekogUtils;
import timeline.TimelineHelper;
import ui.CancelClickListener;
import ui.EventButtonClickListener;
import ui.FilterStateRunnable;
import ui.HidingTouchListener;
import k9.HomeActivity;
import ui.LabelClickListener;
import ui.LabelsCallback;
import ui.LoadFinishedRunnable;
import ui.MicClickListener;
import ui.OfflineRunnable;
import ui.PreLoadRunnable;
import ui.PressListener;
import ui.SettingsCallback;
import ui.SettingsClickListener;
import ui.SnapshotRunnable;
import ui.TouchListener;
import eb.AppUtils;

public class ActivityCoverFlowStream extends HomeActivity implements TimePickerListener {

    public RelativeLayout ptzContainer;
    public Button endTimeButton;
    public PtzPresenter ptzPresenter;
    public TextView startTimeTextView;
    public EventAdapter eventAdapter;
    public TextView endTimeTextView;
    public SwipeRefreshLayout swipeRefresh;
    public ArrayList<AlertEvent> events;
    public ArrayList<ClipInfo> clips;
    public TextView eventButton;
    public ImageView calendarButton;
    public ImageView rekogButton;
    public ImageView ptzButton;
    public ImageView micIcon;
    public RelativeLayout talkBackLayout;
    public Switch repeatSwitch;
    public ImageView settingsButton;
    public RelativeLayout micButton;
    public TextView pressButtonText;
    public RelativeLayout hidingEventsLayout;
    public ProgressBar talkProgressBar;
    public RelativeLayout liveOnlyLayout;
    public TextView talkHereText;
    public RelativeLayout rekogCancelLayout;
    public ImageView micButtonImage;
    public TextView createAlertText;
    public TextView emptyClipsText;
    public LinearLayout touchObserver;
    public RelativeLayout background;
    public TextView hidingEventsText;
    public RelativeLayout videoLayout;
    public RelativeLayout contentLayout;
    public ImageView playbackWarning;
    public LinearLayout dateNavLayout;
    public HeaderBar headerView;
    public SettingsPreferenceLoader settingsHelper;
    /**
     * The one status poller. Every restart first sets the old poller's running flag to false,
     * interrupts it and drops it, so only one polls at a time.
     */
    public LiveUpdateThread liveThread;
    public DeviceInfo deviceInfo;
    public View calendarPopupView;
    public View timeSelectionView;
    public PopupWindow calendarPopup;
    public PopupWindow timePopup;
    public LiveSession liveSession;
    public TextView calendarDateText;
    public ImageView snapshotView;
    /**
     * Day chosen in the calendar or by the previous and next arrows. Null means no date filter,
     * and showDateControls shows nothing while it is null.
     */
    public CalendarDay selectedDate;
    public TextView placeholderText;
    /**
     * Last day tapped in the calendar, kept so that tapping the same day again does not trigger a
     * second reload.
     */
    public CalendarDay pendingDate;
    public ProgressBar loadingProgress;
    public MaterialCalendarView calendarView;
    public TextView statusText;
    public ImageView prevDateButton;
    public ImageView plugIcon;
    public ImageView nextDateButton;
    public ImageView batteryIcon;
    public ImageView calendarCancelButton;
    public TextView batteryPercentText;
    public Timer clockTimer;
    public TextView titleText;
    public SearchView rekogSearchView;
    public TextView hintText;
    public RecyclerView eventsRecycler;
    public Timer refreshTimer;
    public LinearLayoutManager layoutManager;
    /**
     * Tracks one live-view session for analytics. The poller's first pass creates it, and
     * cancelStreamSession sends, stops and nulls it.
     */
    public ClipEventTracker streamAnalytics;
    public ListView labelListView;
    public RekogController rekogController;
    /**
     * Every label on offer. loadRekogLabels seeds it with person, vehicle and animal, and the
     * search box filters a copy of it rather than the list itself.
     */
    public ArrayList rekogItems;
    public TextView eventInfoText;
    public LinearLayout labelTextContainer;
    public TextView rekogListInfo;
    /**
     * Labels the user has picked. While it is non-empty the label filter is on, and events load
     * with RekogUtils.filterJson of this set.
     */
    public HashSet selectedRekogItems;
    public ImageView labelCancelButton;
    public LiveFeedController liveFeedController;
    public RekogAdapter rekogAdapter;
    public TimelineHelper timelineHelper;
    public RelativeLayout rekogContainer;
    public Button startTimeButton;
    /**
     * Says which time the open picker edits: 1 means start and 2 means end. onTimeSet treats any
     * value other than 1 as the end.
     */
    public int pickerTarget = 0;
    /**
     * Only element 0 is read, to call shouldShowRequestPermissionRationale after a refused
     * microphone request.
     */
    public final String[] permissions = {"android.permission.RECORD_AUDIO"};
    public int pendingCount = 0;
    /**
     * Midnight of selectedDate, shifted into the camera's timezone by reloadEvents. It is null
     * when no day is chosen, and both window getters then start from 0.
     */
    public Date selectedDay = null;
    /**
     * The time window defaults to the whole day, 00:00 to 23:59, and cancelCalendarSelection
     * restores these four values.
     */
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 23;
    public int endMinute = 59;
    public volatile boolean isRunning = false;
    public volatile boolean isPaused = false;
    /**
     * While true, the pull-to-refresh handler does nothing.
     */
    public boolean firstLoad = true;
    /**
     * Set once the live-feed-unavailable alert has been shown, so the poller raises that alert at
     * most once for this activity.
     */
    public Boolean unavailableShown = Boolean.FALSE;
    public boolean ready = false;
    public boolean hasSelectedItems = false;
    public final Typeface primaryFont = AppUtils.getTypeface(1);
    public final Typeface secondaryFont = AppUtils.getTypeface(0);
    /**
     * Set when an event is opened. While it is true, onResume and the poller's first pass leave
     * the event list as it is.
     */
    public Boolean eventOpened = Boolean.FALSE;
    /**
     * Counts as an active filter in updateFilterFlag.
     */
    public Boolean pendingEvents = Boolean.FALSE;

    /**
     * The header's action icon opens the camera tags screen.
     */
    public final HeaderBar.HeaderActionListener headerActionListener = new HeaderBar.HeaderActionListener() {
        @Override
        public final void onAction() {
            HomeActivity activity = ActivityCoverFlowStream.this;
            activity.startActivity(new Intent(activity, ActivityCameraTags.class));
        }
    };

    public final HeaderTitleClickListener titleListener = new HeaderTitleClickListener(this);

    /**
     * Starts LoadEventsTask with true, so onPostExecute puts the loaded events into the list
     * directly.
     */
    public final Runnable reloadRunnable = new Runnable() {
        @Override
        public final void run() {
            new LoadEventsTask(true).execute();
        }
    };

    public final LabelClickListener labelClickListener = new LabelClickListener(this);

    public final CancelClickListener cancelClickListener = new CancelClickListener(this);

    /**
     * Filters the label list as the user types into the search box.
     */
    public final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public final boolean onQueryTextChange(String query) {
            // A label matches when it contains the query, ignoring case, so an empty query matches
            // every item. A new adapter is built on each change and the click listener is attached
            // again, so clicks act on the filtered copy.
            ArrayList<RekogItem> filtered = new ArrayList<>();
            for (int i = 0; i < rekogItems.size(); i++) {
                RekogItem item = (RekogItem) rekogItems.get(i);
                if (item.label.toLowerCase().contains(query.toLowerCase())) {
                    filtered.add(item);
                }
            }
            rekogAdapter = new RekogAdapter(filtered, ActivityCoverFlowStream.this);
            labelListView.setAdapter(rekogAdapter);
            labelListView.setOnItemClickListener(labelClickListener);
            return true;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's own handling, since filtering
            // already happens on each change.
            return false;
        }
    };

    public ActivityCoverFlowStream() {
    }

    /**
     * Returns the upper bound for the calendar: the last day of the month of the newest recording,
     * or the last day of the current month when there are no recordings.
     */
    public static CalendarDay latestRecordingDate() {
        ArrayList<String> dates = HomeActivity.currentDevice.recordingDates;
        CalendarDay latestDate = null;
        if (dates != null) {
            for (String recordingDate : dates) {
                // Recording dates are read as text whose first ten characters are yyyy-MM-dd. Only
                // the year and month are used here.
                String year = recordingDate.substring(0, 4);
                String month = recordingDate.substring(5, 7);
                recordingDate.substring(8, 10);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(year));
                cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                // Day 1 first, so today's day (e.g. the 31st) does not roll a shorter month over.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // Each recording counts as the last day of its month, so a recording in February
                // of a non-leap year becomes day 28. The latest of these days wins.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                CalendarDay newDate = CalendarDay.from(cal);
                if (latestDate == null || newDate.isAfter(latestDate)) {
                    latestDate = newDate;
                }
            }
        }

        if (latestDate == null) {
            // No recording dates: fall back to the end of the current month
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            // clear() drops the time of day, so the rebuilt calendar holds only the year, month
            // and day before the month end is applied.
            cal.clear();
            cal.set(year, month, day);
            cal = CalendarDay.from(cal).getCalendar();
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            latestDate = CalendarDay.from(cal);
        }
        return latestDate;
    }

    /**
     * Mirrors latestRecordingDate for the lower bound: each recording counts as day 1 of its month
     * and the earliest wins. With no recordings it falls back to day 1 of the current month.
     */
    public static CalendarDay earliestRecordingDate() {
        ArrayList<String> dates = HomeActivity.currentDevice.recordingDates;
        CalendarDay earliestDate = null;
        if (dates != null) {
            for (String recordingDate : dates) {
                String year = recordingDate.substring(0, 4);
                String month = recordingDate.substring(5, 7);
                recordingDate.substring(8, 10);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(year));
                cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                CalendarDay newDate = CalendarDay.from(cal);
                if (earliestDate == null || newDate.isBefore(earliestDate)) {
                    earliestDate = newDate;
                }
            }
        }

        if (earliestDate == null) {
            // No recording dates: fall back to the start of the current month
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            cal.clear();
            cal.set(year, month, day);
            cal = CalendarDay.from(cal).getCalendar();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            earliestDate = CalendarDay.from(cal);
        }
        return earliestDate;
    }

    /**
     * Compares the camera firmware version with the app version, using at most three numeric
     * parts, and returns true when the firmware is lower. Version-two devices, and firmware
     * versions that are null or the text "null", give false. Example: firmware "1.4.2 (b)" is cut
     * at whitespace and at "(" to give 1, 4, 2, and app "1.5.0" gives 1, 5, 0. The majors are
     * equal, the minor 4 is below 5, so the result is true.
     */
    public static boolean isAppUpdateRequired(ActivityCoverFlowStream activity) {
        boolean isUpdateRequired = false;
        CameraSettings device = HomeActivity.currentDevice;
        if (!device.isVersionTwo()) {
            String cameraVersion = device.firmwareVersion;
            String appVersion = AppUtils.getAppVersion();
            if (cameraVersion != null && !cameraVersion.equalsIgnoreCase("null")) {
                appVersion = appVersion.split("\\s+")[0];
                cameraVersion = cameraVersion.split("\\s+")[0];
                String[] cameraVersionDigits = cameraVersion.split("\\(")[0].split("\\.");
                String[] appVersionDigits = appVersion.split("\\.");
                int cameraMajorVersion = 0, cameraMinorVersion = 0, cameraMinorPatchVersion = 0,
                        appMajorVersion = 0, appMinorVersion = 0, appMinorPatchVersion = 0;
                try {
                    if (cameraVersionDigits != null && appVersionDigits != null) {
                        int cameraDigitsCount = cameraVersionDigits.length;
                        int appDigitsCount = appVersionDigits.length;
                        // An app part is parsed only when the firmware has at least that many
                        // parts. Parts that are missing stay 0 on both sides and compare as equal.
                        if (cameraDigitsCount > 0) {
                            if (appDigitsCount > 0) {
                                appMajorVersion = Integer.parseInt(appVersionDigits[0]);
                            }
                            cameraMajorVersion = Integer.parseInt(cameraVersionDigits[0]);
                            if (cameraDigitsCount > 1) {
                                if (appDigitsCount > 1) {
                                    appMinorVersion = Integer.parseInt(appVersionDigits[1]);
                                }
                                cameraMinorVersion = Integer.parseInt(cameraVersionDigits[1]);
                                if (cameraDigitsCount > 2) {
                                    if (appDigitsCount > 2) {
                                        appMinorPatchVersion = Integer.parseInt(appVersionDigits[2]);
                                    }
                                    cameraMinorPatchVersion = Integer.parseInt(cameraVersionDigits[2]);
                                }
                            }
                        }
                    }
                    // Alert only if the camera version is lower than the app version
                    if (cameraMajorVersion < appMajorVersion) {
                        isUpdateRequired = true;
                    } else if ((cameraMinorVersion < appMinorVersion) && (cameraMajorVersion <= appMajorVersion)) {
                        isUpdateRequired = true;
                    } else if ((cameraMinorPatchVersion < appMinorPatchVersion) && (cameraMinorVersion <= appMinorVersion) && (cameraMajorVersion <= appMajorVersion)) {
                        isUpdateRequired = true;
                    } else {
                        isUpdateRequired = false;
                    }
                } catch (NumberFormatException nfe) {
                    // A part that is not a number skips the comparison, so the result stays false.
                    nfe.toString();
                }
            }
        }
        return isUpdateRequired;
    }

    /**
     * Shows or hides the hint text and sets it to grey. A null hint is skipped and any exception
     * is swallowed.
     */
    public static void setHintVisibility(ActivityCoverFlowStream activity, int visibility) {
        try {
            View hint = activity.hintText;
            if (hint != null) {
                hint.setVisibility(visibility);
                activity.hintText.setTextColor(Color.GRAY);
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Sends a "talkback" message carrying {"action": action} through the activity's message
     * client. If the JSON cannot be built, nothing is sent.
     */
    public static void sendTalkbackAction(ActivityCoverFlowStream activity, String action) {
        try {
            MessageClient client = activity.getMessageClient();
            JSONObject otherInfo = new JSONObject().put("action", action);
            client.send(MessageClient.MessageFactory.create("talkback", otherInfo), true);
        } catch (JSONException e) {
            e.toString();
        }
    }

    /**
     * True when the first ten characters of any recording date equal the given day formatted as
     * yyyy-MM-dd. The day's month goes straight into Calendar.MONTH, so it is taken as zero-based.
     * A null list gives false, and both calendar decorators depend on this method.
     */
    public static boolean hasRecordingOn(CalendarDay day) {
        ArrayList<String> dates = HomeActivity.currentDevice.recordingDates;
        if (dates == null) {
            return false;
        }
        for (String recordingDate : dates) {
            String datePart = recordingDate.substring(0, 10);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, day.getYear());
            cal.set(Calendar.DAY_OF_MONTH, day.getDay());
            cal.set(Calendar.MONTH, day.getMonth());
            if (datePart.equals(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns GONE for a user who is neither owner nor admin of the current device, and the
     * requested visibility for everyone else. It is used to keep owner-only controls out of view.
     */
    public static int visibilityOrHidden(int visibility) {
        CameraSettings device = HomeActivity.currentDevice;
        return !device.isOwner && !device.isAdmin() ? View.GONE : visibility;
    }

    /**
     * Returns the window start as one day before selectedDay plus the start time, or 0 when no day
     * is chosen. Example: a start of 08:30 gives selectedDay − 86,400,000 + 28,800,000 + 1,800,000
     * ms. The callers add the day back: loadRekogLabels adds 86,400 s and loadFilteredEvents adds
     * 86,400,000 ms.
     */
    public final long getSelectedStartMillis() {
        Date day = this.selectedDay;
        return day == null ? 0L : day.getTime() - 86400000L + startHour * 60 * 60 * 1000 + startMinute * 60 * 1000;
    }

    /**
     * Dismisses whichever of the calendar and time popups is showing, and skips a popup that is
     * null or already hidden. The analytics event is logged on every call.
     */
    public final void hideCalendarPopups() {
        Analytics.logButton("calendar_view_off_b");
        PopupWindow popupWindow = calendarPopup;
        if (popupWindow != null && popupWindow.isShowing()) {
            calendarPopup.dismiss();
        }
        PopupWindow popupWindow2 = timePopup;
        if (popupWindow2 != null && popupWindow2.isShowing()) {
            timePopup.dismiss();
        }
    }

    /**
     * Hides the date navigation row. The time controls exist only after the calendar popup has
     * been opened once, which is why startTimeButton is checked for null.
     */
    public final void hideDateControls() {
        nextDateButton.setVisibility(View.INVISIBLE);
        prevDateButton.setVisibility(View.INVISIBLE);
        calendarCancelButton.setVisibility(View.INVISIBLE);
        calendarDateText.setVisibility(View.INVISIBLE);
        dateNavLayout.setVisibility(View.GONE);
        View startButton = this.startTimeButton;
        if (startButton != null) {
            startButton.setVisibility(View.INVISIBLE);
            endTimeButton.setVisibility(View.INVISIBLE);
            startTimeTextView.setVisibility(View.INVISIBLE);
            endTimeTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Leaves PTZ mode. It restores the icon and the events list, brings the label-cancel controls
     * back when labels are selected, shows the date controls when a day is chosen, and stops any
     * camera motion still in progress.
     */
    public final void hidePtzView() {
        ptzButton.setImageResource(R.drawable.ptz);
        showEventsView();
        if (hasSelectedItems) {
            rekogCancelLayout.setVisibility(View.VISIBLE);
            labelCancelButton.setVisibility(View.VISIBLE);
        }
        if (selectedDay != null) {
            showDateControls();
        }
        if (ptzPresenter != null && ptzPresenter.moving) {
            ptzPresenter.stop();
        }
        ptzContainer.setVisibility(View.INVISIBLE);
        eventsRecycler.setVisibility(View.VISIBLE);
        eventButton.setVisibility(View.GONE);
        Analytics.logButton("ptz_view_off_b");
    }

    /**
     * Makes the events list the visible panel and hides the label and PTZ panels. Callers adjust
     * the remaining controls themselves.
     */
    public final void showEventsView() {
        eventsRecycler.setVisibility(View.VISIBLE);
        eventButton.setVisibility(View.GONE);
        rekogContainer.setVisibility(View.INVISIBLE);
        ptzContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves push-to-talk mode. It restores the inactive mic icon, the events list and the refresh
     * area, and brings back the label and date controls that the talk panel hid.
     */
    public final void hideTalkbackView() {
        micIcon.setImageResource(R.drawable.two_way_audio_inactive);
        talkBackLayout.setVisibility(View.GONE);
        repeatSwitch.setVisibility(View.GONE);
        if (hasSelectedItems) {
            rekogCancelLayout.setVisibility(View.VISIBLE);
            labelCancelButton.setVisibility(View.VISIBLE);
        }
        if (selectedDay != null) {
            showDateControls();
        }
        eventsRecycler.setVisibility(View.VISIBLE);
        swipeRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the label list to the full rekogItems list. The rekog button is left as it is only for
     * a non-cloud account whose device has a non-empty alertLabel; in every other case it is
     * hidden.
     */
    public final void refreshRekogLabels() {
        rekogAdapter = new RekogAdapter(rekogItems, this);
        labelListView.setAdapter(rekogAdapter);
        labelListView.setOnItemClickListener(labelClickListener);

        Account account = (Account) AccountHolder.get();
        if (!(account instanceof CloudAccount)) {
            String alertLabel = HomeActivity.currentDevice.alertLabel;
            if (alertLabel != null && !alertLabel.isEmpty()) {
                return;
            }
        }
        rekogButton.setVisibility(View.GONE);
    }

    /**
     * Resets the label list to the three built-in labels, then asks the server for the labels
     * found in the selected window. Nothing happens when analytics is off, and devices that are
     * neither version-two nor hosted have the rekog button hidden.
     */
    public final void loadRekogLabels() {
        boolean showRekog;
        // The analytics_enabled key in the device's settings JSON decides when it is present;
        // otherwise the device's analyticsEnabled field decides.
        if (HomeActivity.currentDevice.settingsJson != null && HomeActivity.currentDevice.settingsJson.has("analytics_enabled")) {
            showRekog = HomeActivity.currentDevice.settingsJson.optInt("analytics_enabled") == 1;
        } else {
            showRekog = HomeActivity.currentDevice.analyticsEnabled;
        }

        if (!showRekog) {
            return;
        }

        if (!HomeActivity.currentDevice.isVersionTwo() && !HomeActivity.currentDevice.isHosted()) {
            rekogButton.setVisibility(View.GONE);
            return;
        }

        // Cancel any existing rekog API call
        disposables.dispose();
        disposables = new CompositeDisposable();

        // The list is emptied and then seeded with person, vehicle and animal. Each seed is added
        // only when no item with the same type and label is already in the list.
        rekogItems.clear();

        ArrayList list = rekogItems;
        RekogItem rekogPerson = new RekogItem();
        RekogItem rekogVehicle = new RekogItem();
        RekogItem rekogAnimal = new RekogItem();

        rekogPerson.type = "label";
        rekogVehicle.type = "label";
        rekogAnimal.type = "label";

        rekogPerson.label = AppUtils.getString(PelvilorApplication.getContext(), R.string.rekog_label_person);
        rekogVehicle.label = AppUtils.getString(PelvilorApplication.getContext(), R.string.rekog_label_vehicle);
        rekogAnimal.label = AppUtils.getString(PelvilorApplication.getContext(), R.string.rekog_label_animal);

        ArrayList<RekogItem> fallbackList = new ArrayList<RekogItem>();
        fallbackList.add(rekogPerson);
        fallbackList.add(rekogVehicle);
        fallbackList.add(rekogAnimal);
        for (RekogItem item : fallbackList) {
            boolean found = false;
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                RekogItem existing = (RekogItem) iterator.next();
                if (existing.type.equals(item.type) && existing.label.equals(item.label)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                list.add(item);
            }
        }

        long startTime = getSelectedStartMillis();
        long endTime = getSelectedEndMillis();
        RekogController controller = this.rekogController;
        CameraSettings device = HomeActivity.currentDevice;
        // The window getters are one day early, so 86,400 s is added back to each positive value.
        // With no day, the start stays 0 and the end is the current time, so the URL carries
        // startt=0 and endt set to the current epoch seconds.
        long startSeconds = startTime > 0L ? startTime / 1000L + 86400L : startTime;
        long endSeconds = endTime > 0L ? endTime / 1000L + 86400L : System.currentTimeMillis() / 1000L;
        AppSession session = controller.session;
        String url = String.format("%s/alert/rekog/labels?uid=%s&startt=%s&endt=%s&maxage=%s&token=%s",
                device.serverUrl, device.uid, Long.toString(startSeconds), Long.toString(endSeconds),
                Long.toString(session.account.plan.maxAge), session.token);
        // The request runs on the IO scheduler and delivers on the main thread. LabelsCallback
        // receives the response body and errors go to IgnoreErrorConsumer.
        Observable<String> rekogApiCall = HashUtils.request("GET", url, null, null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        addDisposable(rekogApiCall.subscribe(new LabelsCallback(this), new IgnoreErrorConsumer()));
    }

    /**
     * Builds a "rekog" analytics message with the action, the device ids, any extra info and the
     * label counts, and sends it through the message client.
     */
    public final void sendRekogAnalytics(String action, JSONObject otherInfo) {
        JSONObject rekogAnalytics = new JSONObject();

        // Each part is wrapped on its own, so a JSON failure drops only that part of the payload
        // and the message is still sent.
        try {
            rekogAnalytics.put("action", action);
        } catch (JSONException e) {
            e.toString();
        }

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("device_id", HomeActivity.currentDevice.deviceId);
            deviceInfo.put("device_user_id", HomeActivity.currentDevice.getDeviceKey());
            rekogAnalytics.put("device", deviceInfo);
        } catch (JSONException e) {
            e.toString();
        }

        if (otherInfo != null) {
            try {
                rekogAnalytics.put("other_info", otherInfo);
            } catch (JSONException e) {
                e.toString();
            }
        }

        // Counts of label and text items on offer and selected, plus the selection in the same
        // filter JSON form that event loading uses.
        try {
            JSONObject devFilter = new JSONObject();
            devFilter.put("labels_count", RekogUtils.countByType("label", rekogItems));
            devFilter.put("rekog_filter", RekogUtils.filterJson(selectedRekogItems));
            devFilter.put("selected_labels_count", RekogUtils.countSelectedByType("label", selectedRekogItems));
            devFilter.put("selected_texts_count", RekogUtils.countSelectedByType("text", selectedRekogItems));
            devFilter.put("texts_count", RekogUtils.countByType("text", rekogItems));
            rekogAnalytics.put("rekog", devFilter);
        } catch (JSONException e) {
            e.toString();
        }

        MessageClient client = getMessageClient();
        client.send(MessageClient.MessageFactory.create("rekog", rekogAnalytics), true);
    }

    /**
     * Applies the current day, time and label filters. It converts selectedDate into selectedDay,
     * updates the date text and the rekog button tint, and loads matching events on a new thread.
     * The date controls and the global filter flag are refreshed at the end.
     */
    public final void reloadEvents() {
        runOnUiThread(new ActivityRunnable(2, this));
        CalendarDay day = this.selectedDate;
        if (day != null) {
            Date date = day.getDate();
            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = calendar.getTimeZone();
            // The local offset for that date, including the DST saving when the date falls in
            // daylight time.
            int offsetMillis = timeZone.getRawOffset() + (timeZone.inDaylightTime(date) ? timeZone.getDSTSavings() : 0);
            // Convert from the local timezone to the camera's timezone (hours offset)
            int timezoneSecs = (int) (offsetMillis / 1000.0 + HomeActivity.currentDevice.timezoneOffset * -3600.0);
            // Example: a local offset of +1 h without DST and a camera timezoneOffset of 3 give
            // 3,600 − 10,800 = −7,200 s, so selectedDay lies two hours before local midnight.
            calendar.setTime(date);
            calendar.add(Calendar.SECOND, timezoneSecs);
            selectedDay = calendar.getTime();
            String dateDisplay = new SimpleDateFormat("dd MMM yyyy").format(date);
            runOnUiThread(new TextUpdateRunnable(3, this, dateDisplay));
            // Labels are reloaded for the new window only when a day is chosen; callers that clear
            // the day call loadRekogLabels themselves.
            loadRekogLabels();
        } else {
            runOnUiThread(() -> showNoDateSelected());
        }
        if (selectedRekogItems.size() > 0) {
            runOnUiThread(() -> showLabelsSelected());
            hasSelectedItems = true;
        } else {
            runOnUiThread(new FilterStateRunnable(this, 0));
            hasSelectedItems = false;
        }
        // The event request blocks, so it runs on its own thread, and loadFilteredEvents posts the
        // result back to the main thread.
        new Thread(() -> loadFilteredEvents()).start();
        showDateControls();
        updateFilterFlag();
    }

    /**
     * Opens the calendar popup over the video area, with a strip of start and end time buttons
     * along its bottom edge.
     */
    public final void showCalendarPopup() {
        Analytics.logButton("calendar_view_on_b");
        boolean firstOpen;
        // The calendar view is inflated once and reused, and firstOpen drives the one-time setup
        // further down.
        if (calendarPopupView == null) {
            calendarPopupView = LayoutInflater.from(this).inflate(R.layout.custom_calendar_popup, null);
            firstOpen = true;
        } else {
            firstOpen = false;
        }

        if (timeSelectionView == null) {
            // Get start and end time menu views
            timeSelectionView = LayoutInflater.from(this).inflate(R.layout.calendar_time_selection, null);
            // These views exist only from this point on, which is why other methods check
            // startTimeButton for null.
            startTimeButton = (Button) timeSelectionView.findViewById(R.id.calendarTimeStartButton);
            endTimeButton = (Button) timeSelectionView.findViewById(R.id.calendarTimeEndButton);
            startTimeTextView = (TextView) timeSelectionView.findViewById(R.id.calendarTimeStartTextView);
            endTimeTextView = (TextView) timeSelectionView.findViewById(R.id.calendarTimeEndTextView);
            startTimeTextView.setText(AppUtils.getString(getBaseContext(), R.string.start) + ":");
            endTimeTextView.setText(AppUtils.getString(getBaseContext(), R.string.end) + ":");
        }

        // Opening the calendar leaves PTZ mode.
        if (ptzButton.getVisibility() == View.VISIBLE) {
            hidePtzView();
        }

        // Show calendar popup
        calendarPopup = new PopupWindow(calendarPopupView, videoLayout.getWidth(), videoLayout.getHeight() - 20, false);
        // Moving it up by the full height puts the popup over the video area instead of below it.
        // It is 20 pixels shorter than that area.
        calendarPopup.showAsDropDown(videoLayout, 0, -videoLayout.getHeight());

        // Show time popup
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics());
        // The 20 dp time strip is moved up by its own height, so it sits over the bottom edge of
        // the video area.
        timePopup = new PopupWindow(timeSelectionView, videoLayout.getWidth(), height, false);
        timePopup.showAsDropDown(videoLayout, 0, -height);

        // Decorators and listeners are attached only on the first open, because the same calendar
        // view is kept afterwards.
        if (firstOpen) {
            Date now = new Date(System.currentTimeMillis());
            MaterialCalendarView mCalendarView = (MaterialCalendarView) calendarPopupView.findViewById(R.id.simpleCalendarView);
            this.calendarView = mCalendarView;
            PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey);
            CalendarDay.from(now);

            ColoredDayDecorator coloredDayDecorator = new ColoredDayDecorator();
            mCalendarView.addDecorator(coloredDayDecorator);

            MaterialCalendarView calendarView = this.calendarView;
            DisabledDayDecorator disabledDayDecorator = new DisabledDayDecorator();
            calendarView.addDecorator(disabledDayDecorator);

            this.calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                    // A repeated tap on the same day is ignored, so each newly tapped day triggers
                    // exactly one reload.
                    if (!date.equals(pendingDate)) {
                        // The tapped day becomes the filter day and its events load.
                        pendingDate = date;
                        selectedDate = date;
                        reloadEvents();
                    }
                }
            });
            this.calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                }
            });

            // A day that was already chosen is marked in the newly built calendar.
            if (selectedDate != null) {
                this.calendarView.setDateSelected(selectedDate, true);
            }

            CameraSettings device = HomeActivity.currentDevice;
            // One-shot flag: the range is set to the months that have recordings and the flag is
            // cleared, so later opens keep that range.
            if (device.resetCalendarRange) {
                device.resetCalendarRange = false;
                MaterialCalendarView rangeView = this.calendarView;
                rangeView.state().edit().setMinimumDate(earliestRecordingDate())
                        .setMaximumDate(latestRecordingDate()).commit();
            }
        }
        showDateControls();
    }

    /**
     * Shows the date row only when a day is chosen. The time buttons join it once the popup has
     * built them.
     */
    public final void showDateControls() {
        if (selectedDate != null) {
            nextDateButton.setVisibility(View.VISIBLE);
            prevDateButton.setVisibility(View.VISIBLE);
            calendarCancelButton.setVisibility(View.VISIBLE);
            calendarDateText.setVisibility(View.VISIBLE);
            dateNavLayout.setVisibility(View.VISIBLE);
            View startButton = this.startTimeButton;
            if (startButton != null) {
                startButton.setVisibility(View.VISIBLE);
                endTimeButton.setVisibility(View.VISIBLE);
                startTimeTextView.setVisibility(View.VISIBLE);
                endTimeTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches to push-to-talk. It closes the calendar and PTZ, hides the refresh area and shows
     * the talk panel. The repeat switch appears only for devices that are not version-two.
     * Version-two devices get an AudioTouchHandler and others a PttTouchHandler, and a new touch
     * listener is attached on each call.
     */
    public final void showTalkbackView() {
        hideCalendarPopups();
        hideDateControls();
        showEventsView();
        hidePtzView();
        micIcon.setImageResource(R.drawable.two_way_audio_active);
        swipeRefresh.setVisibility(View.GONE);
        talkBackLayout.setVisibility(View.VISIBLE);
        repeatSwitch.setVisibility(!HomeActivity.currentDevice.isVersionTwo() ? View.VISIBLE : View.GONE);

        View button = micButton;
        TouchHandler handler;
        if (HomeActivity.currentDevice.isVersionTwo()) {
            handler = new AudioTouchHandler();
        } else {
            handler = new PttTouchHandler();
        }
        handler.setListener(new PressListener(this, handler));
        button.setOnTouchListener(new TouchListener(this, handler));
    }

    /**
     * Goes on only when there is no session or its state is 2; any other state returns at once.
     * The session is stopped on the main thread, while the analytics session is closed on the
     * caller's thread with the given reason.
     */
    public final void stopLiveStream(String reason) {
        LiveSession session = this.liveSession;
        if (session != null && session.getState() != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LiveSession session = ActivityCoverFlowStream.this.liveSession;
                if (session != null) {
                    session.stop();
                }
            }
        });
        cancelStreamSession(reason);
    }

    /**
     * Picks the text of the hidden-events notice from the account's cloud seats and the number of
     * enabled devices already recording to the cloud. The notice is shown only when this device
     * does not record to the cloud.
     */
    public final void updateCloudRecordingNotice() {
        int cloudOnCount = 0;
        AppSession session = AppSession.instance;
        for (int i = 0; i < session.devices.size(); i++) {
            CameraSettings d = session.devices.get(i);
            if (d.cloudRecording && d.enabled) {
                cloudOnCount++;
            }
        }
        // Example: 3 seats with 2 devices recording picks cloud_recording_not_enabled, while 2
        // seats with 2 recording falls through to to_enable_cloud_recording. Read-only devices and
        // accounts with no seats are checked first.
        int cloudSeatCount = session.account.plan.cloudSeats;

        if (HomeActivity.currentDevice.readOnly) {
            // User not authorised to enable cloud
            hidingEventsText.setText(R.string.cloud_recording_not_enabled_read_only);
        } else if (cloudSeatCount <= 0) {
            // Customer not authorised to enable cloud
            hidingEventsText.setText(R.string.contact_installer_cloud_recording);
        } else if (cloudSeatCount > 0 && cloudSeatCount > cloudOnCount) {
            // Able to enable cloud recording
            hidingEventsText.setText(R.string.cloud_recording_not_enabled);
        } else {
            // Already have the maximum number of cloud recording cameras
            hidingEventsText.setText(R.string.to_enable_cloud_recording);
        }

        if (HomeActivity.currentDevice.cloudRecording) {
            // With cloud recording on, the notice is hidden and its touch listener removed.
            hidingEventsLayout.setOnTouchListener(null);
            hidingEventsLayout.setVisibility(View.INVISIBLE);
        } else {
            hidingEventsLayout.setVisibility(View.VISIBLE);
            hidingEventsLayout.setOnTouchListener(new HidingTouchListener());
        }
    }

    /**
     * Acts only for a device with status 4. It checks whether this phone can handle the stream
     * resolution; if not, it shows the cannot-play text and a tappable warning icon and returns
     * true. In every other case it hides the warning and returns false.
     */
    public final boolean isResolutionUnsupported() {
        CameraSettings device = HomeActivity.currentDevice;
        if (device.status == 4) {
            int codecCount = MediaCodecList.getCodecCount();
            boolean qhdSupported = false;
            // supportLevel ends as 2 when any encoder type accepts 3840×2160 at 10 fps, as 1 when
            // one accepts 2560×1440, and as 0 otherwise. The scan stops at the first level 2.
            int supportLevel = 0;
            search:
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder()) {
                    String[] supportedTypes = codecInfo.getSupportedTypes();
                    for (int j = 0; j < supportedTypes.length; j++) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo.getCapabilitiesForType(supportedTypes[j])
                                .getVideoCapabilities();
                        if (videoCapabilities != null) {
                            boolean uhdSupported = videoCapabilities.areSizeAndRateSupported(3840, 2160, 10.0);
                            boolean qhd = videoCapabilities.areSizeAndRateSupported(2560, 1440, 10.0);
                            if (uhdSupported) {
                                supportLevel = 2;
                                break search;
                            }
                            if (qhd) {
                                qhdSupported = true;
                            }
                            String.valueOf(uhdSupported);
                            String.valueOf(qhdSupported);
                        }
                    }
                }
            }
            if (supportLevel != 2) {
                supportLevel = qhdSupported ? 1 : 0;
            }

            boolean unsupported;
            // A resolution can be unsupported only when the LiveVideoQuality preference is set.
            // Resolution 3 fails at level 0, and resolution 2 fails at level 0 or 1. Example:
            // level 1 with resolution 2 returns true, while level 1 with resolution 3 returns
            // false.
            if (supportLevel != 2 && DevicePrefs.get(device).getBoolean("LiveVideoQuality", false)) {
                int resolution = device.getResolution();
                unsupported = resolution == 3 && supportLevel == 0 || resolution == 2 && supportLevel <= 1;
            } else {
                unsupported = false;
            }
            if (unsupported) {
                // The poller also calls this method, so the view changes are posted to the main
                // thread.
                runOnUiThread(() -> loadingProgress.setVisibility(View.GONE));
                setStatusText(AppUtils.getString(this, R.string.cannot_play_video));
                runOnUiThread(() -> playbackWarning.setVisibility(View.VISIBLE));
                runOnUiThread(() -> playbackWarning.setOnClickListener(new WarningClickListener(this)));
                return true;
            }
        }
        runOnUiThread(() -> playbackWarning.setVisibility(View.GONE));
        return false;
    }

    /**
     * Shows the PTZ button only when the PTZEnabled preference is on and the device records to the
     * cloud.
     */
    public final void updatePtzButton() {
        SharedPreferences prefs = settingsHelper.preferences;
        if (prefs.getBoolean("PTZEnabled", false) && HomeActivity.currentDevice.cloudRecording) {
            Account account = (Account) AccountHolder.get();
            // For non-local accounts, visibilityOrHidden also hides the button from users who are
            // neither owner nor admin.
            int visibility = !(account instanceof LocalAccount) ? visibilityOrHidden(View.VISIBLE) : View.VISIBLE;
            ptzButton.setVisibility(visibility);
        } else {
            Account account = (Account) AccountHolder.get();
            int visibility = !(account instanceof LocalAccount) ? visibilityOrHidden(View.GONE) : View.GONE;
            ptzButton.setImageResource(R.drawable.ptz);
            ptzButton.setVisibility(visibility);
            // If the PTZ panel is open when PTZ becomes unavailable, the events list takes its
            // place.
            if (ptzContainer.getVisibility() == View.VISIBLE) {
                showEventsView();
                ptzContainer.setVisibility(View.INVISIBLE);
                eventsRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The message is shown only while no labels are loaded. Otherwise the info line is hidden and
     * the message ignored.
     */
    public final void showRekogInfo(String mesg) {
        if (rekogItems.size() < 1) {
            rekogListInfo.setText(mesg);
            rekogListInfo.setVisibility(View.VISIBLE);
        } else {
            rekogListInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Can be called from any thread. The text is posted to the main thread and failures are
     * swallowed.
     */
    public final void setStatusText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ActivityCoverFlowStream.this.statusText.setText(text);
                } catch (Exception e) {
                    e.toString();
                }
            }
        });
    }

    /**
     * Cloud accounts show the mic whatever the preference; other accounts need TalkbackEnabled and
     * cloud recording. Non-owners never see it. If the mic is hidden while the talk panel is open,
     * the panel is closed, and the click listener is attached again on every call.
     */
    public final void updateTalkbackButton() {
        boolean talkbackEnabled = settingsHelper.preferences.getBoolean("TalkbackEnabled", false);
        boolean buttonVisible = true;
        boolean enabledOnDevice = talkbackEnabled && HomeActivity.currentDevice.cloudRecording;
        Account account = (Account) AccountHolder.get();
        if (!(account instanceof CloudAccount)) {
            buttonVisible = enabledOnDevice;
        }
        if (!HomeActivity.currentDevice.isOwner) {
            buttonVisible = false;
        }
        micIcon.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
        if (!buttonVisible && talkBackLayout.getVisibility() == View.VISIBLE) {
            hideTalkbackView();
        }
        micIcon.setOnClickListener(new MicClickListener(this));
    }

    @Override
    public final void onMessagingConnected() {
    }

    /**
     * Shows the contacting text and ends the live stream with the reason network_down.
     */
    @Override
    public final void onNetworkDown() {
        setStatusText(AppUtils.getString(this, R.string.contacting_camera___));
        stopLiveStream("network_down");
    }

    /**
     * Clears the cached events and starts a new poller, whose first pass reloads events and
     * requests the device status again.
     */
    @Override
    public final void onNetworkRestored() {
        HomeActivity.currentDevice.clearEvents();
        LiveUpdateThread thread = this.liveThread;
        if (thread != null) {
            // Setting running to false ends the old loop after its current pass, and interrupt
            // cuts a pending sleep short.
            thread.running = false;
            thread.interrupt();
            this.liveThread = null;
        }
        (this.liveThread = new LiveUpdateThread()).start();
    }

    @Override
    public final void onStatusUpdated() {
        // Hands the status refresh to DeviceStatusRunnable on the main thread.
        runOnUiThread(new DeviceStatusRunnable(this));
    }

    /**
     * Click handler for the cancel icon. It clears the day and time window, then reloads labels
     * and events for the whole range. loadRekogLabels is called here because reloadEvents reloads
     * labels only when a day is chosen.
     */
    public void cancelCalendarSelected(View v) {
        cancelCalendarSelection();
        loadRekogLabels();
        reloadEvents();
    }

    /**
     * Click handler for the next arrow, which is shown only while a day is chosen, so selectedDate
     * is set here. nextDate starts as selectedDate and takes the first recording after it; any
     * later recording that is still after the selected day but earlier replaces it. Example: day
     * 10 with recordings on days 12, 11 and 20 of that month gives 12, then 11. With no recording
     * after the day, nothing changes.
     */
    public void nextDateSelected(View v) {
        // Select the earliest recorded date after the current one
        CalendarDay nextDate = selectedDate;
        ArrayList<String> dates = HomeActivity.currentDevice.recordingDates;
        if (dates != null) {
            for (String recordingDate : dates) {
                // The day characters are parsed here as well, because a specific day is needed
                // rather than a month bound.
                String year = recordingDate.substring(0, 4);
                String month = recordingDate.substring(5, 7);
                String day = recordingDate.substring(8, 10);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(year));
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                CalendarDay candidate = CalendarDay.from(cal);
                // While nextDate still equals the selected day, no later recording has been found
                // yet.
                if (nextDate.equals(selectedDate)) {
                    if (candidate.isAfter(selectedDate)) {
                        nextDate = candidate;
                    }
                } else if (candidate.isAfter(selectedDate) && candidate.isBefore(nextDate)) {
                    nextDate = candidate;
                }
            }
        }
        if (!nextDate.equals(selectedDate)) {
            calendarView.setDateSelected(selectedDate, false);
            calendarView.setDateSelected(nextDate, true);
            if (nextDate.getMonth() != selectedDate.getMonth()) {
                MaterialCalendarView calendarView = this.calendarView;
                // Moves the calendar one month forward when the months differ, never past its last
                // page.
                calendarView.goToNext();
            }
            selectedDate = nextDate;
            reloadEvents();
            Analytics.logButton("calendar_next_day_b");
        }
    }

    /**
     * Callback from the time picker; pickerTarget says which end of the window changes. Labels are
     * zero-padded, so 8 and 5 give "08:05". Events reload only when a day is chosen, because the
     * window needs one.
     */
    @Override
    public final void onTimeSet(int hours, int minutes) {
        Analytics.logButton("calendar_time_select_b");
        if (pickerTarget == 1) {
            startHour = hours;
            startMinute = minutes;
            startTimeButton.setText(String.format("%02d", Integer.valueOf(startHour)) + ":" + String.format("%02d", Integer.valueOf(startMinute)));
        } else {
            endHour = hours;
            endMinute = minutes;
            endTimeButton.setText(String.format("%02d", Integer.valueOf(endHour)) + ":" + String.format("%02d", Integer.valueOf(endMinute)));
        }
        if (selectedDate != null) {
            reloadEvents();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the device's date label and cached events before the default back handling.
     */
    @Override
    public final void onBackPressed() {
        CameraSettings c = HomeActivity.currentDevice;
        c.dateLabel = null;
        c.clearEvents();
        super.onBackPressed();
        Analytics.logButton("device_dtls_back_b");
    }

    /**
     * Lays the screen out for the new orientation and restarts any active stream.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An active stream is stopped on rotation. Resetting lastMode to null means the mode no
        // longer matches, so the poller starts the stream again at its next status check.
        if (liveThread != null) {
            LiveSession session = this.liveSession;
            if (session != null && !session.isIdle()) {
                stopLiveStream("onConfigurationChanged");
                liveThread.lastMode = null;
            }
        }

        // If portrait, set width to match screen, else fill the window
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape moves the media frame from its parent into the window's content root so
            // that it can fill the screen.
            View mediaFrame = findViewById(R.id.media_frame_holder);
            ViewGroup parent = (ViewGroup) mediaFrame.getParent();
            if (parent != null) {
                parent.removeView(mediaFrame);
            }
            ((FrameLayout) findViewById(android.R.id.content)).addView(mediaFrame);

            RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(params);

            if (snapshotView != null) {
                snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            RelativeLayout statusBar = (RelativeLayout) findViewById(R.id.statusBarHolder);
            RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
            // The status bar takes 40% of the screen width and is centred, so a 1920 px wide
            // screen gives 768 px.
            statusBarParams.width = (int) (screenWidth * 0.4F);
            statusBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            statusBar.setLayoutParams(statusBarParams);
            statusBar.setBackgroundResource(R.drawable.shape_live_stream_status_bar_two);

            CameraSettings device = HomeActivity.currentDevice;
            if (!device.hideSettings && !device.liveOnly) {
                settingsButton.setVisibility(View.VISIBLE);
            } else {
                settingsButton.setVisibility(View.INVISIBLE);
            }
            plugIcon.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
            batteryPercentText.setVisibility(View.GONE);
            statusText.setTextColor(Color.BLACK);
            // In landscape the calendar popups and date controls are closed, and the calendar icon
            // is hidden and disabled.
            hideCalendarPopups();
            hideDateControls();
            ImageView calendarIcon = (ImageView) findViewById(R.id.calendar);
            calendarIcon.setVisibility(View.INVISIBLE);
            calendarIcon.setEnabled(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            View mediaFrame = findViewById(R.id.media_frame_holder);
            ViewGroup parent = (ViewGroup) mediaFrame.getParent();
            if (parent != null) {
                parent.removeView(mediaFrame);
            }

            RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            // Portrait puts the media frame back into the video layout at a 4:3 ratio, so a 1080
            // px width gives an 810 px height.
            videoLayout.addView(mediaFrame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
            params.width = screenWidth;
            params.height = (int) (screenWidth / 1.3333334F);
            videoLayout.setLayoutParams(params);

            if (snapshotView != null) {
                snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            RelativeLayout statusBar = (RelativeLayout) findViewById(R.id.statusBarHolder);
            RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
            statusBarParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            statusBar.setLayoutParams(statusBarParams);
            statusBar.setBackgroundResource(R.drawable.shape_live_stream_status_bar);
            // The background resource set above is then replaced by the theme's status bar colour,
            // parsed from its string.
            statusBar.setBackgroundColor(Color.parseColor(((Account) AccountHolder.get()).theme.statusBarColor));

            CameraSettings device = HomeActivity.currentDevice;
            if (!device.hideSettings && !device.liveOnly) {
                settingsButton.setVisibility(View.VISIBLE);
            } else {
                settingsButton.setVisibility(View.INVISIBLE);
            }
            plugIcon.setVisibility(View.VISIBLE);
            batteryIcon.setVisibility(View.VISIBLE);
            batteryPercentText.setVisibility(View.VISIBLE);
            batteryPercentText.setTextColor(Color.WHITE);
            statusText.setTextColor(Color.WHITE);
            showDateControls();

            ImageView calendarIcon = (ImageView) findViewById(R.id.calendar);
            calendarIcon.setVisibility(View.VISIBLE);
            calendarIcon.setEnabled(true);
        }
    }

    /**
     * Binds the views, styles them from the account theme, loads the camera thumbnail, wires the
     * listeners and PTZ, and applies the current orientation. The live poller is not started here
     * but in onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverflow_livestream);
        Analytics.logView("device_dtls_v");
        AppSession session = AppSession.instance;

        RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.header);
        if (actionBar != null) {
            // The header uses mode 0 with the tag action, and the edit pen appears when the header
            // has one. The right button is shown only to owners.
            headerView = new HeaderBar(actionBar, this);
            headerView.setMode(0);
            headerView.setActionVisibility(View.VISIBLE);
            if (headerView.editIcon != null) {
                headerView.editIcon.setVisibility(View.VISIBLE);
            }
            headerView.setActionIcon(R.drawable.tag_icon_small);
            if (headerView.editIcon != null) {
                headerView.editIcon.setImageResource(R.drawable.edit_pen);
            }
            CameraSettings.applyVisibility(View.VISIBLE, headerView.backButton, true);
            CameraSettings c = HomeActivity.currentDevice;
            if (c != null) {
                CameraSettings.applyVisibility(View.VISIBLE, headerView.mRightButton, c.isOwner);
            }
            titleText = headerView.titleView;
        } else {
            titleText = new TextView(this);
        }
        titleText = headerView.titleView;

        eventsRecycler = (RecyclerView) findViewById(R.id.eventsRecyclerView);
        labelListView = (ListView) findViewById(R.id.rekogLabelList);
        ListView textListView = (ListView) findViewById(R.id.rekogTextList);
        rekogContainer = (RelativeLayout) findViewById(R.id.rekogContainer);
        ptzContainer = (RelativeLayout) findViewById(R.id.ptzContainer);
        rekogCancelLayout = (RelativeLayout) findViewById(R.id.relativeLayout13);
        createAlertText = (TextView) findViewById(R.id.createAlertText);
        touchObserver = (LinearLayout) findViewById(R.id.touchObserver);
        labelCancelButton = (ImageView) findViewById(R.id.labelCancelButton);
        rekogSearchView = (SearchView) findViewById(R.id.rekogSearchView);
        labelTextContainer = (LinearLayout) findViewById(R.id.labelTextContainer);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        eventButton = (TextView) findViewById(R.id.eventButton);
        emptyClipsText = (TextView) findViewById(R.id.emptyPublicClipsText);
        calendarButton = (ImageView) findViewById(R.id.calendar);
        rekogButton = (ImageView) findViewById(R.id.rekog_icon);
        ptzButton = (ImageView) findViewById(R.id.ptz_icon);
        micIcon = (ImageView) findViewById(R.id.mic_icon);
        talkBackLayout = (RelativeLayout) findViewById(R.id.talkBackLayout);
        repeatSwitch = (Switch) findViewById(R.id.repeatSwitch);
        micButton = (RelativeLayout) findViewById(R.id.micButton);
        pressButtonText = (TextView) findViewById(R.id.pressButtonText);
        talkProgressBar = (ProgressBar) findViewById(R.id.talkProgressBar);
        micButtonImage = (ImageView) findViewById(R.id.micButtonImage);
        talkHereText = (TextView) findViewById(R.id.talkHereText);
        snapshotView = (ImageView) findViewById(R.id.imageView1);
        placeholderText = (TextView) findViewById(R.id.textView1);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar1);
        statusText = (TextView) findViewById(R.id.statusText);
        plugIcon = (ImageView) findViewById(R.id.plug);
        batteryIcon = (ImageView) findViewById(R.id.batterylevel);
        batteryPercentText = (TextView) findViewById(R.id.batteryLevelPercentage);
        settingsButton = (ImageView) findViewById(R.id.settingsCog);
        background = (RelativeLayout) findViewById(R.id.background);
        videoLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        dateNavLayout = (LinearLayout) findViewById(R.id.relativeLayout12);
        calendarDateText = (TextView) findViewById(R.id.calendarDate);
        calendarDateText.setText("");
        prevDateButton = (ImageView) findViewById(R.id.prevDateButton);
        nextDateButton = (ImageView) findViewById(R.id.nextDateButton);
        calendarCancelButton = (ImageView) findViewById(R.id.cancelButton);
        eventInfoText = (TextView) findViewById(R.id.eventInfoText);
        rekogListInfo = (TextView) findViewById(R.id.rekogListInfo);

        eventInfoText.setTypeface(AppUtils.getTypeface(2));
        rekogListInfo.setTypeface(AppUtils.getTypeface(2));

        timelineHelper = new TimelineHelper(this);

        playbackWarning = (ImageView) findViewById(R.id.playbackWarning);

        eventsRecycler.setHasFixedSize(true);
        // Set a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        eventsRecycler.setLayoutManager(layoutManager);

        if (HomeActivity.currentDevice == null) {
            Analytics.logButton("getdevice_null");
        }
        if (HomeActivity.currentDevice != null) {
            Analytics.logButton("getdevice_not_null");
            if (HomeActivity.currentDevice.isOwner) {
                // Only owners get the scroll helper on the events list.
                new EventsScrollHelper(this, this, eventsRecycler);
            }
        }

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(eventsRecycler.getContext(), DividerItemDecoration.VERTICAL);
        Context context = eventsRecycler.getContext();
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.divider);
        // A missing divider drawable aborts creation.
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        dividerItemDecoration.setDrawable(divider);
        eventsRecycler.addItemDecoration(dividerItemDecoration, -1);

        AppUtils.styleProgressBar(talkProgressBar);

        // Set gradient color of mic icon to account color
        ImageView imageView = micButtonImage;
        // The icon is redrawn through a horizontal gradient from the theme's start colour to its
        // end colour. SRC_IN keeps the gradient only where the original icon has pixels, so the
        // shape stays the same and only the colour changes.
        if (imageView != null) {
            // This cast needs the image view to hold a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            int color1 = ((Account) AccountHolder.get()).theme.gradientStartColor;
            int color2 = ((Account) AccountHolder.get()).theme.gradientEndColor;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            Paint p = new Paint();
            p.setShader(new LinearGradient(0.0F, 0.0F, width, 0.0F, color1, color2, Shader.TileMode.CLAMP));
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawRect(0.0F, 0.0F, width, height, p);
            imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bmp));
        }
        micButtonImage.setAlpha(1.0F);

        talkHereText.setTypeface(AppUtils.getTypeface(1));
        eventButton.setTypeface(AppUtils.getTypeface(2));
        SpannableString eventText = new SpannableString(eventButton.getText());
        // Underlines the whole label of the event button.
        eventText.setSpan(new UnderlineSpan(), 0, eventButton.getText().length(), 0);
        eventButton.setText(eventText);
        eventButton.setVisibility(View.GONE);

        rekogItems = new ArrayList<>();
        new ArrayList<>();

        labelCancelButton.setOnClickListener(cancelClickListener);
        rekogSearchView.setOnQueryTextListener(searchListener);

        selectedRekogItems = new HashSet<>();

        labelCancelButton.setVisibility(View.GONE);

        createAlertText.setTypeface(AppUtils.getTypeface(0));
        SpannableString content = new SpannableString(AppUtils.getString(this, R.string.create_alert));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        createAlertText.setText(content);
        // The create-alert link starts hidden, and visibilityOrHidden keeps it hidden for users
        // who are neither owner nor admin.
        createAlertText.setVisibility(visibilityOrHidden(View.GONE));
        createAlertText.setOnClickListener(new CreateAlertClickListener(this));
        hidingEventsLayout = (RelativeLayout) findViewById(R.id.relativeLayoutHidingEvents);
        hidingEventsText = (TextView) findViewById(R.id.textViewHidingEvents);
        liveOnlyLayout = (RelativeLayout) findViewById(R.id.relativeLayoutHideEventsLiveOnly);

        loadingProgress.setVisibility(View.VISIBLE);
        snapshotView.setVisibility(View.VISIBLE);
        snapshotView.setBackgroundColor(Color.BLACK);
        snapshotView.setImageDrawable(getResources().getDrawable(R.drawable.nocamera));

        // The thumbnail URL is serverUrl/getthumb/uid/cameraId/token. The nocamera image is shown
        // for an empty URL or on failure, and results are cached in memory and on disk.
        String url = HomeActivity.currentDevice.serverUrl + "/getthumb/" + HomeActivity.currentDevice.uid + "/"
                + HomeActivity.currentDevice.cameraId + "/" + session.token;
        ImageLoader imageLoader = ImageLoaders.getInstance();
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.showImageForEmptyUri(R.drawable.nocamera);
        options.showImageOnFail(R.drawable.nocamera);
        options.extraForDownloader(ImageLoaders.getOptions());
        options.delayBeforeLoading(0);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        imageLoader.displayImage(url, snapshotView, options.build());

        CameraSettings device = HomeActivity.currentDevice;
        AppUtils.showBatteryStatus(this, plugIcon, batteryIcon, true, batteryPercentText, Color.WHITE,
                device.batteryLevel, device.charging, device.powerSource);

        if (pressButtonText != null) {
            pressButtonText.setTypeface(primaryFont);
        }

        if (talkProgressBar != null) {
            talkProgressBar.setMax(100);
        }

        if (emptyClipsText != null) {
            emptyClipsText.setTypeface(primaryFont);
        }

        if (eventButton != null) {
            eventButton.setOnClickListener(new EventButtonClickListener(this));
        }

        rekogController = new RekogController(session);

        // Errors in this block are swallowed, so a failure here skips the remaining steps of the
        // block, including setupListeners.
        try {
            swipeRefresh.setColorSchemeColors(((Account) AccountHolder.get()).theme.accentColor);
            titleText.setTypeface(primaryFont);
            titleText.setText(AppSession.formatTitle(24, HomeActivity.currentDevice.name));
            TextView hint = (TextView) findViewById(R.id.hint);
            hintText = hint;
            if (hint != null) {
                hint.setTypeface(secondaryFont);
            }

            updateCloudRecordingNotice();

            // Live-only devices get an overlay over the events area; for the others it is hidden
            // and its touch listener removed.
            if (!HomeActivity.currentDevice.liveOnly) {
                liveOnlyLayout.setOnTouchListener(null);
                liveOnlyLayout.setVisibility(View.INVISIBLE);
            } else {
                liveOnlyLayout.setVisibility(View.VISIBLE);
                liveOnlyLayout.setOnTouchListener(new HidingTouchListener());
            }

            settingsButton.setOnClickListener(new SettingsClickListener(this));

            headerView.actionListener = headerActionListener;
            headerView.titleListener = titleListener;

            setupListeners();
            background.setBackgroundColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey));
            videoLayout.setBackgroundColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey));
            contentLayout.setBackgroundColor(PelvilorApplication.getContext().getResources().getColor(R.color.pelvilor_grey));
        } catch (Exception e) {
            e.toString();
        }

        sendScreenAnalytics("live", null);
        // The date controls start hidden, because no day has been chosen yet.
        hideDateControls();
        ((ImageView) findViewById(R.id.calendar)).setImageResource(R.drawable.calendar_clear);
        // Configure for the orientation used
        onConfigurationChanged(getResources().getConfiguration());
        // Binds the label list here, which also creates the rekogAdapter that onResume later
        // notifies.
        refreshRekogLabels();

        if (touchObserver != null) {
            touchObserver.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ActivityCoverFlowStream.this.onOutsideTouch();
                }
            });
        }

        PtzView ptzView = new PtzView(this, findViewById(R.id.ptzController));
        PtzPresenter presenter = new PtzPresenter(new CompositeDisposable(), new PtzApi(AppSession.instance), HomeActivity.currentDevice, getMessageClient());
        ptzPresenter = presenter;
        // Continuous mode is restored from the PTZ view's preferences before the presenter is
        // attached.
        boolean continuousMode = ptzView.prefs.getBoolean("ContinuousModeState", false);
        Switch continuousSwitch = ptzView.continuousSwitch;
        if (continuousMode) {
            continuousSwitch.setChecked(true);
            ptzView.mode = 1;
        }
        ptzView.attach(presenter);
        continuousSwitch.setOnCheckedChangeListener(new ContinuousModeListener(ptzView, presenter));
        ptzPresenter.view = ptzView;

        ViewGroup.LayoutParams ptzParams = ptzButton.getLayoutParams();
        // The PTZ icon is made half as wide again, so 40 px becomes 60 px.
        ptzParams.width = (int) (ptzParams.width * 1.5F);
        ptzButton.setLayoutParams(ptzParams);

        // The live feed controller shares the activity's message client with PTZ and talkback.
        liveFeedController = new LiveFeedController(getMessageClient());
    }

    /**
     * Clears the global filter flag and releases the live session.
     */
    @Override
    public final void onDestroy() {
        AppUtils.filterActive = false;
        super.onDestroy();
        LiveSession session = this.liveSession;
        if (session != null) {
            session.release();
        }
    }

    /**
     * Stops the poller, any PTZ motion and the live stream so that none keeps running in the
     * background. onResume starts a new poller.
     */
    @Override
    public final void onPause() {
        super.onPause();
        LiveUpdateThread thread = this.liveThread;
        if (thread != null) {
            thread.running = false;
            thread.interrupt();
            this.liveThread = null;
        }
        if (ptzPresenter != null && ptzPresenter.moving) {
            ptzPresenter.stop();
        }
        if (liveSession != null) {
            stopLiveStream("onPause()");
        }
        headerView.setActive(false);
    }

    /**
     * Only request code 0, the microphone request, is handled.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            return;
        }
        // When permission is granted, the talk panel takes the place of the events list, the hint
        // and the empty text.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            swipeRefresh.setVisibility(View.GONE);
            View hint = this.hintText;
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
            emptyClipsText.setVisibility(View.GONE);
            showTalkbackView();
        } else if (!shouldShowRequestPermissionRationale(this.permissions[0])) {
            Analytics.logPopup("device_dtls_talk_perm_p");
            showAlert(0, AppUtils.getString(this, R.string.microphone_access),
                    AppUtils.getString(this, R.string.requires_access_microphone));
        }
    }

    /**
     * Reloads the device settings, refreshes the PTZ, talk and resolution state, starts a new
     * poller and sets up the label panel.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A new settings loader is created and loaded on each resume, and its callback receives
        // the results.
        settingsHelper = new SettingsPreferenceLoader(HomeActivity.currentDevice, this, new SettingsCallback(this));
        settingsHelper.load(false);

        if (placeholderText != null) {
            placeholderText.setVisibility(View.GONE);
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        // The button states depend on preferences read by the settings loader, so they are
        // refreshed after it is created.
        updatePtzButton();
        updateTalkbackButton();
        isResolutionUnsupported();

        // Cached events are shown straight away unless a day filter is active or an event was
        // opened.
        if (selectedDate == null && !eventOpened) {
            AppUtils.showEvents(this, events, HomeActivity.currentDevice.events, eventAdapter, eventsRecycler);
        }

        // Any old poller is stopped before the new one starts, so only one polls at a time.
        LiveUpdateThread thread = this.liveThread;
        if (thread != null) {
            thread.running = false;
            thread.interrupt();
            this.liveThread = null;
        }
        (this.liveThread = new LiveUpdateThread()).start();

        sendScreenAnalytics("live", null);

        // Labels apply only to version-two or hosted devices, and analytics is decided as in
        // loadRekogLabels: the settings JSON key first, then the device field.
        if (HomeActivity.currentDevice.isVersionTwo() || HomeActivity.currentDevice.isHosted()) {
            boolean showRekog = false;
            JSONObject settingsJson = HomeActivity.currentDevice.settingsJson;
            if (settingsJson != null && settingsJson.has("analytics_enabled")) {
                if (HomeActivity.currentDevice.settingsJson.optInt("analytics_enabled") == 1) {
                    showRekog = true;
                }
            } else {
                showRekog = HomeActivity.currentDevice.analyticsEnabled;
            }

            // With analytics off, the label list is emptied, search is hidden, the not-enabled
            // message is shown and an analytics event records it.
            if (!showRekog) {
                rekogItems.clear();
                rekogAdapter.notifyDataSetChanged();
                rekogSearchView.setVisibility(View.GONE);
                showRekogInfo(AppUtils.getString(PelvilorApplication.getContext(), R.string.rekog_not_enabled));
                sendRekogAnalytics("message_analytics_not_enabled_for_device", null);
            } else {
                showRekogInfo("");
                loadRekogLabels();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Sets the global AppUtils.filterActive from the day filter, the label selection and
     * pendingEvents; any one of them makes it true.
     */
    public final void updateFilterFlag() {
        AppUtils.filterActive = false;
        if (selectedDate != null || selectedRekogItems.size() > 0 || pendingEvents) {
            AppUtils.filterActive = true;
        }
    }

    /**
     * Click handler for the previous arrow, mirroring nextDateSelected. Example: day 10 with
     * recordings on days 8, 9 and 2 gives 8, then 9. With no recording before the day, nothing
     * changes.
     */
    public void prevDateSelected(View v) {
        // Select the latest recorded date before the current one
        CalendarDay prevDate = selectedDate;
        ArrayList<String> dates = HomeActivity.currentDevice.recordingDates;
        if (dates != null) {
            for (String recordingDate : dates) {
                String year = recordingDate.substring(0, 4);
                String month = recordingDate.substring(5, 7);
                String day = recordingDate.substring(8, 10);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(year));
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                CalendarDay candidate = CalendarDay.from(cal);
                // While prevDate still equals the selected day, no earlier recording has been
                // found yet.
                if (prevDate.equals(selectedDate)) {
                    if (candidate.isBefore(selectedDate)) {
                        prevDate = candidate;
                    }
                } else if (candidate.isBefore(selectedDate) && candidate.isAfter(prevDate)) {
                    prevDate = candidate;
                }
            }
        }

        if (!prevDate.equals(selectedDate)) {
            calendarView.setDateSelected(selectedDate, false);
            calendarView.setDateSelected(prevDate, true);
            if (prevDate.getMonth() != selectedDate.getMonth()) {
                // The calendar moves back one month but never below its first page.
                calendarView.goToPrevious();
            }
            selectedDate = prevDate;
            reloadEvents();
            Analytics.logButton("calendar_prev_day_b");
        }
    }

    /**
     * Marks the end as the picker's target and opens the picker preset to the current end time.
     * The result arrives in onTimeSet.
     */
    public void showTimeEndPickerDialog(View v) {
        pickerTarget = 2;
        Bundle args = new Bundle();
        args.putString("time", LocalTime.now().withHour(endHour).withMinute(endMinute).toString());
        TimePickerDialog tpd = new TimePickerDialog();
        tpd.setArguments(args);
        tpd.show(getFragmentManager(), "calendarTimePicker");
    }

    /**
     * Marks the start as the picker's target and opens the picker preset to the current start
     * time. The result arrives in onTimeSet.
     */
    public void showTimeStartPickerDialog(View v) {
        pickerTarget = 1;
        Bundle args = new Bundle();
        args.putString("time", LocalTime.now().withHour(startHour).withMinute(startMinute).toString());
        TimePickerDialog tpd = new TimePickerDialog();
        tpd.setArguments(args);
        tpd.show(getFragmentManager(), "calendarTimePicker");
    }

    /**
     * Wires the event list clicks, pull-to-refresh, and the calendar, rekog and PTZ toggle
     * buttons.
     */
    public final void setupListeners() {
        eventsRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(getBaseContext(), eventsRecycler,
                new RecyclerItemTouchListener.RecyclerItemCallbacks() {
                    @Override
                    public final void onItemClick(View view, int position) {
                        ActivityCoverFlowStream activity = ActivityCoverFlowStream.this;
                        view.setPressed(true);
                        Analytics.logButton("device_dtls_event_cell_b");
                        try {
                            // The position indexes the list the adapter shows. A bad index throws
                            // and is swallowed.
                            HomeActivity.selectedEvent = ((EventAdapter) eventsRecycler.getAdapter()).events.get(position);
                            // Restricted events open with a RestrictedEvent flag and a slide
                            // animation. Both paths set eventOpened, so onResume leaves the list
                            // as it is on return.
                            if (AppUtils.isEventRestricted(HomeActivity.currentDevice.events, HomeActivity.selectedEvent)) {
                                activity.eventOpened = Boolean.TRUE;
                                Intent intent = new Intent(activity, ActivityEventFlow.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("RestrictedEvent", "true");
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                activity.eventOpened = Boolean.TRUE;
                                activity.startActivity(new Intent(activity, ActivityEventFlow.class));
                            }
                        } catch (Exception e) {
                            e.toString();
                        }
                    }

                    @Override
                    public final void onItemLongClick(View view, int position) {
                    }

                    @Override
                    public final void onPress(View view) {
                    }

                    @Override
                    public final void onRelease(View view) {
                    }
                }));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Pull-to-refresh drops every filter and all cached events, then reloads labels
                // and events for the whole range.
                if (!firstLoad) {
                    CameraSettings c = HomeActivity.currentDevice;
                    c.dateLabel = null;
                    c.clearEvents();
                    cancelCalendarSelection();
                    clearRekogSelection();
                    loadRekogLabels();
                    reloadEvents();
                }
            }
        });

        if (calendarButton != null) {
            calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The calendar icon toggles the popup. Before the first open there is no popup
                    // yet, so it opens.
                    PopupWindow popup = calendarPopup;
                    if (popup != null) {
                        if (popup.isShowing()) {
                            hideCalendarPopups();
                        } else {
                            showCalendarPopup();
                        }
                    } else {
                        showCalendarPopup();
                    }
                }
            });
        }

        if (rekogButton != null) {
            rekogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Closing the label panel reloads events with the labels now selected. Opening
                    // it hides PTZ and talk, shows the label list and date controls, and shows
                    // create alert only when labels are selected and the owner or admin rule
                    // allows it.
                    if (rekogContainer.getVisibility() == View.VISIBLE) {
                        showEventsView();
                        reloadEvents();
                        Analytics.logButton("rekog_view_off_b");
                    } else {
                        ptzContainer.setVisibility(View.INVISIBLE);
                        if (ptzButton.getVisibility() == View.VISIBLE) {
                            hidePtzView();
                        }
                        hideTalkbackView();
                        if (selectedRekogItems.size() > 0) {
                            rekogCancelLayout.setVisibility(View.VISIBLE);
                            labelCancelButton.setVisibility(View.VISIBLE);
                        }
                        eventsRecycler.setVisibility(View.INVISIBLE);
                        eventButton.setVisibility(View.VISIBLE);
                        rekogContainer.setVisibility(View.VISIBLE);
                        refreshRekogLabels();
                        showDateControls();
                        createAlertText.setVisibility(visibilityOrHidden(selectedRekogItems.size() <= 0 ? View.GONE : View.VISIBLE));
                        Analytics.logButton("rekog_view_on_b");
                    }
                }
            });
        }

        if (ptzButton != null) {
            ptzButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Opening PTZ hides the calendar, date, talk and label-cancel controls and
                    // shows the PTZ panel in place of the events list.
                    if (ptzContainer.getVisibility() == View.VISIBLE) {
                        hidePtzView();
                    } else {
                        ptzButton.setImageResource(R.drawable.ptz_shaded);
                        hideCalendarPopups();
                        hideDateControls();
                        showEventsView();
                        hideTalkbackView();
                        rekogCancelLayout.setVisibility(View.GONE);
                        labelCancelButton.setVisibility(View.GONE);
                        ptzContainer.setVisibility(View.VISIBLE);
                        eventsRecycler.setVisibility(View.INVISIBLE);
                        eventButton.setVisibility(View.VISIBLE);
                        Analytics.logButton("ptz_view_on_b");
                    }
                }
            });
        }
    }

    /**
     * Clears the day and time window back to 00:00–23:59, unmarks the day in the calendar and
     * resets the time button labels. It does not reload; callers do that.
     */
    public final void cancelCalendarSelection() {
        Analytics.logButton("calendar_cancel_b");
        hideCalendarPopups();
        hideDateControls();
        MaterialCalendarView view = this.calendarView;
        if (view != null) {
            view.setDateSelected(selectedDate, false);
        }
        selectedDate = null;
        selectedDay = null;
        startHour = 0;
        startMinute = 0;
        endHour = 23;
        endMinute = 59;
        TextView startButton = this.startTimeButton;
        if (startButton != null) {
            startButton.setText(String.format("%02d", Integer.valueOf(startHour)) + ":" + String.format("%02d", Integer.valueOf(startMinute)));
        }
        TextView endButton = endTimeButton;
        if (endButton != null) {
            endButton.setText(String.format("%02d", Integer.valueOf(endHour)) + ":" + String.format("%02d", Integer.valueOf(endMinute)));
        }
        updateFilterFlag();
    }

    /**
     * Closes the live-view analytics session. It marks cancel and appends the reason while the
     * session is active, not cancelled and holds at most 25 extras, then sends, stops and drops
     * it. With no session it does nothing, until the poller creates a new one.
     */
    public final void cancelStreamSession(String reason) {
        ClipEventTracker tracker = this.streamAnalytics;
        if (tracker != null) {
            tracker.mark("cancel");
            ClipEventTracker current = this.streamAnalytics;
            if (current.active && !current.cancelled && current.extras.size() <= 25) {
                JSONObject reasonJson = new JSONObject();
                try {
                    reasonJson.put("reason", reason);
                } catch (JSONException e) {
                }
                current.extras.add(reasonJson);
            }
            this.streamAnalytics.send();
            this.streamAnalytics.stop();
            this.streamAnalytics = null;
        }
    }

    public final void clearRekogSelection() {
        updateFilterFlag();
        // The filter flag above was computed before the selection is emptied. Callers such as the
        // refresh handler then call reloadEvents, which recomputes it. Each item's state is reset
        // to 0 as it is removed.
        Iterator iterator = selectedRekogItems.iterator();
        while (iterator.hasNext()) {
            ((RekogItem) iterator.next()).state = 0;
            iterator.remove();
        }
        runOnUiThread(new FilterStateRunnable(this, 1));
    }

    /**
     * Returns the window end. An end earlier than the start wraps to the next day by not
     * subtracting the day. With the defaults 00:00–23:59 it is selectedDay − 86,400,000 +
     * 82,800,000 + 3,540,000 = selectedDay − 60,000, and the callers add the day back to reach
     * 23:59 on the chosen day. With start 22:00 and end 06:00 it is selectedDay + 21,600,000. With
     * no day and the default times it is −60,000, which the callers treat as no end.
     */
    public final long getSelectedEndMillis() {
        long t = selectedDay == null ? 0L : selectedDay.getTime();

        // An end time before the start time falls on the following day
        if (endHour < startHour || (endHour == startHour && endMinute < startMinute)) {
            t += endHour * 60 * 60 * 1000;
        } else {
            t -= 86400000L;
            t += endHour * 60 * 60 * 1000;
        }
        return t + endMinute * 60 * 1000;
    }

    /**
     * Polls the current device about once a second while running. The first connected pass does
     * the one-time work, and every pass then reacts to the device status in onDeviceStatus.
     */
    public final class LiveUpdateThread extends Thread {
        public boolean running = true;
        /**
         * True until the first connected pass has done its one-time setup.
         */
        public boolean initPending = true;
        /**
         * Live mode whose stream was last started. Null forces a restart at the next live status.
         */
        public String lastMode = "default";
        /**
         * Stills URL last shown, so the snapshot is refreshed only when it changes.
         */
        public String lastUrl = "";
        /**
         * Time of the last settings reload, used to space reloads 30 seconds apart.
         */
        public long lastCheck = 0L;

        /**
         * Turns one device status into stream actions and status text. It is synchronized, so
         * overlapping calls run one at a time.
         */
        public final synchronized void onDeviceStatus(CameraSettings d) {
            ActivityCoverFlowStream activity = ActivityCoverFlowStream.this;
            // Nothing happens while the phone cannot play the stream or the session is
            // disconnected.
            if (activity.isResolutionUnsupported()) {
                return;
            }
            if (!AppSession.instance.isConnected()) {
                return;
            }

            // Any status other than 4 takes the not-live path: it shows that status's text, clears
            // lastMode and closes the analytics session.
            if (d.status != 4) {
                activity.runOnUiThread(new OfflineRunnable(activity));
                int status = d.status;
                if (1 == status) {
                    activity.setStatusText(AppUtils.getString(activity, R.string.offline));
                } else if (6 == status) {
                    activity.setStatusText(activity.getResources().getString(R.string.feed_cannot_start_connection));
                    // The unavailable alert is shown once, and later passes only update the text.
                    if (!activity.unavailableShown) {
                        Analytics.logPopup("device_dtls_live_unavailable_p");
                        activity.showAlert(4, "Live feed unavailable",
                                AppUtils.getString(activity, R.string.feed_cannot_start_connection));
                        activity.unavailableShown = Boolean.TRUE;
                    }
                } else if (5 == status) {
                    activity.setStatusText(AppUtils.getString(activity, R.string.paused));
                } else if (3 == status) {
                    activity.setStatusText(AppUtils.getString(activity, R.string.standby));
                } else if (10 == status) {
                    activity.setStatusText("Cellular data off");
                } else if (11 == status) {
                    activity.setStatusText(AppUtils.getString(activity, R.string.no_video));
                } else {
                    activity.setStatusText(AppUtils.getString(activity, R.string.offline));
                }

                lastMode = null;

                ClipEventTracker tracker = activity.streamAnalytics;
                if (tracker != null) {
                    tracker.mark(CameraSettings.statusName(HomeActivity.currentDevice.status));
                }
                activity.cancelStreamSession("notlive");
            } else {
                boolean livePlayerMode;
                // Version-two devices are forced to video_only. Other devices are in player mode
                // only when liveMode is non-empty.
                if (d.isVersionTwo()) {
                    d.liveMode = "video_only";
                    livePlayerMode = true;
                } else {
                    livePlayerMode = !d.liveMode.isEmpty();
                }

                // A stream starts only when the mode differs from lastMode, so a steady mode is
                // not restarted every second.
                if (livePlayerMode && !d.liveMode.equalsIgnoreCase(lastMode)) {
                    // Streaming modes start only while the device reports streaming, and lastMode
                    // is set only then, so a mode change without streaming is retried on the next
                    // pass.
                    if (d.streaming) {
                        activity.setStatusText(AppUtils.getString(activity.getApplicationContext(), R.string.connecting___));
                        if ("audio_stills".equalsIgnoreCase(d.liveMode)) {
                            activity.cancelStreamSession("audio_stills_mode");
                            activity.runOnUiThread(new StreamStartRunnable(activity, true, true));
                        } else if ("normal".equalsIgnoreCase(d.liveMode)) {
                            activity.runOnUiThread(new StreamStartRunnable(activity, false, true));
                        } else if ("video_only".equalsIgnoreCase(d.liveMode)) {
                            activity.runOnUiThread(new StreamStartRunnable(activity, false, true));
                        }
                        lastMode = d.liveMode;
                    }

                    // Stills mode does not wait for the streaming flag. It closes the live-view
                    // analytics session and posts a stills start.
                    if ("stills".equalsIgnoreCase(d.liveMode)) {
                        activity.cancelStreamSession("stills_mode");
                        activity.runOnUiThread(new StreamStartRunnable(activity, true, false));
                        lastMode = d.liveMode;
                        activity.setStatusText(AppUtils.getString(activity.getApplicationContext(), R.string.live_stills));
                    }
                } else if (!d.streaming && !"stills".equalsIgnoreCase(d.liveMode)) {
                    // A known mode that has stopped streaming, other than stills, stops the stream
                    // and clears lastMode so that it restarts when streaming resumes.
                    activity.stopLiveStream("lost_connection");
                    lastMode = null;
                }
            }

            // Live stills URL changed
            if (("audio_stills".equalsIgnoreCase(d.liveMode) || "stills".equalsIgnoreCase(d.liveMode))
                    && !lastUrl.equalsIgnoreCase(d.stillsUrl)) {
                // The snapshot is refreshed only when the stills URL changes, and only in the two
                // stills modes.
                lastUrl = d.stillsUrl;
                activity.runOnUiThread(new SnapshotRunnable(activity, activity.snapshotView));
            }
        }

        @Override
        public final void run() {
            ActivityCoverFlowStream activity = ActivityCoverFlowStream.this;
            CameraSettings device = HomeActivity.currentDevice;
            device.streaming = false;
            while (running) {
                // Exceptions are swallowed, including the InterruptedException from a stop
                // request, so the loop ends only when running is false.
                try {
                    AppSession session = AppSession.instance;
                    if (session.isConnected()) {
                        // Settings reload at most every 30 seconds, and only when no load is
                        // already running.
                        if (System.currentTimeMillis() - lastCheck > 30000L && session.isConnected()) {
                            if (!HomeActivity.currentDevice.settingsLoading) {
                                SettingsPreferenceLoader loader = new SettingsPreferenceLoader(HomeActivity.currentDevice, activity);
                                loader.new LoadSettingsTask().execute(new String[0]);
                            }
                            lastCheck = System.currentTimeMillis();
                        }
                        if (initPending) {
                            // The first connected pass shows the update alert if needed, loads
                            // events, starts analytics and requests status.
                            if (AppConfig.updateCheckEnabled && isAppUpdateRequired(activity)) {
                                Analytics.logPopup("device_dtls_upgrade_camera_p");
                                activity.showAlert(8, AppUtils.getString(activity, R.string.update_required),
                                        AppUtils.getString(activity, R.string.update_app_best_functionality));
                            }
                            System.currentTimeMillis();
                            if (activity.selectedDate == null && !activity.eventOpened) {
                                CameraSettings current = HomeActivity.currentDevice;
                                current.dateLabel = null;
                                current.clearEvents();
                                // The first event load happens only without a day filter and
                                // without an opened event.
                                activity.new LoadEventsTask(false).execute();
                            }
                            // An analytics session starts only when none is open, tagged with the
                            // device key and id.
                            if (activity.streamAnalytics == null) {
                                activity.streamAnalytics = new ClipEventTracker(activity);
                                activity.streamAnalytics.elapsed = 0.0;
                                JSONObject otherInfo = new JSONObject();
                                try {
                                    otherInfo.put("device", HomeActivity.currentDevice.getDeviceKey() + "." + HomeActivity.currentDevice.deviceId);
                                } catch (JSONException e) {
                                }
                                ClipEventTracker tracker = activity.streamAnalytics;
                                tracker.payload = otherInfo;
                                tracker.start("view_live");
                                activity.streamAnalytics.mark("livecommand");
                            }
                            initPending = false;
                            // Show status to mask delay
                            activity.setStatusText(AppUtils.getString(activity, R.string.contacting_camera___));
                            AppSession statusSession = AppSession.instance;
                            ArrayList<CameraSettings> list = new ArrayList<>();
                            list.add(HomeActivity.currentDevice);
                            // Requests this device's status, then waits 1.5 s for it before the
                            // first status check.
                            statusSession.requestStatus(list);
                            Thread.sleep(1500L);
                        }
                        // Each connected pass checks the status and sleeps 1 s; a disconnected
                        // pass only sleeps.
                        onDeviceStatus(device);
                        Thread.sleep(1000L);
                    } else Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
            interrupt();
        }
    }

    /**
     * Greys the days that have no recording. With no recording list, no day is decorated.
     */
    public final class ColoredDayDecorator implements DayViewDecorator {
        @Override
        public final void decorate(DayViewFacade view) {
            ForegroundColorSpan span = new ForegroundColorSpan(Color.LTGRAY);
            view.addSpan(span);
        }

        @Override
        public final boolean shouldDecorate(CalendarDay day) {
            if (HomeActivity.currentDevice.recordingDates != null) {
                return !hasRecordingOn(day);
            }
            return false;
        }
    }

    /**
     * Makes the days without a recording unselectable. With no recording list, every day is
     * disabled.
     */
    public final class DisabledDayDecorator implements DayViewDecorator {
        @Override
        public final void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }

        @Override
        public final boolean shouldDecorate(CalendarDay day) {
            if (HomeActivity.currentDevice.recordingDates != null) {
                return !hasRecordingOn(day);
            }
            return true;
        }
    }

    /**
     * Loads the device's events, with no window or label filter, and its recording dates off the
     * main thread. With false, the list is handed to LoadEventsRunnable before and after the load;
     * with true, onPostExecute shows the events itself and hides the empty text.
     * LoadFinishedRunnable runs after either path.
     */
    public final class LoadEventsTask extends AsyncTask<String, Void, String> {
        public boolean initialLoad = false;

        public LoadEventsTask(boolean initialLoad) {
            this.initialLoad = initialLoad;
        }

        public ActivityCoverFlowStream activity() {
            return ActivityCoverFlowStream.this;
        }

        @Override
        public final String doInBackground(String... strings) {
            AppSession session = AppSession.instance;
            // Zero bounds and a null filter load the unfiltered event list.
            session.loadEvents(HomeActivity.currentDevice, 0L, 0L, null, 0);
            session.loadRecordingDates(HomeActivity.currentDevice);
            return null;
        }

        @Override
        public final void onPostExecute(String result) {
            // onPostExecute already runs on the main thread, so the runOnUiThread calls here run
            // at once.
            super.onPostExecute(result);
            ActivityCoverFlowStream activity = ActivityCoverFlowStream.this;
            if (!initialLoad) {
                activity.runOnUiThread(new LoadEventsRunnable(this));
            } else {
                View emptyText = activity.emptyClipsText;
                if (emptyText != null) {
                    emptyText.setVisibility(View.GONE);
                }
                AppUtils.showEvents(activity, activity.events, HomeActivity.currentDevice.events, activity.eventAdapter, activity.eventsRecycler);
            }
            activity.runOnUiThread(new LoadFinishedRunnable(activity));
        }

        @Override
        public final void onPreExecute() {
            ActivityCoverFlowStream activity = ActivityCoverFlowStream.this;
            boolean initial = initialLoad;
            // onPreExecute also runs on the main thread, so these posts run straight away, before
            // the background load starts.
            if (!initial) {
                activity.runOnUiThread(new LoadEventsRunnable(this));
            }
            activity.runOnUiThread(new PreLoadRunnable(activity, initial));
        }
    }

    /**
     * The events of the chosen window and labels, read on a worker thread. The window getters step
     * back one day, which is added back here as in loadRekogLabels.
     */
    private void loadFilteredEvents() {
        long start = getSelectedStartMillis();
        long end = getSelectedEndMillis();
        // A bound with no day is passed as 0, and labels are sent as filter JSON only when some
        // are selected.
        AppSession.instance.loadEvents(HomeActivity.currentDevice, start > 0L ? start + 86400000L : 0L, end > 0L ? end + 86400000L : 0L,
                selectedRekogItems.size() > 0 ? RekogUtils.filterJson(selectedRekogItems) : null, 0);
        // The list and the finish handler are updated together on the main thread, after the
        // blocking load.
        runOnUiThread(() -> {
            AppUtils.showEvents(this, events, HomeActivity.currentDevice.events, eventAdapter, eventsRecycler);
            new LoadFinishedRunnable(this).run();
        });
    }

    /**
     * Clears the date label when no day is chosen.
     */
    private void showNoDateSelected() {
        calendarDateText.setText("");
    }

    /**
     * Tints the rekog button with the account's accent colour to mark an active label filter.
     */
    private void showLabelsSelected() {
        rekogButton.setColorFilter(((Account) AccountHolder.get()).theme.accentColor);
    }
}
