/*
 * Carries only a status and payload; its request type stays -1.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialSendResourceResultEvent extends SocialBaseEvent {
    public SocialSendResourceResultEvent(int status, Bundle payload) {
        this.status = status;
        this.payload = payload;
    }
}
