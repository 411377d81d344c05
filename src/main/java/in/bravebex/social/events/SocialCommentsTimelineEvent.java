/*
 * Carries timeline intervals for comments with a status and payload; its request type stays -1
 * from the base no-argument constructor.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;

public class SocialCommentsTimelineEvent extends SocialBaseEvent {
    protected final ArrayList<TimelineIntervalItem> intervals;
    protected final int total;

    /**
     * Status-only form: intervals is null and total is 0.
     */
    public SocialCommentsTimelineEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.intervals = null;
        this.total = 0;
    }

    /**
     * total is kept exactly as passed and is not derived from intervals.
     */
    public SocialCommentsTimelineEvent(final int status, final Bundle payload, final ArrayList<TimelineIntervalItem> intervals, final int total) {
        this.status = status;
        this.payload = payload;
        this.intervals = intervals;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<TimelineIntervalItem> getIntervals() {
        return intervals;
    }
}
