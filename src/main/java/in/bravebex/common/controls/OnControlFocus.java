/*
 * Callbacks run when a control gains or loses focus.
 */
package in.bravebex.common.controls;

public interface OnControlFocus {
    void onFocusGained(Control sender);
    void onFocusLost(Control sender);
}
