/*
 * Builds a two-page VR tutorial and records, when a tag is set, that it was finished. For each
 * page index it receives, onPageCreated chooses one of two builders. Each builder lays out the
 * same four controls on the parent: an info icon near the top, a title, a large picture just below
 * the middle and body text beneath it. When the tutorial is finished, the tag is stored as a true
 * boolean property before the base class finishes.
 */
package com.bravebex.vree.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.gallery.R;

public class VreeTutorialScene extends TutorialScene {
   /**
    * Stays null until setTag is called; while it is null or empty, finishing records nothing.
    */
   protected String tag = null;

   public VreeTutorialScene(SceneManager sceneManager,
                            ResourcesManager resourcesManager,
                            SoundManager soundManager) {
      super(sceneManager, resourcesManager, soundManager);
   }

   @Override
   public int getPageCount() {
      // Must match the cases handled in onPageCreated, which covers only indices 0 and 1.
      return 2;
   }

   @Override
   protected void finishTutorial() {
      // Guarding with isEmpty skips both null and "" so no property is stored under an empty key.
      if(!TextUtils.isEmpty(tag)) {
         getResourcesManager().setBooleanProperty(tag, true);
      }
      // The flag is written first, then the base class does its own finishing.
      super.finishTutorial();
   }

   @Override
   public void setTag(String tag) {
      this.tag = tag;
   }


   @Override
   public void onPageCreated(FrameLayout parent, int index) {
      // Index 0 gives the activity-panel page and 1 the photo-scroll page; any other index falls
      // through and leaves the parent without controls.
      switch (index) {
         case 0:
            addActivityPanel(parent);
            break;
         case 1:
            addPhotoScrollPanel(parent);
            break;
      }
   }

   private void addActivityPanel(final FrameLayout parent) {
      // Positions use the parent's size, e.g. width 10 and height 8 give centerX 5 and centerY 4,
      // so the 5-unit panel centred at y 4.5 spans y 2.0 to 7.0 and the body text sits at y 7.5.
      final float centerX = parent.getWidth() / 2.0f;
      final float centerY = parent.getHeight() / 2.0f;

      final ImageControl icon = new ImageControl();
      icon.setPivot(0.5f, 0.5f);
      icon.setSize(1.0f, 1.0f);
      // The icon's y of 2.0 and the title's y of 4 are fixed and do not scale with the parent's
      // height.
      icon.setPosition(centerX, 2.0f, 0f);
      icon.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
      parent.addControl(icon);

      addTextLines(parent, getString(R.string.tutorial_activity_panel_title), 1.3f, centerX, 4, 1f, 1f, 1f);

      final ImageControl panel = new ImageControl();
      panel.setPivot(0.5f, 0.5f);
      panel.setSize(5.0f, 5.0f);
      panel.setPosition(centerX, centerY + 0.5f, 0f);
      panel.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
      parent.addControl(panel);

      addTextLines(parent, getString(R.string.tutorial_activity_panel_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
   }

   /**
    * Same layout and coordinates as addActivityPanel; only the picture and the two strings differ.
    */
   private void addPhotoScrollPanel(final FrameLayout parent) {
      final float centerX = parent.getWidth() / 2.0f;
      final float centerY = parent.getHeight() / 2.0f;

      final ImageControl icon = new ImageControl();
      icon.setPivot(0.5f, 0.5f);
      icon.setSize(1.0f, 1.0f);
      icon.setPosition(centerX, 2.0f, 0f);
      icon.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
      parent.addControl(icon);

      addTextLines(parent, getString(R.string.tutorial_photo_scroll_title), 1.3f, centerX, 4, 1f, 1f, 1f);

      final ImageControl panel = new ImageControl();
      panel.setPivot(0.5f, 0.5f);
      panel.setSize(5.0f, 5.0f);
      panel.setPosition(centerX, centerY + 0.5f, 0f);
      panel.uploadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_photo_scroll));
      parent.addControl(panel);

      addTextLines(parent, getString(R.string.tutorial_photo_scroll_text), 0.9f, centerX, centerY + 3.5f, 0.8f, 0.8f, 0.8f);
   }
}
