/*
 * Carries a friend list with a status and payload and, unlike the other list events, has no total;
 * type stays -1.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

import java.util.ArrayList;

public class SocialFriendsEvent extends SocialBaseEvent {
    protected final ArrayList<ProfileItem> friends;

    /**
     * Status-only form leaves friends null.
     */
    public SocialFriendsEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.friends = null;
    }

    public SocialFriendsEvent(final int status, final Bundle payload, final ArrayList<ProfileItem> friends) {
        this.status = status;
        this.payload = payload;
        this.friends = friends;
    }

    public ArrayList<ProfileItem> getFriends() {
        return friends;
    }
}
