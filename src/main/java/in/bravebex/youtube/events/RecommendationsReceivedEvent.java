/*
 * Immutable holder for a status code and a list of recommendation items, both read through
 * getters.
 */
package in.bravebex.youtube.events;

import in.bravebex.youtube.service.data.RecommendationItem;

import java.util.ArrayList;

public class RecommendationsReceivedEvent {
    private final int status;
    private final ArrayList<RecommendationItem> items;

    public RecommendationsReceivedEvent(int status, ArrayList<RecommendationItem> items) {
        this.status = status;
        // The list reference is stored as passed, with no null check. getItems returns that same
        // list, so a caller can change it.
        this.items = items;
    }

    public ArrayList<RecommendationItem> getItems() {
        return items;
    }

    public int getStatus() {
        return status;
    }
}
