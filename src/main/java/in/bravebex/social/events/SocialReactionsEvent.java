/*
 * Carries reaction results with a status, payload and total, and can hand them back with repeated
 * uids removed.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialReactionsEvent extends SocialBaseEvent {
    protected final ArrayList<ResourceItem> reactions;
    protected final int total;

    public SocialReactionsEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.reactions = null;
        this.total = 0;
    }

    public SocialReactionsEvent(final int status, final Bundle payload, final ArrayList<ResourceItem> reactions, final int total) {
        this.status = status;
        this.payload = payload;
        this.reactions = reactions;
        this.total = total;
    }

    /**
     * Keeps the first item for each payload "uid" in original order, while items without a uid are
     * all kept: for uids a, b, a, none, none it returns items 1, 2, 4 and 5. Builds a new list on
     * each call, empty when reactions is null.
     */
    public ArrayList<ResourceItem> getUniqueReactions() {
        final ArrayList<String> uids = new ArrayList<>();
        final ArrayList<ResourceItem> items = new ArrayList<>();

        if (reactions != null) {
            for (final ResourceItem item : reactions) {
                final String uid = item.getPayload().getString("uid", null);

                if (uid == null || !uids.contains(uid)) {
                    uids.add(uid);

                    items.add(item);
                }
            }
        }

        return items;
    }
}
