/*
 * Carries only a status and payload; its request type stays -1.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialReactionEvent extends SocialBaseEvent {
    public SocialReactionEvent(final int status, final Bundle payload) {
        this.status = status;
        this.payload = payload;
    }
}
