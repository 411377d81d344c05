package com.bravebex.vrapps.scenes;

import android.graphics.BitmapFactory;

import com.bravebex.market.scenes.MarketTutorialScene;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

/**
 * The VR apps tutorial: its own first page, then the market tutorial's activity panel page. The
 * tag is stored as a true boolean property on finish, as in MarketTutorialScene.
 */
public class AppsTutorialScene extends MarketTutorialScene {

    public AppsTutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onPageCreated(FrameLayout page, int number) {
        if (number == 0) {
            addAppsPage(page);
        } else {
            super.onPageCreated(page, number);
        }
    }

    /**
     * Title at y = 4, a 5x5 picture just below mid-page, body text 3.5 below the centre.
     */
    private void addAppsPage(FrameLayout page) {
        float centerX = page.getWidth() / 2;
        float centerY = page.getHeight() / 2;

        addTextLines(page, getString(R.string.tutorial_vrapps_title), 1.3f, centerX, 4, 0.96f, 0.55f, 0.13f);

        ImageControl iconControl = new ImageControl();
        iconControl.setPivot(0.5f, 0.5f);
        iconControl.setSize(5f, 5f);
        iconControl.setPosition(centerX, centerY + 0.5f, 0);
        iconControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_vrapps));
        page.addControl(iconControl);

        addTextLines(page, getString(R.string.tutorial_vrapps_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
    }
}
