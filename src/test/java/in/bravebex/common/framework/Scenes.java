package in.bravebex.common.framework;

/** The scene a SceneManager shows on top, for runs and tests that watch what appears. */
public final class Scenes {

    public static Scene current(SceneManager sceneManager) {
        return sceneManager.getCurrentScene();
    }
}
