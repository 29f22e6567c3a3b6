/*
 * Contract that each row of the settings list meets. It covers title, key, type and category
 * codes, current and displayed value, setters, and the option labels with their values.
 */
package rows;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

/**
 * One row of the settings list. Type 0 heads a section, 1 is a switch, 2 shows a value, 3 opens a list or screen
 * (category = the menuScreen it opens, 6 = the option list), 4 is a paragraph (info), 5 is an option of a list.
 */
public interface SettingsRow {
    /**
     * For a type 3 row, the menuScreen number it opens; 6 means the option list.
     */
    int getCategory();

    int getType();

    String getTitle();

    void setTitle(String title);

    String getInfo();

    String getKey();

    void setKey(String key);

    SharedPreferences getPreferences();

    View.OnClickListener getClickListener();

    Object getCurrentValue();

    String getDisplayValue();

    void setValue(Object value);

    void setValueForKey(Object value, String key);

    void resetToFalse();

    boolean isOn();

    boolean isCheckedAt(CheckBox checkBox, int flags);

    boolean isOnFlag(boolean flags);

    Object[] getValues();

    String[] getOptions();
}
