/*
 * Shows a message panel that slides from x = slideDistance to 0 while fading in when the scene is
 * created, and slides toward hiddenX while fading out before dismissing the scene. showMessage
 * builds messageLayer once, with a translucent dark background, and passes it to
 * onMessageLayoutCreated for subclasses to fill. hideMessage runs from the single OK action or,
 * when dismissOnClick is set, from a click the base scene does not handle. If the animation
 * provider returns null, both methods jump straight to the end state.
 */
package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.R;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;

public class MessageScene extends ActionsScene {
    /**
     * Duration multipliers per unit of x distance: hideMessage uses shortDelay, showMessage uses
     * longDelay.
     */
    protected final long shortDelay = 10;
    protected final long longDelay = 20;
    /**
     * Target x of the hide slide; showMessage starts the layer at slideDistance.
     */
    protected final float hiddenX = -30;
    protected final float slideDistance = 40;

    public MessageScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        setSize(18, 18);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setActiveSceneDistance(10);

        setRangeY((float) (Math.PI / 2));

        showMessage();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // The base scene gets the click first; only if it declines does dismissOnClick choose
        // between hiding (consumed) and passing the click on (false).
        if (!super.onClick(control)) {
            if (dismissOnClick) {
                hideMessage();
            } else {
                return false;
            }
        }
        return true;
    }

    protected void hideMessage() {
        final FrameLayout layer = messageLayer;
        if (layer != null) {
            // Duration scales with the distance left to travel, at least 1: from x = 0 it is 30 *
            // 10 = 300. Both onFinish and onCancel dismiss the scene, so it closes whether or not
            // the slide completes. A layer resting at x = 0 accelerates away; one caught mid-slide
            // moves linearly.
            if (provider.startAnimation(new Animation() {
                private long duration;
                float startAlpha = 0;
                float startX = 0;

                @Override
                public long getDelay() {
                    return 0;
                }

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public void onStart(final Entity object) {
                    startAlpha = object.getAlpha();
                    startX = object.getX();
                    duration = Math.max(1, (long) (Math.abs(startX - hiddenX) * shortDelay));
                    object.setIntValue("visible", 1);
                }

                @Override
                public void onUpdate(final Entity object, final float factor) {
                    object.setAlpha(Utilities.interpolateFloat(factor, 0, 1, startAlpha, 0));
                    object.setX(Utilities.interpolateFloat(factor, 0, 1, startX, hiddenX));
                }

                @Override
                public void onFinish(final Entity object) {
                    object.setIntValue("visible", 0);
                    MessageScene.this.dismiss();
                }

                @Override
                public void onCancel(final Entity object) {
                    MessageScene.this.dismiss();
                }
            }, layer, "page_message_" + hashCode(), layer.getX() == 0 ? resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator()) == null) {
                // A null result means no animation started, so the layer is put in its hidden
                // state and the scene closes at once.
                layer.setAlpha(0);
                layer.setX(hiddenX);
                layer.setVisible(false);
                dismiss();
            }
        } else {
            // No layer was ever built, so the scene just closes.
            dismiss();
        }
    }

    protected void showMessage() {
        // Built only once; later calls reuse the layer and only replay the slide-in.
        if (messageLayer == null) {
            messageLayer = new FrameLayout(sceneManager, resourcesManager, soundManager);
            messageLayer.setSize(getWidth(), getHeight());
            messageLayer.setPivot(0.5f, 0.5f);
            // Starts offset and transparent; the animation below brings it to x = 0 and alpha 1.
            messageLayer.setPosition(slideDistance, 0, 0);
            messageLayer.setAlpha(0);
            addControl(messageLayer);

            final RectangleControl background = new RectangleControl();
            // Covers the whole scene at 0.8 alpha behind the message content.
            background.setZ(0.2f);
            background.setSize(getWidth(), getHeight());
            background.setColor(0.12f, 0.12f, 0.12f);
            background.setAlpha(0.8f);
            messageLayer.addControl(background);


            onMessageLayoutCreated(messageLayer);
        }

        // Duration is the remaining distance times longDelay: from x = 40 it is 40 * 20 = 800. It
        // uses the same animation key as hideMessage.
        if (provider.startAnimation(new Animation() {
            private long duration;
            float startAlpha = 0;
            float startX = slideDistance;

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public void onStart(final Entity object) {
                object.setIntValue("visible", 1);
                startAlpha = object.getAlpha();
                startX = object.getX();
                duration = Math.max(1, (long) (Math.abs(startX) * longDelay));
            }

            @Override
            public void onUpdate(final Entity object, final float factor) {
                object.setAlpha(Utilities.interpolateFloat(factor, 0, 1, startAlpha, 1));
                object.setX(Utilities.interpolateFloat(factor, 0, 1, startX, 0));
            }

            @Override
            public void onFinish(final Entity object) {
                object.setIntValue("visible", 1);
            }

            @Override
            public void onCancel(final Entity object) {

            }
        }, messageLayer, "page_message_" + hashCode(), resourcesManager.getDecelerateInterpolator()) == null) {
            // Fallback when no animation started: shows the layer in place at once.
            messageLayer.setAlpha(1);
            messageLayer.setVisible(true);
            messageLayer.setX(0);
        }
    }

    /**
     * Called once, right after the layer and its background are built, for subclasses to add
     * message content.
     */
    public void onMessageLayoutCreated(FrameLayout messageLayer) {

    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        // Single OK action with id 0, which onActionClicked maps to hideMessage.
        actions.add(new ActionItem(0, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_ok)));
        return actions;
    }

    @Override
    public void onActionClicked(int id) {
        switch (id) {
            case 0:
                hideMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Null until the first showMessage call; hideMessage then just dismisses.
     */
    protected FrameLayout messageLayer = null;
    /**
     * When false, clicks the base scene does not handle are returned as not consumed instead of
     * closing the message.
     */
    protected boolean dismissOnClick = true;
}
