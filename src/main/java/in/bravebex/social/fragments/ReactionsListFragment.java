/*
 * Shows a row of reaction buttons over a dimmed backdrop for one resource, with a count under each
 * button and a floating hint naming the focused reaction. init must run first because it builds
 * the controls and the per-button arrays. start registers on the EventBus and posts a summary
 * request; the matching SocialSummaryReactionsEvent fills counts and active flags, and
 * updateVisibility then swaps the loading label for the buttons. Clicking a button plays a short
 * pulse on it, then toggleReaction changes local state and posts add or remove requests, or posts
 * an auth request if not authenticated. When autoclose is on, press and release on the backdrop
 * fades the whole fragment out.
 */
package in.bravebex.social.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.SummaryReactionItem;

import java.util.Locale;

public class ReactionsListFragment extends FrameLayout implements OnControlFocus {

    private static final String TAG = ReactionsListFragment.class.getSimpleName();
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Single hint shared by all buttons; its uid holds the index of the button it describes, or -1
     * when it describes none.
     */
    private ViewControl hintControl = null;
    /**
     * Stays null until the hint view is inflated, and showHint does nothing while it is null.
     */
    private TextView hintTitle = null;
    private String[] emotions;
    private TextboxControl loadingLabel;
    private String[] emotionIds;
    private RectangleControl backdrop;
    private SpriteControl[] sprites;
    private TextboxControl[] labels;
    private int[] counts;
    private boolean[] added;
    private String resourceId = null;
    /**
     * Id of the pending summary request, or -1 when none is pending; responses are matched against
     * it and requestSummary only sends when it is not positive.
     */
    private int requestId = -1;
    /**
     * Status of the last matching summary response; 0 keeps the loading label shown and any other
     * value reveals the buttons.
     */
    private int status = 0;
    /**
     * Set when the backdrop gains focus so that autoclose reacts only to a focus loss that follows
     * a focus gain since the last show or hide.
     */
    private boolean backdropPressed = false;
    private ResourceInfoProvider resourceInfoProvider = null;
    private boolean autoclose = false;
    private OnReactionsAutoclose autocloseListener = null;
    private float hintTextSize = 26;
    private float hintWidth = 2.6f;
    private float hintHeight = 1.4f;
    /**
     * Set only by AuthenticatedEvent; because start registers sticky, an event that was already
     * posted sticky sets it right away.
     */
    private boolean authenticated = false;

    public ReactionsListFragment(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        final float width = getWidth();
        final float height = getHeight();
        final float centerX = width / 2f;
        final float centerY = height / 2f;

        backdrop = new RectangleControl();
        backdrop.setZ(0.2f);
        backdrop.setSize(width, height);
        backdrop.setColor(0.12f, 0.12f, 0.12f);
        backdrop.setAlpha(0.7f);
        backdrop.setAutoClick(false);
        backdrop.setDisableWhenTransparent(true);
        backdrop.setSortIndex(sortIndex);
        // The backdrop reacts only through the focus listener set next; its click handler does
        // nothing.
        backdrop.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
            }
        });
        backdrop.setOnFocusListener(this);
        addControl(backdrop);

        hintControl = createHint();
        hintControl.setAlpha(0.0f);
        hintControl.setSortIndex(sortIndex);

        // showHint reads this array by sprite uid, so it must be in the same order as
        // reactionNames.
        emotions = getResourcesManager().getResources().getStringArray(R.array.emotions);
        emotionIds = SocialConstants.reactionNames;
        loadingLabel = createTextbox(centerX, centerY, 1.2f, getResourcesManager().getString(R.string.loading));
        loadingLabel.setAlpha(0.0f);
        loadingLabel.setSortIndex(sortIndex);
        addControl(loadingLabel);

        // The last entry of reactionNames gets no button. All four arrays are indexed by the same
        // position as emotionIds.
        final int buttonsCount = emotionIds.length - 1;
        added = new boolean[buttonsCount];
        counts = new int[buttonsCount];
        sprites = new SpriteControl[buttonsCount];
        labels = new TextboxControl[buttonsCount];
        // Sprites are square and limited by both the height and an even share of the width. For
        // example, width 10, height 4 and 5 buttons give min(2.7, 1.8) = 1.8.
        final float spriteSize = Math.min(height - 1 - 0.3f, width / buttonsCount - 0.2f);
        // The gap is at most 0.3 but shrinks so the row fits; with the numbers above it is
        // min(0.3, (10 - 9) / 7) ≈ 0.143.
        final float spriteMargin = Math.min(0.3f, (width - buttonsCount * spriteSize) / (buttonsCount + 2));
        // Sprites have a centred pivot, so this is the first sprite's centre in a row centred
        // horizontally; with the numbers above the row is about 9.571 wide and the first centre is
        // about 1.114.
        float currentX = (width - (buttonsCount * spriteSize + (buttonsCount - 1) * spriteMargin) + spriteSize) / 2f;
        // The row sits above the vertical centre, which leaves room for the count labels placed
        // 0.6 below each sprite.
        final float currentY = (height - 1 - 0.1f) / 2f;

        for (int i = 0; i < buttonsCount; i++) {
            final SpriteControl sprite = createSprite(i, currentX, currentY, spriteSize);
            final TextboxControl label = createTextbox(sprite.getX(), sprite.getBottom() + 0.6f, 1.0f, "0");
            sprite.setAlpha(0.0f);
            label.setAlpha(0.0f);
            currentX += spriteSize + spriteMargin;
            sprites[i] = sprite;
            labels[i] = label;
        }
        // Loads the initial images and "0" labels; everything stays transparent until a summary
        // response arrives.
        refreshReactions();
    }

    @NonNull
    private TextboxControl createTextbox(final float centerX, final float currentY, final float height, final String text) {
        final TextboxControl label = new TextboxControl();
        label.setPivot(0.5f, 0.5f);
        label.setSize(0f, height);
        label.setTextColor(Color.WHITE);
        label.setAutoWidth(true);
        label.setCentered();
        label.setPosition(centerX, currentY, 0.0f);
        label.setText(text);
        label.setSortIndex(sortIndex);
        label.setDisableWhenTransparent(true);
        addControl(label);
        return label;
    }

    @NonNull
    private SpriteControl createSprite(final int number, final float currentX, final float currentY, final float spriteSize) {
        final SpriteControl sprite = new SpriteControl();
        // The uid is the button's index into emotionIds, counts and added; the hint and
        // toggleReaction read it back.
        sprite.setUid(number);
        sprite.setPosition(currentX, currentY, 0.0f);
        sprite.setPivot(0.5f, 0.5f);
        sprite.setSize(spriteSize, spriteSize);
        sprite.setFiltering(true);
        sprite.setSortIndex(sortIndex);
        sprite.setDisableWhenTransparent(true);
        sprite.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                showHint(control);
            }

            @Override
            public void onFocusLost(final Control control) {
                hideHint(control);
            }
        });
        sprite.setOnClickListener(new OnControlClick() {
            @Override
            public void click(@NonNull final Control control) {
                playClickAnimation(control);
            }
        });
        addControl(sprite);
        return sprite;
    }

    private void refreshReactions() {
        if (sprites != null) {
            final int size = sprites.length;
            for (int i = 0; i < size; i++) {
                final SpriteControl sprite = sprites[i];
                // An active reaction uses the image named after its id plus "_active", for example
                // "x" becomes "x_active"; a sprite is only looked up when its current name
                // differs.
                final String targetName = added[i] ? String.format(Locale.ENGLISH, "%s_active", emotionIds[i]) : emotionIds[i];
                if (!targetName.equals(sprite.getSpriteName())) {
                    sprite.setSprite(getResourcesManager().findSprite(targetName));
                }
                labels[i].setText(String.valueOf(counts[i]));
            }
        }
    }

    private void playClickAnimation(@NonNull final Control control) {
        // Without a parent no animation can run, so the reaction is toggled at once.
        if (parent == null) {
            HLog.error(TAG, "can't start animation without parent ");
            toggleReaction(control);
        } else {
            final ResourcesManager manager = getResourcesManager();
            // The fade-out interpolator is used while the control is fading out, the fade-in one
            // otherwise.
            final BaseInterpolator interpolator = control.getControlAlpha() > control.getTargetAlpha() ? manager.getFadeOutInterpolator() : manager.getFadeInInterpolator();
            // A 100 ms pulse: up to halfway the scale grows from 1 to 1.5 and the alpha drops from
            // 1 to 0.5, then both return; at progress 0.25 the scale is 1.25 and the alpha 0.75.
            if (parent.startAnimation(new Animation() {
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
                    return 100;
                }

                @Override
                public void onStart(@NonNull final Entity entity) {
                }

                @Override
                public void onUpdate(@NonNull final Entity target, final float progress) {
                    if (progress < 0.5f) {
                        target.setScale(Utilities.interpolateFloat(progress, 0.0f, 0.5f, 1.0f, 1.5f));
                        target.setAlpha(Utilities.interpolateFloat(progress, 0.0f, 0.5f, 1.0f, 0.5f));
                    } else {
                        target.setScale(Utilities.interpolateFloat(progress, 0.5f, 1.0f, 1.5f, 1.0f));
                        target.setAlpha(Utilities.interpolateFloat(progress, 0.5f, 1.0f, 0.5f, 1.0f));
                    }
                }

                @Override
                public void onFinish(@NonNull final Entity entity) {
                    // The toggle happens only when the pulse finishes; a cancelled pulse changes
                    // nothing.
                    toggleReaction((Control) entity);
                }

                @Override
                public void onCancel(@NonNull final Entity entity) {
                }
            }, control, "click" + hashCode(), interpolator) == null) {
                // If the animation cannot start, the click still takes effect through a direct
                // toggle.
                HLog.error(TAG, "can't start animation");
                toggleReaction(control);
            }
        }
    }

    private void toggleReaction(@NonNull final Control control) {
        if (authenticated) {
            // With the hint as the control, the uid is the index of the button the hint currently
            // describes.
            final int uid = (int) control.getUid();
            // only one reaction stays active: the clicked one is toggled, any other active one is removed
            for (int i = 0; i < added.length; i++) {
                final boolean reactionAdded = added[i];
                if (i == uid || reactionAdded) {
                    // Example: added [false, true, false] and a click on index 0 sends an add for
                    // 0 and a remove for 1, giving [true, false, false] with counts +1 and -1;
                    // clicking 1 while it is active only removes it.
                    final boolean add = (i == uid) && !reactionAdded;
                    sendReactionRequest(add, emotionIds[i]);
                    added[i] = add;
                    counts[i] += add ? 1 : -1;
                }
            }
            refreshReactions();
        } else {
            eventBus.post(new SocialAuthRequestEvent());
        }
    }

    public void setHintTextSize(final float value) {
        hintTextSize = value;
    }

    public void setHintSize(final float width, final float height) {
        hintWidth = width;
        hintHeight = height;
    }

    private ViewControl createHint() {
        final ViewControl hint = new ViewControl(getResourcesManager());
        // Bottom-centre pivot, so placing it at a sprite's top puts the hint just above that
        // sprite.
        hint.setPivot(0.5f, 1.0f);
        // The size is read only here, so setHintSize has an effect only when called before init.
        hint.setFixedSize(hintWidth, hintHeight);
        hint.setUid(-1);
        hint.setLayoutId(R.layout.simple_button);
        hint.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull final View view) {
                view.setBackgroundResource(R.drawable.emotion_hint_background);
                hintTitle = (TextView) view.findViewById(R.id.title);
                // The text size is applied when the view is inflated, so setHintTextSize must be
                // called before that.
                hintTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
                hint.requestInflate();
            }
        });
        hint.setOnClickListener(new OnControlClick() {
            @Override
            public void click(@NonNull final Control control) {
                playClickAnimation(control);
            }
        });
        hint.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                // Clickability changes only on a real change, and each change re-inflates the
                // view.
                if (!hint.isClickable()) {
                    hint.setClickable(true);
                    hint.requestInflate();
                }
            }

            @Override
            public void onFocusLost(final Control control) {
                if (hint.isClickable()) {
                    hint.setClickable(false);
                    hint.requestInflate();
                }
            }
        });
        hint.requestInflate();
        hint.setDisableWhenTransparent(true);
        addControl(hint);
        return hint;
    }

    private void showHint(@NonNull final Control control) {
        final int uid = (int) control.getUid();
        // Nothing happens when the hint already shows this button or its view is not yet inflated.
        if (hintControl != null && hintTitle != null && hintControl.getUid() != uid) {
            hintTitle.setText(emotions[uid]);
            hintControl.requestInflate();
            hintControl.setUid(uid);
            hintControl.setVisible(true);
            hintControl.setAlpha(0.0f);
            hintControl.setTargetAlpha(1.0f);
            hintControl.setPosition(control.getX(), control.getTop(), 0.0f);
        }
    }

    private void hideHint(@NonNull final Control control) {
        // Only the button the hint currently belongs to can hide it, so a late focus loss from an
        // earlier button leaves a newer hint shown.
        if (hintControl != null && hintControl.getUid() == (int) control.getUid()) {
            hintControl.setUid(-1);
            hintControl.setAlpha(0.0f);
            hintControl.setVisible(false);
        }
    }

    public void setResourceId(final String resourceId) {
        this.resourceId = resourceId;
    }

    public void start() {
        // The guard avoids registering the same subscriber twice, which the EventBus rejects.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
        requestSummary();
    }

    public void stop() {
        // Dropping the id makes a late response ignored and lets the next start send a fresh
        // request.
        requestId = -1;
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    public void requestSummary() {
        // A request is sent only when a resource id is set and no request is pending; the new id
        // is sent in the args so the response can be matched.
        if (requestId <= 0 && !TextUtils.isEmpty(resourceId)) {
            requestId = SocialConstants.requestCounter.incrementAndGet();
            final Bundle args = new Bundle(3);
            args.putInt("requestId", requestId);
            args.putString("resourceid", resourceId);
            eventBus.post(new SocialRequestEvent(3, requestId, args));
        }
    }

    public void setAutoclose(final boolean autoclose) {
        this.autoclose = autoclose;
    }

    public void onEvent(@NonNull final AuthenticatedEvent event) {
        authenticated = (event.getStatus() == 1);
    }

    public void onEvent(@NonNull final SocialSummaryReactionsEvent summaryEvent) {
        final Bundle payload = summaryEvent.getPayload();
        final int reqId = payload != null ? payload.getInt("requestId", -1) : -1;
        // Responses for other requests or with no payload id are ignored.
        if (reqId == requestId) {
            status = summaryEvent.getStatus();
            // Status 0 keeps the request pending and the loading label shown; any other status
            // ends the request, and only 1 applies the summaries.
            if (status != 0) {
                requestId = -1;
            }
            if (status == 1) {
                for (final SummaryReactionItem item : summaryEvent.getSummaries()) {
                    final int index = indexOfType(item.getType());
                    // Unknown types return -1, and the last type in emotionIds has no button, so
                    // both are skipped.
                    if (index != -1 && index < counts.length) {
                        counts[index] = item.getCount();
                        added[index] = item.isAdded();
                    }
                }
            }
            updateVisibility();
        }
    }

    private void updateVisibility() {
        // Does nothing before init has created the controls.
        if (!(sprites == null || loadingLabel == null || labels == null)) {
            refreshReactions();
            final boolean loaded = status != 0;
            for (final SpriteControl sprite : sprites) {
                sprite.setAlpha(loaded ? 1.0f : 0.0f);
            }
            for (final TextboxControl label : labels) {
                label.setAlpha(loaded ? 1.0f : 0.0f);
            }
            loadingLabel.setAlpha(loaded ? 0.0f : 1.0f);
        }
    }

    /**
     * Linear search in emotionIds; returns -1 when the type is not found.
     */
    private int indexOfType(@NonNull final String type) {
        int index = 0;
        for (final String t : emotionIds) {
            if (t.equals(type)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public void onFocusGained(@NonNull final Control control) {
        if (backdrop == control) {
            backdropPressed = true;
        }
    }

    @Override
    public void onFocusLost(@NonNull final Control control) {
        // Only a focus loss after a focus gain on the backdrop counts; with autoclose on, it fades
        // the fragment out and notifies the listener.
        if (backdrop == control && backdropPressed) {
            backdropPressed = false;
            if (autoclose) {
                setTargetAlpha(0.0f);
                if (autocloseListener != null) {
                    autocloseListener.onAutoclose();
                }
            }
        }
    }

    public void show() {
        // Clearing the flag makes a press that began before this call unable to close the
        // fragment.
        backdropPressed = false;
        setTargetAlpha(1.0f);
    }

    public void hide() {
        backdropPressed = false;
        setTargetAlpha(0.0f);
    }

    public void reset() {
        // Clearing the id lets the next requestSummary send even if a request was pending; status
        // and visibility are left unchanged.
        requestId = -1;
        for (int i = 0; i < added.length; i++) {
            added[i] = false;
            counts[i] = 0;
        }
        refreshReactions();
    }

    public void setResourceInfoProvider(@Nullable final ResourceInfoProvider resourceInfoProvider) {
        this.resourceInfoProvider = resourceInfoProvider;
    }

    private void sendReactionRequest(final boolean add, @NonNull final String type) {
        // Without a resource id nothing is sent, while the caller's local state has already
        // changed.
        if (!TextUtils.isEmpty(resourceId)) {
            final Bundle args = new Bundle(3);
            args.putString("resourceid", resourceId);
            args.putString("type", type);

            // Only additions get a payload bundle; for removals the provider receives null.
            Bundle payload = add ? new Bundle() : null;
            if (resourceInfoProvider != null) {
                resourceInfoProvider.fillPayload(payload, add, type);
            }
            if (payload != null) {
                args.putBundle("payloads", payload);
            }
            // Reaction requests carry -1 as their id, and the code depends on whether this is an
            // add or a remove.
            eventBus.post(new SocialRequestEvent(add ? 4 : 5, -1, args));
        }
    }

    public void setOnReactionsAutoclose(final OnReactionsAutoclose autocloseListener) {
        this.autocloseListener = autocloseListener;
    }

    /**
     * Lets the owner add extra data to an add request before it is posted; the payload is null for
     * removals.
     */
    public interface ResourceInfoProvider {
        void fillPayload(@Nullable Bundle payload, boolean add, @NonNull String type);
    }

    /**
     * Called after the backdrop closes the fragment with autoclose on.
     */
    public interface OnReactionsAutoclose {
        void onAutoclose();
    }
}
