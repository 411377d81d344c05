/*
 * Checks when the spiral menu rotates, selects and asks its supplier for more items. The adapter's
 * count can be changed by the test, and the listeners append to one log. onUpdate drives
 * everything: the first call builds items from the adapter and selects the first, and later calls
 * follow a held touch.
 */
package in.bravebex.coub.controls;

import static org.junit.Assert.assertEquals;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paged spiral: rotation before each selection, more items asked for near the end. */
@RunWith(RobolectricTestRunner.class)
public class SpiralMenuControlTest {
    private final List<String> log = new ArrayList<>();
    /**
     * Read by the adapter's getCount on each call, so a test grows the list by changing it and
     * then calling notifyItemsAdded.
     */
    private int count = 2;
    private SpiralMenuControl spiral;

    @Before
    public void setUp() {
        ResourcesManager resources = new ResourcesManager(RuntimeEnvironment.getApplication());
        spiral = new SpiralMenuControl(3, resources);
        spiral.setAdapter(new MenuAdapter() {
            @Override
            public Control createControl() {
                return new Control();
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public void bindControl(Control control, int index) {
                // Each control's uid is its index, so the select entries in the log show which
                // item was chosen.
                control.setUid(index);
            }
        });
        spiral.setOnStartRotateListener(() -> log.add("rotate"));
        spiral.setSelectListener(host -> log.add("select " + host.getUid()));
        spiral.setItemsSupplier(() -> log.add("more"));
        new ControlsGroup(null, resources, null).addControl(spiral);
    }

    @Test
    public void asksForMoreOncePerLengthWhileFewItemsLieAhead() {
        spiral.onUpdate(16);
        // With 2 items, selecting item 0 leaves one ahead, which triggers a request. A second
        // update with the same count asks nothing more.
        assertEquals(Arrays.asList("rotate", "select 0", "more"), log);
        spiral.onUpdate(16);
        assertEquals(3, log.size());

        // the page arrived: the rebuilt first item is selected again, and enough lie ahead of it
        log.clear();
        count = 6;
        // 4 new items make a count of 6. Selecting item 0 again leaves five ahead, so no request
        // follows.
        spiral.notifyItemsAdded(4);
        spiral.onUpdate(16);
        assertEquals(Arrays.asList("rotate", "select 0"), log);

        // a held touch at the right edge turns the spiral one item each 1000 ms
        log.clear();
        spiral.setActive(true);
        spiral.onTouchEvent(new TouchInfo(6, 2, 1f, 0.5f, 1f, 1000, 0, null), null);
        for (int i = 0; i < 8; i++) {
            // Eight updates of 500 ms make 4000 ms, four steps to items 1 to 4. The request comes
            // after item 3, the first point where only two of the six lie ahead.
            spiral.onUpdate(500);
        }
        assertEquals(Arrays.asList("rotate", "select 1", "rotate", "select 2", "rotate", "select 3", "more",
                "rotate", "select 4"), log);
    }

    @Test
    public void removeControlsStartsOverFromTheFirstItem() {
        spiral.onUpdate(16);
        log.clear();
        // After the controls are removed, the same count of 2 triggers the request again from item
        // 0.
        spiral.removeControls();
        count = 2;
        spiral.onUpdate(16);
        assertEquals(Arrays.asList("rotate", "select 0", "more"), log);
    }
}
