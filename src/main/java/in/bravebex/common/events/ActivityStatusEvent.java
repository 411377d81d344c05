package in.bravebex.common.events;

/**
 * Sticky event: whether the VR activity is in the foreground; players pause while it is not.
 */
public class ActivityStatusEvent {

    private final boolean active;

    public ActivityStatusEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
