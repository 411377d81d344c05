package in.bravebex.camera.scenes;

import android.graphics.BitmapFactory;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.events.ActivityStatusEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.youtube.fragments.CameraFragment;

import java.util.ArrayList;

/**
 * The phone camera's view in the headset: CameraFragment's preview, held before the eyes as the
 * head turns, the way VideoPlayerScene holds it in its HUD mode.
 */
public class CameraScene extends ActionsScene {
    private static final String TUTORIAL_TAG = "tutorial_camera";

    private CameraFragment camera;
    private boolean tutorialChecked = false;

    public CameraScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        camera = new CameraFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        // The fragment puts its preview up and to the right, at (30, -30); this moves it to the
        // middle of the view.
        camera.setPosition(-30, 30, 0);
        addControl(camera);
        camera.attachParent(new ParentProvider());
    }

    @Override
    public void onStart() {
        super.onStart();
        // startCamera opens the camera; showPreview then starts its frames.
        camera.startCamera();
        camera.showPreview();
        EventBus.getDefault().register(this);
    }

    // The camera is given up while the activity is paused, as on stop, and opened again on resume.
    public void onEvent(ActivityStatusEvent event) {
        if (event.isActive()) {
            camera.startCamera();
            camera.showPreview();
        } else {
            camera.hidePreview();
            camera.releaseCamera();
        }
    }

    @Override
    public void onUpdate(long elapsedMillis) {
        if (camera.isShown()) {
            camera.updatePreviewTexture();
        }
        super.onUpdate(elapsedMillis);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        camera.hidePreview();
        camera.releaseCamera();
        super.onStop();
    }

    @Override
    protected void fixRotate(float[] angles) {
        super.fixRotate(angles);
        camera.getParentProvider().setPreRotateX((double) angles[0]);
        camera.getParentProvider().setPreRotateY(-(double) angles[1]);
        camera.getParentProvider().setPreRotateZ(-(double) angles[2]);
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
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

    /**
     * One page, laid out as VreeTutorialScene's pages are: title, picture, text. Finishing it stores
     * the key that isTutorialShown reads.
     */
    @Override
    public Scene getTutorial() {
        return new TutorialScene(getSceneManager(), getResourcesManager(), getSoundManager()) {
            @Override
            public int getPageCount() {
                return 1;
            }

            @Override
            protected void finishTutorial() {
                getResourcesManager().setBooleanProperty(TUTORIAL_TAG, true);
                super.finishTutorial();
            }

            @Override
            public void onPageCreated(FrameLayout page, int index) {
                final float centerX = page.getWidth() / 2.0f;
                final float centerY = page.getHeight() / 2.0f;
                addTextLines(page, getString(R.string.tutorial_camera_title), 1.3f, centerX, 4, 1f, 1f, 1f);

                final ImageControl picture = new ImageControl();
                picture.setPivot(0.5f, 0.5f);
                picture.setSize(5.0f, 5.0f);
                picture.setPosition(centerX, centerY + 0.5f, 0f);
                picture.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_camera));
                page.addControl(picture);

                addTextLines(page, getString(R.string.tutorial_camera_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
            }
        };
    }
}
