/*
 * Runs one remote video inside a 3D scene: it asks for the stream list over the EventBus, picks a
 * stream that fits the screen, plays it in an ExoPlayerControl, and drives the controls, timeline,
 * reactions, lock-mode menu and camera preview laid out around it. Request ids tie each reply
 * event to the request that caused it, and resetting an id to -1 makes later replies for it be
 * ignored. Player callbacks only set playerState, stateChanged, playbackEnded or failedComment;
 * onUpdate turns those flags into status text, dialogues and control updates. Call setDescription
 * before the scene starts, because onStart requests streams from the description.
 */
package in.bravebex.youtube.scenes;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Format;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SkyboxControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.events.ActivityStatusEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.AlertDialogueScene;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.data.SocialResources;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.BookmarkStatusReceivedEvent;
import in.bravebex.social.events.BookmarksRequestEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSendResourceResultEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.fragments.ReactionsListFragment;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.RemoteVideoPayloadData;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.video.R;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.events.RemoteVideoCommentsActionEvent;
import in.bravebex.youtube.events.RemoteVideoPlayerConfigurationEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStreamStatusChangedEvent;
import in.bravebex.youtube.fragments.CameraFragment;
import in.bravebex.youtube.fragments.ExoPlayerControl;
import in.bravebex.youtube.fragments.LockModeFragment;
import in.bravebex.youtube.fragments.OnRemoteVideoClickListener;
import in.bravebex.youtube.fragments.PlayerControlsFragment;
import in.bravebex.youtube.fragments.TimelineFragment;
import in.bravebex.youtube.service.data.RemoteResourceHelpers;
import in.bravebex.youtube.service.data.RemoteVideoConstants;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This Scene manages video playing and user interaction with stereo mode selection
 * and reactions.
 */
public class VideoPlayerScene extends ActionsScene implements
        ReactionsListFragment.OnReactionsAutoclose,
        ReactionsListFragment.ResourceInfoProvider,
        LockModeFragment.onLockModeListener,
        PlayerControlsFragment.IVolumeProvider,
        PlayerControlsFragment.OnPlayerControlsListener,
        NewCommentScene.OnCommentComposedListener {
    private static final String logTag = VideoPlayerScene.class.getSimpleName();

    /**
     * Inactive scenes sit 3 units further away than the scene distance. The value is read
     * in onCreate, so a change applies to scenes created afterwards.
     */
    public static float inactiveDistance = 3.0F;
    /**
     * Taken from the scene manager once; trackAction sends every user action through it under
     * playerName.
     */
    private final IActionTracker actionTracker;

    /**
     * Id of the current stream-list or stream-url request; the two RemoteVideo event handlers act
     * only on replies that carry it. -1 means no request is pending, so stopPlayback and onDestroy
     * set it to drop replies that arrive late.
     */
    private int streamRequestId = -1;
    /**
     * Id of the latest comments-timeline request; cleared once a reply with a non-zero status
     * arrives.
     */
    private int commentsRequestId = -1;
    /**
     * Id of the comment being sent. It stays set while the failure alert is shown, so a resend
     * with the same payload still matches in the send-result handler.
     */
    private int reactionRequestId = -1;

    private EventBus eventBus;

    private ExoPlayerControl player = null;
    private TextboxControl statusText = null;

    private RemoteVideoItemDescription description = null;
    /**
     * 0 shows the loading text, 1 hides the status text, 2 shows the loading error and 100 shows
     * buffering; see refreshStatus.
     */
    private int playerState = 0;

    private PlayerControlsFragment playerControls;
    private TimelineFragment timeline;
    private ReactionsListFragment reactions;
    private LockModeFragment lockModeFragment;
    private CameraFragment camera;

    private LockModeFragment.LockMode lockMode = LockModeFragment.LockMode.NORMAL_MODE;
    /**
     * When true, the rotation ranges are pinned and the controls and cursor are hidden; a click or
     * a steep downward head pitch releases it.
     */
    private boolean headLocked = false;

    private String title = null;

    private boolean controlsVisible = true;

    /**
     * Payload of a comment whose send failed. The event handler only stores it, and onUpdate
     * clears it and shows the resend alert.
     */
    private Bundle failedComment = null;

    /**
     * Set by the player listener when playback ends; onUpdate rewinds, pauses and shows
     * recommendations, then clears it.
     */
    private boolean playbackEnded = false;
    /**
     * Marks that playerState was changed by a player callback, so onUpdate calls refreshStatus on
     * the next frame.
     */
    private boolean stateChanged = false;

    /**
     * True when the comments timeline is shown instead of the reactions list; updateReactionsPanel
     * applies it.
     */
    private boolean reactionsEnabled = true;

    /**
     * Stereo layout from 0 to 4; putPlaybackState lists the meta tags of each value and
     * applyDisplayMode its player layout.
     */
    private int displayMode = 0;
    /**
     * Streams of the current video, filled from RemoteVideoStatusChangedEvent; selectedIndex
     * points into it, or is -1 when nothing is selected.
     */
    private List<VideoItem> videoItems = new ArrayList<>();
    private int selectedIndex = -1;

    /**
     * Set in onStart; sendStopWatch reports the time between it and the stop as the view time.
     */
    private long viewStartTime = 0;

    /**
     * Last status from AuthenticatedEvent. Commenting and bookmarking go ahead only when it is 1,
     * and otherwise post an auth request.
     */
    private int authStatus = 0;
    private ProfileItem profile = null;

    /**
     * Event name for trackAction, chosen in onCreate from the player type; it stays null for types
     * other than 0, 1 and 2.
     */
    private String playerName = null;

    public VideoPlayerScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        eventBus = EventBus.getDefault();

        actionTracker = sceneManager.getActionTracker();
    }

    /**
     * Because onStart registers as sticky, the last authentication result is also delivered when
     * the scene starts. When the status is 1, it asks whether the current resource is bookmarked.
     */
    public void onEvent(AuthenticatedEvent event) {
        authStatus = event.getStatus();
        profile = event.getProfile();

        if(authStatus == 1) {
            //check if this video is bookmarked by user
            eventBus.post(new BookmarksRequestEvent(100, 0, getResourceId(), null));
        }

    }

    public void onEvent(SocialSendResourceResultEvent event) {
        // Only the reply to the comment this scene sent is handled; -1 never matches because the
        // payload default is also -1 and that case is excluded first.
        if(reactionRequestId != -1 && reactionRequestId == event.getPayload().getInt("requestId", -1)) {
            HLog.debug(logTag, "SocialReactionEvent, status: " + event.getStatus());

            switch (event.getStatus()) {
                // The request id is kept, so a resend from the alert in onUpdate is matched again
                // by this handler.
                case 2:
                    //show alert dialogue
                    failedComment = event.getPayload();

                    break;

                case 3:
                    reactionRequestId = -1;

                    break;

                // The timeline's addComment result decides whether the count changes. For example,
                // a shown count of 4 becomes 5 on both the timeline and the controls.
                case 1:
                    if(timeline != null) {
                        if(timeline.addComment(event.getPayload(), profile)) {
                            if(playerControls != null) {
                                int commentCount = playerControls.getCommentCount();
                                commentCount++;

                                timeline.setCommentMode(commentCount);
                                playerControls.setCommentCount(commentCount);

                            }
                        }
                    }

                    reactionRequestId = -1;

                    break;
            }
        }
    }

    /**
     * Sums the counts of the summary types listed in SocialConstants.reactionNames; other types
     * are skipped. For example, summaries of 3 and 2 for listed names plus 7 for an unlisted type
     * give 5.
     */
    public void onEvent(SocialSummaryReactionsEvent event) {
        String resourceId = null;

        if(event.getPayload() != null)
            resourceId = event.getPayload().getString("resourceid", null);

        //return immediately if wrong resource id
        if(TextUtils.isEmpty(resourceId) || !resourceId.equals(getResourceId()))
            return;

        if(event.getStatus() == 1) {
            int count = 0;

            if(event.getSummaries() != null) {
                for(SummaryReactionItem summaryReactionItem: event.getSummaries()) {
                    String type = summaryReactionItem.getType();

                    for(String reactionName: SocialConstants.reactionNames) {
                        if(reactionName.equals(type)) {
                            count += summaryReactionItem.getCount();

                            break;
                        }
                    }
                }
            }

            HLog.debug(logTag, "setReactionsCount: " + count);

            playerControls.setReactCount(count);
        }
    }

    /**
     * Action 1 opens the comment composer when the user is signed in and asks for sign-in
     * otherwise; action 2 opens the comments list for this resource.
     */
    public void onEvent(RemoteVideoCommentsActionEvent event) {
        switch (event.getAction()) {
            case 1:
                if(authStatus == 1) {
                    //compose comment
                    NewCommentScene dialog = new NewCommentScene(getSceneManager(), resourcesManager, getSoundManager());
                    dialog.setComposedListener(this);
                    showDialogue(dialog, false);

                } else {
                    //send auth request event
                    eventBus.post(new SocialAuthRequestEvent());
                }

                break;

            case 2:
                //show comments list scene
                CommentsListScene dialog = new CommentsListScene(getSceneManager(), resourcesManager, getSoundManager());
                dialog.setSourceId(getResourceId());
                showDialogue(dialog, false);

                break;
        }

        // Runs after any action value, including ones the switch ignores, so the video is paused
        // behind the dialogue.
        if(player != null)
            player.pause();
    }

    /**
     * Pauses when the activity stops being active, but only while this scene is started.
     */
    public void onEvent(ActivityStatusEvent event) {
        if(isStarted() && !event.isActive() && player != null)
            player.pause();
    }

    /**
     * Reply to a stream-url request posted by playSelected. A valid url is stored on its item, but
     * only the item still selected starts playing; a later quality switch can use the other stored
     * urls.
     */
    public void onEvent(RemoteVideoStreamStatusChangedEvent event) {
        HLog.debug(logTag, "onEvent: " + event.getRequestId() + " mRequestId: " + streamRequestId);

        try {
            if(event.getRequestId() == streamRequestId) {
                int action = event.getAction();

                // Action 0 puts the scene back into the loading state without touching the stream
                // list.
                if(action == 0) {
                    playerState = 0;

                } else {
                    String url = event.getVideoUrl();
                    int index = event.getIndex();

                    // An empty url or an index outside the list becomes the error state and
                    // releases the player.
                    if(TextUtils.isEmpty(url) || index < 0 || index >= videoItems.size()){
                        playerState = 2;

                        if(player != null)
                            player.release();

                    } else {
                        VideoItem videoItem = videoItems.get(index);
                        videoItem.setUrl(url);
                        videoItem.setAudioUrl(event.getAudioUrl());

                        if(index == selectedIndex)
                            playSelected();
                    }

                }

                refreshStatus();
            }
        } catch(Exception e) {
            e.printStackTrace();

            HLog.error(logTag, e.toString());
        }
    }

    /**
     * Only a status-1 reply updates the count, and it needs the controls to exist; the timeline
     * gets the same total.
     */
    public void onEvent(SocialCommentsEvent event) {
        if(playerControls == null || 1 != event.getStatus())
            return;

        int commentCount = event.getTotal();
        playerControls.setCommentCount(commentCount);

        if(timeline != null)
            timeline.setCommentMode(commentCount);
    }

    /**
     * Only the reply to the latest requestComments call is used. A status of 0 keeps the id so
     * later replies to that request still match.
     */
    public void onEvent(SocialCommentsTimelineEvent event) {
        int status = event.getStatus();
        Bundle payload = event.getPayload();
        int id = payload != null ? payload.getInt("requestId", -1) : -1;

        //return if wrong request id
        if(id != commentsRequestId)
            return;

        if(status != 0)
            commentsRequestId = -1;

        if(playerControls != null) {
            if(status == 1)
                playerControls.setCommentCount(event.getTotal());
        }
    }

    /**
     * Reply to requestStreams with the stream list. A non-empty list selects a stream by screen
     * width and starts it, and an empty or null list gives the error state.
     */
    public void onEvent(RemoteVideoStatusChangedEvent event) {
        HLog.debug(logTag, "onEvent: " + event.getRequestId() + " mRequestId: " + streamRequestId);

        try {
            if(event.getRequestId() == streamRequestId) {
                int action = event.getAction();

                if(action == 0) {
                    playerState = 0;

                } else {

                    // A null list is replaced by an empty one, so videoItems is never left null
                    // here.
                    videoItems = event.getVideos() != null ? event.getVideos() : new ArrayList<VideoItem>();

                    if(videoItems == null || videoItems.isEmpty()) {
                        playerState = 2;

                        if(player != null)
                            player.release();

                    } else {
                        //select the stream that fits the screen size; a new list has no selection yet
                        selectedIndex = -1;
                        selectVideo(-1);
                    }

                }

                refreshStatus();
            }

        } catch(Exception e) {
            e.printStackTrace();

            HLog.error(logTag, e.toString());
        }

    }

    /**
     * Server configuration decides whether the timeline or the reactions list is shown first.
     */
    public void onEvent(RemoteVideoPlayerConfigurationEvent event) {
        reactionsEnabled = event.isEnabled();

        updateReactionsPanel();
    }

    /**
     * Status 1 sets the bookmark flag and status 2 is only logged. Status 3 asks for sign-in when
     * the failed request was a bookmark add (110) or remove (120).
     */
    public void onEvent(BookmarkStatusReceivedEvent event) {
        if(HLog.isEnabled())
            HLog.debug(logTag, "BookmarkStatusReceivedEvent: " + event.getStatus() + "  " + event.getSuccess());

        switch(event.getStatus()) {
            case 1:
                playerControls.setBookmarked(event.getSuccess());

                break;

            case 2:
                HLog.error("Fail on bookmark status in control fragment");

                break;

            case 3:
                int requestType = event.getRequest().getRequestType();

                if(requestType == 110 || requestType == 120)
                    eventBus.post(new SocialAuthRequestEvent());

                break;
        }
    }


    /**
     * Also sets the title from the description, so a null description throws here.
     */
    public void setDescription(RemoteVideoItemDescription description) {
        this.description = description;

        setTitle(description.getTitle());
    }

    /**
     * The HTML title is converted to plain text. It reaches the controls only if they already
     * exist; otherwise onCreate applies it.
     */
    public void setTitle(String title) {
        this.title = title == null ? null : Utilities.htmlToText(title);

        if(playerControls != null && !TextUtils.isEmpty(title))
            playerControls.setTitle(this.title);
    }

    /**
     * Stores the mode and reapplies it at once, which may also change the lock mode (see
     * applyDisplayMode).
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        applyDisplayMode();
    }

    /**
     * Builds all child controls once. Their positions depend on the sizes of playerControls, so
     * the controls fragment is created and sized first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        setActiveSceneDistance(Constants.sceneDistance);
        setInactiveSceneDistance(Constants.sceneDistance + inactiveDistance);
        setInactiveSceneAlpha(0.8f);

        //create player controls
        playerControls = new PlayerControlsFragment(getSceneManager(), resourcesManager, getSoundManager());
        playerControls.setSortIndex(10);
        addControl(playerControls);
        // Centers the controls horizontally by offsetting them by half their width.
        playerControls.setPosition(-playerControls.getWidth() / 2, 7f, 0);

        // While the lock-mode menu has focus, the player controls beneath it can't take focus;
        // focus returns to them when the menu loses it.
        lockModeFragment = new LockModeFragment(getSceneManager(), resourcesManager, getSoundManager(), this, new OnControlFocus() {
            @Override
            public void onFocusGained(Control c) {
                playerControls.setFocusable(false);
            }

            @Override
            public void onFocusLost(Control c) {
                playerControls.setFocusable(true);
            }
        }, LockModeFragment.MenuMode.REGULAR, lockMode);
        lockModeFragment.setSortIndex(30);
        // Starts transparent and disabled; onViewModeClick shows it and setControlsVisible hides
        // it again.
        lockModeFragment.setAlpha(0f);
        lockModeFragment.setDisableWhenTransparent(true);

        //add options panel control
        lockModeFragment.setPosition(-playerControls.getWidth() / 2, 7f, 0);
        addControl(lockModeFragment);

        // The timeline and reactions panel share the seek bar width and are centered the same way
        // as the controls.
        float width = playerControls.getSeekBarWidth();
        //add timeline control
        timeline = new TimelineFragment(getSceneManager(), resourcesManager, getSoundManager());
        timeline.setMarkerSpacing(0.5f);
        timeline.setIntervalMillis(5000);
        timeline.setSize(width, 1);
        // The y position is the top of the controls minus the timeline's own height.
        timeline.setPosition(-width / 2, playerControls.getTop() - timeline.getHeight(), 0);
        timeline.setSortIndex(20);
        addControl(timeline);

        //add reactions fragment
        reactions = new ReactionsListFragment(getSceneManager(), resourcesManager, getSoundManager());
        reactions.setDisableWhenTransparent(true);
        reactions.setSize(width, 3);
        // Placed like the timeline but 0.5 units back, so both panels occupy the same spot and
        // only one is shown at a time.
        reactions.setPosition(-width / 2, playerControls.getTop() - reactions.getHeight() + 0, -0.5f);
        reactions.setResourceId(getResourceId());
        reactions.setSortIndex(20);
        reactions.setAlpha(0f);
        reactions.setResourceInfoProvider(this);
        reactions.setAutoclose(true);
        reactions.setHintSize(2.6f, 1.2f);
        reactions.setHintTextSize(26);
        reactions.setDisableWhenTransparent(true);
        reactions.setOnReactionsAutoclose(this);

        addControl(reactions);


        // Placeholder duration and position until onUpdate reads real values from the player.
        playerControls.setDuration(1L);
        playerControls.setPosition(0L);

        if(!TextUtils.isEmpty(title))
            playerControls.setTitle(title);

        playerControls.setViewMode(displayMode);

        //add player control on the center
        player = new ExoPlayerControl(getResourcesManager(), resourcesManager.getContext());
        player.setDisableWhenTransparent(true);
        player.setPosition(0, 0, 0);
        player.setSize(0, 11.5f);
        player.setDisplayMode(displayMode);
        // Glow follows the stored screen glowing preference, which defaults to off.
        player.setGlowEnabled(getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false));
        player.setListener(playerListener);
        player.setInfoListener(infoListener);

        addControl(player);

        playerControls.setPlayerListener(this);
        playerControls.setVolumeProvider(this);

        camera = new CameraFragment(getSceneManager(), resourcesManager, getSoundManager());
        camera.setAlpha(0f);
        camera.setSortIndex(40);
        camera.setDisableWhenTransparent(true);
        addControl(camera);

        // The camera gets its own parent provider; fixRotate feeds head angles into it.
        camera.attachParent(new ParentProvider());

        //player status text
        statusText = new TextboxControl();
        statusText.setSize(0, 1);
        statusText.setAutoWidth(true);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(0, 0, 0);
        statusText.setCentered();
        statusText.setBackgroundColor(0x40000000);
        addControl(statusText);

        // The remaining steps call into player, lockModeFragment, timeline and reactions, so they
        // must run after all controls exist.
        updateRotationRanges(false);

        applyDisplayMode();

        updateReactionsPanel();

        // Type -1, from a missing description, or any other type leaves playerName null.
        switch(getPlayerType()) {
            case 0:
                playerName = "Youtube player";

                break;

            case 1:
                playerName = "Youku player";

                break;

            case 2:
                playerName = "Facebook player";

                break;

        }
    }

    /**
     * Reapplies the lock mode, which also sets the skybox and the camera preview, before sticky
     * events are delivered.
     */
    @Override
    public void onStart() {
        super.onStart();

        onModeSelected(lockMode);

        camera.startCamera();

        try{
            eventBus.registerSticky(this);
        } catch(Exception e) {
            e.printStackTrace();

        }

        setAlpha(0f);
        setTargetAlpha(1f);

        viewStartTime = System.currentTimeMillis();

        // A scene that is already playing keeps its streams on restart; otherwise a new request is
        // sent, which needs a description.
        if(playerState != 1 || videoItems.isEmpty())
            requestStreams();

        reactions.start();
    }

    /**
     * Handles the flags set by player callbacks and the failed-comment payload, then copies
     * position and duration into the controls on every tick.
     */
    @Override
    public void onUpdate(final long tick) {
        // At the end of playback, recommendations are shown only if no dialogue is open. The video
        // is rewound and paused, and a head lock is released so the controls come back.
        if(playbackEnded) {
            if(!hasCurrentDialogue())
                showRecommendations();

            if(player != null) {
                player.seekToPercent(0.0);
                player.pause();
            }

            if(headLocked) {
                headLocked = false;
                updateRotationRanges(false);
            }

            playbackEnded = false;
        }

        if(player != null) {
            boolean isPlaying = player.isPlaying();

            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            if(playerControls != null) {
                playerControls.setPlaying(isPlaying);
                // The controls take whole seconds and the player reports milliseconds, so 125400
                // ms shows as 125.
                playerControls.setDuration(duration / 1000);
                playerControls.setPosition(position / 1000);
            }

            if(timeline != null)
                timeline.updateProgress(position, duration);
        }

        if(stateChanged) {

            stateChanged = false;

            refreshStatus();
        }

        if(failedComment != null) {
            // The field is cleared before the alert is built, so one failure shows one alert, and
            // a new failure during the alert is kept for a later tick.
            final Bundle tmpPayload = failedComment;
            failedComment = null;

            AlertDialogueScene alertDialogueScene = new AlertDialogueScene(getSceneManager(), resourcesManager, getSoundManager());
            alertDialogueScene.setTitle(getString(R.string.title_warning));
            alertDialogueScene.setDescription(getString(R.string.error_cant_send_comment));
            alertDialogueScene.setCloseable(true);
            alertDialogueScene.setResultListener(new AlertDialogueScene.OnAlertResultListener() {
                @Override
                public void onPositive() {
                    // Resends the original payload with its original request id, so the
                    // send-result handler matches the reply.
                    eventBus.post(new SocialRequestEvent(12, 0, tmpPayload));
                    trackAction("Resend composed comment");
                }

                @Override
                public void onNegative() {
                    // Giving up forgets the request, so a late reply for it is ignored.
                    reactionRequestId = -1;
                }
            });

            showDialogue(alertDialogueScene, false);

        }

        // The preview texture is refreshed only while the camera is shown, that is in HUD mode.
        if(camera != null && camera.isShown()) {
            camera.updatePreviewTexture();
        }

        super.onUpdate(tick);
    }

    /**
     * Only clicks that neither a child control nor an open dialogue handled reach here. Lock mode
     * returns to normal mode, HUD mode toggles the controls, and otherwise a click toggles the
     * head lock or brings hidden controls back.
     */
    @Override
    public boolean onClick(@Nullable Control sender) {
        if(!super.onClick(sender) && !hasCurrentDialogue()) {
            if(lockMode == LockModeFragment.LockMode.LOCK_MODE) {
                onModeSelected(LockModeFragment.LockMode.NORMAL_MODE);

            } else if(lockMode == LockModeFragment.LockMode.HUD_MODE) {
                setControlsVisible(!controlsVisible);

            } else {
                if(controlsVisible || headLocked) {
                    float[] angles = getEuler();
                    // The head lock toggles only when the pitch is at or above -1.0471976;
                    // fixRotate releases it below that value.
                    if(angles != null && angles[0] >= -1.0471976F) {
                        headLocked = !headLocked;

                        updateRotationRanges(false);

                    }
                } else
                    setControlsVisible(true);

            }
        }
        // Every click is reported as consumed, whether or not anything changed.
        return true;
    }

    /**
     * Action 0 is Back and action 1 hides the controls; onActionClicked switches on these ids.
     */
    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actionItems = new ArrayList<>();

        actionItems.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        actionItems.add(new ActionItem(1, R.drawable.hide_control_normal, R.drawable.hide_control_pressed, "Hide"));

        return actionItems;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);

        switch(actionId) {
            case 0:
                dismiss();

                break;

            case 1:
                setControlsVisible(false);

                break;
        }
    }

    /**
     * The cursor shows only while the controls are visible and the head is not locked.
     */
    @Override
    public boolean isCursorVisible() {
        return !headLocked && controlsVisible;
    }

    /**
     * The stop-watch report is built first, while the player still reports the playing state and
     * position from before the pause. The skybox is cleared because a theater skybox may have been
     * set for this scene.
     */
    @Override
    public void onStop() {
        sendStopWatch();

        stopPlayback();
        reactions.stop();

        getSceneManager().setSkybox((SkyboxItem)null);

        try{
            eventBus.unregister(this);
        } catch(Exception e) {
            e.printStackTrace();

        }

        camera.releaseCamera();

        super.onStop();
    }

    /**
     * Passes the head angles to the camera preview, with the Y and Z signs flipped. Looking down
     * past -1.0471976 undoes a head lock and restores the controls.
     */
    @Override
    protected void fixRotate(float[] angles) {
        super.fixRotate(angles);

        camera.getParentProvider().setPreRotateX((double) angles[0]);
        camera.getParentProvider().setPreRotateY(-(double) angles[1]);
        camera.getParentProvider().setPreRotateZ(-(double) angles[2]);

        //restore cursor and controls visibility if any
        if((!controlsVisible || headLocked) && angles[0] < -1.0471976F) {
            headLocked = false;
            updateRotationRanges(false);
        }
    }

    /**
     * Invalidates all request ids so replies that arrive during teardown match nothing.
     */
    @Override
    public void onDestroy() {
        streamRequestId = -1;
        commentsRequestId = -1;
        reactionRequestId = -1;

        super.onDestroy();
    }

    @Override
    public void onVolumeChanged(float volume) {
        player.setVolume(volume);

        trackAction("Change volume");
    }

    @Override
    public void onZoomChanged(float zoom) {
        // The zoom value goes to the player as its progress.
        player.setProgress(zoom);

        trackAction("Change zoom");
    }

    @Override
    public void onSeek(double percents) {
        player.seekToPercent(percents);
        trackAction("Change progress");
    }

    @Override
    public void onViewModeClick() {
        lockModeFragment.show();
    }

    /**
     * In the error state, the first step that is missing is retried: with no list the streams are
     * requested, with no selection a stream is chosen by width, and otherwise the selected stream
     * is played again. In any other state play and pause toggle.
     */
    @Override
    public void onPlayClick() {
        trackAction("play/pause");

        if(playerState == 2) {

            if(videoItems.isEmpty())
                requestStreams();

            else if(selectedIndex < 0)
                selectVideo(-1);
            else
                playSelected();

            refreshStatus();

        } else
            player.togglePlayback();
    }

    /**
     * The reactions list shows when it is fully transparent and hides otherwise. Showing it also
     * switches reactionsEnabled off so the comments timeline is hidden.
     */
    @Override
    public void onReactClick() {
        boolean showReactions = reactions.getAlpha() == 0;

        HLog.debug(logTag, "onReactionsClicked(), alpha: " + reactions.getAlpha());

        if(showReactions) {
            HLog.debug(logTag, "onReactionsClicked(), try to show");

            reactions.show();

        } else {
            HLog.debug(logTag, "onReactionsClicked(), try to hide");

            reactions.hide();
        }

        if(playerControls != null)
            playerControls.setReacted(showReactions);

        if(reactionsEnabled && showReactions) {
            reactionsEnabled = false;

            updateReactionsPanel();
        }
    }

    @Override
    public void onCommentsClick() {
        // Toggles between the comments timeline and the reactions list.
        reactionsEnabled = !reactionsEnabled;

        updateReactionsPanel();
    }

    @Override
    public void onQualityClick() {

        showStreamsMenu();

        trackAction("Show formats");

    }

    @Override
    public void onStereoModeClick() {
        // Cycles through the five display modes; for example mode 4 goes back to 0.
        setDisplayMode((displayMode + 1) % 5);

        trackAction("Change mode");
    }

    /**
     * Sends a remove (120) when already bookmarked and an add (110) otherwise, then flips the flag
     * at once. The status event later sets the flag from the server reply.
     */
    @Override
    public void onBookmarkClick(boolean toggled) {
        if(authStatus == 1) {
            //send bookmark request

            int requestType = playerControls.isBookmarked() ? 120 : 110;
            RemoteVideoPayloadData payloadData = buildPayloadData();

            eventBus.post(new BookmarksRequestEvent(requestType, 0, getResourceId(), null, payloadData));
            playerControls.setBookmarked(!playerControls.isBookmarked());

        } else {
            //send auth request event
            eventBus.post(new SocialAuthRequestEvent());
        }
    }

    /**
     * Empty text or no resource id sends nothing. The request id comes from the shared sequence,
     * so the send result and a resend can be matched.
     */
    @Override
    public void onCommentComposed(String text, String emoji) {
        if(TextUtils.isEmpty(text) || TextUtils.isEmpty(getResourceId()))
            return;

        reactionRequestId = RemoteResourceHelpers.sequence.incrementAndGet();

        Bundle payload = new Bundle();
        payload.putInt("requestId", reactionRequestId);
        payload.putString("resourceid", getResourceId());
        payload.putString("type", "comments");

        Bundle extras = new Bundle();
        putPlaybackState(extras);
        extras.putString("message", text);
        extras.putString("emoji", emoji);

        payload.putBundle("payloads", extras);

        eventBus.post(new SocialRequestEvent(12, 0, payload));

        trackAction("Comment composed");
    }

    @Override
    public float getVolume() {
        return player == null ? 1f : player.getVolume();

    }

    /**
     * Keys whose id is not handled here, and id 3 in other phases, go to the base class.
     */
    @Override
    public boolean onTouchEvent(@NonNull TouchInfo ti, @Nullable Control c) {
        // Pointer ids 5 and 4 (the controller's volume keys) both show the current volume on the
        // controls' bar. Id 3 in phase 1 pauses playback and consumes the touch.
        switch(ti.getPointerId()) {
            case 5:
                playerControls.setVolumeFraction(getVolume());

                break;

            case 4:
                playerControls.setVolumeFraction(getVolume());

                break;

            case 3:
                if(ti.getPhase() == 1) {
                    try {
                        if(player != null)
                            player.pause();

                    } catch (Exception e) {
                        HLog.error(logTag, e);
                    }

                    return true;
                }

                break;
        }

        return super.onTouchEvent(ti, c);
    }

    /**
     * Adds the playback state and emoji to the reaction payload and moves the shown reaction count
     * by one: up when a reaction is added, down when it is removed.
     */
    @Override
    public void fillPayload(@Nullable Bundle payload, boolean isAdded, @NonNull String emoji) {
        if(payload != null) {
            putPlaybackState(payload);
            payload.putString("emoji", emoji);
        }

        if(playerControls != null)
            playerControls.setReactCount((isAdded ? 1 : -1) + playerControls.getReactCount());

    }

    /**
     * The reactions list closed itself, so the react button returns to its off state.
     */
    @Override
    public void onAutoclose() {
        if(playerControls != null)
            playerControls.setReacted(false);
    }

    /**
     * Sets the skybox, camera preview and head lock for the chosen mode, and only normal mode
     * forces the controls visible. Reapplying the display mode can switch theater mode back to
     * normal for modes 1 and 4.
     */
    @Override
    public void onModeSelected(LockModeFragment.LockMode mode) {

        lockMode = mode;

        updateSkybox();

        if(lockMode == LockModeFragment.LockMode.HUD_MODE)
            camera.showPreview();
        else
            camera.hidePreview();

        switch(mode)
        {
            case NORMAL_MODE:
                headLocked = false;
                setDisplayMode(displayMode);
                setControlsVisible(true);

                break;
            case HUD_MODE:

                headLocked = false;
                setDisplayMode(displayMode);

                break;
            case LOCK_MODE:
                headLocked = true;
                setDisplayMode(displayMode);

                break;
            case THEATER_MODE:
                headLocked = true;
                setDisplayMode(displayMode);

                break;
        }


    }
    /**
     * Update player status text
     */
    protected void refreshStatus() {
        // Shows the text for playerState and updates the quality index on the controls.
        HLog.debug(logTag, "update: " + playerState);

        switch(playerState) {
            case 1:
                statusText.setTargetAlpha(0f);
                break;

            case 2:
                statusText.setText(getString(R.string.error_loading_video));
                statusText.setTargetAlpha(1f);
                break;

            case 100:
                statusText.setText(getString(R.string.buffering));
                statusText.setTargetAlpha(1f);

                break;

            default:
                statusText.setText(getString(R.string.loading));
                statusText.setTargetAlpha(1f);
        }

        if(playerControls != null)
            playerControls.setQualityIndex(getQualityLevel());
    }

    /**
     * The source type comes from the description spec; -1 when no description is set.
     */
    private int getPlayerType() {
        return description == null ? -1 : SocialResources.getSourceType(description.getSpec());
    }

    /**
     * Restarts from the beginning when a recommendations dialogue is closed without picking a
     * video.
     */
    private void restartPlayer() {
        if(player != null) {
            player.seekToPercent(0.0);

            if(!player.isPlaying())
                player.play();
        }
    }

    /**
     * The description spec serves as the resource id for social requests, comments and reactions.
     */
    private String getResourceId() {
        return description == null ? null : description.getSpec();
    }

    /**
     * Asks for the comment timeline of the current resource in 5000 ms intervals, matching the
     * timeline's interval. A new id makes replies to earlier requests fail the check in their
     * handler.
     */
    private void requestComments() {
        Bundle params = new Bundle(3);

        commentsRequestId = RemoteResourceHelpers.sequence.incrementAndGet();

        params.putInt("requestId", commentsRequestId);
        params.putInt("interval", 5000);
        params.putString("resourceid", getResourceId());
        params.putString("filter", "type:comment");

        eventBus.post(new SocialRequestEvent(10, 0, params));
    }

    /**
     * A fresh id makes replies to older stream requests fail the id check. The status is shown as
     * loading until the reply arrives.
     */
    private void requestStreams() {
        streamRequestId = RemoteResourceHelpers.sequence.incrementAndGet();
        playerState = 0;
        refreshStatus();

        Bundle params = new Bundle(3);

        params.putInt("requestId", streamRequestId);
        // Needs a description; the stream source is identified by its value and extras.
        params.putString("uid", description.getValue());

        Bundle extras = description.getExtras();
        params.putBundle("payloads", extras);

        int sourceType = getPlayerType();
        eventBus.post(new ApiRequestEvent(3, params, sourceType));
    }

    /**
     * Index -1 picks a stream by screen width. Modes 1 and 4 use the longer screen side and the
     * others half of it, capped at 1920. For example, a 2560x1440 screen gives 1280 in mode 0 and
     * 1920 in mode 1. An index equal to the current selection plays nothing.
     */
    private void selectVideo(int index) {
        if(!videoItems.isEmpty()) {
            if(index < 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();

                index = findIndexForWidth(Math.min(1920, displayMode == 1 || displayMode == 4 ? Math.max(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels) / 2));
            }

            if(index != selectedIndex) {
                selectedIndex = index;

                playSelected();
            }
        }
    }

    /**
     * Shareable items play directly, and the comments for the resource are requested again.
     * Otherwise the url is fetched, and the stream status handler later calls back here.
     */
    private void playSelected() {
        if(videoItems == null || selectedIndex < 0 || selectedIndex >= videoItems.size()) {
            playerState = 2;

        } else {
            playerState = 0;
            VideoItem videoItem = videoItems.get(selectedIndex);

            if(videoItem.isShareable()) {

                // Player type 1 uses player source type 2; every other type uses 3.
                switch(getPlayerType()) {
                    case 1:
                        player.setSourceType(2);

                        break;

                    default:
                        player.setSourceType(3);
                        break;
                }

                player.playUrl(videoItem.getUrl(), videoItem.getAudioUrl());

                requestComments();

            } else {
                // the stream url is not known yet, ask for it
                Bundle params = new Bundle(3);

                // Uses the current stream id so the reply passes the check in the stream status
                // handler; the index tells it which item gets the url.
                params.putInt("requestId", streamRequestId);
                params.putParcelable("item", videoItems.get(selectedIndex));
                params.putInt("index", selectedIndex);
                eventBus.post(new ApiRequestEvent(4, params));
            }
        }
    }

    /**
     * Counts leading items wider than maxWidth and stops at the first that fits. For widths 3840,
     * 1920, 1280, 640 and maxWidth 1280 this gives index 2. If all are wider it picks the last
     * item, and a list of one item always gives 0.
     */
    private int findIndexForWidth(int maxWidth) {
        int index = 0;

        if(videoItems.size() > 1) {

            for(VideoItem videoItem : videoItems) {
                if(videoItem.getWidth() > maxWidth)
                    index++;
                else
                    break;
            }

        }

        if(index >= videoItems.size())
            index = videoItems.size() - 1;

        return index;
    }

    /**
     * Describes the current video and playback for social payloads. It needs description and
     * player to be set. Stream details are added only for a valid selection, and modes outside 0
     * to 4 add no meta tags.
     */
    private void putPlaybackState(@NonNull Bundle payload) {
        payload.putString("resourceid", getResourceId());
        payload.putString("title", description.getTitle());
        payload.putString("icon", description.getThumbnailUrl());
        payload.putLong("position", player.getCurrentPosition());
        payload.putLong("duration", player.getDuration());
        payload.putFloat("volume", player.getVolume());
        payload.putBoolean("isplaying", player.isPlaying());

        if(videoItems != null && selectedIndex >= 0 && selectedIndex < videoItems.size()) {
            VideoItem videoItem = videoItems.get(selectedIndex);
            payload.putString("quality", videoItem.getQuality());
            payload.putInt("width", videoItem.getWidth());
            payload.putInt("height", videoItem.getHeight());
        }

        switch(displayMode) {
            case 0:
                payload.putStringArray("metaTags", new String[] {"2d", "flat"});

                break;

            case 1:
                payload.putStringArray("metaTags", new String[] {"360", "flat"});

                break;

            case 2:
                payload.putStringArray("metaTags", new String[] {"3d", "horizontal3d"});

                break;

            case 3:
                payload.putStringArray("metaTags", new String[] {"3d", "vertical3d"});

                break;

            case 4:
                payload.putStringArray("metaTags", new String[] {"360", "vertical3d"});

                break;
        }

    }

    /**
     * Choose and set theater skybox as scene skybox for video player scene
     */
    private void updateSkybox() {
        // In theater mode the skybox named Theater is used, and the last match in the list wins.
        // With no match, or in any other mode, the skybox is cleared.
        if(lockMode == LockModeFragment.LockMode.THEATER_MODE) {
            SkyboxItem theaterSkyBox = null;
            for(SkyboxItem sbItem: resourcesManager.getSkyboxes()) {
                if(sbItem != null && sbItem.getName() != null && sbItem.getName().equals("Theater")) {
                    theaterSkyBox = sbItem;

                }
            }
            if(theaterSkyBox != null) {
                getSceneManager().setSkybox(theaterSkyBox);
                return;
            }
        }
        getSceneManager().setSkybox((SkyboxItem) null);
    }

    /**
     * Reports how long the video was watched, in milliseconds since onStart, with the playback
     * state. Nothing is sent without a start time, a resource id or a known positive duration.
     */
    private void sendStopWatch() {
        String resourceId = getResourceId();
        long duration = player == null ? 0 : player.getDuration();

        // return immediately if no resource or info
        if(viewStartTime <= 0 || TextUtils.isEmpty(resourceId) || duration <= 0)
            return;

        long timeViewed = System.currentTimeMillis() - viewStartTime;

        Bundle params = new Bundle(3);

        params.putString("resourceid", getResourceId());
        params.putString("type", "stop-watch");
        params.putBoolean("allowUnauthorized", true);

        Bundle extras = new Bundle();
        putPlaybackState(extras);

        extras.putLong("viewtime", timeViewed);

        params.putBundle("payloads", extras);

        HLog.debug(logTag, "sendStopWatch: " + params);

        eventBus.post(new SocialRequestEvent(12, 0, params));
    }

    /**
     * Same meta tags as putPlaybackState; they stay null for a mode outside 0 to 4, and stream
     * details are included only for a valid selection.
     */
    private RemoteVideoPayloadData buildPayloadData() {
        String[] metaTags = null;

        switch(displayMode) {
            case 0:
                metaTags = new String[] {"2d", "flat"};

                break;

            case 1:
                metaTags = new String[] {"360", "flat"};

                break;

            case 2:
                metaTags = new String[] {"3d", "horizontal3d"};

                break;

            case 3:
                metaTags = new String[] {"3d", "vertical3d"};

                break;

            case 4:
                metaTags = new String[] {"360", "vertical3d"};

                break;
        }

        RemoteVideoPayloadData payloadData;

        if(videoItems != null && selectedIndex >= 0 && selectedIndex < videoItems.size()) {
            VideoItem videoItem = videoItems.get(selectedIndex);

            payloadData = new RemoteVideoPayloadData(getResourceId(), description.getTitle(), description.getThumbnailUrl(),
                    player.getCurrentPosition(), player.getDuration(), player.getVolume(), player.isPlaying(),
                    videoItem.getQuality(), videoItem.getWidth(), videoItem.getHeight(), metaTags);

        } else {

            payloadData = new RemoteVideoPayloadData(getResourceId(), description.getTitle(), description.getThumbnailUrl(),
                    player.getCurrentPosition(), player.getDuration(), player.getVolume(), player.isPlaying(), metaTags);

        }

        return payloadData;
    }

    /**
     * Shows the timeline when reactionsEnabled is true and hides it otherwise. An open reactions
     * list is hidden in that case, so the two panels are never both shown.
     */
    private void updateReactionsPanel() {
        if(timeline != null)
            timeline.setTargetAlpha(reactionsEnabled ? 1.0F : 0.0F);

        if(reactionsEnabled && reactions.getAlpha() != 0) {
            reactions.hide();
            if(playerControls != null) playerControls.setReacted(false);
        }

        if(playerControls != null)
            playerControls.setCommentsOpen(reactionsEnabled);

    }

    /**
     * Does nothing with no streams. The skybox is cleared while the menu is open, and picking a
     * stream restores it and resets the rotation axes.
     */
    private void showStreamsMenu() {
        if(videoItems == null || videoItems.isEmpty())
            return;

        StreamsMenuScene streamsMenu = new StreamsMenuScene(getSceneManager(), resourcesManager, getSoundManager());
        streamsMenu.setSize(18, 18);
        streamsMenu.setStreams(videoItems, selectedIndex);
        streamsMenu.setListener(new StreamsMenuScene.OnStreamMenuListener() {
            @Override
            public void onStreamSelected(int index) {
                // Selecting the stream already playing does not restart it.
                if(selectedIndex != index) {
                    selectVideo(index);

                    refreshStatus();
                }

                updateSkybox();
                updateRotationRanges(true);
            }
        });

        getSceneManager().setSkybox((SkyboxItem)null);
        showDialogue(streamsMenu, false);

    }

    /**
     * Only load completion is used: the first completed chunk load marks the player ready, even if
     * the state listener has not reported it yet.
     */
    private ExoPlayerWrapper.InfoListener infoListener = new ExoPlayerWrapper.InfoListener() {
        @Override
        public void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {}

        @Override
        public void onAudioFormatEnabled(Format format, int trigger, long trackTimeMs) {}

        @Override
        public void onDroppedFrames(int bufferSize, long bufferDurationMs) {}

        @Override
        public void onBandwidthSample(int bufferSize, long bufferDurationMs, long elapsedSinceLastFeedMs) {}

        @Override
        public void onLoadStarted(int cause, long inputTimeMs, int responseTimeMs, int bytes, Format trigger, long mediaTimeMs, long trackTimeMs) {}

        @Override
        public void onLoadCompleted(int cause, long inputTimeMs, int responseTimeMs, int bytes, Format trigger, long mediaTimeMs, long trackTimeMs, long loadDurationMs, long totalBytes) {
            if(playerState != 1) {
                playerState = 1;
                stateChanged = true;
            }
        }

        @Override
        public void onDecoderInitialized(String message, long mediaTimeMs, long trackTimeMs) {}

        @Override
        public void onAvailableRangeChanged(int cause, TimeRange timeRange) {}
    };
    /**
     * Maps ExoPlayer states onto playerState and only sets flags, which onUpdate acts on. The
     * ended state keeps the current playerState and raises playbackEnded.
     */
    private ExoPlayerWrapper.Listener playerListener = new ExoPlayerWrapper.Listener() {
        @Override
        public void onStateChanged(boolean isReady, int state) {
            HLog.debug(logTag, "onStateChanged: " + state);

            int newState = playerState;

            switch(state) {
                case ExoPlayer.STATE_PREPARING:
                    newState = 0;

                    break;

                case ExoPlayer.STATE_READY:
                    newState = 1;

                    break;

                case ExoPlayer.STATE_BUFFERING:
                    newState = 100;

                    break;

                case ExoPlayer.STATE_ENDED:
                    playbackEnded = true;

                    break;
            }

            if(playerState != newState) {
                playerState = newState;
                stateChanged = true;
            }
        }

        @Override
        public void onError(Exception e) {
            HLog.debug(logTag, "onError: " + e.toString());

            // Any player error shows the loading-error text and lets the play button retry.
            playerState = 2;
            stateChanged = true;
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}


    };

    /**
     * Modes 1 and 4 can't use theater mode, so the scene falls back to normal mode; onModeSelected
     * then calls back here with the new lock mode. Otherwise each mode sets a player layout and
     * stereo display, and offers the 360 menu items for modes 1 and 4.
     */
    private void applyDisplayMode() {
        if(lockMode == LockModeFragment.LockMode.THEATER_MODE && (displayMode == 4
                || displayMode == 1))
        {
            onModeSelected(LockModeFragment.LockMode.NORMAL_MODE);

        }
        else
        {
            if(player != null) {

                switch (displayMode) {
                    case 0:
                        player.setLayoutMode(0);
                        player.setDisplayMode(0);
                        lockModeFragment.updateItems(LockModeFragment.MenuMode.REGULAR ,lockMode);

                        break;

                    case 1:
                        player.setLayoutMode(2);
                        player.setDisplayMode(0);
                        lockModeFragment.updateItems(LockModeFragment.MenuMode.VIDEO_360 ,lockMode);

                        break;

                    case 2:
                        player.setLayoutMode(1);
                        player.setDisplayMode(2);
                        lockModeFragment.updateItems(LockModeFragment.MenuMode.REGULAR ,lockMode);

                        break;

                    case 3:
                        player.setLayoutMode(1);
                        player.setDisplayMode(1);
                        lockModeFragment.updateItems(LockModeFragment.MenuMode.REGULAR ,lockMode);

                        break;

                    case 4:
                        player.setLayoutMode(2);
                        player.setDisplayMode(1);
                        lockModeFragment.updateItems(LockModeFragment.MenuMode.VIDEO_360 ,lockMode);

                        break;
                }

                // Called without resetting the Y axis, so the current heading is kept across a
                // mode change.
                updateRotationRanges(true);
            }

            if(playerControls != null)
                playerControls.setViewMode(displayMode);
        }
    }

    /**
     * Clearing the stream id drops replies to pending stream requests before playback pauses.
     */
    private void stopPlayback() {
        streamRequestId = -1;

        if(player != null)
            player.pause();
    }

    /**
     * Opens the recommendations for the current resource. Picking one loads that video in this
     * scene, and closing the dialogue replays the current one from the start.
     */
    private void showRecommendations() {
        Bundle payloads = new Bundle();
        putPlaybackState(payloads);

        final RecommendationsScene recommendationsScene = new RecommendationsScene(getSceneManager(), resourcesManager, getSoundManager());
        recommendationsScene.setEventBus(eventBus);
        recommendationsScene.setQuery(getResourceId());
        recommendationsScene.setVideo(description);
        recommendationsScene.setItemsPerPage(18);
        recommendationsScene.setVideoClickListener(new OnRemoteVideoClickListener() {
            @Override
            public void onVideoClick(RemoteVideoItemDescription item) {
                recommendationsScene.dismiss();

                loadDescription(item);
            }
        });
        recommendationsScene.setClickListener(new OnControlClick() {
            @Override
            public void click(Control c) {
                recommendationsScene.dismiss();

                restartPlayer();
            }
        });
        showDialogue(recommendationsScene, false);
    }

    /**
     * Switches this scene to another video. The old player is stopped and released and the stream
     * list cleared before the new description is set. The stereo mode comes from the item's meta
     * tags, and if none is found the display mode is kept.
     */
    private void loadDescription(RemoteVideoItemDescription item) {
        if(item == null)
            return;

        stopPlayback();

        if(player != null)
            player.release();

        videoItems.clear();
        selectedIndex = -1;

        int stereoMode = -1;
        Bundle extras = item.getExtras();
        if(extras != null) {
            String[] tags = extras.getStringArray("metaTags");
            if(tags != null)
                stereoMode = RemoteVideoConstants.detectStereoMode(tags);
        }

        setDescription(item);

        if(stereoMode >= 0)
            setDisplayMode(stereoMode);

        if(timeline != null)
            timeline.reset();

        String resourceId = getResourceId();

        playerControls.reset();

        reactions.reset();
        reactions.setResourceId(resourceId);
        reactions.requestSummary();

        playerControls.setBookmarked(false);

        // Asks for the bookmark state of the new resource; the flag is reset first so the old
        // video's state is not shown meanwhile.
        eventBus.post(new BookmarksRequestEvent(100, 0, resourceId, null));

        requestStreams();
    }

    /**
     * Sets how far the head may rotate for the current display and lock mode. Modes 1 and 4 free
     * the view and keep the current Y heading unless resetY is set, and HUD mode narrows or, with
     * a head lock, pins it. Theater mode frees all axes and turns the skybox with them, and flat
     * modes pin everything while head-locked.
     */
    private void updateRotationRanges(boolean resetY) {
        float ZERO_ANGLE = 0f;

        if(displayMode == 1 || displayMode == 4) {
            setRanges(PI2, 1.5707964F, PI2);

            setAxisX(ZERO_ANGLE);
            setAxisZ(ZERO_ANGLE);

            float[] angles=getEuler();
            if(!resetY && angles!=null)
                setAxisY(angles[1]);

            if(lockMode == LockModeFragment.LockMode.HUD_MODE)
            {
                if(!headLocked) {
                    setRanges(1.5707964F, 1.0471976F, PI2);

                }
                else
                {
                    setRanges(ZERO_ANGLE, ZERO_ANGLE, ZERO_ANGLE);
                }
            }
        } else {

            if(lockMode == LockModeFragment.LockMode.THEATER_MODE) {
                setRanges(PI2, PI2, PI2);
                SkyboxControl skyboxControl = getSceneManager().getSkybox();
                if(skyboxControl != null) {
                    skyboxControl.setPostRotateX((double) getAxisX());
                    skyboxControl.setPostRotateY(-(double) getAxisY());
                    skyboxControl.setPostRotateZ(-(double) getAxisZ());
                }
            }
            else
            {
                if(headLocked) {
                    setRanges(ZERO_ANGLE, ZERO_ANGLE, ZERO_ANGLE);

                    setAxisX(ZERO_ANGLE);
                    setAxisZ(ZERO_ANGLE);
                } else {
                    setRanges(PI2, 1.5707964F, PI2);

                    setAxisX(ZERO_ANGLE);
                    setAxisZ(ZERO_ANGLE);
                }
            }

        }

        // Each call ends by syncing the controls with the head lock, so locking hides them and
        // unlocking shows them.
        setControlsVisible(!headLocked);
    }

    /**
     * Also enables or disables the action bar. The lock-mode menu is hidden when the controls
     * hide, but showing the controls does not reopen it.
     */
    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;

        setActionsEnabled(controlsVisible);

        if(playerControls != null)
            playerControls.setVisible(controlsVisible);

        if(reactions != null)
            reactions.setVisible(controlsVisible);

        if(timeline != null)
            timeline.setVisible(controlsVisible);

        if(null != lockModeFragment && !visible)
            lockModeFragment.setAlpha(0);
    }

    /**
     * Sends a single Action property under the current playerName.
     */
    private void trackAction(String action) {
        Bundle actionProperties = new Bundle();
        actionProperties.putString("Action", action);

        actionTracker.trackEvent(playerName, actionProperties);
    }

    /**
     * Maps the selected stream's height to a level from 0 to 4, with 1 when there are no streams.
     * For example, 1080 gives 1, 720 gives 2 and 360 gives 4.
     */
    private int getQualityLevel() {
        if(videoItems == null || videoItems.isEmpty())
            return 1;

        int height = videoItems.get(selectedIndex).getHeight();

        return height >= 1600
                ? 0
                : height >= 800 ? 1 : height >= 600 ? 2 : height >= 400 ? 3 : 4;
    }
}
