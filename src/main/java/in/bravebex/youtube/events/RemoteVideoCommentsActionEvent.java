/*
 * Event carrying one integer comments action, fixed at construction and read through getAction.
 */
package in.bravebex.youtube.events;

public class RemoteVideoCommentsActionEvent {
    private final int action;

    public RemoteVideoCommentsActionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
