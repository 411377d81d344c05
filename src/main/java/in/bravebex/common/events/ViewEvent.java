package in.bravebex.common.events;

/**
 * Asks the activity for an Android view by tag: action 1 creates and adds it, 2 removes it, 3
 * shows it. The view comes back in a ViewResultEvent.
 */
public class ViewEvent {

    public final int action;
    public final String tag;

    public ViewEvent(int action, String tag) {
        this.action = action;
        this.tag = tag;
    }
}
