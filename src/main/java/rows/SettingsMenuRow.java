/*
 * A settings row that also builds the rows of the screen it opens, given the settings activity.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

import java.util.Collection;

/** A row that supplies the rows of the option screen it opens (menuScreen 6). */
public interface SettingsMenuRow extends SettingsRow {
    Collection<? extends SettingsRow> createRows(ActivitySettingsNew settings);
}
