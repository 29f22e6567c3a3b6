/*
 * Only keeps the activity reference it is given and adds no behaviour of its own.
 */
package timeline;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * The camera screen the timeline belongs to.
 */
public class TimelineHelper {
    public final ActivityCoverFlowStream activity;

    public TimelineHelper(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }
}
