/*
 * Places key sprites on arcs of a circle of radius 15, one arc per row, so each row curves around
 * a centre that lies 15 units behind the origin. Each key is turned about Y by its angle on the
 * circle, and getWidth and getHeight report the size of the flat grid, not of the arc.
 * setClickEnabled switches clickability and focusability on keys that already exist, and it also
 * turns off click forwarding and the focus zoom. As in the flat layout, setKeys must come before
 * init, and each key's uid is its index in keys.
 */
package in.bravebex.common.fragments.keyboard;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SpriteControl;

public class KeyboardRoundedLayoutFragment extends FrameLayout implements OnControlClick {

    private KeyItem[] keys = null;
    private int columns = 0;
    private int rows = 0;
    private float keyWidth = 1.5f;
    private float keyHeight = 1.5f;
    private float spacingX = 0.5f;
    private float spacingY = 0.5f;
    private float radius = 15.0f;
    private SpriteControl[] keyControls = null;
    private OnKeyboardKeyClickListener keyClickListener = null;
    private boolean clickEnabled = true;

    public KeyboardRoundedLayoutFragment() {
        super(null, null, null);
    }

    @Override
    public float getHeight() {
        // Flat grid size: 3 rows with the default key height and spacing give (1.5 + 0.5) * 3 = 6.
        return (keyHeight + spacingY) * rows;
    }

    @Override
    public float getWidth() {
        return (keyWidth + spacingX) * columns;
    }

    public void setKeys(final KeyItem[] keys, final int columns) {
        this.keys = keys;
        this.columns = columns;
        // Ceiling division, as in the flat layout: 10 keys in 4 columns give 3 rows.
        this.rows = keys.length / columns + (keys.length % columns == 0 ? 0 : 1);
    }

    public KeyItem getKey(final int index) {
        // Returns null for any index outside keys instead of throwing.
        return index >= 0 && index < keys.length ? keys[index] : null;
    }

    public void setClickEnabled(final boolean clickEnabled) {
        // Acts only on a real change; before init keyControls is null, so only the flag is stored.
        if(this.clickEnabled != clickEnabled) {
            this.clickEnabled = clickEnabled;
            if (keyControls != null) {
                for (SpriteControl control : keyControls) {
                    control.setClickable(clickEnabled);
                    control.setFocusable(clickEnabled);
                }
            }
        }
    }

    public void setOnKeyboardKeyClickListener(final OnKeyboardKeyClickListener onKeyClickListener) {
        // Writes the inherited clickable field directly instead of calling a setter.
        clickable = true;
        keyClickListener = onKeyClickListener;
    }

    @Override
    public void init() {
        super.init();

        final float currentKeyTextureWidth = keyWidth;
        final float currentKeyTextureHeight = keyHeight;

        // Key and cell sizes are clamped just below the 30-unit diameter, because a chord longer
        // than the diameter has no angle; the defaults of 1.5 and 2 stay as they are.
        final float keyWidth = Math.min(radius * 2.0f - 0.001f, currentKeyTextureWidth);
        final float keyHeight = Math.min(radius * 2.0f - 0.001f, currentKeyTextureHeight);
        final float cellSizeX = Math.min(radius * 2.0f - 0.001f, this.keyWidth + spacingX);
        final float cellSizeY = Math.min(radius * 2.0f - 0.001f, this.keyHeight + spacingY);

        // For a cell 2 wide on radius 15: acos(1 - 4 / 450) = acos(0.99111), which is about 0.1334
        // rad, so neighbouring keys are about 7.6 degrees apart.
        final double angleStep = computeAngleStep(cellSizeX);
        // Centres each row on angle 0: with 4 columns the first key sits at -1.5 steps.
        double angle = -angleStep * (columns - 1) / 2;
        // Unlike the flat layout, this adds half a cell: 3 rows with a 2-unit cell give -2 + 1 =
        // -1.
        float startY = -cellSizeY * (rows - 1) / 2 + cellSizeY / 2;

        int i = 0;
        keyControls = new SpriteControl[keys.length];

        final OnControlFocus focusListener = new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                control.setTargetScale(clickEnabled ? 1.6f : 1.0f);
            }

            @Override
            public void onFocusLost(final Control control) {
                control.setTargetScale(1.0f);
            }
        };

        int iterator = 0;
        for (KeyItem key : keys) {
            // At angle 0 the key sits at the origin with z = 0; larger angles move it sideways and
            // back along the circle centred at z = -radius.
            float x = (float) (Math.sin(angle) * radius);
            float z = -radius + (float) (Math.cos(angle) * radius);

            SpriteControl keyControl = new SpriteControl();
            keyControl.setOnFocusListener(focusListener);
            keyControl.setSprite(key.icon);
            keyControl.setUid(i);
            keyControl.setOnClickListener(this);
            keyControl.setPivot(0.5f, 0.5f);
            keyControl.setPosition(x, startY, z);
            keyControl.setSize(keyWidth, keyHeight);
            // Turning each key by its own angle keeps its face aligned with the arc.
            keyControl.setPostRotateY(angle);
            iterator++;
            if (iterator >= columns) {
                iterator = 0;
                // A new row starts again at the left end of the arc and moves one cell on in y.
                angle = -angleStep * (columns - 1) / 2;
                startY += cellSizeY;
            } else {
                angle += angleStep;
            }

            addControl(keyControl);
            keyControls[i] = keyControl;
            i++;
        }
    }

    @Override
    public void click(final Control control) {
        if (keyClickListener != null && clickEnabled) {
            // getKey returns null for an index outside keys, so the listener must handle a null
            // key.
            final KeyItem key = getKey((int) control.getUid());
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

    // Angle subtended by a chord of the given length on the circle of the layout's radius
    private double computeAngleStep(final float cellSizeX) {
        return Math.acos(1.0 - Math.pow(cellSizeX, 2.0) / (2.0 * Math.pow(radius, 2.0)));
    }

    public interface OnKeyboardKeyClickListener {
        void onKeyClick(KeyItem key);
    }
}
