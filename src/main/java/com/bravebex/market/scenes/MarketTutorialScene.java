/*
 * Builds a two-page tutorial for the market screen. TutorialScene asks for one page per index, and
 * each page is laid out from text lines and images placed relative to its centre. On finishing,
 * the tag is stored as a true boolean property, which MarketScene.isTutorialShown reads.
 */
package com.bravebex.market.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.market.R;

public class MarketTutorialScene extends TutorialScene {

    /**
     * Stays null until setTag is called. finishTutorial then stores nothing.
     */
    protected String tag = null;

    public MarketTutorialScene(SceneManager scene, ResourcesManager resources, SoundManager sound) {
        super(scene, resources, sound);
    }

    @Override
    public int getPageCount() {
        // Must agree with the cases in onPageCreated, which handle pages 0 and 1.
        return 2;
    }

    @Override
    protected void finishTutorial() {
        // TextUtils.isEmpty is true for both null and "". An untagged tutorial still finishes, but
        // nothing is saved, so it will be offered again.
        if (!TextUtils.isEmpty(tag)) {
            getResourcesManager().setBooleanProperty(tag, true);
        }
        // The property is written before the base class finishes the tutorial.
        super.finishTutorial();
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onPageCreated(FrameLayout page, int number) {
        // Any other page number leaves the page empty.
        switch (number) {
            case 0:
                addWelcomePage(page);
                break;
            case 1:
                addActivityPanelPage(page);
                break;
        }
    }

    private void addWelcomePage(FrameLayout page) {
        float w = page.getWidth();
        float h = page.getHeight();

        float centerX = w / 2;
        float centerY = h / 2;
        float topY = 2;
        // The welcome line sits at y = 4 and the title 1.4 below it, at 5.4.
        float y = topY + 2;

        float titleSize = 1.3f;
        addTextLines(page, getString(R.string.tutorial_market_welcome), titleSize, centerX, y, 1, 1, 1);

        titleSize = 1.3f;
        // The last three arguments set each line's colour: white for the welcome, a warm tint for
        // the title and grey 0.8 for body text.
        addTextLines(page, getString(R.string.tutorial_market_title), titleSize, centerX, y + 1.4f, 0.96f, 0.55f, 0.13f);

        ImageControl iconControl = new ImageControl();
        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(4f, 4f);
        // The pivot centres the 4x4 image on (centerX, centerY + 0.5), so it spans centerY - 1.5
        // to centerY + 2.5. The body text at centerY + 3.5 lands one unit past its edge.
        iconControl.setPosition(centerX, centerY + 0.5f, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_welcome_market);
        iconControl.uploadBitmap(icon);
        page.addControl(iconControl);

        float fontSize = 0.9f;
        addTextLines(page, getString(R.string.tutorial_market_text), fontSize, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
    }

    private void addActivityPanelPage(FrameLayout page) {
        float w = page.getWidth();
        float h = page.getHeight();

        float centerX = w / 2;
        float centerY = h / 2;
        float y = 2;

        ImageControl logoControl = new ImageControl();
        logoControl.setPivot(0.5f, 0.5f);
        logoControl.setSize(1, 1);
        logoControl.setPosition(centerX, y, 0);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon);
        logoControl.uploadBitmap(logo);
        page.addControl(logoControl);
        // Advances from the logo at y = 2 to the title at y = 4.
        y += 2;

        float titleSize = 1.3f;
        addTextLines(page, getString(R.string.tutorial_activity_panel_title), titleSize, centerX, y, 1, 1, 1);

        ImageControl iconControl = new ImageControl();
        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(5f, 5f);
        // This 5x5 image spans centerY - 2 to centerY + 3, leaving half a unit before the text at
        // centerY + 3.5.
        iconControl.setPosition(centerX, centerY + 0.5f, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel);
        iconControl.uploadBitmap(icon);
        page.addControl(iconControl);

        float fontSize = 0.9f;
        addTextLines(page, getString(R.string.tutorial_activity_panel_text), fontSize, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
    }
}
