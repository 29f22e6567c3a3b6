/*
 * The callback the host activity must implement, because the time picker casts its activity to
 * this type.
 */
package dialogs;

/**
 * Hears the time picked in TimePickerDialog (the activity that shows it).
 */
public interface TimePickerListener {
    void onTimeSet(int hours, int minutes);
}
