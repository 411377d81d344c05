/*
 * Concrete request event that adds nothing to its base; built with two arguments, its payload is
 * an empty Bundle.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialRequestEvent extends AbstractRequestEvent {
    public SocialRequestEvent(final int type, final int requestId) {
        super(type, requestId);
    }

    public SocialRequestEvent(final int type, final int requestId, final Bundle payload) {
        super(type, requestId, payload);
    }
}
