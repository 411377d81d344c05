package in.bravebex.video.events;

import in.bravebex.video.models.PluginItem;

/**
 * Answers a request for one plugin: state 1 with the item, 2 failed, other loading.
 */
public class PluginEvent {
    public final int state;
    public final PluginItem item;

    public PluginEvent(int state, PluginItem item) {
        this.state = state;
        this.item = item;
    }
}
