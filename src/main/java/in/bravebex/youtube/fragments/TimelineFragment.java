/*
 * Draws a row of small comment icons along the bottom of the frame, one slot per time interval of
 * a playing media item. Above them, a single-comment view shows the newest comment of the interval
 * now playing. Interval data arrives as a sticky SocialCommentsTimelineEvent on the default
 * EventBus and is indexed by interval number in a SparseArray, while updateProgress moves the
 * current interval and the highlight as playback advances. Events, addComment and reset only set
 * the pendingRebuild or dirty flags, and the next onUpdate does the layout and view refresh.
 * setMarkerSpacing needs a positive value before layout, or no markers are created.
 */
package in.bravebex.youtube.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a row of markers representing time intervals and highlights the marker corresponding
 * to the current position of a media item as it plays in time. The first comment of the
 * current interval is shown above the markers.
 */
public class TimelineFragment extends FrameLayout {
    private static final String TAG = TimelineFragment.class.getSimpleName();
    private EventBus eventBus;
    /**
     * Starts at 1 so a one-interval layout exists before updateProgress reports a real length;
     * reset sets it to 0, which yields no markers until a positive duration arrives.
     */
    private long duration = 1L;
    private long position = 0L;
    /**
     * Index of the interval that contains the current position; it is the key into
     * intervalsByIndex for the comment view, the highlight check and addComment.
     */
    private int markerIndex = 0;
    /**
     * Marker slot last highlighted; -1 until updateHighlight first computes one.
     */
    private int highlightedIndex = -1;
    private int markerCount = 0;
    private float markerSpacing = 0f;
    private Sprite inactiveIcon = null;
    private Sprite activeIcon = null;
    private SpriteControl[] markers = null;
    private ArrayList<TimelineIntervalItem> intervals = null;
    /**
     * Same items as intervals, keyed by their own index so lookups by interval number need no
     * scan; addComment inserts new intervals only here.
     */
    private SparseArray<TimelineIntervalItem> intervalsByIndex = null;
    /**
     * Passed through to the comment view; onEvent sets it from the event total.
     */
    private int commentMode = 0;
    /**
     * Both flags defer work to onUpdate: pendingRebuild is set after new interval data or reset,
     * and dirty after a local comment or reset.
     */
    private boolean dirty = false;
    private boolean pendingRebuild = false;
    /**
     * Length of one interval in milliseconds; setIntervalMillis keeps it at 10 or more so the
     * divisions by it never hit zero.
     */
    private long intervalMillis = 5000L;
    private SingleCommentFragment commentView = null;

    /**
     * @param sceneManager the SceneManager
     * @param rm           the ResourceManager
     * @param sm           the SoundManager
     */
    public TimelineFragment(SceneManager sceneManager, ResourcesManager rm, SoundManager sm) {
        super(sceneManager, rm, sm);
        eventBus = EventBus.getDefault();
    }

    @Override
    public void init() {
        super.init();
        try {
            if (!eventBus.isRegistered(this)) {
                // registerSticky hands over the most recent sticky SocialCommentsTimelineEvent
                // during registration, so intervals may already be set when the layout below runs.
                eventBus.registerSticky(this);
            }
        } catch (Exception e) {
            HLog.error(TAG, e);
        }

        ResourcesManager resourcesManager = getResourcesManager();
        this.inactiveIcon = resourcesManager.findSprite("tiny_comment_icon");
        this.activeIcon = resourcesManager.findSprite("tiny_comment_icon_active");
        invalidateSize();
        layoutMarkers();

        commentView = new SingleCommentFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        commentView.setSize(getWidth(), 2.4f);
        commentView.setPosition(0f, -2.4f, -0.4f);
        commentView.setDisableWhenTransparent(true);
        addControl(commentView);
        updateCommentView();
        layoutMarkers();
    }

    /**
     * Maps v linearly from [min_i, max_i) to [min_o, max_o) with truncating integer arithmetic; an
     * empty output range or a non-increasing input range returns min_o. With 10 intervals onto 4
     * markers, v = 3 gives 4 * 3 / 10 = 1.
     */
    private static int interpolate(int v, int min_i, int max_i, int min_o, int max_o) {
        return (max_o == min_o || min_i >= max_i) ? min_o : min_o + (max_o - min_o) * (v - min_i) / (max_i - min_i);
    }

    /**
     * Lays out a horizontal row of markers along the bottom edge, one for each time interval that
     * has comments. When there are more intervals than markers fit, intervals are mapped onto the
     * available markers.
     */
    private void layoutMarkers() {
        float width = getWidth();
        float height = getHeight();

        // Zero spacing leaves room for no marker; otherwise the count is how many spacing-wide
        // slots fit, e.g. width 20 and spacing 0.5 give 40.
        int maxMarkers = markerSpacing > 0 ? Math.max(0, (int) (width / markerSpacing)) : 0;
        // The quotient is taken in floating point so Math.ceil counts a final partial interval.
        // 12000 ms at 5000 ms per interval gives 3.
        int durationMarkers = (int) Math.ceil((double) duration / intervalMillis);
        // The marker count never exceeds either the slots that fit or the intervals in the media.
        markerCount = Math.min(maxMarkers, durationMarkers);

        HLog.debug(TAG, String.format(Locale.ENGLISH, "timeline_markers: %d count_markers: %d duration: %d",
                maxMarkers, durationMarkers, duration));

        // The array is reallocated only when the count changes; otherwise existing icons are kept
        // and reused below. A count of 0 leaves markers null.
        if (markers == null || markers.length != markerCount) {
            removeMarkers();
            if (markerCount > 0) {
                markers = new SpriteControl[markerCount];
            }
        }

        // Without interval data the slots stay empty and nothing is drawn.
        if (markerCount > 0 && markers != null && intervals != null && intervalsByIndex != null) {
            float size = markerSpacing;
            float leftEndSize = markerSpacing / 2f;

            int lastAt = -1;
            for (int leftIndex = 0; leftIndex < durationMarkers; leftIndex++) {
                // When intervals outnumber slots, consecutive intervals share a slot: with 10
                // intervals and 4 markers, intervals 3 and 4 both map to slot 1.
                int rightIndex = durationMarkers > maxMarkers ? interpolate(leftIndex, 0, durationMarkers, 0, markerCount) : leftIndex;

                // Only the first interval with comments that reaches a slot claims it. lastAt
                // advances only when a marker is placed, so a commentless interval clears the slot
                // and lets the next interval mapped there try again.
                if (rightIndex > lastAt) {
                    int iconIndex = rightIndex;
                    SpriteControl icon = markers[rightIndex];

                    if (intervalsByIndex.get(leftIndex) == null) {
                        if (icon != null) {
                            removeControl(icon);
                            markers[rightIndex] = null;
                        }

                        continue;
                    }

                    boolean isNewMarker = icon == null;
                    if (isNewMarker) {
                        icon = new SpriteControl();
                    }

                    icon.setSize(size, size);
                    icon.setPivot(0.5f, 0.5f);
                    // x is the slot start from Utilities.interpolateLong plus half a slot width,
                    // width / (2 * markerCount), which centres the icon; y sits half a marker
                    // above the bottom edge.
                    icon.setPosition(width / (2 * markerCount) + (float) Utilities.interpolateLong(iconIndex, 0L, markerCount, 0.0, width), height - leftEndSize, 0f);
                    markers[rightIndex] = icon;

                    if (isNewMarker) {
                        addControl(icon);
                    }

                    lastAt = rightIndex;
                }
            }

            // Forced so that newly created icons receive a sprite at once.
            updateHighlight(true);
        }
    }

    @Override
    public void onUpdate(long ms) {
        super.onUpdate(ms);

        // Deferred rebuild after new data or reset, run from the update loop instead of from the
        // event handler or caller.
        if (pendingRebuild) {
            layoutMarkers();
            updateCommentView();
            pendingRebuild = false;
        }

        if (dirty) {
            dirty = false;
            // Highlight runs before layout here; layoutMarkers forces it again when it places
            // markers.
            updateHighlight(true);
            layoutMarkers();
            updateCommentView();
        }
    }

    private void removeMarkers() {
        HLog.debug(TAG, "dismissMarkers(): " + this.markers);

        if (this.markers != null) {
            for (SpriteControl marker : this.markers) {
                if (marker != null) {
                    removeControl(marker);
                }
            }
        }

        // Always cleared, so layoutMarkers allocates a fresh array when it next needs one.
        this.markers = null;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            // no-op
        }
    }

    private void updateHighlight(boolean forceRefresh) {
        // No markers, no known duration or a negative position leaves every icon as it is.
        if (this.markers == null || this.duration <= 0 || this.position < 0 || this.markerCount < 1) {
        } else {
            // The slot is proportional to playback position: position 6000 of 12000 with 4 markers
            // gives slot 2.
            int newIndex = (int) (this.position * this.markerCount / this.duration);

            // Icons are restyled only when the slot changes or the caller forces it.
            if (newIndex == this.highlightedIndex && !forceRefresh) {
            } else {
                this.highlightedIndex = newIndex;

                // The active icon requires comments in the current interval, looked up by
                // markerIndex and not by slot. When several intervals share a slot, that slot
                // lights only while playback is in one that has comments.
                boolean hasCommentHere = this.intervalsByIndex != null && this.markerIndex >= 0 && this.intervalsByIndex.get(this.markerIndex) != null;

                int markerCount = this.markers.length;

                for (int i = 0; i < markerCount; ++i) {

                    SpriteControl marker = this.markers[i];
                    if (marker != null) {
                        Sprite sprite = this.inactiveIcon;

                        if (hasCommentHere && i == this.highlightedIndex) {
                            sprite = this.activeIcon;
                        }

                        marker.setSprite(sprite);
                        marker.invalidateSize();
                        // Each refresh sets every icon fully opaque.
                        marker.setTargetAlpha(1f);
                    }
                }
            }
        }
    }

    /**
     * @param position the new position of the media item as it plays
     * @param duration the duration of the media item
     */
    public void updateProgress(long position, long duration) {
        // Only a positive, changed duration triggers a relayout, so a 0 from the player keeps the
        // previous layout.
        if (this.duration != duration && duration > 0) {
            this.duration = duration;
            layoutMarkers();
        }

        int newPos = (int) position;

        if (this.position == newPos) {
        } else {
            this.position = newPos;

            boolean mustUpdate = false;

            // Both operands are long, so the quotient is truncated before Math.ceil sees it: 12000
            // at 5000 ms per interval gives index 2.
            int newIndex = (int) Math.ceil(this.position / intervalMillis);

            // Entering a new interval swaps the shown comment and forces a highlight refresh;
            // otherwise updateHighlight restyles only if the slot moved.
            if (newIndex != this.markerIndex) {
                this.markerIndex = newIndex;
                updateCommentView();
                mustUpdate = true;
            }

            this.updateHighlight(mustUpdate);
        }
    }

    /**
     * Shows the first item of the current interval, which addComment keeps as the newest, or null
     * with count 0 when the interval is missing or empty.
     */
    private void updateCommentView() {
        if (this.commentView == null) {
        } else {
            TimelineIntervalItem item = null;

            if (this.intervalsByIndex != null && this.markerIndex >= 0) {
                item = this.intervalsByIndex.get(this.markerIndex);
            }

            int commentCount = item == null ? 0 : item.getCount();
            ResourceItem comment = commentCount > 0 ? item.getItems().get(0) : null;

            this.commentView.setComment(comment, commentCount, this.commentMode);
        }
    }

    /**
     * @param spacing the size of a marker and the spacing between markers
     */
    public void setMarkerSpacing(float spacing) {
        // Only stored; it takes effect at the next layoutMarkers call, from init, a duration
        // change or onUpdate.
        markerSpacing = spacing;
    }

    /**
     * @param mode the new comment mode
     */
    public void setCommentMode(int mode) {
        this.commentMode = mode;
        if (this.commentView != null) {
            this.commentView.setCommentCount(this.commentMode);
        }
    }

    /**
     * @param event the social timeline comments event
     */
    public void onEvent(SocialCommentsTimelineEvent event) {
        int status = event.getStatus();

        // Only status 1 is applied; any other status leaves the existing intervals untouched.
        if (status == 1) {
            this.intervals = event.getIntervals();
            // A fresh map replaces the old one, so intervals absent from the new list lose their
            // markers on the rebuild; duplicate indexes keep the last item.
            this.intervalsByIndex = new SparseArray<>();

            if (intervals != null) {
                for (TimelineIntervalItem item : intervals) {
                    this.intervalsByIndex.put(item.getIndex(), item);
                }
            }

            this.setCommentMode(event.getTotal());
            this.pendingRebuild = true;
        }
    }

    public void setIntervalMillis(int interval) {
        // No relayout happens here; the new length applies to the next layout and position update.
        this.intervalMillis = Math.max(10, interval);
    }

    /**
     * @param comment the bundle containing comment
     */
    public boolean addComment(Bundle comment, ProfileItem profile) {
        // Returns false and changes nothing unless the bundle has a payloads key, a profile is
        // given, the position is non-negative, interval data has arrived and the message text is
        // non-empty.
        if (comment == null || !comment.containsKey("payloads")) {
        } else if (profile == null || this.position < 0 || this.intervalsByIndex == null) {
        } else {
            final Bundle payload = comment.getBundle("payloads");
            if (payload == null) {
            } else if (TextUtils.isEmpty(payload.getString("message", ""))) {
            } else {
                int index = this.markerIndex;

                // The comment goes into the interval playing now: a missing interval is created
                // with count 1, and an existing one has its count raised by 1.
                TimelineIntervalItem interval = this.intervalsByIndex.get(index);
                if (interval == null) {
                    interval = new TimelineIntervalItem();
                    interval.setIndex(this.markerIndex);
                    interval.setCount(1);
                    interval.setItems(new ArrayList<ResourceItem>());
                    this.intervalsByIndex.put(index, interval);
                } else {
                    interval.setCount(interval.getCount() + 1);
                }

                List<ResourceItem> items = interval.getItems();

                final ResourceItem item = new ResourceItem();
                item.setCreated(System.currentTimeMillis());
                item.setCreator(profile.getUsername());
                item.setCreatorUid(profile.getUid());
                item.setType("comment");

                final Bundle itemPayload = new Bundle();
                itemPayload.putBundle("payload", payload);
                item.setPayload(itemPayload);

                // The new comment is put first so that updateCommentView, which shows item 0,
                // displays it.
                if (items.isEmpty()) {
                    items.add(item);
                } else {
                    items.add(0, item);
                }

                // Markers, highlight and comment view refresh on the next onUpdate.
                this.dirty = true;

                return true;
            }
        }

        return false;
    }

    public void reset() {

        if (this.commentView != null) {
            this.commentView.setComment(null, 0, 0);
        }

        setCommentMode(0);
        // Zero duration makes the next layout produce no markers and stops updateHighlight until
        // updateProgress supplies a positive duration.
        this.duration = 0L;
        this.removeMarkers();
        this.intervals = null;
        this.intervalsByIndex = null;
        this.pendingRebuild = true;
        this.dirty = true;
    }
}
