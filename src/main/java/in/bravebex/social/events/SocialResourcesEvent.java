/*
 * Carries resource results with a status and payload; the status-only constructor sets resources
 * to null and total to 0, and the full one stores both as given.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialResourcesEvent extends SocialBaseEvent {
    protected final ArrayList<ResourceItem> resources;
    protected final int total;

    public SocialResourcesEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.resources = null;
        this.total = 0;
    }

    public SocialResourcesEvent(final int status, final Bundle payload, final ArrayList<ResourceItem> resources, final int total) {
        this.status = status;
        this.payload = payload;
        this.resources = resources;
        this.total = total;
    }
}
