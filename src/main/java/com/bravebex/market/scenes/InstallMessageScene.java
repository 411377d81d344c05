/*
 * Shows the confirmation dialogue that DetailsScene opens after an install request. The
 * constructor sets a 14 x 14 message scene, and when the base class creates the dialogue layout,
 * onMessageLayoutCreated adds one ViewControl inflated from market_install_message that covers the
 * whole layout and fades in once it renders.
 */
package com.bravebex.market.scenes;

import android.support.annotation.NonNull;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.MessageScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

public class InstallMessageScene extends MessageScene {
    /**
     * Created in onMessageLayoutCreated, so it is null until the base class builds the layout.
     */
    private ViewControl installMessageControl = null;

    public InstallMessageScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        setSize(14f, 14f);
    }

    @Override
    public void onMessageLayoutCreated(FrameLayout dialogLayout) {
        final float sceneWidth = dialogLayout.getWidth();
        final float sceneHeight = dialogLayout.getHeight();
        installMessageControl = new ViewControl(getResourcesManager());
        installMessageControl.setPivot(0.5f, 0.5f);
        // With a centre pivot, placing the control at half the width and half the height makes it
        // cover the layout exactly.
        installMessageControl.setPosition(sceneWidth / 2f, sceneHeight / 2f, 0f);
        installMessageControl.setLayoutId(R.layout.market_install_message);
        installMessageControl.setFixedSize(sceneWidth, sceneHeight);
        installMessageControl.setAlpha(0f);
        // The control starts at alpha 0 and has its target alpha set to 1 on each render, so it
        // fades in once its layout has inflated.
        installMessageControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl component) {
                installMessageControl.setTargetAlpha(1f);
            }
        });

        dialogLayout.addControl(installMessageControl);
    }
}
