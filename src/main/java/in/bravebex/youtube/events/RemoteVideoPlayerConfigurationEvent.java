package in.bravebex.youtube.events;

public class RemoteVideoPlayerConfigurationEvent {
    private final boolean enabled;

    /**
     * The no-argument form means enabled.
     */
    public RemoteVideoPlayerConfigurationEvent() {
        this(true);
    }

    public RemoteVideoPlayerConfigurationEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
