/*
 * Fluent builder for a SimpleInputScene whose submitted text goes to an InputFinishListener. Each
 * with* call sets a flag and returns the builder; build copies the flags into a new anonymous
 * scene.
 */
package in.bravebex.common.scenes;

import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

public class SimpleInputSceneBuilder {
    private boolean skybox = false;
    private boolean dismissOnInput = false;
    /**
     * Back is off by default here, though the scene itself defaults it to on; build always passes
     * this value, so built scenes show back only after withBack.
     */
    private boolean backEnabled = false;
    private boolean homeEnabled = false;
    private boolean keyboardAuto = false;
    private String initialText = null;
    private ITutorialProvider tutorialProvider = null;

    public static SimpleInputSceneBuilder create() {
        return new SimpleInputSceneBuilder();
    }

    public SimpleInputSceneBuilder withSkybox() {
        skybox = true;
        return this;
    }

    public SimpleInputSceneBuilder withDismissOnInput() {
        dismissOnInput = true;
        return this;
    }

    public SimpleInputSceneBuilder withInitialText(String initialText) {
        this.initialText = initialText;
        return this;
    }

    public SimpleInputSceneBuilder withHome() {
        homeEnabled = true;
        return this;
    }

    public SimpleInputSceneBuilder withBack() {
        backEnabled = true;
        return this;
    }

    public SimpleInputScene build(
            final SceneManager sceneManager,
            final ResourcesManager resourcesManager,
            final SoundManager soundManager,
            final InputFinishListener listener) {
        // The listener runs first, then the scene dismisses itself only when withDismissOnInput
        // was called; a null listener fails on the first submission.
        final SimpleInputScene scene = new SimpleInputScene(sceneManager, resourcesManager, soundManager) {
            @Override
            public void onInputSubmitted(final String result) {
                listener.onInputFinish(result);
                if (dismissOnInput) {
                    dismiss();
                }
            }
        };
        scene.setSkyboxEnabled(skybox);
        scene.setInitialText(initialText);
        scene.setTutorialProvider(tutorialProvider);
        scene.setHomeEnabled(homeEnabled);
        scene.setBackEnabled(backEnabled);
        scene.setKeyboardAuto(keyboardAuto);
        return scene;
    }

    /**
     * Receives the committed text from a built scene.
     */
    public interface InputFinishListener {
        public void onInputFinish(String result);
    }
}
