package in.bravebex.video.events;

import in.bravebex.video.models.PluginResultItem;

import java.util.List;

/**
 * Answers a results request (items) or a request for a result's playable location (item).
 * state 1 done, 2 failed (touch to update), other loading.
 */
public class PluginResultEvent {
    public final int state;
    public final List<PluginResultItem> items;
    public final PluginResultItem item;

    public PluginResultEvent(int state, List<PluginResultItem> items, PluginResultItem item) {
        this.state = state;
        this.items = items;
        this.item = item;
    }
}
