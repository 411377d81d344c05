/*
 * A horizontal row of emotion sprites that the user can pick from, with a floating hint label for
 * the focused emotion. init builds one SpriteControl per reaction id, and each control's uid is
 * its index into emotionIds, emotionNames and emotionControls. Focus on an emotion moves the
 * shared hint above it, and a click plays a short pulse animation before the selection is
 * committed. After selectedIndex changes, refreshControls swaps sprites so only the selected
 * emotion shows its active sprite and cannot be clicked again.
 */
package in.bravebex.social.fragments;

import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.widget.TextView;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;

import java.util.Locale;

public class EmotionsFragment extends FrameLayout {

    private static final String tag = EmotionsFragment.class.getSimpleName();
    /**
     * Index of the chosen emotion, which is also that control's uid; -1 means nothing is selected
     * yet.
     */
    protected int selectedIndex = -1;
    /**
     * Localized labels read by position, so entry i must describe emotionIds[i].
     */
    protected String[] emotionNames;
    protected String[] emotionIds;
    protected SpriteControl[] emotionControls;

    private ViewControl hintControl = null;
    private TextView titleView = null;
    private boolean showAll = false;
    private float hintTextSize = 18f;
    private float hintWidth = 2.6f;
    private float hintHeight = 1.4f;


    public EmotionsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        hintControl = createHintControl();
        hintControl.setAlpha(0f);
        emotionNames = getResourcesManager().getResources().getStringArray(R.array.emotions);
        emotionIds = SocialConstants.reactionNames;
        // With showAll false, the last reaction id gets no control.
        int emotionsCount = emotionIds.length - (showAll ? 0 : 1);
        SpriteControl emotionControl;
        emotionControls = new SpriteControl[emotionsCount];
        float width = getWidth();
        float height = getHeight();
        // Each cell is square and limited by both the height and an even share of the width. For
        // example, width 10, height 2 and 4 emotions give size min(2, 2.5) = 2.
        float size = Math.min(height, width / emotionsCount);
        // Continuing the example, the spacing is min(0.3, (10 - 8) / 6) = 0.3, and the offset is
        // (10 - 8.9 + 2) / 2 = 1.55. Centers then fall at 1.55 to 8.45, leaving a margin of 0.55
        // on each side.
        float spacing = Math.min(0.3f, (width - emotionsCount * size) / (emotionsCount + 2));
        // centers the row of emotions horizontally; positions refer to each control's center
        float offset = (width - ((emotionsCount * size) + ((emotionsCount - 1) * spacing)) + size) / 2;
        float emotionY = height / 2;
        float emotionX = offset;
        for (int i = 0; i < emotionsCount; i++) {
            emotionControl = new SpriteControl();
            // This uid is the link back to the arrays; selectControl, showHint and hideHint all
            // read it as an index.
            emotionControl.setUid(i);
            emotionControl.setPosition(emotionX, emotionY, 0f);
            emotionControl.setPivot(0.5f, 0.5f);
            emotionControl.setSize(size, size);
            emotionControl.setFiltering(true);
            emotionControl.setOnFocusListener(new OnControlFocus() {
                @Override
                public void onFocusGained(Control control) {
                    showHint(control);
                }

                @Override
                public void onFocusLost(Control control) {
                    hideHint(control);
                }
            });
            emotionControl.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control control) {
                    animateSelection(control);
                }
            });
            addControl(emotionControl);
            emotionX += size + spacing;
            emotionControls[i] = emotionControl;
        }
        refreshControls();
    }

    private void refreshControls() {
        if (emotionControls != null) {
            String emotionName;
            ResourcesManager resourcesManager = getResourcesManager();
            int emotionsCount = emotionControls.length;
            SpriteControl emotionControl;
            for (int i = 0; i < emotionsCount; i++) {
                emotionControl = emotionControls[i];
                // The selected emotion uses the "<id>_active" sprite and is made unclickable, so
                // it cannot be selected twice.
                if (i == selectedIndex) {
                    emotionName = String.format(Locale.ENGLISH, "%s_active", emotionIds[i]);
                } else {
                    emotionName = emotionIds[i];
                }
                emotionControl.setClickable(i != selectedIndex);
                // The sprite is looked up and set only when its name changes, so repeated
                // refreshes leave unchanged controls alone.
                if (!emotionName.equals(emotionControl.getSpriteName())) {
                    emotionControl.setSprite(resourcesManager.findSprite(emotionName));
                }
            }
        }
    }

    private void animateSelection(Control emotionControl) {
        // Without a parent to run the animation, the selection is applied at once so the click is
        // not lost.
        if (parent == null) {
            HLog.error(tag, "can't start animation without parent ");
            selectControl(emotionControl);
        } else {
            ResourcesManager resourcesManager = getResourcesManager();
            BaseInterpolator interpolator = getControlAlpha() > target_alpha
                    ? resourcesManager.getDecelerateInterpolator()
                    : resourcesManager.getAccelerateInterpolator();
            // The pulse lasts 100 ms. In the first half, scale grows from 1 to 1.5 while alpha
            // falls from 1 to 0.5, and the second half reverses both. If startAnimation returns
            // null, the control is selected immediately.
            if (parent.startAnimation(new Animation() {
                @Override
                public long getDelay() {
                    return 0l;
                }

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public long getDuration() {
                    return 100;
                }

                @Override
                public void onStart(Entity target) {

                }

                @Override
                public void onUpdate(Entity target, float progress) {
                    if (progress < 0.5f) {
                        target.setFloatValue("scale", Utilities.interpolateFloat(progress, 0f, 0.5f, 1f, 1.5f));
                        target.setFloatValue("alpha", Utilities.interpolateFloat(progress, 0f, 0.5f, 1f, 0.5f));
                    } else {
                        target.setFloatValue("scale", Utilities.interpolateFloat(progress, 0.5f, 1f, 1.5f, 1f));
                        target.setFloatValue("alpha", Utilities.interpolateFloat(progress, 0.5f, 1f, 0.5f, 1f));
                    }
                }

                @Override
                public void onFinish(Entity target) {
                    // The selection is committed only after the pulse finishes, so the active
                    // sprite appears after the animation rather than during it.
                    selectControl((Control) target);
                }

                @Override
                public void onCancel(Entity target) {

                }

            }, emotionControl, "click" + hashCode(), interpolator) == null) {
                HLog.error(tag, "can't start animation");
                selectControl(emotionControl);
            }
        }
    }

    private void selectControl(Control emotionControl) {
        // A click on the hint also ends here; its uid was set in showHint to the emotion it
        // labels, so that emotion gets selected.
        int selectedPosition = (int) emotionControl.getUid();
        if (selectedPosition != selectedIndex) {
            selectedIndex = selectedPosition;
            refreshControls();
        }
    }

    public void setHintTextSize(float textSize) {
        this.hintTextSize = textSize;
    }
    /**
     * The width and height are read only in createHintControl, which init calls, so they must be
     * set before init. The text size, by contrast, is applied on each inflate.
     */
    public void setHintSize(float width, float height) {
        this.hintWidth = width;
        this.hintHeight = height;
    }

    private ViewControl createHintControl() {
        ViewControl hint = new ViewControl(getResourcesManager());
        hint.setPivot(0.5f, 1f);
        hint.setFixedSize(hintWidth, hintHeight);
        // A uid of -1 marks the hint as not attached to any emotion; showHint and hideHint compare
        // against it.
        hint.setUid(-1l);
        hint.setLayoutId(R.layout.simple_button);
        hint.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                view.setBackgroundResource(R.drawable.emotion_hint_background);
                // titleView stays null until this first inflate, and until then showHint does
                // nothing.
                titleView = (TextView) view.findViewById(R.id.title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
                hint.requestInflate();
            }
        });
        hint.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                animateSelection(control);
            }
        });
        hint.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                if(!hint.isHighlighted()) {
                    hint.setHighlighted(true);
                    hint.requestInflate();
                }
            }

            @Override
            public void onFocusLost(Control control) {
                if(hint.isHighlighted()) {
                    hint.setHighlighted(false);
                    hint.requestInflate();
                }
            }
        });
        hint.requestInflate();
        hint.setDisableWhenTransparent(true);
        addControl(hint);
        return hint;
    }

    private void showHint(Control control) {
        int uid = (int) control.getUid();
        // The update is skipped when the hint already shows this emotion, so repeated focus events
        // do not restart its fade-in.
        if(hintControl != null && titleView != null && hintControl.getUid() != uid) {
            titleView.setText(emotionNames[uid]);
            hintControl.requestInflate();
            hintControl.setUid(uid);
            hintControl.setVisible(true);
            hintControl.setAlpha(0f);
            hintControl.setTargetAlpha(1f);
            // With the pivot at (0.5, 1), the hint's bottom center sits on the emotion's top edge,
            // centered over it.
            hintControl.setPosition(control.getX(), control.getTop(), 0f);
        }
    }

    private void hideHint(Control control) {
        // The hint is hidden only if it still belongs to the control losing focus. This way, focus
        // moving to a neighbour that already claimed the hint does not hide it.
        if(hintControl != null && hintControl.getUid() == (int) control.getUid()) {
            hintControl.setUid(-1l);
            hintControl.setAlpha(0f);
            hintControl.setVisible(false);
        }
    }

    public String getSelectedEmotion() {
        // Returns the reaction id, not the localized label, or null while nothing is selected.
        return selectedIndex >= 0 ? emotionIds[selectedIndex] : null;
    }
}
