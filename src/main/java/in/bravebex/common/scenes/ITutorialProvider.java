/*
 * Supplies the scene to show as a tutorial.
 */
package in.bravebex.common.scenes;

import in.bravebex.common.framework.Scene;

public interface ITutorialProvider {
    public Scene getTutorial2();
}
