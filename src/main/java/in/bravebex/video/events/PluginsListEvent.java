package in.bravebex.video.events;

import in.bravebex.video.models.PluginItem;

import java.util.List;

/**
 * The plugin list, posted sticky. state 1 loaded, 2 failed (touch to update), other loading.
 */
public class PluginsListEvent {
    public final int state;
    public final List<PluginItem> plugins;

    public PluginsListEvent(int state, List<PluginItem> plugins) {
        this.state = state;
        this.plugins = plugins;
    }
}
