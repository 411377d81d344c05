/*
 * Reports an authentication result through a status plus an optional payload, profile and security
 * context; the two shorter constructors leave the missing ones null.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.common.framework.security.ISecurityContext;
import in.bravebex.social.model.ProfileItem;

public class AuthenticatedEvent extends SocialBaseEvent {
    private final ISecurityContext securityContext;
    protected final ProfileItem profile;

    public AuthenticatedEvent(final int status) {
        this(status, null, null, null);
    }

    public AuthenticatedEvent(final int status, final Bundle payload) {
        this(status, payload, null, null);
    }

    /**
     * Relies on SocialBaseEvent's no-argument constructor, so getRequestType() returns -1; status
     * and payload are set here afterwards because they are not final.
     */
    public AuthenticatedEvent(final int status, final Bundle payload, final ProfileItem profile, final ISecurityContext securityContext) {
        this.status = status;
        this.payload = payload;
        this.profile = profile;
        this.securityContext = securityContext;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public ISecurityContext getSecurityContext() {
        return securityContext;
    }
}
