/*
 * Lays out key sprites in a flat grid centred on the fragment and forwards key clicks to an
 * OnKeyboardKeyClickListener. setKeys must come before init, because init reads keys, columns and
 * rows. Each key control's uid is its index in keys, and click uses that uid to find the KeyItem.
 * A focused key grows to 1.4 times its size while clicks are enabled.
 */
package in.bravebex.common.fragments.keyboard;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;

public class KeyboardLayoutFragment extends FrameLayout implements OnControlClick {

    private KeyItem[] keys = null;
    private int columns = 0;
    private int rows = 0;
    private float keyWidth = 1.5f;
    private float keyHeight = 1.5f;
    private float spacingX = 0.5f;
    private float spacingY = 0.5f;
    private SpriteControl[] keyControls = null;
    private OnKeyboardKeyClickListener keyClickListener = null;
    private boolean clickEnabled = true;

    public KeyboardLayoutFragment(final ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    @Override
    public void setParent(final ParentProvider parent) {
        super.setParent(parent);
    }

    public void setKeys(final KeyItem[] keys, final int columns) {
        this.keys = keys;
        this.columns = columns;
        // Ceiling division: 10 keys in 4 columns give 2 + 1 = 3 rows. columns must be positive, or
        // the integer division throws.
        this.rows = keys.length / columns + (keys.length % columns == 0 ? 0 : 1);
    }

    @Override
    public void init() {
        super.init();

        final float keyWidth = this.keyWidth;
        final float keyHeight = this.keyHeight;

        final float cellSizeX = this.keyWidth + spacingX;
        final float cellSizeY = this.keyHeight + spacingY;

        // Centres the grid on the origin: each cell is 1.5 + 0.5 = 2, so 4 columns give startX =
        // -2 * 3 / 2 = -3 and key centres at -3, -1, 1 and 3.
        float startX = -cellSizeX * (columns - 1) / 2;
        float startY = -cellSizeY * (rows - 1) / 2;

        int i = 0;
        keyControls = new SpriteControl[keys.length];

        final OnControlFocus focusListener = new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                control.setTargetScale(clickEnabled ? 1.4f : 1.0f);
            }

            @Override
            public void onFocusLost(final Control control) {
                control.setTargetScale(1.0f);
            }
        };

        float x = startX;
        int iterator = 0;
        for (KeyItem key : keys) {
            SpriteControl keyControl = new SpriteControl();
            keyControl.setOnFocusListener(focusListener);
            keyControl.setSprite(key.icon);
            // The uid is the key's index in keys; click casts it back to read keys.
            keyControl.setUid(i);
            keyControl.setOnClickListener(this);
            keyControl.setDisableWhenTransparent(true);
            keyControl.setForcedFocus(true);
            // Each key always takes focus events, so the zoom in focusListener applies to every
            // key.
            keyControl.setFocusEventsMode(1);
            keyControl.setPivot(0.5f, 0.5f);
            keyControl.setPosition(x, startY, 0.0f);
            keyControl.setSize(keyWidth, keyHeight);
            addControl(keyControl);
            keyControls[i] = keyControl;
            i++;
            iterator++;
            // After the last column the row ends: x goes back to the first column and y moves one
            // cell on.
            if (iterator >= columns) {
                iterator = 0;
                startY += cellSizeY;
                x = startX;
            } else {
                x += cellSizeX;
            }
        }
    }

    @Override
    public void click(final Control control) {
        if (keyClickListener != null && clickEnabled) {
            // The uid set in init is the array index, so the matching KeyItem is found directly.
            final KeyItem key = keys[(int) control.getUid()];
            keyClickListener.onKeyClick(key);
        }
    }

    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    public void setOnKeyboardKeyClickListener(OnKeyboardKeyClickListener onKeyClickListener) {
        // Makes the fragment itself clickable once a listener exists.
        setClickable(true);
        keyClickListener = onKeyClickListener;
    }

    public interface OnKeyboardKeyClickListener {
        void onKeyClick(KeyItem key);
    }
}
