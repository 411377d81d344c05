/*
 * Plays a local video file in a PlayerVLCControl, surrounded by a title bar, a play/mute/lock
 * group menu, two columns of corner and size buttons and a camera preview panel. onCreate builds
 * all the controls. onStart then starts the stream and opens the camera, wiring its
 * SurfaceTexture, and onStop releases the camera and pauses playback. Toggling locked mode, by a
 * click or by the lock menu entry, makes updateLayout hide the chrome, shrink and tilt the player
 * toward the corner chosen by the buttons, and show the camera panel. Camera frames are counted by
 * a listener and applied in onUpdate, with both sides guarded by the scene's monitor.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.bravebex.video.services.data.LocalVideoFileData;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;

import java.io.IOException;
import java.util.ArrayList;

public class VideoHUDScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter, PlayerVLCControl.OnStateChange {
	private static final String TAG = VideoHUDScene.class.getSimpleName();

	/**
	 * Static, so one opened camera is shared by every instance. initCamera opens it only when it
	 * is null, and onStop releases it and sets it back to null.
	 */
	private static Camera camera =  null;
	
	private LocalVideoFileData videoFile;
	/**
	 * Height of the camera panel in scene units; initCamera widens the panel by the preview's
	 * aspect ratio.
	 */
	private final float panelSize = 50;
	/**
	 * Parent of cameraDisplay; fixRotate copies the scene angles into it.
	 */
	private final PanelParentProvider parentProvider = new PanelParentProvider();
	private PlayerVLCControl player = null;
	private TextboxControl titleText = null;
	private ImageControl menuBar = null;
	private ImageControl separator = null;
	private GroupMenu groupMenu = null;
	private String title = null;
	private boolean locked = false;
	private boolean muted = false;
	/**
	 * Set by onStateChanged, so the next onUpdate refreshes the group menu selection.
	 */
	private boolean needsUpdate = false;
    private PlayerDisplayControl cameraDisplay = null;
	/**
	 * Frames the SurfaceTexture has signalled but onUpdate has not yet applied. The listener and
	 * onUpdate both change it, so each access holds the scene's monitor.
	 */
	private int frameCount = 0;
	/**
	 * Set when initCamera fails in onStart; onUpdate then skips all texture updates.
	 */
	private boolean cameraInitFailed = false;
	
	private SurfaceTexture surfaceTexture;
	
	/**
	 * Forwards resource lookups and animations to the scene's own parent provider, while its
	 * pre-rotation is set from fixRotate.
	 */
	protected class PanelParentProvider extends ParentProvider {
		@Override
		public ResourcesManager getResourcesManager() {
			return VideoHUDScene.this.getResourcesManager();
		}
		@Override
		public Animation startAnimation(Animation animation, Entity receiver, String group, Interpolator interpolator) {
			return VideoHUDScene.this.getParentProvider().startAnimation(animation, receiver, group, interpolator);
		}
	}
	
	public VideoHUDScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
		super(sceneManager, resourcesManager, soundManager);
		
	}
	
	void setDefaultTitle() {
		setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Returns true at once when a camera is already open. Otherwise it opens the default camera
	 * and sizes the panel to the preview: a 640x480 preview gives ar 1.333, so the panel becomes
	 * about 66.7 by 50. It reads cameraDisplay, so it must run after onCreate. Any failure
	 * releases and clears the camera and returns false.
	 */
	protected boolean initCamera() {
		HLog.debug(TAG, "initCamera: " + camera + " mCameraInitFailed: " + cameraInitFailed);
        if (camera == null) {
        	try {
	        	camera = Camera.open();
		        Camera.Parameters parameters = camera.getParameters();
		        Camera.Size cameraSize = parameters.getPreviewSize();
		        float ar = (float)cameraSize.width / (float)cameraSize.height;
		        cameraDisplay.setSize(panelSize * ar, panelSize);
		        cameraDisplay.invalidateSize();
		        // Like updateLayout, the panel is shown only in locked mode.
		        cameraDisplay.setVisible(locked);
		        surfaceTexture = cameraDisplay.getSurfaceTexture();
				surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
					@Override
					public void onFrameAvailable(SurfaceTexture surfaceTexture) {
						synchronized (VideoHUDScene.this) {
							frameCount++;
						}
					}
				});
		        try {
		        	camera.setPreviewTexture(surfaceTexture);
		        } catch (IOException e) {
		        	HLog.error("Setting preview texture", e.getMessage());
		        	// Rethrown so that the outer catch releases the camera.
		        	throw e;
		        }
		        camera.startPreview();
		        // Frames counted before the preview started are discarded.
		        synchronized (this) {
		        	frameCount = 0;
		        }
		        HLog.debug(TAG, "initCamera success: " + camera);
		        return true;
        	} catch (Exception ex) {
        		HLog.error("CAMERA", ex.toString());
        		ex.printStackTrace();
        		if (camera != null) {
        			camera.release();
        		}
        		camera = null;
        		return false;
        	}
        }
        return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before any control exists, which is why updateLayout and the button updaters check
		// each field for null.
		updateLayout();
		
		menuBar = new ImageControl();
		
		final Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
		menuBar.uploadBitmap(backgroundBitmap);
		
		backgroundBitmap.recycle();
		menuBar.setSize(30.0f, 0.08f);
		menuBar.setPivot(0.5f, 0.5f);
	    menuBar.setPosition(0, -7, 0);
	    menuBar.setSortIndex(-20);
		addControl(menuBar);

		titleText = new TextboxControl();
		titleText.setSize(30.0f, 1.5f);
		titleText.setCentered();
		titleText.setTextColor(Color.WHITE);
		titleText.setBackgroundColor(Color.TRANSPARENT);
		titleText.setSortIndex(-10);
		titleText.setPivot(0.5f, 0.5f);
	    titleText.setPosition(0, -8, 0);
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
		addControl(titleText);
		
		player = new PlayerVLCControl(getResourcesManager());
		player.setPosition(0, 0, 2);
		player.setSize(0, 11.5f);
		player.setStateListener(this);
		player.setGlowVisible(getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false));
		addControl(player);
	    player.setLayoutMode(0);
	    player.setScaleMode(0);

        final OnControlClick rotateListener = new OnControlClick() {
			@Override
			public void click(Control control) {
				int selected = -1;
				// Finds the clicked button by identity; a click from any other control changes
				// nothing.
				for (int i = 0; i < rotateButtons.length; ++i) {
					if (rotateButtons[i] == control) {
						selected = i;
						break;
					}
				}
				if (selected < 0) {
					return;
				}
				if (rotateSelected != selected) {
					rotateSelected = selected;
					updateRotateButtons();
				}
			}
        };

		// The rotate buttons stack at y -6, -3, 0 and 3 as left-top, right-top, right-bottom,
		// left-bottom, the same corner order updateLayout uses for rotateSelected 0 to 3.
		rotateButtons[0] = new ButtonControl();
        final Bitmap left_top = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_top);
        rotateButtons[0].setBitmaps(left_top, null);
		// Each icon bitmap is recycled right after setBitmaps, so it must not be reused
		// afterwards.
		left_top.recycle();
		rotateButtons[0].setPreRotation(0, -0.8);
        rotateButtons[0].setPivot(0.5f, 0.5f);
		rotateButtons[0].setSize(3, 3);
		rotateButtons[0].setPosition(0, -6, 1);
		rotateButtons[0].setFocusedScale(1.1f);
		rotateButtons[0].setOnClickListener(rotateListener);
		addControl(rotateButtons[0]);
		
		float y = -6 + 3;
		
		rotateButtons[1] = new ButtonControl();
        final Bitmap right_top = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_top);
        rotateButtons[1].setBitmaps(right_top, null);
		right_top.recycle();
		rotateButtons[1].setPreRotation(0, -0.8);
        rotateButtons[1].setPivot(0.5f, 0.5f);
		rotateButtons[1].setSize(3, 3);
		rotateButtons[1].setPosition(0, y, 1);
		rotateButtons[1].setFocusedScale(1.1f);
		rotateButtons[1].setOnClickListener(rotateListener);
		addControl(rotateButtons[1]);
		
		y += 3;
		
		rotateButtons[2] = new ButtonControl();
        final Bitmap right_bottom = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_bottom);
        rotateButtons[2].setBitmaps(right_bottom, null);
		right_bottom.recycle();
		rotateButtons[2].setPivot(0.5f, 0.5f);
		rotateButtons[2].setPreRotation(0, -0.8);
		rotateButtons[2].setSize(3, 3);
		rotateButtons[2].setFocusedScale(1.1f);
		rotateButtons[2].setPosition(0, y, 1);
		rotateButtons[2].setOnClickListener(rotateListener);
		addControl(rotateButtons[2]);
		
		rotateButtons[3] = new ButtonControl();
        final Bitmap left_bottom = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_bottom);
        rotateButtons[3].setBitmaps(left_bottom, null);
		left_bottom.recycle();
		rotateButtons[3].setPivot(0.5f, 0.5f);
		rotateButtons[3].setSize(3, 3);
		rotateButtons[3].setPreRotation(0, -0.8);
		rotateButtons[3].setFocusedScale(1.1f);
		rotateButtons[3].setPosition(0, y + 3, 1);
		rotateButtons[3].setOnClickListener(rotateListener);
		addControl(rotateButtons[3]);
		
		updateRotateButtons();
		
	    final OnControlClick sizeListener = new OnControlClick() {
			@Override
			public void click(Control control) {
				int selected = -1;
				for (int i = 0; i < sizeButtons.length; ++i) {
					if (sizeButtons[i] == control) {
						selected = i;
						break;
					}
				}
				if (selected < 0) {
					return;
				}
				if (sizeSelected != selected) {
					sizeSelected = selected;
					updateSizeButtons();
				}
			}
        };
		
		// The size buttons use the same four y slots with the opposite pre-rotation; button i
		// selects scales[i] for locked mode.
		sizeButtons[0] = new ButtonControl();
        final Bitmap sizeButton0 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_0);
        sizeButtons[0].setBitmaps(sizeButton0, null);
		sizeButton0.recycle();
		sizeButtons[0].setPreRotation(0, 0.8);
        sizeButtons[0].setPivot(0.5f, 0.5f);
		sizeButtons[0].setSize(3, 3);
		sizeButtons[0].setPosition(0, -6, 1);
		sizeButtons[0].setFocusedScale(1.1f);
		sizeButtons[0].setOnClickListener(sizeListener);
		addControl(sizeButtons[0]);
		
		y = -6 + 3;
		
		sizeButtons[1] = new ButtonControl();
        final Bitmap sizeButton1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_1);
        sizeButtons[1].setBitmaps(sizeButton1, null);
        sizeButton1.recycle();
		sizeButtons[1].setPreRotation(0, 0.8);
        sizeButtons[1].setPivot(0.5f, 0.5f);
		sizeButtons[1].setSize(3, 3);
		sizeButtons[1].setPosition(0, y, 1);
		sizeButtons[1].setFocusedScale(1.1f);
		sizeButtons[1].setOnClickListener(sizeListener);
		addControl(sizeButtons[1]);
		
		y += 3;
		
		sizeButtons[2] = new ButtonControl();
        final Bitmap sizeButton2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_2);
        sizeButtons[2].setBitmaps(sizeButton2, null);
        sizeButton2.recycle();
        sizeButtons[2].setPivot(0.5f, 0.5f);
		sizeButtons[2].setPreRotation(0, 0.8);
		sizeButtons[2].setSize(3, 3);
		sizeButtons[2].setFocusedScale(1.1f);
		sizeButtons[2].setPosition(0, y, 1);
		sizeButtons[2].setOnClickListener(sizeListener);
		addControl(sizeButtons[2]);
		
		sizeButtons[3] = new ButtonControl();
        final Bitmap sizeButton3 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_3);
        sizeButtons[3].setBitmaps(sizeButton3, null);
        sizeButton3.recycle();
        sizeButtons[3].setPivot(0.5f, 0.5f);
		sizeButtons[3].setSize(3, 3);
		sizeButtons[3].setPreRotation(0, 0.8);
		sizeButtons[3].setFocusedScale(1.1f);
		sizeButtons[3].setPosition(0, y + 3, 1);
		sizeButtons[3].setOnClickListener(sizeListener);
		addControl(sizeButtons[3]);
	  
		updateSizeButtons();
		
		separator = new ImageControl();
		
		final Bitmap separatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
		separator.uploadBitmap(separatorBitmap);
		
		separatorBitmap.recycle();
		
		separator.setSize(10.0f, 0.06f);
		separator.setPivot(0.5f, 0.5f);
		separator.setPosition(0, 8.5f, 0);
		separator.setSortIndex(-20);
		addControl(separator);
		
		groupMenu = new GroupMenu.Builder(getResourcesManager()).build();
		groupMenu.setPosition(0, 9, 0);
		groupMenu.setPivot(0.5f, 0);
		
		groupMenu.setAdapter(this);
		groupMenu.setSelectListener(this);
		
		addControl(groupMenu);
		
		// Reads both player and groupMenu, so it must come after both are created.
		updateMenuSelection();
		
		// Without a file, the title falls back to the app name.
		if (videoFile == null) {
			setDefaultTitle();
		}
		
    	cameraDisplay = new PlayerDisplayControl();
    	
    	cameraDisplay.setPosition(0, 0, 11);
    	cameraDisplay.setSortIndex(-100);
    	cameraDisplay.setSize(panelSize, panelSize);
    	cameraDisplay.setPivot(0.5f, 0.5f);

    	addControl(cameraDisplay);
    	// Parented to the panel provider whose pre-rotation fixRotate keeps up to date.
    	cameraDisplay.setParent(parentProvider);
	}
	
	/**
	 * Chosen corner, 0 to 3, read by updateLayout; the default 0 is left-top.
	 */
	private int rotateSelected = 0;
	/**
	 * The default 3 picks scales[3], which is 0.8.
	 */
	private int sizeSelected = 3;
	
	private ButtonControl rotateButtons[] = new ButtonControl[4];
	private ButtonControl sizeButtons[] = new ButtonControl[4];
	
	/**
	 * Player scale for each size button while locked.
	 */
	private float scales[] = { 0.4f, 0.55f, 0.7f, 0.8f };
	
	/**
	 * The selected button is dimmed to alpha 0.8, keeps scale 1.0 when focused and is not
	 * clickable, so only the other buttons can change the choice. All buttons hide while locked.
	 * The loop stops at the first null slot, which covers calls made before onCreate has built the
	 * buttons.
	 */
	private void updateRotateButtons() {
		if (rotateButtons != null) {
			for (int i = 0; i < rotateButtons.length; ++i) {
				if (rotateButtons[i] == null) {
					break;
				}
				
				rotateButtons[i].setVisible(!locked);
				rotateButtons[i].setFocusedScale(i == rotateSelected ? 1.0f : 1.1f);
				rotateButtons[i].setClickable(i != rotateSelected);
				if (i == rotateSelected) {
					rotateButtons[i].setAlpha(0.8f);
				} else {
					rotateButtons[i].setAlpha(1.0f);
				}
			}
		}
	}
	
	/**
	 * Same rules as updateRotateButtons, applied to the size column and sizeSelected.
	 */
	private void updateSizeButtons() {
		if (sizeButtons != null) {
			for (int i = 0; i < sizeButtons.length; ++i) {
				if (sizeButtons[i] == null) {
					break;
				}
				
				sizeButtons[i].setVisible(!locked);
				sizeButtons[i].setFocusedScale(i == sizeSelected ? 1.0f : 1.1f);
				sizeButtons[i].setClickable(i != sizeSelected);
				if (i == sizeSelected) {
					sizeButtons[i].setAlpha(0.8f);
				} else {
					sizeButtons[i].setAlpha(1.0f);
				}
			}
		}
	}
	
	@Override
	public void onUpdate(long deltaTimeMillis) {
		if (needsUpdate) {
			needsUpdate = false;
			updateMenuSelection();
		}
		
		if (!cameraInitFailed) {
			// Read and reset together, so each updateTexImage call needs a fresh frame.
			int frames;
			synchronized (this) {
				frames = frameCount;
				frameCount = 0;
			}
			try	{
				// With no new frame since the last update, the texture is left as it is.
				if (frames > 0) {
					surfaceTexture.updateTexImage();
				}
            } catch (Exception ex) {
            	ex.printStackTrace();
			}
		}
	
		super.onUpdate(deltaTimeMillis);
	}
	
	private void updateLayout() {
		// In locked mode the ranges go to zero and the scene moves to the chosen corner. With a
		// player height of 11.5, half is 5.75: corner 1 gives x 5.75, y -5.75 and post-rotation
		// (0.4, 0.4), and the default size scales the player to 0.8.
		if (locked) {
			setRanges(0, 0, 0);
			if (player != null) {
				final float half = player.getHeight() / 2;
				final float x = rotateSelected == 0 || rotateSelected == 3 ? -half : half;
				final float y = rotateSelected == 0 || rotateSelected == 1 ? -half : half;
				setX(x);
				setY(y);
				player.setPostRotation((rotateSelected == 0 || rotateSelected == 1) ? 0.4f : -0.4f, (rotateSelected == 0 || rotateSelected == 3) ? -0.4f : 0.4f);
				player.setScale(scales[sizeSelected]);
			}
		} else {
			// Unlocking undoes the tilt and scale and restores the scene position and ranges.
			if (player != null) {
				player.setPostRotation(0, 0);
				player.setScale(1);
			}
			setPosition(0, 0, 0);
			setRanges(PI2, 1.8479956f, PI2);
			setAxisX(0);
			setAxisZ(0);
		}
		// Every piece of chrome shows only when unlocked, and the camera panel only when locked.
		setActionsEnabled(!locked);
		if (titleText != null) {
			titleText.setVisible(!locked);
		}
		if (player != null) {
		}
		if (menuBar != null) {
			menuBar.setVisible(!locked);
		}
		if (separator != null) {
			separator.setVisible(!locked);
		}
		if (cameraDisplay != null) {
			cameraDisplay.setVisible(locked);
		}
		if (groupMenu != null) {
			groupMenu.setVisible(!locked);
		}
		
		updateRotateButtons();
		updateSizeButtons();
	}
	
	public void setTitle(String title) {
		this.title = title;
		// The title is stored even before onCreate, which applies it later; an empty title leaves
		// the current text.
		if (titleText != null && !TextUtils.isEmpty(this.title)) {
			titleText.setText(this.title);
		}
	}

	@Override
	public boolean onClick(@Nullable Control control) {
		// Clicks the base class does not consume toggle locked mode, but only while the first
		// Euler angle is at least -1.0471976. fixRotate unlocks below that same value, so the two
		// checks agree. The click is reported as handled either way.
		if (!super.onClick(control)) {
			final float[] angles = getEuler();
			if (angles != null && angles[0] >= -1.0471976f) {
				locked = !locked;
				updateLayout();
			}
			return true;
		}
		return true;
	}
	
	@Override
	protected ArrayList<ActionItem> getActions() {
		final ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
		
		actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
		
		return actions;
	}

	@Override
	public void onActionClicked(int actionId) {
		super.onActionClicked(actionId);
		switch (actionId) {
			case 0: {
				dismiss();
				break;
			 }
		}
	}

	@Override
	public boolean isCursorVisible() {
		return !locked;
	}

	@Override
	public void onStateChanged() {
		// If the player stops while locked, the chrome comes back. The menu selection is only
		// flagged here and refreshed in onUpdate.
		if (locked && !player.isPlaying()) {
			locked = false;
			updateLayout();
		}
		needsUpdate = true;
	}
	
	public void setVideoFile(LocalVideoFileData videoFile) {
		this.videoFile = videoFile;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start plays the file path again and reopens the camera, since onStop paused the
		// player and released the camera.
		if (videoFile != null) {
			// The file title applies only when metadata is present. Otherwise the default title
			// set in onCreate stays.
			if (videoFile.getMetadata() != null) {
				setTitle(videoFile.getMetadata().getTitle());
			}
			player.playStream(videoFile.getPath());
		}
		// Recorded so that onUpdate knows whether surfaceTexture was set up.
		cameraInitFailed = !initCamera();
		groupMenu.setVisible(true);
	}
	
	/**
	 * Three groups: play/pause, volume on/off and a single lock entry. updateMenuSelection picks
	 * the second icon of a pair for the other state.
	 */
	private final int groupIcons[][] = { { R.drawable.play_icon, R.drawable.pause_icon }, { R.drawable.volume_icon, R.drawable.volume_icon_disabled }, { R.drawable.lockscreen_icon } };
	
	@Override
	public int getGroupsCount() {
		return groupIcons.length;
	}

	@Override
	public int getCount(int group) {
		return groupIcons[group].length;
	}

	@Override
	public Control createControl(int group, int index) {
		final ImageControl icon = new ImageControl();
		icon.uploadBitmap(BitmapFactory.decodeResource(getResources(), groupIcons[group][index]));
		return icon;
	}
	
	@Override
	public void onStop() {
		// Releasing and nulling the static camera lets the next initCamera open it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (player != null) {
			player.pausePlayback();
		}
		
		super.onStop();
	}

	@Override
	public void selected(Control control) {
		// The group is the uid's hundreds part: uid 105 gives group 1, which toggles mute. Group 2
		// locks, and only that case redoes the layout.
		final int selected = (int) (control.getUid() / 100);
		boolean lockChanged = false;
		switch (selected) {
		case 0:
			player.togglePlayback();
			break;
		case 1:
			muted = !muted;
			player.setMuted(muted);
			break;
		case 2:
			locked = true;
			lockChanged = true;
			break;
		}
		updateMenuSelection();
		if (lockChanged) {
			updateLayout();
		}
	}
	
	private void updateMenuSelection() {
		// Group 0 selects the pause icon while playing and the play icon otherwise; group 1
		// selects the disabled volume icon while muted.
		groupMenu.setSelectedIndex(0, player.isPlaying() ? 1 : 0);
		groupMenu.setSelectedIndex(1, muted ? 1 : 0);
	}

	@Override
	protected void fixRotate(float[] angles) {
		// The angles are copied before the base class handles them, so the camera panel's parent
		// gets the same rotation.
		parentProvider.setPreRotateX(angles[0]);
		parentProvider.setPreRotateY(angles[1]);
		parentProvider.setPreRotateZ(angles[2]);
		super.fixRotate(angles);
		// Looking below the threshold that onClick checks leaves locked mode.
		if (locked && angles[0] < -1.0471976f) {
			locked = false;
			updateLayout();
		}
	}
}
