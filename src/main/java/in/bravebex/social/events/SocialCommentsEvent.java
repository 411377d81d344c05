/*
 * Carries comment results with a status and payload; its request type stays -1 from the base
 * no-argument constructor.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialCommentsEvent extends SocialBaseEvent {
    protected final ArrayList<ResourceItem> comments;
    protected final int total;

    /**
     * Status-only form: comments is null and total is 0, so the list must be null-checked.
     */
    public SocialCommentsEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.comments = null;
        this.total = 0;
    }

    /**
     * total is stored as given and may differ from comments.size().
     */
    public SocialCommentsEvent(final int status, final Bundle payload, final ArrayList<ResourceItem> comments, final int total) {
        this.status = status;
        this.payload = payload;
        this.comments = comments;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<ResourceItem> getComments() {
        return comments;
    }
}
