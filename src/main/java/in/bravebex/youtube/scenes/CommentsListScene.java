/*
 * Shows the comment list for one resource inside a dark panel, with a close strip under it.
 * onCreate builds the panel, the close strip and a CommentsListFragment. The fragment gets the
 * scene's event bus and the current sourceId, so setSourceId only takes effect when called before
 * onCreate. A click on the strip only sets dismissRequested, and the next onUpdate dismisses the
 * scene. onStart registers the scene as a sticky subscriber on the default EventBus and activates
 * the fragment; onStop undoes both before calling super.
 */
package in.bravebex.youtube.scenes;

import android.view.LayoutInflater;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.video.R;
import in.bravebex.youtube.fragments.CommentsListFragment;

import java.util.ArrayList;

public class CommentsListScene extends ActionsScene {
  protected final EventBus eventBus = EventBus.getDefault();
  private CommentsListFragment commentsFragment;
  protected RectangleControl closeArea;
  protected final LayoutInflater layoutInflater;
  protected boolean dismissRequested = false;
  protected ArrayList<ResourceItem> resourceItems = null;
  protected int selectedIndex = -1;
  protected TextboxControl textbox = null;
  protected String sourceId = null;

  public CommentsListScene(final SceneManager sceneManager,
                        final ResourcesManager resourcesManager,
                        final SoundManager soundManager) {
    super(sceneManager, resourcesManager, soundManager);
    // onCreate reads this size back through getWidth and getHeight to lay out the panel, strip and
    // fragment.
    setSize(21, 18);
    layoutInflater = LayoutInflater.from(resourcesManager.getContext());
  }
  @Override
  public void onCreate() {
    super.onCreate();
    float w = getWidth();
    float h = getHeight();
    // Half extents put the panel's top-left corner at (-hw, -hh), which centres it on the scene
    // origin, because addRectangle uses a (0, 0) pivot.
    float hw = w / 2;
    float hh = h / 2;
    setRangeY((float) Math.PI / 2);

    RectangleControl bgArea = addRectangle(-hw, -hh, 0.2f, w, h);
    bgArea.setClickable(true);
    // Consumes clicks on the panel so they do not reach the close area.
    bgArea.setOnClickListener(new OnControlClick() {
      @Override
      public void click(Control control) {
      }
    });

    // The close strip spans the full width, is 3 units tall and sits 0.3 below the panel's bottom
    // edge.
    closeArea = addRectangle(-hw, bgArea.getBottom() + 0.3f, 0.2f, w, 3);
    closeArea.setAutoClick(true);
    closeArea.setOnClickListener(new OnControlClick() {
      @Override
      public void click(Control control) {
        // Only a flag is set here, so dismiss runs from onUpdate rather than inside the click
        // dispatch.
        dismissRequested = true;
      }
    });

    // An offset of 1.5 from the strip's top puts the label at the middle of the 3-unit strip.
    Control backLabel = addTextLabel(0, closeArea.getTop() + 1.5f, 0.8f, getString(R.string.click_to_close));

    backLabel.setClickable(false);
    backLabel.setFocusable(false);

    commentsFragment = new CommentsListFragment(
        getSceneManager(),
        getResourcesManager(),
        getSoundManager()
    );
    // The fragment is 2 units shorter than the panel.
    ControlsBuilder.applyLayout(commentsFragment, 0, 0, 0, 0.5f, 0.5f, w, h-2);
    commentsFragment.setDisableWhenTransparent(true);
    commentsFragment.setEventBus(eventBus);
    // sourceId is read only here, so a later setSourceId does not reach an already created
    // fragment.
    commentsFragment.setResourceId(sourceId);
    commentsFragment.setArrowSize(2.5f);
    commentsFragment.setItemScale(1.2f);
    commentsFragment.setSortIndex(3);
    addControl(commentsFragment);
  }

  @Override
  protected ArrayList<ActionItem> getActions() {
    ArrayList<ActionItem> actions = new ArrayList<>();
    actions.add(new ActionItem(0,
        R.drawable.back_normal, R.drawable.back_pressed,
        getString(R.string.actionbar_back)));
    return actions;
  }

  @Override
  public void onActionClicked(final int actionId) {
    super.onActionClicked(actionId);
    switch (actionId) {
      // Id 0 is the single back action built in getActions.
      case 0:
        dismiss();
        return;
    }
  }


  @Override
  public void onUpdate(long ticks) {
    super.onUpdate(ticks);
    // The flag is cleared before dismiss so that a later tick does not dismiss a second time.
    if (dismissRequested) {
      dismissRequested = false;
      dismiss();
    }
  }

  /**
   * Creates a white, auto-width, centred label of height h and adds it to the scene.
   */
  private TextboxControl addTextLabel(float x, float y, float h, final String label) {
    TextboxControl textLabel = ControlsBuilder.createTextbox(x, y, 0, 0.5f, 0.5f, 0, h, 0xffffffff, 5, label);
    textLabel.setAutoWidth(true);
    textLabel.setCentered();
    textLabel.setDisableWhenTransparent(true);
    addControl(textLabel);
    return textLabel;
  }

  private RectangleControl addRectangle(float x, float y, float z, float w, float h) {
    // Creates an opaque 0xff1e1e1e rectangle and then drops it to 70% alpha.
    RectangleControl rectangleControl = ControlsBuilder.createRectangle(x, y, z, 0, 0, w, h, 0xff1e1e1e, false);
    rectangleControl.setAlpha(0.7f);
    rectangleControl.setDisableWhenTransparent(true);
    addControl(rectangleControl);
    return rectangleControl;
  }

  public void setSourceId(String resourceId) {
    this.sourceId = resourceId;
  }

  @Override
  public void onStart() {
    super.onStart();
    // A failing registration is printed and ignored, so the fragment is still activated.
    try {
      eventBus.registerSticky(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    commentsFragment.activate();
  }

  @Override
  public void onStop() {
    try {
      eventBus.unregister(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    commentsFragment.deactivate();
    super.onStop();
  }

}
