/*
 * Callback run when a control is clicked, given that control.
 */
package in.bravebex.common.controls;

public interface OnControlClick {
    void click(Control host);
}
