package com.bravebex.gallery.scenes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.bravebex.gallery.ImageItem;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.PanoramicImageControl;
import in.bravebex.common.controls.SphereImageControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.gallery.R;

import java.util.ArrayList;

/**
 * Shows one image on either a sphere or a flat panoramic control. Both controls share one texture,
 * so only alpha decides which one is visible.
 */
public class GalleryFullImageScene extends ActionsScene {

    private ImageItem imageItem = null;
    private boolean panoramicMode = false;
    private SphereImageControl sphereControl = null;
    private PanoramicImageControl panoramicControl = null;
    private SharedTexture texture = new SharedTexture();
    /**
     * setImage must be called before onCreate, because onCreate reads imageItem.
     */
    public GalleryFullImageScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getResourcesManager().getContext();

        sphereControl = new SphereImageControl();
        sphereControl.setAlpha(0.0f);
        sphereControl.setSharedTexture(texture);
        addControl(sphereControl);

        panoramicControl = new PanoramicImageControl();
        panoramicControl.setAlpha(0.0f);
        panoramicControl.setSize(imageItem.width, imageItem.height);
        panoramicControl.setPosition(0, 0, -10);
        panoramicControl.setSharedTexture(texture);
        addControl(panoramicControl);
        // A panoramic image starts on the sphere control. Set before the decode starts, which
        // reads it.
        panoramicMode = imageItem.panoramic;
        // Decoding runs off the calling thread, so scene creation does not wait for large files.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                double scale = 1.0;
                boolean scaled = false;
                // Retry decoding at a smaller size whenever memory runs out
                while (!scaled && scale > 0.1){
                    try {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the bounds, so calculateInSampleSize sees the
                        // source dimensions.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageItem.filePath, options);
                        // The target side starts at 4096 and shrinks by 0.75 after each failure:
                        // 4096, 3072, 2304 and so on. At most nine attempts are made; the last
                        // targets about 410 before scale drops below 0.1.
                        int neededSize = (int) (4096 * scale);
                        options.inSampleSize = Utilities.calculateInSampleSize(options, neededSize, neededSize);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imageItem.filePath, options);
                        scaled = true;
                    } catch (OutOfMemoryError e) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        scale *= 0.75;
                        System.gc();
                    }
                }
                // Reached when every attempt ran out of memory or decodeFile returned null. The
                // placeholder drawable is shown instead.
                if (bitmap == null) {
                    try {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_preview);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                try {
                    // onStop nulls the controls, and the decode may finish after the scene has
                    // stopped.
                    if (sphereControl != null && panoramicControl != null) {
                        if (bitmap != null && texture != null) {
                            texture.replaceBitmap(bitmap);
                            // Only the control for the current mode fades in; the other stays at
                            // alpha 0.
                            if (panoramicMode) {
                                sphereControl.setTargetAlpha(1.0f);
                            } else {
                                panoramicControl.setTargetAlpha(1.0f);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        updateActions();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // Unhandled clicks play sound 1 and dismiss the scene only while the action bar is hidden.
        // The click is always consumed.
        if (!super.onClick(control)) {
            getSoundManager().playSound(1);
            if (!isActionsVisible()) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        setAlpha(0.0f);
        setTargetAlpha(1.0f);
    }

    @Override
    public void onStop() {
        sphereControl = null;
        panoramicControl = null;
        super.onStop();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> result = new ArrayList<>();
        result.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        // The action 1 icon names the view it switches to, not the current one.
        if (panoramicMode) {
            result.add(new ActionItem(1, R.drawable.panoramic_normal, R.drawable.panoramic_pressed, getString(R.string.actionbar_panoramic)));
        } else {
            result.add(new ActionItem(1, R.drawable.spherical_normal, R.drawable.spherical_pressed, getString(R.string.actionbar_spherical)));
        }
        return result;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case 0:
                dismiss();
                break;
            case 1:
                panoramicMode = !panoramicMode;
                refreshControls();
                break;
        }
    }

    public void setImage(ImageItem imageItem) {
        this.imageItem = imageItem;
    }

    @Override
    public void onDestroy() {
        // The texture is released here rather than in onStop, because both controls share it.
        texture.deleteTexture();
        super.onDestroy();
    }

    /**
     * The incoming control fades in while the outgoing one is hidden at once, so both are never
     * visible together.
     */
    private void refreshControls() {
        if (panoramicMode) {
            sphereControl.setTargetAlpha(1.0f);
            panoramicControl.setAlpha(0.0f);
        } else {
            panoramicControl.setTargetAlpha(1.0f);
            sphereControl.setAlpha(0.0f);
        }
        updateActions();
    }
}
