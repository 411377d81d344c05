/*
 * Builds a screen with a header that shows a preview image, the title of the watched video and a
 * replay button, a left column with a comments list and a write-comment button, and a right column
 * with the recommendation menu. init reads video, videoId, the listeners and the request limit
 * once while building the child fragments, so their setters must be called before init. onShow
 * registers on the bus, starts a background thumbnail download and activates both children; onHide
 * undoes these steps in reverse order. Recommendation responses received here are passed on to the
 * menu fragment.
 */
package in.bravebex.youtube.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.video.R;
import in.bravebex.youtube.events.RecommendationsReceivedEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RecommendationsFragment extends FrameLayout {
    private static final String logTag = RecommendationsFragment.class.getSimpleName();

    /**
     * 16 by default; init hands it to the menu fragment, so later changes do not reach a menu that
     * has already been built.
     */
    private int requestLimit;
    /**
     * Must be set before init, which calls video.getTitle(); loadPreviewImage also reads its
     * thumbnail URL on each onShow.
     */
    private RemoteVideoItemDescription video;
    private String videoId;
    private RecommendationVideoMenuFragment menuFragment;
    private CommentsListFragment commentsFragment;
    private EventBus eventBus;
    /**
     * Placeholder icon decoded in init. It is shown again when the download fails and is recycled
     * in dismiss.
     */
    private Bitmap previewBitmap;
    private SharedTexture previewTexture;
    private ImageControl previewImage;
    private OnControlClick replayClickListener;
    private OnControlClick writeCommentClickListener;
    private OnRemoteVideoClickListener videoClickListener;
    /**
     * Share of the width given to the left comments column; the right menu column gets the rest,
     * so 0.5 splits the screen evenly.
     */
    private float leftRatio;
    protected int mode;

    /**
     * The starting values are replaced in init by 5 and 3 times the title line height, which keeps
     * a 5:3 preview.
     */
    private float previewWidth;
    private float previewHeight;

    public RecommendationsFragment(@NotNull SceneManager sceneManager, @NotNull ResourcesManager resourcesManager, @NotNull SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        requestLimit = 16;
        previewBitmap = null;
        previewTexture = new SharedTexture();
        previewImage = null;
        replayClickListener = null;
        writeCommentClickListener = null;
        videoClickListener = null;
        mode = 0;
        leftRatio = 0.5f;

        previewWidth = 5f;
        previewHeight = 3f;
        eventBus = EventBus.getDefault();
    }

    public void setVideo(RemoteVideoItemDescription video) {
        this.video = video;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void init() {
        super.init();

        ResourcesManager resourcesManager = getResourcesManager();

        final float width = getWidth();
        final float height = getHeight();

        // Example: with a height of 10, the header is 3, titleLineHeight is 0.6, the preview is 3
        // by 1.8 and listHeight is 7.
        final float headerHeight = 0.3f * height;
        final float titleLineHeight = headerHeight * 0.2f;
        final float lineHeight = 1.4f;
        final float buttonSize = 0.4f;
        final float padding = 0f;
        final float textZOrder = -0.2f;
        final float previewZ = -0.1f;
        final float leftPartWidth = width * leftRatio;
        final float rightPartWidth = width * (1f - leftRatio);
        final float listHeight = height - headerHeight;
        final float titleSize = 0.8f;

        previewWidth = 5f * titleLineHeight;
        previewHeight = 3f * titleLineHeight;

        previewBitmap = BitmapFactory.decodeResource(getAppResources(), R.drawable.preview_icon);
        previewTexture.setBitmap(previewBitmap, false);

        final RectangleControl color1 = ControlsBuilder.createRectangle(
                0,0, 0.2f, 0, 0,
                width, height, 0xFF1F1F1F, false);
        color1.setClickable(false);
        addControl(color1);

        final RectangleControl color2 = ControlsBuilder.createRectangle(
                0,0, 0.1f, 0, 0,
                width, headerHeight, 0xFF151515, false);
        color2.setSortIndex(2);
        color2.setClickable(false);
        addControl(color2);

        // Thin vertical divider 0.05 wide, centred on the column boundary at leftPartWidth and 90%
        // of the list area tall.
        addControl(ControlsBuilder.createRectangle(
                leftPartWidth, headerHeight + (0.5f * listHeight), 0f, 0.5f, 0.5f,
                0.05f, listHeight * 0.9f, 0x80FFFFFF, false));

       {
           final float margin = titleLineHeight;

               // Starts as a square (previewHeight by previewHeight) for the placeholder icon,
               // centred half a preview width in from the margin; loadPreviewImage later changes
               // the size to fit what was loaded.
               previewImage = ControlsBuilder.createImage(
                       margin + 0.5f * previewWidth, headerHeight * 0.5f, previewZ, 0.5f, 0.5f,
                       previewHeight, previewHeight,
                       2,
                       previewTexture
               );
               previewImage.setFocusable(false);
               addControl(previewImage);

           // The two textboxes share the x to the right of the preview. This one uses pivot y 1 so
           // it sits above the header's midline, and the next uses pivot y 0 so it hangs below it.
           // Both are width minus the preview and three margins wide.
           addControl(ControlsBuilder.createTextbox(
                   margin + previewWidth + margin,
                   headerHeight * 0.5f - padding, 0f, 0f, 1f,
                   width - margin - previewWidth - margin - margin, titleSize,
                   0xFFFFFFFF, 2,
                   getAppResources().getString(R.string.recommendations_you_just_watched)
           ));
           addControl(ControlsBuilder.createTextbox(
                   margin + previewWidth + margin,
                   headerHeight * 0.5f + padding, 0f, 0f, 0f,
                   width - margin - previewWidth - margin - margin, titleSize * 2,
                   0xFFFFFFFF, 2,
                   String.format(Locale.getDefault(), "\"%S\"", video.getTitle())
           ));
           // Centred on top of the preview image. replayClickListener is read at this point, so
           // setReplayClickListener must be called before init to take effect.
           final ButtonControl replayButton = ControlsBuilder.createButton(margin + 0.5f * previewWidth, headerHeight * 0.5f, textZOrder,
                   0.5f, 0.5f, 1.5f, 1.5f,
                   resourcesManager.findSprite("replay_btn_normal"),
                   resourcesManager.findSprite("replay_btn_pressed"),
                   0, replayClickListener);
           replayButton.setSortIndex(3);
           addControl(replayButton);
           // Placed just under the button, using the button's bottom edge plus 0.1.
           final TextboxControl replayLabel = ControlsBuilder.createTextbox(
                   replayButton.getX(), replayButton.getBottom() + 0.1f, textZOrder,
                   0.5f, 0f, previewWidth, titleSize * 0.8f, 0xFFFFFFFF, 3,
                   getAppResources().getString(R.string.recommendations_replay)
           );
           replayLabel.setCentered();
           addControl(replayLabel);
       }
        {
            final TextboxControl textbox = ControlsBuilder.createTextbox(
                    leftPartWidth / 2f, headerHeight + (lineHeight / 2f), 0f, 0.5f, 0.5f,
                    leftPartWidth, titleSize, 0xFFFFFFFF, 2,
                    getAppResources().getString(R.string.recommendations_comments));
            textbox.setCentered();
            addControl(textbox);
            final TextboxControl textbox2 = ControlsBuilder.createTextbox(
                    leftPartWidth + (rightPartWidth * 0.5f), headerHeight + (lineHeight / 2f), 0f, 0.5f, 0.5f,
                    rightPartWidth, titleSize, 0xFFFFFFFF, 2,
                    getAppResources().getString(R.string.recommendations_watch_next));
            textbox2.setCentered();
            addControl(textbox2);

            // Example: with listHeight 7 and lineHeight 1.4, menuGap is (7 - 1.4 - 1.4) / 2 = 2.1,
            // and it is used as the row offset for both lists.
            final float menuGap = (listHeight - lineHeight - lineHeight) / 2f;
            commentsFragment = new CommentsListFragment(getSceneManager(), getResourcesManager(), getSoundManager());
            // The list height leaves room for the column title and the write-comment button.
            // Example: 7 - 1.4 - 0.8 - 1.4 = 3.4.
            ControlsBuilder.applyLayout(commentsFragment, 0, headerHeight + lineHeight, 0f, 0f, 0f, leftPartWidth,
                    listHeight - lineHeight - 2f * buttonSize - lineHeight);
            commentsFragment.setItemLayoutId(R.layout.youtube_single_message_small_text);
            commentsFragment.setItemsPerPage(4);
            commentsFragment.setDisableWhenTransparent(true);
            commentsFragment.setEventBus(eventBus);
            // videoId is read here and again for the menu below, so setVideoId must be called
            // before init.
            commentsFragment.setResourceId(videoId);
            commentsFragment.setSortIndex(3);
            commentsFragment.setRowY(menuGap);
            addControl(commentsFragment);

             /* write comment button */
            addControl(ControlsBuilder.createViewButton(getResourcesManager(), leftPartWidth / 2f, height - (lineHeight / 2f) - buttonSize, 0f, 0.5f, 0.5f,
                    leftPartWidth * 0.7f, lineHeight, 18f, 2, 0xFFFFFFFF,
                    getResourcesManager().getResources().getString(R.string.recommendations_write_a_comment), R.drawable.button_orange_background, 0, writeCommentClickListener, null));
            // Fills the right column below its title line, using the full remaining list height.
            menuFragment = new RecommendationVideoMenuFragment(getSceneManager(), getResourcesManager(), getSoundManager());
            ControlsBuilder.applyLayout(menuFragment, leftPartWidth, headerHeight + lineHeight, 0f, 0f, 0f, rightPartWidth, listHeight - lineHeight);
            menuFragment.setDisableWhenTransparent(true);
            commentsFragment.setEventBus(eventBus);
            menuFragment.setRequestLimit(requestLimit);
            menuFragment.setVideoId(videoId);
            menuFragment.setSortIndex(100);
            menuFragment.setMenuY(menuGap);
            // 3 rows instead of the menu's default 2; with 2 columns that gives 6 cells per page,
            // while 16 items are requested.
            menuFragment.setItemsPerColumn(3);
            menuFragment.setItemSpacing(buttonSize);
            // videoClickListener is read at this point, so set it before init.
            menuFragment.setClickListener(videoClickListener);
            addControl(menuFragment);
        }
    }

    /**
     * Each call starts a new thread. Any failure to open, connect or decode leaves bmp null, and
     * the stream is closed in the finally block whether or not decoding worked.
     */
    private void loadPreviewImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                InputStream stream = null;
                try {
                    URL objectUrl = new URL(video.getThumbnailUrl());
                    URLConnection connection = objectUrl.openConnection();
                    connection.connect();
                    stream = connection.getInputStream();
                    bmp = BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on the worker thread. On failure the square placeholder comes back; on
                // success the preview takes its full 5:3 size.
                if (bmp == null) {
                    previewTexture.setBitmap(previewBitmap, false);
                    previewImage.setSize(previewHeight, previewHeight);
                } else {
                    previewTexture.setBitmap(bmp, true);
                    previewImage.setSize(previewWidth, previewHeight);
                }
            }
        }).start();
    }

    public Resources getAppResources() {
        final ResourcesManager resourcesManager = getResourcesManager();
        // Returns null when there is no resources manager; init calls getString on the result
        // directly.
        return resourcesManager != null ? resourcesManager.getResources() : null;
    }

    /**
     * Child fragments are created in init, so the null checks let onShow run before init without
     * failing.
     */
    public void onShow() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        loadPreviewImage();
        if (menuFragment != null) {
            menuFragment.activate();
        }
        if (commentsFragment != null) {
            commentsFragment.activate();
        }
    }

    /**
     * Reverses onShow: the children are deactivated first, then this fragment leaves the bus.
     */
    public void onHide() {
        if (commentsFragment != null) {
            commentsFragment.deactivate();
        }
        if (menuFragment != null) {
            menuFragment.deactivate();
        }
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void dismiss() {
        // Setting the field to null after recycling makes a second dismiss skip the recycle.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        previewTexture.deleteTexture();
        super.dismiss();
    }

    /**
     * Relies on init having run, because menuFragment is created there.
     */
    public void onEvent(RecommendationsReceivedEvent event) {
        menuFragment.onEvent(event);
    }

    public void setReplayClickListener(OnControlClick replayClickListener) {
        this.replayClickListener = replayClickListener;
    }

    /**
     * Takes effect on the next onShow registration. The comments fragment only gets the bus held
     * when init runs.
     */
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setRequestLimit(int requestLimit) {
        this.requestLimit = requestLimit;
    }

    public void setWriteCommentClickListener(OnControlClick writeCommentClickListener) {
        this.writeCommentClickListener = writeCommentClickListener;
    }

    public void setVideoClickListener(OnRemoteVideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }
}
