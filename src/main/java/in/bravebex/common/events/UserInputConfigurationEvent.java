/*
 * Event describing a user input setup: a selected index, a default index and on/off states for
 * switches, stored in a SparseArray keyed by switch number.
 */
package in.bravebex.common.events;

import android.util.SparseArray;

public class UserInputConfigurationEvent {

    public final int selectedIndex;
    public final int defaultIndex;
    public final SparseArray<Boolean> switchStates;

    public UserInputConfigurationEvent(int selectedIndex, int defaultIndex, SparseArray<Boolean> switchStates) {
        this.selectedIndex = selectedIndex;
        this.defaultIndex = defaultIndex;
        this.switchStates = switchStates;
    }

    /**
     * Default setup: index 0 selected, index 1 as default, switch 0 on and switch 1 off.
     */
    public UserInputConfigurationEvent() {
        this(0, 1, new SparseArray<Boolean>());
        switchStates.append(0, true);
        switchStates.append(1, false);
    }
}
