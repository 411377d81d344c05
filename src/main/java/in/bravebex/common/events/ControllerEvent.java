package in.bravebex.common.events;

/**
 * Sticky event with the Daydream controller's connection state.
 */
public class ControllerEvent {

    public final boolean connected;

    public ControllerEvent(boolean connected) {
        this.connected = connected;
    }
}
