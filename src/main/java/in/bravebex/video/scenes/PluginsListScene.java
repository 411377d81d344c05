/*
 * Shows a paged grid of plugin tiles fed by events on the default EventBus. onCreate builds the
 * title bar and a 3-row by 5-column grid whose header is a status textbox, then registers sticky
 * for events. onEvent stores the plugin list and status, then asks the grid to lay out again; the
 * grid pulls its tiles through getCount, createControl and bindControl. A tile click opens a
 * PluginScene for the plugin at that tile's uid, and when the status allows it, any other
 * unhandled click posts a PluginsRequestEvent.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.Text2BitmapHandler;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginsListEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;
import java.util.List;

public class PluginsListScene extends ActionsScene implements OnControlClick, MenuAdapter {
	private static final String TAG = PluginsListScene.class.getSimpleName();
	private Text2BitmapHandler textBitmapHandler;
	/**
	 * Null until the first PluginsListEvent arrives; getCount treats null as an empty grid.
	 */
	private List<PluginItem> plugins;
	private GridMenuControl gridMenu;
	private TextboxControl loadingText;
	private TextboxControl titleText;
	private boolean showHome;
	private boolean tutorialChecked;
    /**
     * Status from the last PluginsListEvent: 1 means an empty list, 2 means a click may request
     * the list again, and any other value shows the loading text.
     */
    private int state;

	@Override
	public void onCreate() {
		super.onCreate();

		setRangeY((float) (Math.PI / 2.0f));

        final ImageControl titleBackground = new ImageControl();
        final Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        titleBackground.uploadBitmap(backgroundBitmap);

        // Recycled right after uploadBitmap, so nothing else in this scene may use
        // backgroundBitmap afterwards.
        backgroundBitmap.recycle();
        titleBackground.setSize(30.0f, 0.08f);
        titleBackground.setPivot(0.5f, 0.5f);
        titleBackground.setPosition(0, -8, 0);
        titleBackground.setSortIndex(-20);
        addControl(titleBackground);

        titleText = new TextboxControl();
        titleText.setSize(30.0f, 1.5f);
        titleText.setCentered();
        titleText.setTextColor(Color.WHITE);
        titleText.setBackgroundColor(Color.TRANSPARENT);
        titleText.setSortIndex(-10);
        titleText.setPivot(0.5f, 0.5f);
        titleText.setPosition(0, -9, 0);
        titleText.setText(getString(R.string.plugins_list_title));
        addControl(titleText);

		// Shared renderer that stamps each plugin title in white onto its tile image inside the
		// image provider built in bindControl.
		textBitmapHandler = new Text2BitmapHandler(getResourcesManager().getContext(), Color.WHITE, 28, 256, 256);

		gridMenu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager())
			.build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
		gridMenu.setItemSize(5.0f, 5.0f);
		gridMenu.setSpacing(1f, 0.5f);
		gridMenu.setZ(0);
		gridMenu.setY(3);
		gridMenu.setRows(3);
		gridMenu.setColumns(5);
		gridMenu.setButtonSize(3.0f, 2.0f);
		// The scene is its own adapter, so the grid asks it for the tile count and the tile
		// controls.
		gridMenu.setAdapter(this);

		loadingText = new TextboxControl();
		loadingText.setSize(30.0f, 1.0f);
		loadingText.setPivot(0.5f, 0.5f);
		loadingText.setPosition(0, 0, 0);
		loadingText.setCentered();
		loadingText.setBackgroundColor(Color.TRANSPARENT);
		loadingText.setText(getString(R.string.loading));
		// The status textbox is the grid header; updateMessage rewrites its text whenever the
		// state changes.
		gridMenu.setHeader(loadingText);

		addControl(gridMenu);

        try {
		    // Sticky registration delivers the last posted PluginsListEvent at once, so a list
		    // posted before this scene opened still shows. A failure is only printed, and the grid
		    // then stays empty under the loading text.
		    EventBus.getDefault().registerSticky(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
	public void onDestroy() {
        try {
		    // Pairs with the registration in onCreate, so no further events reach a destroyed
		    // scene.
		    EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
	}

	@Override
	protected ArrayList<ActionItem> getActions() {
		final ArrayList<ActionItem> actions = new ArrayList<ActionItem>();

        // The home action (id 0) appears only when showHome is set; the tutorial action (id 1) is
        // always added.
        if (showHome) {
		    actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }

		actions.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));

		return actions;
	}

	@Override
    public boolean onClick(@Nullable Control control) {
        // The base class sees the click first; only clicks it does not handle reach the state
        // check.
        if (!super.onClick(control)) {
            // only the "touch to update" state reacts to a click
            if (state != 2) {
                return false;
            }
            // Once a click gets this far it counts as handled, whether or not the request is
            // posted.
            EventBus.getDefault().post(new PluginsRequestEvent(0));
        }
        return true;
	}

	@Override
	public void onActionClicked(int actionId) {
		super.onActionClicked(actionId);
		switch (actionId) {
			case 0: {
				dismiss();
				break;
			}
			case 1: {
				showTutorial();
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Starting fully transparent with a target of 1 makes the scene fade in each time it
		// starts.
		setAlpha(0.0f);
		setTargetAlpha(1.0f);
	}

	@Override
	public int getCount() {
		return plugins == null ? 0 : plugins.size();
	}

	@Override
	public Control createControl() {
		final ImageControl imageControl = new ImageControl();
		imageControl.setOnClickListener(this);

		return imageControl;
	}

	@Override
	public void bindControl(Control control, int index) {
		final ImageControl imageControl = (ImageControl) control;

		final PluginItem plugin = plugins.get(index);
		// The uid stores the list index, so click can look the same plugin up again.
		imageControl.setUid(index);
		imageControl.setImageProvider(new ImageProvider() {
			@Override
			public Bitmap getImage() {
				Bitmap preview = plugin.icon;
				if (preview == null) {
					preview = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
				}
				final Bitmap combined = textBitmapHandler.drawText(preview, plugin.title);
				// The fallback bitmap is recycled once the titled copy exists; plugin.icon is kept
				// for later requests.
				if (preview != plugin.icon) {
					preview.recycle();
				}
				return combined;
			}
		});
	}

	@Override
	public void click(Control control) {
		// Reverses the uid set in bindControl: the tile bound at index 7 opens plugins.get(7).
		final int index = (int) control.getUid();
		final PluginItem plugin = plugins.get(index);
		final PluginScene scene = new PluginScene(getSceneManager(), getResourcesManager(), getSoundManager());
		scene.setItem(plugin);
		show(scene);
	}

	@Override
	public boolean isTutorialShown() {
		// Only the first call reads the stored plugins_video flag, which defaults to false when
		// unset. Every later call returns true.
		if (!tutorialChecked) {
			tutorialChecked = true;
			return getResourcesManager().getBooleanProperty("plugins_video", false);
		} else {
			return true;
		}
	}

	@Override
	public Scene getTutorial() {
		final VideoTutorialScene tutorialScene = new VideoTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
		// The tag equals the property key read in isTutorialShown.
		tutorialScene.setTag("plugins_video");
		return tutorialScene;
	}


    public void onEvent(PluginsListEvent event) {
        try {
            // The state must be set before updateMessage, which reads it.
            state = event.state;
            plugins = event.plugins;
            updateMessage();
            loadingText.setVisible(false);
            // The grid lays out again against the new plugins list, which may be null or empty.
            gridMenu.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    private void updateMessage() {
        // For example, state 2 shows the touch_to_update text, while 0 or any unknown value falls
        // back to the loading text.
        switch (state) {
            case 1:
                loadingText.setText(getString(R.string.empty));
                break;
            case 2:
                loadingText.setText(getString(R.string.touch_to_update));
                break;
            default:
                loadingText.setText(getString(R.string.loading));
                break;
        }
    }

    protected PluginsListScene() {
        super(null, null, null);
    }
}
