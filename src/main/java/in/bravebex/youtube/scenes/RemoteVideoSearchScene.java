/*
 * Text input scene: a non-empty submitted text opens a SearchResultScene for the current source
 * configuration and is logged as a Search event with its query. It also supplies the tutorial,
 * chosen by source type and tagged with the same property key the constructor checks to decide
 * whether that tutorial is still pending.
 */
package in.bravebex.youtube.scenes;

import android.os.Bundle;
import android.text.TextUtils;

import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.common.scenes.ITutorialProvider;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.youtube.RemoteVideoSourceConfiguration;

public class RemoteVideoSearchScene extends SimpleInputScene implements ITutorialProvider {
   /**
    * Passed to setHomeEnabled in onCreate, so it must be set before the scene is created.
    */
   protected boolean showKeyboard = true;
   protected RemoteVideoSourceConfiguration sourceConfiguration;

   public RemoteVideoSearchScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
      super(sceneManager, resourcesManager, soundManager);
      // DEFAULT until setSourceConfiguration replaces it; it is read when a search is submitted
      // and when the tutorial is built.
      this.sourceConfiguration = RemoteVideoSourceConfiguration.DEFAULT;
      this.setTutorialProvider(this);
      // the tutorial is due until it was seen, under its tag (getTutorial2)
      this.tutorialPending = !resourcesManager.getBooleanProperty("tutorial_search_youtube", false);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.setTutorialEnabled(true);
      this.setHomeEnabled(this.showKeyboard);
      this.setSkyboxEnabled(true);
   }

   @Override
   public void onInputSubmitted(String text) {
      // Null or empty input opens nothing and logs nothing.
      if(!TextUtils.isEmpty(text)) {
         SearchResultScene scene = new SearchResultScene(this.getSceneManager(), this.getResourcesManager(), this.getSoundManager());
         scene.setSourceConfiguration(this.sourceConfiguration);
         scene.setKeywords(text);
         Bundle bundle = new Bundle();
         bundle.putString("Query", text);
         this.getSceneManager().getActionTracker().trackEvent("Search", bundle);
         this.show(scene);
      }

   }

   @Override
   public Scene getTutorial2() {
      TutorialScene scene;
      // Type 2 gets the 360 tutorial; every other type falls back to the 3D one.
      switch(this.sourceConfiguration.getType()) {
         case 2:
            scene = new Youtube360TutorialScene(this.getSceneManager(), this.getResourcesManager(), this.getSoundManager());
            break;
         default:
            scene = new Youtube3DTutorialScene(this.getSceneManager(), this.getResourcesManager(), this.getSoundManager());
      }

      scene.setTag("tutorial_search_youtube");
      return scene;
   }

   public void setSourceConfiguration(RemoteVideoSourceConfiguration sourceConfiguration) {
      this.sourceConfiguration = sourceConfiguration;
   }
}
