package com.bravebex.vrapps.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

/**
 * Shown instead of the apps grid while the user has added no app: a picture, a title and a line
 * that points to the add action.
 */
public class EmptyVrappsFragment extends FrameLayout {

    public EmptyVrappsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        // The centre point comes from the frame's size at init time, and every control below is
        // placed relative to it.
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;

        final ImageControl image = new ImageControl();
        ControlsBuilder.applyLayout(image, centerX, centerY - 2f, 0f, 0.5f, 0.5f, 6f, 6f);
        // The decoded bitmap is handed straight to the image control; no reference is kept here.
        image.uploadBitmap(BitmapFactory.decodeResource(getResourcesManager().getResources(), R.drawable.no_app_found));
        addControl(image);

        final TextboxControl title = ControlsBuilder.createTextbox(centerX, centerY + 2.5f, 0f, 0.5f, 0.5f,
                getWidth(), 1.5f, Color.WHITE, 0, getResourcesManager().getString(R.string.empty_apps_list));
        title.setCentered();
        addControl(title);

        final TextboxControl message = ControlsBuilder.createTextbox(centerX, centerY + 4f, 0f, 0.5f, 0.5f,
                getWidth(), 1f, Color.LTGRAY, 0, getResourcesManager().getString(R.string.empty_apps_list_message));
        message.setCentered();
        addControl(message);
    }
}
