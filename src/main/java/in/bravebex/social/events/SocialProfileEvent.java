/*
 * Carries one profile with a status and payload; the status-only constructor leaves profile null,
 * and type stays -1.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

public class SocialProfileEvent extends SocialBaseEvent {
    protected final ProfileItem profile;

    public SocialProfileEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
        this.profile = null;
    }

    public SocialProfileEvent(final int status, final Bundle payload, final ProfileItem profile) {
        this.status = status;
        this.payload = payload;
        this.profile = profile;
    }

    public ProfileItem getProfile() {
        return profile;
    }
}
