/*
 * Supplies GroupMenu with its group count, item counts per group, and controls.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface GroupMenuAdapter {
    int getGroupsCount();

    int getCount(int groupIndex);

    Control createControl(int groupIndex, int index);
}
