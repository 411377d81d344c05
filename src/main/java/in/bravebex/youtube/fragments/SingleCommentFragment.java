/*
 * Shows one comment at a time on a translucent panel, or a prompt when there is no comment, with
 * buttons on the right edge for adding a comment and opening the comment list. setComment and
 * setCommentCount store the state and call updateVisibility, which switches between the comment
 * view and the prompt. The comment's text goes into Android views that are cached when the
 * ViewControl inflates its layout, so populateComment runs from both updateVisibility and the
 * inflate callback, and only writes once those views exist. Actions are posted to the default
 * event bus as RemoteVideoCommentsActionEvent: code 1 to add a comment, 2 for the list.
 */
package in.bravebex.youtube.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.views.CircleImageView;
import in.bravebex.video.R;
import in.bravebex.youtube.events.RemoteVideoCommentsActionEvent;

import java.util.Locale;

public class SingleCommentFragment extends FrameLayout {
    private static final String logTag = SingleCommentFragment.class
            .getSimpleName();

    /**
     * Uids given to the two buttons so that onButtonClick can tell them apart.
     */
    private static final int BUTTON_ADD_COMMENT = 1;
    private static final int BUTTON_COMMENT_LIST = 2;

    protected ButtonControl addCommentButton;
    protected ButtonControl commentsListButton;
    protected TextboxControl noCommentsText;
    protected ViewControl commentView;
    protected SpriteControl emojiSprite;

    private EventBus eventBus;
    /**
     * Null means there is no comment to show: the prompt is displayed and a click on the
     * background panel posts the add-comment action.
     */
    private ResourceItem comment = null;
    private ImageLoaderByViewId avatarLoader;
    private int position = 0;
    /**
     * The list button is visible only when this is above zero.
     */
    private int commentCount = 0;
    /** cached avatar view of the comment */
    private CircleImageView avatarView = null;
    /** cached name view of the comment */
    private TextView nameView = null;
    /** cached message view of the comment */
    private TextView messageTextView = null;
    /** cached message duration since created inTextView */
    private TextView durationView = null;

    public SingleCommentFragment(SceneManager sceneManager,
                                 ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        eventBus = EventBus.getDefault();
        // Loads avatars into the view with id R.id.image inside commentView's layout, the same
        // view cached as avatarView.
        avatarLoader = new ImageLoaderByViewId(resourcesManager, R.id.image);
    }

    @Override
    public void init() {
        super.init();

        final float width = getWidth();
        final float height = getHeight();

        // Covers the whole fragment at 70% opacity, behind the other controls.
        final RectangleControl popupRect = new RectangleControl();
        popupRect.setZ(0.2f);
        popupRect.setPivot(0f, 0f);
        popupRect.setSize(width, height);
        popupRect.setColor(0.12f, 0.12f, 0.12f);
        popupRect.setAlpha(0.7f);
        popupRect.setAutoClick(false);
        popupRect.setDisableWhenTransparent(true);
        popupRect.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                /* if there is no comment then perform add comment action */
                if (comment == null) {
                    postAddCommentAction();
                }
            }
        });
        addControl(popupRect);

        commentView = new ViewControl(getResourcesManager());
        commentView.setPivot(0.0f, 0.0f);
        // The width leaves a 1.3-unit strip on the right for the 1.3-sized buttons centred at
        // width - 0.65.
        commentView.setFixedSize(width - 1.3f, height);
        commentView.setLayoutId(R.layout.youtube_single_message);
        commentView
                .setInflateListener(new ViewControl.OnViewInflateListener() {
                    @Override
                    public void onViewInflated(@NonNull View view) {
                        // cache views
                        avatarView = (CircleImageView) view
                                .findViewById(R.id.image);
                        nameView = (TextView) view.findViewById(R.id.fullName);
                        durationView = (TextView) view
                                .findViewById(R.id.duration);
                        messageTextView = (TextView) view
                                .findViewById(R.id.message);
                        // Filled in as soon as the views are cached, because setComment may have
                        // been called before the layout was inflated.
                        populateComment();
                    }
                });
        addControl(commentView);

        // Both buttons are centred 0.65 from the right edge, half their 1.3 size, so they sit
        // against it: one 0.6 from the top and the other 0.6 from the bottom.
        commentsListButton = createButton(width - 0.65f, 0.6f,
                "comments_list_icon_normal", "comments_list_icon_active",
                BUTTON_COMMENT_LIST);
        addCommentButton = createButton(width - 0.65f, height - 0.6f,
                "add_comment_icon_normal", "add_comment_icon_active",
                BUTTON_ADD_COMMENT);

        // Centred in the fragment; a click posts the add-comment action whether or not a comment
        // is set.
        noCommentsText = createTextbox(width / 2f, height / 2f, getResourcesManager()
                .getString(R.string.timeline_no_comments));
        noCommentsText.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                /* if there is no comment then perform add comment action */
                postAddCommentAction();
            }
        });

        emojiSprite = new SpriteControl();
        // Starts hidden; with disable-when-transparent set it stays disabled until populateComment
        // raises its target alpha.
        emojiSprite.setAlpha(0);
        emojiSprite.setDisableWhenTransparent(true);
        emojiSprite.setSize(1f, 1f);
        emojiSprite.setPivot(0.5f, 0.5f);
        emojiSprite.setPosition(1.7f, height - 0.65f, 0.0f);
        emojiSprite.setSortIndex(10);
        addControl(emojiSprite);

        // setComment does nothing visible before init, because updateVisibility needs the controls
        // built here; this call applies any state stored earlier.
        invalidateSize();
        updateVisibility();
    }

    private void populateComment() {
        // Does nothing until the inflate callback has cached the views. durationView is not
        // checked because it is assigned at the same time as the others.
        if (avatarView != null && nameView != null && messageTextView != null) {
            ResourceItem comment = this.comment;
            if (comment != null) {
                /* get comment payload bundle */
                Bundle payload = comment.getPayload();
                // If the payload, the inner "payload" bundle, the creator name or the uid is
                // missing, nothing is written and the views keep their earlier content.
                if (payload != null) {
                    /* get inner payload bundle */
                    Bundle payloadBundle = payload.getBundle("payload");
                    /* get user name */
                    String creatorName = comment.getCreator();
                    /* get user uid */
                    String creatorUid = comment.getCreatorUid();
                    if (payloadBundle != null && creatorName != null
                            && creatorUid != null) {
                        Sprite sprite = null;
                        /* set comment text */
                        messageTextView.setText(payloadBundle.getString(
                                "message", ""));
                        /* set creator name */
                        nameView.setText(creatorName);
                        /* set message duration(since created) */
                        durationView.setText(Utilities.formatTimestamp(comment
                                .getCreated()));
                        /* creat emoji sprite */
                        final String emoji = payloadBundle.getString("emoji",
                                null);
                        // The sprite name is the emoji value plus "_active"; for example "heart"
                        // looks up "heart_active". An unknown name returns no sprite, and the
                        // emoji stays hidden.
                        if (!TextUtils.isEmpty(emoji)) {
                            sprite = getResourcesManager().findSprite(
                                    String.format(Locale.ENGLISH, "%s_active",
                                            emoji));
                        }
                        /* if null or empty then hide */
                        if (sprite == null) {
                            // Hidden by setting alpha directly and shown through the target alpha.
                            emojiSprite.setAlpha(0.0f);
                        } else {
                            emojiSprite.setSprite(sprite);
                            emojiSprite.setTargetAlpha(1.0f);
                        }
                        /* create profile item, to get avatar image url */
                        ProfileItem item = new ProfileItem();
                        item.setUid(creatorUid);
                        avatarLoader.load(commentView, item.getAvatarUrl());
                        commentView.requestInflate();
                    }
                }
            }
        }
    }

    private void updateVisibility() {
        // Both controls are null before init, so early calls from the setters return without doing
        // anything.
        if (noCommentsText != null && commentsListButton != null) {
            if (comment != null) {
                populateComment();
                noCommentsText.setVisible(false);
                commentView.setVisible(true);
            } else {
                // Clears the sprite so that an emoji from an earlier comment does not reappear
                // when the next comment is shown.
                emojiSprite.setSprite(null);
                emojiSprite.setAlpha(0.0f);
                commentView.setVisible(false);
                noCommentsText.setVisible(true);
            }
            // Runs in both branches, so the list button can show even with no comment displayed,
            // provided the count is above zero.
            commentsListButton.setVisible(commentCount > 0);
        }
    }

    /**
     * Builds a 1.3 by 1.3 button centred on (x, y); an empty sprite name leaves that state without
     * a sprite. All clicks go to onButtonClick, which checks the uid.
     */
    private ButtonControl createButton(float x, float y,
                                       String normalSpriteName, String activeSpriteName, int uid) {
        final ResourcesManager resourcesManager = getResourcesManager();

        final ButtonControl control = new ButtonControl();
        control.setUid(uid);
        control.setPivot(0.5f, 0.5f);
        control.setPosition(x, y, 0);
        control.setSize(1.3f, 1.3f);

        if (!TextUtils.isEmpty(normalSpriteName)) {
            control.setNormalSprite(resourcesManager
                    .findSprite(normalSpriteName));
        }

        if (!TextUtils.isEmpty(activeSpriteName)) {
            control.setFocusedSprite(resourcesManager
                    .findSprite(activeSpriteName));
        }

        control.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                onButtonClick(control);
            }
        });

        control.setDisableWhenTransparent(true);
        addControl(control);
        return control;
    }

    private TextboxControl createTextbox(float x, float y, String text) {

        final TextboxControl control = new TextboxControl();
        control.setPivot(0.5f, 0.5f);
        control.setSize(0, 0.65f);
        control.setTextColor(0xFFFFFFFF);
        control.setAutoWidth(true);
        control.setCentered();
        control.setPosition(x, y, 0);
        control.setText(text);
        control.setDisableWhenTransparent(true);
        addControl(control);
        return control;
    }

    private void onButtonClick(Control control) {
        // The uid is cast to int; a uid that is neither button's is ignored.
        switch ((int) control.getUid()) {
            case BUTTON_ADD_COMMENT:
                postAddCommentAction();
                break;
            case BUTTON_COMMENT_LIST:
                eventBus.post(new RemoteVideoCommentsActionEvent(2));
                break;
        }
    }

    /**
     * position is stored along with the comment and count; only the comment and count affect what
     * updateVisibility shows.
     */
    public void setComment(ResourceItem comment, int position, int commentCount) {
        this.comment = comment;
        this.position = position;
        this.commentCount = commentCount;
        updateVisibility();
    }

    private void postAddCommentAction() {
        eventBus.post(new RemoteVideoCommentsActionEvent(1));
    }

    /**
     * Changes only the count, so the effect is to show or hide the list button; the displayed
     * comment stays as it is.
     */
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        updateVisibility();
    }
}
