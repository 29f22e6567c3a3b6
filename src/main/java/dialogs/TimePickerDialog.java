/*
 * Seeds the system time picker in 24-hour mode from its argument and passes the chosen hour and
 * minute straight on to the host activity.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

import java.time.LocalTime;

/**
 * A 24-hour time picker starting at the "time" argument (a LocalTime string); the activity hears the
 * time picked.
 */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument must be present and in LocalTime form, such as 07:30, or building the
        // dialog throws.
        LocalTime time = LocalTime.parse(getArguments().getString("time"));
        return new android.app.TimePickerDialog(getActivity(), this, time.getHour(), time.getMinute(), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        ((TimePickerListener) getActivity()).onTimeSet(hours, minutes);
    }
}
