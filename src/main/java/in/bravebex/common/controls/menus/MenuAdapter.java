/*
 * Creates, counts and binds item controls for GridMenuControl by index.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface MenuAdapter {
    Control createControl();
    int getCount();
    void bindControl(Control control, int index);
}
