/*
 * Turns a chosen filter entry into the device adapter's filterKind and filterValue, then refreshes
 * the device list. The entry's title decides the kind: -1 none, 0 tag, 1 site or cloud ID, 2
 * online, 3 offline. For kind 1 it also builds filterCloudIds from the session's site list.
 */
package k9;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import eb.AppUtils;
import ja.DeviceListAdapter;
import ka.AppSession;

/** Device list filter popup: a tag, a site (or a lone cloud ID) or a status; choosing the active one again clears it. */
public final class FilterMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final ActivityDeviceList activity;
    /**
     * Titles of the three submenu headings, used to tell a heading tap apart from a real entry.
     */
    public final String tags, sites, status;

    public FilterMenuClickListener(ActivityDeviceList activity, String tags, String sites, String status) {
        this.activity = activity;
        this.tags = tags;
        this.sites = sites;
        this.status = status;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String title = String.valueOf(item.getTitle());
        // A heading opens its submenu
        if (item.hasSubMenu() || title.equals(tags) || title.equals(sites) || title.equals(status)) return false;
        DeviceListAdapter adapter = activity.deviceAdapter;
        // Checked first, so choosing the active entry again clears the filter whatever its kind.
        if (title.equals(adapter.filterValue)) {
            adapter.filterKind = -1;
            adapter.filterValue = null;
        } else if (activity.tagSet != null && activity.tagSet.contains(title)) {
            adapter.filterKind = 0;
        } else if (title.equals(AppUtils.getLocalizedString(activity, R.string.online))) {
            adapter.filterKind = 2;
        } else if (title.equals(AppUtils.getLocalizedString(activity, R.string.offline))) {
            adapter.filterKind = 3;
        } else {
            adapter.filterKind = 1;
            adapter.filterCloudIds = new ArrayList<>();
            // The 10-character prefix is cut off, so "Cloud ID: abc" filters on abc.
            if (title.startsWith("Cloud ID: ")) adapter.filterCloudIds.add(title.substring(10));
            JSONArray siteList = AppSession.instance.sites;
            for (int i = 0; siteList != null && i < siteList.length(); i++) {
                JSONObject site = siteList.optJSONObject(i);
                JSONArray ids = site.optJSONArray("cloudIds");
                // Every site whose siteName equals the title adds all its cloudIds; a title with
                // no prefix that matches no site leaves the list empty.
                for (int j = 0; title.equals(site.optString("siteName")) && ids != null && j < ids.length(); j++) adapter.filterCloudIds.add(ids.optString(j));
            }
        }
        // Only a set filter keeps the title; clearing has already set filterValue to null.
        if (adapter.filterKind != -1) adapter.filterValue = title;
        activity.refreshDevices();
        return true;
    }
}
