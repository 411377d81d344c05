package in.bravebex.common.events;

/**
 * Turns the orientation listener that brings the launcher back (ShellSensorService) on or off.
 */
public class OrientationListenerEvent {

    private final boolean enabled;

    public OrientationListenerEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
