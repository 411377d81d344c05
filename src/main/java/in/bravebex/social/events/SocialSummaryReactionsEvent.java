/*
 * Carries summary reaction items with a status and payload; the status-only constructor leaves
 * summaries null, and type stays -1 from the base no-argument constructor.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.SummaryReactionItem;

import java.util.ArrayList;

public class SocialSummaryReactionsEvent extends SocialBaseEvent {
    protected final ArrayList<SummaryReactionItem> summaries;

    public SocialSummaryReactionsEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.summaries = null;
    }

    public SocialSummaryReactionsEvent(final int status, final Bundle payload, final ArrayList<SummaryReactionItem> summaries) {
        this.status = status;
        this.payload = payload;
        this.summaries = summaries;
    }

    public ArrayList<SummaryReactionItem> getSummaries() {
        return summaries;
    }
}
