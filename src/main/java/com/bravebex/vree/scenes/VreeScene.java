/*
 * onCreate builds a sphere bound to a shared texture, a status line and two arrow buttons, then
 * starts a thread that keeps only the panoramic rows of GalleryScene.findImages. onUpdate takes
 * that list over once, and showImage starts one decode thread per photo shown. currentIndex is
 * shared between those threads and the render thread, so a decode reaches the texture only if its
 * photo is still the selected one. updateArrows runs on each index change so the arrows appear
 * only when there is a photo to move to. onDestroy deletes the texture before the base teardown.
 */
package com.bravebex.vree.scenes;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravebex.gallery.ImageItem;
import com.bravebex.gallery.scenes.GalleryScene;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.SphereImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.gallery.R;

import java.util.ArrayList;

/**
 * The 360 photos on the device, one at a time on a sphere around the viewer. The arrows scroll to
 * the previous and next photo. The photos are the media store's panoramic images, read off the
 * render thread and taken over on the next update.
 */
public class VreeScene extends ActionsScene implements OnControlClick {
    private static final String TUTORIAL_TAG = "tutorial_vree";

    /**
     * Replaced whole by onUpdate and empty until then; click cannot move while it is empty because
     * the bounds checks fail.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Handoff from the loader thread, non-null only between the loader's write and the next
     * onUpdate.
     */
    private volatile ArrayList<ImageItem> foundImages = null;
    /**
     * The photo shown, or -1 while there is none. A decode that finishes after the viewer has
     * scrolled on is dropped.
     */
    private volatile int currentIndex = -1;
    /**
     * Shared between decode threads, which replace its bitmap, and the sphere that draws it.
     */
    private final SharedTexture texture = new SharedTexture();
    private SphereImageControl sphere;
    private ButtonControl prevButton;
    private ButtonControl nextButton;
    private TextboxControl statusText;
    private boolean tutorialChecked = false;

    public VreeScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sphere = new SphereImageControl();
        sphere.setSharedTexture(texture);
        addControl(sphere);

        statusText = new TextboxControl();
        statusText.setSize(30.0f, 1.0f);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setCentered();
        statusText.setBackgroundColor(Color.TRANSPARENT);
        statusText.setText(getString(R.string.loading));
        addControl(statusText);

        prevButton = createArrow(-9f, R.drawable.arrow_left_normal, R.drawable.arrow_left_pressed);
        nextButton = createArrow(9f, R.drawable.arrow_right_normal, R.drawable.arrow_right_pressed);
        updateArrows();

        final ContentResolver resolver = getResourcesManager().getContext().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ImageItem> panoramic = new ArrayList<>();
                for (ImageItem item : GalleryScene.findImages(resolver)) {
                    // Photos whose panoramic field is false never reach this scene.
                    if (item.panoramic) {
                        panoramic.add(item);
                    }
                }
                foundImages = panoramic;
            }
        }).start();
    }

    private ButtonControl createArrow(float x, int normalRes, int focusedRes) {
        final ButtonControl button = new ButtonControl();
        button.setPivot(0.5f, 0.5f);
        button.setSize(2.5f, 2.5f);
        button.setPosition(x, 0, 0);
        final Bitmap normal = BitmapFactory.decodeResource(getResources(), normalRes);
        final Bitmap focused = BitmapFactory.decodeResource(getResources(), focusedRes);
        button.setBitmaps(normal, focused);
        normal.recycle();
        focused.recycle();
        button.setOnClickListener(this);
        addControl(button);
        return button;
    }

    @Override
    public void onUpdate(long elapsedMillis) {
        super.onUpdate(elapsedMillis);
        final ArrayList<ImageItem> found = foundImages;
        if (found != null) {
            foundImages = null;
            images = found;
            // An empty list keeps the status line visible with the empty message, and both arrows
            // stay hidden.
            if (images.isEmpty()) {
                statusText.setText(getString(R.string.empty));
            } else {
                statusText.setVisible(false);
                // The first photo is shown as soon as the list arrives.
                showImage(0);
            }
        }
    }

    @Override
    public void click(Control control) {
        // The bounds keep the index in range; e.g. with 3 photos at index 2, next is ignored
        // because 2 < 3 - 1 fails, and at index 0 previous is ignored.
        if (control == prevButton && currentIndex > 0) {
            showImage(currentIndex - 1);
        } else if (control == nextButton && currentIndex < images.size() - 1) {
            showImage(currentIndex + 1);
        }
    }

    /**
     * Decodes the photo on its own thread at up to 4096 pixels a side, as GalleryFullImageScene
     * does; a file that does not decode shows the no-preview picture.
     */
    private void showImage(final int index) {
        // Set before the thread starts, so any earlier decode still running sees a different index
        // and drops its bitmap.
        currentIndex = index;
        updateArrows();
        final ImageItem item = images.get(index);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.filePath, options);
                    // The sample size is chosen from the bounds read above against a 4096 by 4096
                    // target.
                    options.inSampleSize = Utilities.calculateInSampleSize(options, 4096, 4096);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(item.filePath, options);
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
                }
                // The decode goes to the texture only if its index still matches when it finishes;
                // otherwise it is recycled. Two quick clicks to 1 then 2 leave currentIndex at 2,
                // so the thread for 1 recycles its result.
                if (index == currentIndex) {
                    texture.replaceBitmap(bitmap);
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }).start();
    }

    private void updateArrows() {
        // Previous shows from index 1 on; next needs a current photo with one after it, so at -1
        // or with an empty list both are hidden.
        prevButton.setVisible(currentIndex > 0);
        nextButton.setVisible(currentIndex >= 0 && currentIndex < images.size() - 1);
    }

    @Override
    public void onDestroy() {
        texture.deleteTexture();
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        // Action 1 opens the tutorial and 0 closes the scene, matching the cases in
        // onActionClicked.
        actions.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        return actions;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case 0:
                dismiss();
                break;
            case 1:
                showTutorial();
                break;
        }
    }

    // Only the first check reads the stored flag; later checks report the tutorial as shown.
    @Override
    public boolean isTutorialShown() {
        if (tutorialChecked) {
            return true;
        }
        tutorialChecked = true;
        return getResourcesManager().getBooleanProperty(TUTORIAL_TAG, false);
    }

    @Override
    public Scene getTutorial() {
        final VreeTutorialScene tutorial = new VreeTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // The tutorial stores this key when it finishes; isTutorialShown reads it.
        tutorial.setTag(TUTORIAL_TAG);
        return tutorial;
    }
}
