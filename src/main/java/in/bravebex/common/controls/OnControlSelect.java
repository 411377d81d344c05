/*
 * Callback run with the control that was selected.
 */
package in.bravebex.common.controls;

public interface OnControlSelect {
    void selected(Control host);
}
