/*
 * Screen for one schedule category of the current camera. onCreate builds seven day checkboxes and
 * starts a ScheduleRequest with no schedule set. save() starts a second request carrying an
 * {enabled, days} object. ScheduleRequest answers through the SchedulingListener methods here, and
 * each of them ends the progress alert shown while a request runs: loaded fills the boxes, saved
 * closes the screen, an error shows a message.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.HashMap;

import db.HeaderBar;
import k9.HomeActivity;
import scheduling.ScheduleRequest;
import scheduling.SchedulingListener;

/**
 * One schedule of the selected camera (extra categoryFilterKey, a ScheduleCategory): whether it is in use and the
 * days it switches on; Save sends it to the cloud.
 */
public class DaySchedulingActivity extends HomeActivity implements SchedulingListener {

    /**
     * Taken from the categoryFilterKey extra; it is 0 when the extra is missing.
     */
    public int category;
    public CheckBox enabled;
    /**
     * Index 0 is the first entry of DateFormatSymbols' weekdays (Calendar.SUNDAY), so the days run
     * Sunday to Saturday.
     */
    public final CheckBox[] days = new CheckBox[7];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_scheduling);
        category = getIntent().getIntExtra("categoryFilterKey", 0);
        HeaderBar header = new HeaderBar(findViewById(R.id.header), this);
        header.setMode(0);
        header.setTitle(getString(R.string.schedule));
        header.rightButton.setText(R.string.settings_save);
        header.rightButton.setVisibility(View.VISIBLE);
        header.actionListener = new HeaderBar.HeaderActionListener() {
            @Override
            public void onAction() {
                save();
            }
        };
        enabled = findViewById(R.id.scheduleEnabled);
        LinearLayout list = findViewById(R.id.dayList);
        String[] names = new DateFormatSymbols().getWeekdays();
        for (int i = 0; i < 7; i++) {
            days[i] = new CheckBox(this);
            // getWeekdays() leaves index 0 empty and puts Sunday to Saturday at 1 to 7, hence i +
            // 1.
            days[i].setText(names[i + 1]);
            list.addView(days[i]);
        }
        // A progress alert stays up until one of the listener methods below handles the answer.
        showAlert(3, "", "");
        // This request has no schedule set; save() builds a separate one that does.
        new ScheduleRequest(this, currentDevice, category).execute();
    }

    public final void save() {
        try {
            JSONArray on = new JSONArray();
            // Builds seven booleans in Sunday-first order. Example: only Monday checked gives
            // [false,true,false,false,false,false,false].
            for (CheckBox day : days) on.put(day.isChecked());
            ScheduleRequest request = new ScheduleRequest(this, currentDevice, category);
            request.schedule = new JSONObject().put("enabled", enabled.isChecked()).put("days", on);
            showAlert(3, "", "");
            request.execute();
        } catch (Exception e) {
            // A JSONException from building the object ends here and is shown like a server error.
            onError(e.toString());
        }
    }

    @Override
    public void onSchedulesLoaded(HashMap map) {
        hideAlert();
        // Only a real Boolean TRUE checks the box; a missing or non-Boolean value leaves it off.
        enabled.setChecked(Boolean.TRUE.equals(map.get("enabled")));
        // If "days" is missing or not an array, every day is unchecked.
        JSONArray on = map.get("days") instanceof JSONArray ? (JSONArray) map.get("days") : new JSONArray();
        // optBoolean gives false for indexes past the array's end, so a short array unchecks the
        // remaining days.
        for (int i = 0; i < 7; i++) days[i].setChecked(on.optBoolean(i));
    }

    @Override
    public void onScheduleSaved() {
        hideAlert();
        // The screen closes only after the cloud confirmed the save.
        finish();
    }

    @Override
    public void onError(String message) {
        showAlert(0, getString(R.string.error), message);
    }

    @Override
    public void onScheduleDeleted() {
    }

    @Override
    public void onCancelled() {
        // A cancelled request only removes the progress alert; the boxes keep their values.
        hideAlert();
    }
}
