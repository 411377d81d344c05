/*
 * Shows a three-page tutorial for the video scene. Each page index from onPageCreated picks a
 * builder, and every page places an icon, a title, a picture and body text in the same layout.
 * When the tutorial finishes, true is stored under the tag key in the resources manager before the
 * base class completes.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.video.R;

public class VideoTutorialScene extends TutorialScene {
    /**
     * Property key that is set to true when the tutorial finishes; null or empty means nothing is
     * stored.
     */
    protected String tag = null;
    public VideoTutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public int getPageCount() {
        // Must match the indices handled in onPageCreated (0 to 2). Any other index builds
        // nothing.
        return 3;
    }

    @Override
    protected void finishTutorial() {
        // Runs before super.finishTutorial, so the flag is stored before the base class finishes.
        if (!TextUtils.isEmpty(tag)){
            getResourcesManager().setBooleanProperty(tag, true);
        }
        super.finishTutorial();
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onPageCreated(FrameLayout contentView, int index) {
        switch (index){
            case 0:
                buildPanelPage(contentView);
                break;
            case 1:
                buildFreezePage(contentView);
                break;
            case 2:
                buildPlayerControlPage(contentView);
                break;
        }
    }

    /**
     * Builds the first page. The 1x1 icon is centred at y = 2 and the title line at y = 4, while
     * the 5x5 picture is centred at h + 0.5 and the body at h + 3.5. For example, a content height
     * of 12 gives h = 6, so the picture is at 6.5 and the body at 9.5.
     */
    private void buildPanelPage(FrameLayout contentView){
        final float w = contentView.getWidth() / 2.0f;
        final float h = contentView.getHeight() / 2.0f;

        float y = 2.0f;

        ImageControl imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(1, 1);
        imageControl.setPosition(w, y, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        y += 2.0f;

        // The title passes 1.3 and a 1.0 triple, against 0.9 and 0.8 for the body text below.
        addTextLines(contentView, getString(R.string.tutorial_activity_panel_title), 1.3f, w, y + 0.0f, 1.0f, 1.0f, 1.0f);

        imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(5.0f, 5.0f);
        imageControl.setPosition(w, h + 0.5f, 0);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        addTextLines(contentView, getString(R.string.tutorial_activity_panel_text), 0.9f, w, h + 3.5f, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Same layout as the panel page, with the freeze resources.
     */
    private void buildFreezePage(FrameLayout contentView){
        final float w = contentView.getWidth() / 2.0f;
        final float h = contentView.getHeight() / 2.0f;

        float y = 2.0f;

        ImageControl imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(1, 1);
        imageControl.setPosition(w, y, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        y += 2.0f;

        addTextLines(contentView, getString(R.string.tutorial_freeze_title), 1.3f, w, y + 0.0f, 1.0f, 1.0f, 1.0f);

        imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(5.0f, 5.0f);
        imageControl.setPosition(w, h + 0.5f, 0);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_freeze_display);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        addTextLines(contentView, getString(R.string.tutorial_freeze_display), 0.9f, w, h + 3.5f, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Same layout as the panel page, with the player-control resources.
     */
    private void buildPlayerControlPage(FrameLayout contentView){
        final float w = contentView.getWidth() / 2.0f;
        final float h = contentView.getHeight() / 2.0f;

        float y = 2.0f;

        ImageControl imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(1, 1);
        imageControl.setPosition(w, y, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        y += 2.0f;

        addTextLines(contentView, getString(R.string.tutorial_player_control_title), 1.3f, w, y + 0.0f, 1.0f, 1.0f, 1.0f);

        imageControl = new ImageControl();
        imageControl.setPivot(0.5f, 0.5f);
        imageControl.setSize(5.0f, 5.0f);
        imageControl.setPosition(w, h + 0.5f, 0);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_player_control);
        imageControl.uploadBitmap(bitmap);

        contentView.addControl(imageControl);

        addTextLines(contentView, getString(R.string.tutorial_player_control), 0.9f, w, h + 3.5f, 0.8f, 0.8f, 0.8f);
    }
}
