package in.bravebex.video.events;

/**
 * Asks the plugins for data. type 0 the plugin list, 1 one plugin (data: its id), 3 results
 * (data: a Bundle with "keywords", "category" and "type"), 4 the playable location of a result
 * (data: the PluginResultItem).
 */
public class PluginsRequestEvent {
    public final int type;
    public final Object data;

    public PluginsRequestEvent(int type) {
        this(type, null);
    }

    public PluginsRequestEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
