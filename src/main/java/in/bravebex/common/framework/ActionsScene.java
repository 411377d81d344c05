/*
 * Adds a row of action buttons to a scene and draws them in 3D, attached to the scene's provider
 * entity through a ParentProvider of its own. onCreate builds that provider, the
 * ActionsMenuControl and its adapter, then calls updateActions, which takes the list from
 * getActions (empty unless a subclass overrides it) and refreshes the menu. The adapter binds each
 * ActionItem to an ActionLayout and stores the item's list position as the layout's uid, so one
 * shared click listener can map a click back to the item id it passes to onActionClicked. Drawing,
 * updates, clicks and gaze focus reach the menu only while no dialogue is current and the enabled
 * or visible flags allow it, and fixRotate recomputes visibility from the first rotation value.
 */
package in.bravebex.common.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.ActionsMenuControl;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsScene extends Scene {
    private ParentProvider actionsProvider;
    protected boolean actionsVisible = false;
    protected boolean actionsEnabled = true;
    private ActionsMenuControl<ActionLayout> actionsMenu = null;
    private ArrayList<ActionItem> actions = new ArrayList<>();
    /**
     * fixRotate shows the actions only while rotations[0] is below this value, e.g. -0.8 shows
     * them and -0.5 hides them.
     */
    private float actionsThreshold = -0.6f;

    /**
     * Shared by every bound ActionLayout; the uid set in bindControl is used as an index into the
     * current actions list and turned into that item's id here, so uids must match the list the
     * menu was last bound from.
     */
    private OnControlClick actionClickListener = new OnControlClick() {
        @Override
        public void click(Control control) {
            onActionClicked(actions.get((int) control.getUid()).getId());
        }
    };

    public ActionsScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Parent for the actions menu. Its own position is always 0,0,0, so the menu's offset
        // comes only from setPosition on the menu itself.
        actionsProvider = new ParentProvider() {
            private long lastHash = 0;

            @Override
            public float getX() {
                return 0;
            }

            @Override
            public float getY() {
                return 0;
            }

            @Override
            public float getZ() {
                return 0;
            }

            // Builds, in order, the Y, X and Z pre-rotations, the zero translation, the Y, X and Z
            // post-rotations, the scale and finally a pivot shift. The target's matrix is only
            // hashed to decide whether to rebuild and is not multiplied into the result, so
            // changes to this provider's own rotations, scale or size reuse the old buffer until
            // that hash changes.
            @Override
            public float[] getMatrix() {
                Entity target = getTarget();
                // Without a target the base class's matrix is returned and the cached hash is left
                // as it was.
                if (target == null) {
                    return super.getMatrix();
                }

                // Rebuild the matrix only when the target's matrix has changed
                long newHash = Arrays.hashCode(target.getMatrix());
                if (lastHash == newHash) {
                    return matrixBuffer;
                }

                lastHash = newHash;

                Matrix.setIdentityM(matrixBuffer, 0);

                float rotationY = getPreRotateY();
                if (rotationY != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationY, 0, 1, 0);
                }

                float rotationX = getPreRotateX();
                if (rotationX != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationX, 1, 0, 0);
                }

                float rotationZ = getPreRotateZ();
                if (rotationZ != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationZ, 0, 0, 1);
                }

                Matrix.translateM(matrixBuffer, 0,
                        getX(),
                        getY(),
                        getZ()
                );

                rotationY = getPostRotateY();
                if (rotationY != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationY, 0, 1, 0);
                }

                rotationX = getPostRotateX();
                if (rotationX != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationX, 1, 0, 0);
                }

                rotationZ = getPostRotateZ();
                if (rotationZ != 0) {
                    Matrix.rotateM(matrixBuffer, 0, rotationZ, 0, 0, 1);
                }

                float scale = getScale();
                // A scale of 0 skips scaling, leaving a factor of 1 rather than collapsing the
                // menu.
                if (scale != 0) {
                    Matrix.scaleM(matrixBuffer, 0, scale, scale, scale);
                }

                // Shifts by the pivot share of the size, e.g. width 10 and pivotX 0.5 move the
                // result by -5 on x.
                Matrix.translateM(matrixBuffer, 0,
                        -getWidth() * getPivotX(),
                        -getHeight() * getPivotY(),
                        0
                );

                return matrixBuffer;
            }
        };
        // The inherited provider is cast to Entity, so a provider of any other type throws
        // ClassCastException here.
        actionsProvider.setTarget((Entity) provider);

        actionsMenu = new ActionsMenuControl<>(resourcesManager);
        actionsMenu.setDisableWhenTransparent(true);
        actionsMenu.setPivot(0.5f, 0.5f);
        actionsMenu.setSpacing(2.5f, 3.5f);
        // Offset from the provider's origin; with the 0.5, 0.5 pivot the menu is centred on this
        // point.
        actionsMenu.setPosition(0, 14.6f, 15);
        actionsMenu.setParent(actionsProvider);
        actionsMenu.setAdapter(new ActionsMenuControl.ActionsMenuAdapter() {
            @Override
            public Control createControl(float w, float h) {
                return createActionLayout(w, h);
            }

            @Override
            public void releaseControl(Control control) {
                releaseControl((ActionLayout)control);
            }

            @Override
            public void bindControl(Control control, int position) {
                bindControl((ActionLayout) control, position);
            }

            @Override
            public int getCount() {
                // Reads the actions field at call time, so once updateActions swaps the list, a
                // refresh picks up the new count.
                return actions.size();
            }

            public ActionLayout createActionLayout(float w, float h) {
                ActionLayout layout = new ActionLayout(resourcesManager);
                layout.setPivot(0.5f, 0.5f);
                layout.setSize(w, h);

                return layout;
            }

            // Nothing to free per layout, since bindControl has already recycled the bitmaps it
            // decoded.
            public void releaseControl(ActionLayout layout) {

            }

            public void bindControl(ActionLayout layout, int position) {
                ActionItem item = actions.get(position);

                // The position doubles as the uid that actionClickListener reads back.
                layout.setUid(position);
                layout.setVisible(true);

                // An icon that does not decode is passed as null. The bitmaps are recycled right after
                // setImages, so this relies on setImages being done with them before it returns.
                Bitmap normalImage = BitmapFactory.decodeResource(resourcesManager.getResources(), item.getNormalIconRes());
                Bitmap checkedImage = BitmapFactory.decodeResource(resourcesManager.getResources(), item.getPressedIconRes());
                layout.setImages(normalImage, checkedImage);
                if (normalImage != null) normalImage.recycle();
                if (checkedImage != null) checkedImage.recycle();

                layout.setOnClickListener(actionClickListener);
                // Alpha is set to 1 on every bind, so the layout starts opaque whatever alpha it
                // had before.
                layout.setAlpha(1);
                layout.setLabelText(item.getTitle());
            }

        });
        // Runs last because it needs actionsMenu and its adapter to exist.
        updateActions();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // The click is consumed only when the menu contains the clicked control; otherwise the
        // scene's normal handling runs.
        if(!hasCurrentDialogue() && actionsEnabled && actionsVisible && actionsMenu.isClickable() && actionsMenu.contains(control)) {
            actionsMenu.click();
            return true;
        }

        return super.onClick(control);
    }

    @Override
    public void onDraw(float[] projectionMatrix, float[] viewMatrix, float[] modelViewMatrix, int eye) {
        super.onDraw(projectionMatrix, viewMatrix, modelViewMatrix, eye);
        // Unlike onClick, drawing does not depend on actionsVisible, only on the enabled flag, the
        // started state and no current dialogue.
        if(!hasCurrentDialogue() && actionsEnabled && isStarted()) {
            actionsMenu.onDraw(projectionMatrix, viewMatrix, modelViewMatrix, eye);
        }
    }

    @Override
    public void onUpdate(long elapsedTime) {
        super.onUpdate(elapsedTime);
        // Updates are not gated by actionsEnabled or isStarted, only by a current dialogue and the
        // menu existing.
        if (!hasCurrentDialogue() && actionsMenu != null) {
            actionsMenu.onUpdate(elapsedTime);
        }
    }

    @Override
    protected Control getFocusedItem(@NonNull Ray ray) {
        Control focused = super.getFocusedItem(ray);
        if(!hasCurrentDialogue() && actionsEnabled && isStarted()) {
            // When the ray hits the menu, the menu's focused control replaces whatever the scene
            // found; focus() is sent on entering, and on every call while getFocusEventsMode()
            // returns 1. Leaving the menu sends unfocus() under the same rule.
            if (actionsMenu.isLookingAtObject(getViewCache(), ray)) {
                focused = actionsMenu.getFocus();
                if (!actionsMenu.isFocused() || actionsMenu.getFocusEventsMode() == 1) {
                    actionsMenu.focus();
                }
            } else {
                if (actionsMenu.isFocused() || actionsMenu.getFocusEventsMode() == 1) {
                    actionsMenu.unfocus();
                }
            }
        }
        return focused;
    }

    @Override
    public void onDestroy() {
        // The menu is dismissed and dropped before the base scene tears itself down.
        actionsMenu.dismiss();
        actionsMenu = null;
        super.onDestroy();
    }

    @Override
    protected void fixRotate(float[] rotations) {
        super.fixRotate(rotations);
        // A current dialogue always hides the actions, whatever the rotation.
        actionsVisible = !hasCurrentDialogue() && rotations[0] < actionsThreshold;
    }

    /**
     * Hook called with the ActionItem id of a clicked action; it does nothing here.
     */
    public void onActionClicked(int actionId) {

    }

    /**
     * Must run after onCreate, because it refreshes actionsMenu.
     */
    protected void updateActions() {
        actions = getActions();

        actionsMenu.refresh();
    }

    /**
     * Override point for subclasses; the default gives an empty menu.
     */
    protected ArrayList<ActionItem> getActions() {
        return new ArrayList<>();
    }

    public boolean isActionsVisible() {
        return actionsVisible;
    }

    public void setActionsVisible(boolean actionsVisible) {
        // The value holds only until the next fixRotate call recomputes it.
        this.actionsVisible = actionsVisible;
    }

    public boolean isActionsEnabled() {
        return actionsEnabled;
    }

    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * One entry in the menu: id goes to onActionClicked, the two drawables become the button's
     * normal and pressed images, and title becomes the label, which is hidden when the title is
     * null or empty.
     */
    public static class ActionItem {
        private int id;
        @DrawableRes private int normalIconRes;
        @DrawableRes private int pressedIconRes;
        private String title = null;

        public ActionItem(int id, @DrawableRes int normalIconRes, @DrawableRes int pressedIconRes, String title) {
            this.id = id;
            this.normalIconRes = normalIconRes;
            this.pressedIconRes = pressedIconRes;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public int getNormalIconRes() {
            return normalIconRes;
        }

        public int getPressedIconRes() {
            return pressedIconRes;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class ActionLayout extends FrameLayout {
        private ButtonControl button;
        private TextboxControl label;

        public ActionLayout(ResourcesManager resourcesManager) {
            super(resourcesManager);
        }

        @Override
        public void init() {
            super.init();
            setDisableWhenTransparent(true);

            // Both margin and the centre come from the width. E.g. width 4 and height 6 give
            // margin 2 and side min(4, 4) = 4, so the square button is centred at (2, 2) and the
            // label starts at y 4.2.
            float margin = getWidth() / 2;
            float centerX = getWidth() / 2;
            float side = Math.min(getWidth(), getHeight() - margin);

            button = new ButtonControl();
            button.setPivot(0.5f, 0.5f);
            button.setSize(side, side);
            button.setPosition(centerX, side / 2, 0);
            button.setFocusedScale(1);
            button.setSortIndex(1000);
            addControl(button);

            label = new TextboxControl();
            label.setPivot(0.5f, 0);
            label.setSize(0, 1);
            label.setPosition(centerX, side + 0.2f, 0);
            label.setCentered();
            // Starts with width 0 and auto width on, and the 0.5 pivot centres it on centerX.
            label.setAutoWidth(true);
            label.setSortIndex(1000);
            addControl(label);
        }

        public void setImages(Bitmap normal, Bitmap pressed) {
            button.setBitmaps(normal, pressed);
        }

        @Override
        public Control getFocus() {
            return this;
        }

        @Override
        public void focus() {
            super.focus();
            button.focus();
        }

        @Override
        public void unfocus() {
            super.unfocus();
            button.unfocus();
        }

        public void setLabelText(String text) {
            // A null title and an empty title both clear the text and hide the label.
            if (TextUtils.isEmpty(text)) {
                label.setText("");
                label.setVisible(false);
            } else {
                label.setText(text);
                label.setVisible(true);
            }
        }
    }
}
