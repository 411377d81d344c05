/*
 * Runs a six-page tutorial that reuses the parent scene's page builders and adds two pages of its
 * own, for 360/3D viewing and switching modes, before the keyboard guide. getPageCount and
 * onPageCreated must agree on positions 0–5. When the tutorial finishes, a boolean property is set
 * to true under the tag given through setTag, and then the parent's finish logic runs.
 */
package in.bravebex.youtube.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.video.R;

public class Youtube360TutorialScene extends Youtube3DTutorialScene {
    /**
     * Key of the boolean property written on finish; it stays null until setTag is called, and
     * null or empty means no property is written.
     */
    protected String resourceTag = null;

    public Youtube360TutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public int getPageCount() {
        // Must match the positions handled in onPageCreated, which are 0 through 5.
        return 6;
    }

    @Override
    protected void finishTutorial() {
        // TextUtils.isEmpty treats null and "" alike, so a tutorial started without a tag finishes
        // without writing any property.
        if (!TextUtils.isEmpty(resourceTag))
            getResourcesManager().setBooleanProperty(resourceTag, true);
        super.finishTutorial();
    }

    @Override
    public void setTag(String tag){
        // Stores into resourceTag rather than the parent's tag field, which is the one
        // finishTutorial above reads.
        resourceTag = tag;
    }

    @Override
    public void onPageCreated(FrameLayout scrollView, int position) {
        // Parent pages fill positions 0–2, the two 360 pages take 3 and 4, and the keyboard guide
        // moves to 5; any other position adds no controls and leaves the page empty.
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
                build360Page(scrollView);
                break;
            case 4:
                buildSwitchModePage(scrollView);
                break;
            case 5:
                buildKeyboardGuidePage(scrollView);
                break;
        }
    }

    /**
     * Follows the parent page layout: an icon at y=2, the title at y=4, a 4.5×4.5 illustration and
     * body text 3.5 below the page's center. For a 20×10 holder, w=10 and h=5, so the illustration
     * sits at y=5 and the text at y=8.5.
     */
    protected void build360Page(FrameLayout scrollView) {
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
                getString(R.string.tutorial_360_3D_title),
                1.3f,
                w, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(4.5f, 4.5f);
        // Unlike the parent's pages, this illustration is placed at the exact center rather than
        // 0.5 below it.
        image.setPosition(w, h, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_360_3d));
        scrollView.addControl(image);

        y = h + 3.5f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_360_3D_text),
                0.9f,
                w, y, 0.8f, 0.8f, 0.8f);
    }

    /**
     * Same layout as build360Page, except the illustration is 6.22×4.0 rather than square.
     */
    protected void buildSwitchModePage(FrameLayout scrollView) {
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
                getString(R.string.tutorial_switch_360_3d_title),
                1.3f,
                w, y, 1, 1, 1);

        image = new ImageControl();
        image.setPivot(0.5f, 0.5f);
        image.setSize(6.22f, 4.0f);
        image.setPosition(w, h, 0);
        image.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_switch_mode));
        scrollView.addControl(image);

        y = h + 3.5f;
        addTextLines(
                scrollView,
                getString(R.string.tutorial_switch_360_3d_text),
                0.9f,
                w, y, 0.8f, 0.8f, 0.8f);
    }
}
