/*
 * Shows a four-page tutorial. getPageCount reports the page total and onPageCreated maps each
 * position to one of the protected builders, so a subclass can reorder or extend the pages by
 * overriding both. Each builder centers its controls horizontally on the holder: an info icon near
 * the top, a title under it, an illustration around the middle and, on all pages but the keyboard
 * guide, body text below. Finishing the tutorial sets a boolean property to true under the tag, if
 * one was given, before the base scene's own finish logic runs.
 */
package in.bravebex.youtube.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.video.R;

public class Youtube3DTutorialScene extends TutorialScene {
    /**
     * Property key written when the tutorial finishes; null or empty skips the write.
     */
    protected String tag = null;

    public Youtube3DTutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public int getPageCount() {
        // Must agree with the cases in onPageCreated; a subclass that adds pages has to override
        // both.
        return 4;
    }

    @Override
    protected void finishTutorial() {
        // The property is set before super.finishTutorial, so it is written before the base
        // scene's finish logic runs.
        if (!TextUtils.isEmpty(tag))
            getResourcesManager().setBooleanProperty(tag, true);
        super.finishTutorial();
    }

    @Override
    public void setTag(String tag){
        this.tag = tag;
    }

    @Override
    public void onPageCreated(FrameLayout scrollView, int position) {
        // Positions past 3 match no case and leave the page without controls.
        switch (position) {
            case 0:
                buildActivityPanelPage(scrollView);
                break;
            case 1:
                buildFreezePage(scrollView);
                break;
            case 2:
                buildPlayerControlPage(scrollView);
                break;
            case 3:
                buildKeyboardGuidePage(scrollView);
                break;
        }
    }

    /**
     * Builds tutorial activity panel page
     * @param scrollView page holder
     */
    protected void buildActivityPanelPage(FrameLayout scrollView) {
        // w and h are half the holder's width and height. With a 16×12 holder every control sits
        // at x=8, the illustration at y=6.5 and the body text at y=9.5.
        float w = (float) scrollView.getWidth() / 2.0f;
        float h = (float) scrollView.getHeight() / 2.0f;
        float y;

        ImageControl image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(1f, 1f);
        // The icon's y is fixed at 2 whatever the holder's height, so the top of every page looks
        // the same.
        image.setPosition(w, 2, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        scrollView.addControl(image);

        // The title goes 2 units below the icon, at y=4, on every page.
        y = 2 + 2f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_activity_panel_title),
                1.3f,
                w, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(5f, 5f);
        // Shifted 0.5 below center, which leaves more room between the illustration and the title
        // above it.
        image.setPosition(w, h + 0.5f, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
        scrollView.addControl(image);

        // Body text 3.5 below center, which is 3 below the illustration's position.
        y = h + 3.5f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_activity_panel_text),
                0.9f,
                w, y, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Builds tutorial freeze page
     * @param scrollView page holder
     */
    protected void buildFreezePage(FrameLayout scrollView) {
        // Same layout and offsets as buildActivityPanelPage; only the drawable and strings differ.
        float w = (float) scrollView.getWidth() / 2.0f;
        float h = (float) scrollView.getHeight() / 2.0f;
        float y;

        ImageControl image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(1f, 1f);
        image.setPosition(w, 2, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        scrollView.addControl(image);

        y = 2 + 2f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_freeze_title),
                1.3f,
                w, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(5f, 5f);
        image.setPosition(w, h + 0.5f, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_freeze_display));
        scrollView.addControl(image);

        y = h + 3.5f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_freeze_display),
                0.9f,
                w, y, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Builds tutorial video player control page
     * @param scrollView page holder
     */
    protected void buildPlayerControlPage(FrameLayout scrollView) {
        // Same layout as the other pages, with the center coordinates named centerX and centerY
        // instead of w and h.
        float centerX = (float) scrollView.getWidth() / 2.0f;
        float centerY = (float) scrollView.getHeight() / 2.0f;

        ImageControl image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(1f, 1f);
        image.setPosition(centerX, 2, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        scrollView.addControl(image);

        float y = 2 + 2f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_player_control_title),
                1.3f,
                centerX, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(5f, 5f);
        image.setPosition(centerX, centerY + 0.5f, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_player_control));
        scrollView.addControl(image);

        y = centerY + 3.5f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_player_control),
                0.9f,
                centerX, y, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Builds keyboard guide page
     * @param scrollView page holder
     */
    protected void buildKeyboardGuidePage(FrameLayout scrollView) {
        // Unlike the other pages, there is no body text here; the explanation lives in the 11×8
        // keyboard illustration.
        float centerX = (float) scrollView.getWidth() / 2.0f;
        float centerY = (float) scrollView.getHeight() / 2.0f;

        ImageControl image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(1f, 1f);
        image.setPosition(centerX, 2, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        scrollView.addControl(image);

        float y = 2 + 2f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_keyboard_guide_title),
                1.3f,
                centerX, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        // The largest illustration of the tutorial; its 8-unit height starts only 3.5 below the
        // center when placed 0.5 below it, so it reaches toward the title area on small holders.
        image.setSize(11f, 8f);
        image.setPosition(centerX, centerY + 0.5f, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_keyboard));
        scrollView.addControl(image);
    }
}
