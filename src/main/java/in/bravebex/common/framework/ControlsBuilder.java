/*
 * Static helpers that create and configure a control in one call. Each helper applies position,
 * pivot and size through applyLayout and then sets the control's look, sort index, uid and
 * listeners. Rectangles take a packed color that getColorComponent splits into parts. View buttons
 * inflate a shared button layout, fill in its text, color, size and background on inflation, and
 * switch their highlight as focus changes.
 */
package in.bravebex.common.framework;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import in.bravebex.common.R;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls20.ButtonControl;

public class ControlsBuilder {

    public static void applyLayout(@NonNull Entity entity, float x, float y, float z, float pivotX, float pivotY, float width, float height) {
        // Position, pivot and size are set in that order for every control built here.
        entity.setPosition(x, y, z);
        entity.setPivot(pivotX, pivotY);
        entity.setSize(width, height);
    }

    public static RectangleControl createRectangle(float x, float y, float z, float pivotX, float pivotY, float width, float height, int color, boolean autoClick) {
        // Short form with sort index 0 and no click or focus listener.
        return createRectangle(x, y, z, pivotX, pivotY, width, height, color, 0, autoClick, null, null);
    }

    public static RectangleControl createRectangle(float x, float y, float z, float pivotX, float pivotY, float width, float height, int color, int sortIndex, boolean autoClick, OnControlClick click, OnControlFocus focus) {
        RectangleControl rectangle = new RectangleControl();
        applyLayout(rectangle, x, y, z, pivotX, pivotY, width, height);
        // Bytes 2, 1 and 0 become red, green and blue and byte 3 becomes alpha, e.g. 0x80FF4020
        // gives 1.0, 0.25 and 0.13 with alpha 0.5.
        rectangle.setColor(getColorComponent(color, 2), getColorComponent(color, 1), getColorComponent(color, 0));
        rectangle.setAlpha(getColorComponent(color, 3));
        rectangle.setAutoClick(autoClick);
        rectangle.setDisableWhenTransparent(true);
        rectangle.setSortIndex(sortIndex);
        rectangle.setOnClickListener(click);
        rectangle.setOnFocusListener(focus);

        return rectangle;
    }

    public static ButtonControl createButton(float x, float y, float z, float pivotX, float pivotY, float width, float height, Sprite normal, Sprite pressed, int uid, OnControlClick click) {
        ButtonControl button = new ButtonControl();
        applyLayout(button, x, y, z, pivotX, pivotY, width, height);
        button.setUid(uid);

        // A null sprite leaves that state of the button as it was.
        if(normal != null) {
            button.setNormalSprite(normal);
        }

        if(pressed != null) {
            button.setFocusedSprite(pressed);
        }

        button.setOnClickListener(click);
        button.setDisableWhenTransparent(true);

        return button;
    }

    public static TextboxControl createTextbox(float x, float y, float z, float pivotX, float pivotY, float width, float height, int color, int sortIndex, String text) {
        TextboxControl textbox = new TextboxControl();
        applyLayout(textbox, x, y, z, pivotX, pivotY, width, height);
        textbox.setDisableWhenTransparent(true);
        textbox.setTextColor(color);
        textbox.setSortIndex(sortIndex);
        textbox.setText(text);
        return textbox;
    }

    public static ImageControl createImage(float x, float y, float z, float pivotX, float pivotY, float width, float height, int sortIndex, @Nullable SharedTexture texture) {
        ImageControl image = new ImageControl();
        applyLayout(image, x, y, z, pivotX, pivotY, width, height);
        image.setDisableWhenTransparent(true);
        image.setSortIndex(sortIndex);
        // A null texture leaves the image without one.
        if(texture != null) {
            image.setSharedTexture(texture);
        }
        return image;
    }

    public static ViewControl createViewButton(final ResourcesManager resourcesManager,
                                               float x, float y, float z,
                                               float pivotX, float pivotY,
                                               float width, float height,
                                               float textHeight, final int textColor, String title,
                                               int uid, OnControlClick click) {
        // Passes textHeight as the text size in pixels, 0 as the background so the layout's own
        // stays, and no extra focus listener.
        return createViewButton(resourcesManager, x, y, z, pivotX, pivotY, width, height, textHeight, 0, textColor, title, 0, uid, click, null);
    }

    // reserved is not used
    public static ViewControl createViewButton(final ResourcesManager resourcesManager,
                                               float x, float y, float z,
                                               float pivotX, float pivotY,
                                               float width, float height,
                                               final float textSize, int reserved, final int textColor, final String text,
                                               @DrawableRes final int backgroundRes,
                                               int uid, OnControlClick click, final OnControlFocus focus) {
        final ViewControl viewControl = new ViewControl(resourcesManager);
        viewControl.setPivot(pivotX, pivotY);
        viewControl.setFixedSize(width, height);
        viewControl.setPosition(x, y, z);
        viewControl.setDisableWhenTransparent(true);
        viewControl.setUid(uid);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                // Zero for the background, the text color or the text size means keep what the
                // layout defines, so a color value of exactly 0 cannot be applied.
                if (backgroundRes != 0) {
                    view.setBackgroundResource(backgroundRes);
                }

                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(text);

                if (textColor != 0) {
                    titleView.setTextColor(textColor);
                }

                if (textSize != 0) {
                    // The size is in raw pixels, not scaled by screen density.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                viewControl.requestInflate();
            }
        });
        viewControl.setOnClickListener(click);
        viewControl.setOnFocusListener(new OnControlFocus() {
            // Highlighting and re-inflating happen only on a real change, and only then is the
            // caller's focus listener told, if there is one.
            @Override
            public void onFocusGained(Control control) {
                if (!viewControl.isHighlighted()) {
                    viewControl.setHighlighted(true);
                    viewControl.requestInflate();
                    if (focus != null) {
                        focus.onFocusGained(control);
                    }
                }
            }

            @Override
            public void onFocusLost(Control control) {
                if (viewControl.isHighlighted()) {
                    viewControl.setHighlighted(false);
                    viewControl.requestInflate();
                    if (focus != null) {
                        focus.onFocusLost(control);
                    }
                }
            }
        });
        viewControl.requestInflate();
        return viewControl;
    }

    // Returns the byte at the given index of an ARGB color, scaled to 0..1
    public static float getColorComponent(int color, int shift) {
        // The arithmetic shift copies the sign bit, but the 0xFF mask drops it, so colors with a
        // high alpha byte still give 0..1; e.g. shift 3 of 0xFF000000 gives 1.0.
        return (((color >> (shift * 8)) & 0xFF) / 255f);
    }
}
