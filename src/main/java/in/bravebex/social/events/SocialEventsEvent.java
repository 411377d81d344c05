/*
 * Carries event results with a status and payload; getRequestType() returns -1 because the base
 * no-argument constructor runs.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.EventItem;

import java.util.ArrayList;

public class SocialEventsEvent extends SocialBaseEvent {
    protected final ArrayList<EventItem> events;
    protected final int total;

    /**
     * Status-only form: events is null and total is 0.
     */
    public SocialEventsEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.events = null;
        this.total = 0;
    }

    /**
     * total is stored as given and may differ from events.size().
     */
    public SocialEventsEvent(final int status, final Bundle payload, final ArrayList<EventItem> events, final int total) {
        this.status = status;
        this.payload = payload;
        this.events = events;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<EventItem> getEvents() {
        return events;
    }
}
