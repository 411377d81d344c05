/*
 * Shows a web page inside a VR scene: an off-screen web view is requested over the event bus, and
 * once it arrives it renders into the surface texture of a display control, with a URL textbox and
 * action bar beneath. Gaze rays become a web cursor in getFocusedItem, clicks on the display are
 * forwarded to that cursor, and long presses near the display edges set scroll values that
 * onUpdate turns into scroll requests. Events from the web side (URL changes, text input requests,
 * script alerts and confirms) only set fields, and onUpdate later opens the matching dialogue.
 * Text from the input scene is either sent as a search query or typed into the focused page field,
 * chosen by isSearchMode.
 */
package in.bravebex.browser.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import de.greenrobot.event.EventBus;

import in.bravebex.browser.R;
import in.bravebex.common.components.Ray;
import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.events.BrowserResultEvent;
import in.bravebex.common.events.JSAlertEvent;
import in.bravebex.common.events.JSConfirmEvent;
import in.bravebex.common.events.ViewEvent;
import in.bravebex.common.events.ViewResultEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.AlertDialogueScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.widget.CustomWebView;

import java.net.URLEncoder;
import java.util.ArrayList;

public class BrowserScene extends ActionsScene
        implements SimpleInputSceneBuilder.InputFinishListener
{
	private static final String logTag = BrowserScene.class.getSimpleName();

	/**
	 * Vertical position of the action bar image; the URL textbox sits one unit lower at Y_POSITION
	 * - 1.
	 */
	private static final float Y_POSITION = -8.0f;
	/**
	 * Scroll threshold measured from the display centre: a touch offset of at least 0.2 either
	 * way, that is a position outside 0.3 to 0.7, starts scrolling in that direction.
	 */
	private static final float ZONE_SIZE_HALF = 0.2f;
	/**
	 * Default query prefix; the URL-encoded search text is appended directly, so the prefix must
	 * end where the query value begins.
	 */
	private static final String SEARCH_URL = "http://www.google.com/search?q=";

	/**
	 * True when finished input should run a search, false when it should fill a field the page
	 * asked for; set by whichever path opened the input dialogue.
	 */
	private boolean isSearchMode;
	private PlayerDisplayControl playerDisplay;
	private SurfaceTexture surfaceTexture;
	private CustomWebView webView;
    private WebViewClient webViewClient;
	private TextboxControl urlTextbox;

	private float horizontalScroll;
	private float verticalScroll;

	private boolean tutorialChecked;
	/**
	 * Set from event handlers and clicks, consumed by the next onUpdate, which opens the input
	 * dialogue and clears the flag so it opens once per request.
	 */
	private boolean inputRequested;
	private SimpleInputScene inputScene;
	private boolean homeEnabled;
	private boolean searchEnabled;
	/**
	 * Last known back state of the web view; compared in refreshBackState so the action bar is
	 * rebuilt only when it changes.
	 */
	private boolean canGoBack;
	private boolean tutorialEnabled;
    private String homeUrl;
    private String searchUrl;

	/**
	 * Script dialogues arriving from the web side are parked here, then shown and cleared by the
	 * next onUpdate.
	 */
	private JSAlertEvent pendingAlert;
	private JSConfirmEvent pendingConfirm;

    /**
     * Pixel size used both for the surface texture buffer in onCreate and for the web view when it
     * arrives.
     */
    private int surfaceWidth;
    private int surfaceHeight;

	public BrowserScene(final SceneManager sceneManager,
                        final ResourcesManager resourcesManager,
                        final SoundManager soundManager)
    {
		super(sceneManager, resourcesManager, soundManager);

		isSearchMode = true;
		inputScene = null;
		webView = null;
		urlTextbox = null;
		playerDisplay = null;
		surfaceTexture = null;
		tutorialChecked = false;
		inputRequested = false;
		canGoBack = false;
		homeEnabled = true;
        searchEnabled = true;
		tutorialEnabled = true;
		verticalScroll = horizontalScroll = 0.0f;
		homeUrl = "http://home.example";
        searchUrl = SEARCH_URL;
        webViewClient = null;
		pendingAlert = null;
		pendingConfirm = null;
        surfaceWidth = 800;
        surfaceHeight = 600;
	}

    /**
     * Stored for a web view that arrives later, and applied at once if one already exists.
     */
    public void setWebViewClient(final WebViewClient client) {
        webViewClient = client;
        if (webView !=null) {
            webView.setWebViewListener(webViewClient);
        }
    }

    public void setSearchUrl(final String url) {
        searchUrl = url;
    }

    @Override
	public void onCreate()
    {
		super.onCreate();

		setRangeY((float)Math.PI * 3.0f / 4.0f);
		setDisableFocusWithoutCursor(false);
		final EventBus eventBus = EventBus.getDefault();
		// Registration comes before the ViewEvent below is posted, so the ViewResultEvent reply
		// and the browser events reach this scene; onDestroy unregisters.
		eventBus.register(this);

		final ImageControl actionbarImage = new ImageControl();
		final Bitmap backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_bar);
		actionbarImage.uploadBitmap(backgroundBitmap);
		// The bitmap is recycled right after upload, so it must not be used again here.
		backgroundBitmap.recycle();
		actionbarImage.setSize(30.0f, 0.08f);
		actionbarImage.setPivot(0.5f, 0.5f);
		actionbarImage.setPosition(0.0f, Y_POSITION, 0.0f);
		actionbarImage.setSortIndex(-20);
		this.addControl(actionbarImage);

		urlTextbox = new TextboxControl();
		urlTextbox.setSize(30.0f, 1.5f);
		urlTextbox.setCentered();
		urlTextbox.setTextColor(Color.WHITE);
		urlTextbox.setBackgroundColor(Color.TRANSPARENT);
		urlTextbox.setSortIndex(-10);
		urlTextbox.setPivot(0.5f, 0.5f);
		urlTextbox.setPosition(0.0f, Y_POSITION - 1.0f, 0.0f);
		this.addControl(urlTextbox);

		playerDisplay = new PlayerDisplayControl();
		playerDisplay.setPivot(0.5f, 0.5f);
		playerDisplay.setSize(20.0f, 15.0f); // 4:3
		playerDisplay.setClickable(true);
		playerDisplay.setAutoClick(false);
		playerDisplay.setForcedFocus(true);
		playerDisplay.setVisible(true);
		this.addControl(playerDisplay);

		// Built once and reused for both search and page text input; its result comes back through
		// onInputFinish.
		inputScene = SimpleInputSceneBuilder
				.create()
				.withSkybox()
				.withBack()
				.withDismissOnInput()
				.build(sceneManager, resourcesManager, soundManager, this);

		// 1: add the web view surface
		eventBus.post(new ViewEvent(1, "webview_tag"));

		// The display's texture is kept so the web view can draw into it through a Surface once it
		// arrives; its buffer size matches the web view size set there.
		surfaceTexture = playerDisplay.getSurfaceTexture();
		surfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight);
	}

	public void setSearchEnabled(final boolean enabled) {
        searchEnabled = enabled;
    }

	/**
	 * These handlers only store the event and the dialogue is built in onUpdate; a newer event
	 * replaces one not yet shown.
	 */
	public void onEvent(final JSAlertEvent e) {
		pendingAlert = e;
	}

	public void onEvent(final JSConfirmEvent e) {
		pendingConfirm = e;
	}

	/**
	 * Runs on the main thread; unknown types are ignored and exceptions are printed rather than
	 * thrown, so a bad event does not stop the scene.
	 */
	public void onEventMainThread(final BrowserResultEvent e)
	{
		try {
			switch (e.type) {
				case 1: // url changed
					urlTextbox.setText(e.url);
                    refreshBackState();
					break;
				case 2: // page requests text input
					isSearchMode = false;
					// Only flags the request; the input dialogue opens on the next onUpdate in
					// field-filling mode.
					inputRequested = true;
					break;
			}
		} catch (Exception ignored) {
            ignored.printStackTrace();
        }
	}

    /**
     * Reads canGoBack from the web view (false while there is none) and calls updateActions only
     * on a change, which rebuilds the bar through getActions so the back item appears or
     * disappears.
     */
    private void refreshBackState() {
        final boolean canGoBack1 = webView != null && webView.canGoBack();
        if (canGoBack1 != canGoBack) {
            canGoBack = canGoBack1;
            updateActions();
        }
    }

	/**
	 * Receives the web view requested in onCreate; events with another tag or view type are
	 * ignored.
	 */
	public void onEventMainThread(final ViewResultEvent e)
	{
		if ("webview_tag".equals(e.tag) && e.view instanceof CustomWebView)
        {
			webView = (CustomWebView) e.view;
            try {
                // Sizes the view, attaches the client, matches visibility to whether the scene is
                // started and connects it to the display texture before loading the home page, so
                // the first page already renders into the scene.
                webView.setSize(surfaceWidth, surfaceHeight);
                webView.setWebViewListener(webViewClient);
                webView.setVisibility(isStarted() ? View.VISIBLE : View.GONE);
                webView.setSurface(new Surface(surfaceTexture));
                // An empty home URL skips the initial load.
                if (!TextUtils.isEmpty(homeUrl)) {
                    webView.loadUrl(homeUrl);
                }
                if (urlTextbox != null) {
                    urlTextbox.setText(webView.getUrl());
                }
                refreshBackState();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
		}
	}

	@Override
	public void onDestroy()
	{
		final EventBus eventBus = EventBus.getDefault();
		// 2: remove the web view surface
        eventBus.post(new ViewEvent(2, "webview_tag"));
        eventBus.unregister(this);

		super.onDestroy();
	}

	@Override
	protected Control getFocusedItem(@NonNull final Ray ray)
	{
        try {
            if (isStarted()) {
                // The view matrix may be null before the first frame, in which case the scene
                // cursor stays visible.
                final float[] viewCache = getViewCache();

                if (viewCache != null
                        && webView != null
                        && playerDisplay.isVisible()
                        && !hasCurrentDialogue())
                {
                    // Projects the gaze ray onto the display and hands the hit point to the web
                    // view as its cursor, which onClick later uses.
                    final Vector3d position = playerDisplay.getCursorPosition(viewCache, ray);
                    webView.setCursor(position);
                    // the scene cursor is shown only when the ray misses the web display
                    setCursorVisible(position.z == -1.0);
                } else {
                    setCursorVisible(true);
                }
            } else {
                setCursorVisible(true);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }
		// Focus itself is still resolved by the base class; this override only updates the web
		// cursor and cursor visibility.
		return super.getFocusedItem(ray);
	}

	@Override
	public void onUpdate(final long elapsedMilliseconds)
	{
		super.onUpdate(elapsedMilliseconds);

		// Dialogues are opened here rather than in the event handlers, so they are shown from the
		// scene update loop.
		if (inputRequested) {
			inputRequested = false;
			showDialogue(inputScene, true);
		}
		if (pendingAlert != null) {
			final AlertDialogueScene alert = new AlertDialogueScene(getSceneManager(), getResourcesManager(), getSoundManager());
			// Alerts cannot be closed without an answer, while confirms can; both map positive to
			// confirm and negative to cancel on the page's JsResult, which lets the script
			// continue.
			alert.setCloseable(false);
			alert.setTitle(pendingAlert.getTitle());
			alert.setDescription(pendingAlert.getMessage());
			final JsResult result = pendingAlert.getResult();
			alert.setResultListener(new AlertDialogueScene.OnAlertResultListener() {
				@Override
				public void onPositive() {
					result.confirm();
				}

				@Override
				public void onNegative() {
					result.cancel();
				}
			});
			showDialogue(alert, false);
			// Cleared after showing so the same alert is not shown again on the next update.
			pendingAlert = null;
		}
		if (pendingConfirm != null) {
			final AlertDialogueScene alert = new AlertDialogueScene(getSceneManager(), getResourcesManager(), getSoundManager());
			alert.setCloseable(true);
			alert.setTitle(pendingConfirm.getTitle());
			alert.setDescription(pendingConfirm.getMessage());
			final JsResult result = pendingConfirm.getResult();
			alert.setResultListener(new AlertDialogueScene.OnAlertResultListener() {
				@Override
				public void onPositive() {
					result.confirm();
				}

				@Override
				public void onNegative() {
					result.cancel();
				}
			});
			showDialogue(alert, false);
			pendingConfirm = null;
		}

		// Scroll is requested on every update while a long press stays beyond the threshold; for
		// example horizontalScroll 0.35 calls enableScrollRight each frame, while 0.1 does
		// nothing.
		if (webView != null)
		{
			if (horizontalScroll >= ZONE_SIZE_HALF) {
				webView.enableScrollRight();
			}
			if (horizontalScroll <= -ZONE_SIZE_HALF) {
				webView.enableScrollLeft();
			}
			if (verticalScroll >= ZONE_SIZE_HALF) {
				webView.enableScrollDown();
			}
			if (verticalScroll <= -ZONE_SIZE_HALF) {
				webView.enableScrollUp();
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		final SceneManager sceneManager = this.sceneManager;
		sceneManager.setUpdateInterval(0L);
		// 3: show the web view surface
		EventBus.getDefault().post(new ViewEvent(3, "webview_tag"));
	}

	@Override
	public void onStop()
	{
		// Clears the skybox and hides the web view on its own thread; the view itself is kept for
		// the next start.
		getSceneManager().setSkybox((SkyboxItem) null);
		try {
			if (webView != null) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						try {
							webView.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		super.onStop();
	}

	@Override
	protected ArrayList<ActionItem> getActions()
	{
		// Item order sets the bar layout: back first when available, then home, search and
		// tutorial as enabled; ids 0 to 3 are matched in onActionClicked.
		final ArrayList<ActionItem> items = new ArrayList<>();

        if (canGoBack) {
            items.add(new ActionItem(3, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        }

		if (homeEnabled) {
			items.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
		}
		if (searchEnabled) {
			items.add(new ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));
		}
		if (tutorialEnabled) {
			items.add(new ActionItem(2, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
		}

		return items;
	}

	@Override
	public void onActionClicked(final int actionId)
	{
		super.onActionClicked(actionId);

        switch (actionId) {
            case 2: // tutorial
                showTutorial();
                break;
            // Home leaves the browser by dismissing the scene rather than loading homeUrl.
            case 0: // home
                dismiss();
                break;
            case 1: // search
                isSearchMode = true;
                inputRequested = true;
                break;
            // Back runs on the view thread and rechecks canGoBack there, since the state may
            // change after the bar was built; it then refreshes the URL text and the back item.
            case 3: // back
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    if (urlTextbox != null) {
                                        urlTextbox.setText(webView.getUrl());
                                    }
                                    refreshBackState();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
        }
	}

	@Override
	public boolean onTouchEvent(@NonNull final TouchInfo touchInfo, @Nullable final Control lastFocusedItem)
	{
		// Only touches on the display control with pointer id 6 are handled here, and they are
		// consumed; everything else goes to the base class.
		if (touchInfo.getControl() == playerDisplay && webView != null && touchInfo.getPointerId() == 6)
		{
			switch (touchInfo.getPhase())
			{
				case 1: // down
					// Resetting on down and up stops any scrolling left from the previous press.
					verticalScroll = horizontalScroll = 0.0f;
					break;
				case 2: // move
					// Scrolling starts only after the press has lasted over 300 ms; offsets are
					// relative to the display centre, e.g. posX 0.85 gives 0.35, past the 0.2
					// threshold.
					if (webView != null && touchInfo.getTimestamp() - touchInfo.getDownTime() > 300L) {
						horizontalScroll = touchInfo.getPosX() - 0.5f;
						verticalScroll = touchInfo.getPosY() - 0.5f;
					}
					break;
				case 3: // up
					verticalScroll = horizontalScroll = 0.0f;
					break;
			}
			return true;
		}

		return super.onTouchEvent(touchInfo, lastFocusedItem);
	}

	@Override
	public boolean onClick(@Nullable final Control control)
	{
        try {
            // A gaze click on the display clicks the page at the cursor set in getFocusedItem; a
            // click on the URL textbox opens search input only when search is enabled.
            if (playerDisplay == control && webView != null) {
                webView.clickAtCursor();
                return true;
            } else if (urlTextbox == control && searchEnabled) {
                isSearchMode = true;
                inputRequested = true;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onClick(control);
	}

	@Override
	public void onInputFinish(final String text)
	{
        // Logs only the length of the text, not its content.
        HLog.debug(logTag, "onKeyboardTextChanged: " + (text == null ? 0 : text.length()) + " chars");
		// Null or empty text, or no web view yet, leaves the page unchanged.
		if (!TextUtils.isEmpty(text) && webView != null)
		{
			if (isSearchMode) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						try {
							// URLEncoder uses form encoding, so "cats and dogs" is appended as
							// "cats+and+dogs".
							webView.loadUrl(searchUrl + URLEncoder.encode(text, "UTF-8"));
						} catch (Exception e) {
                            e.printStackTrace();
                        }
					}
				});
			} else {
				webView.setTextForFocused(text);
			}
		}

		// The action bar is refreshed even when nothing was loaded.
		updateActions();
	}

	@Override
	public boolean isTutorialShown() {
		// Returning false asks for the tutorial: with it disabled it never shows; otherwise only
		// the first call per scene reads the stored flag, which BrowserTutorialScene sets when
		// finished, and later calls report it shown.
		if (!tutorialEnabled) {
			return true;
		} else if (!tutorialChecked) {
			tutorialChecked = true;
			return getResourcesManager().getBooleanProperty("tutorial_browser", false);
		}
		return true;
	}

	@Override
	public Scene getTutorial() {
		if (!tutorialEnabled) {
			return null;
		}
		final BrowserTutorialScene scene = new BrowserTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
		// The tag is the property key that finishTutorial sets and isTutorialShown reads.
		scene.setTag("tutorial_browser");
		return scene;
	}

    public void setHomeEnabled(final boolean enabled) {
		homeEnabled = enabled;
	}

	public void setTutorialEnabled(final boolean enabled) {
		tutorialEnabled = enabled;
	}

    /**
     * Must be called before onCreate to affect the texture buffer, and before the web view arrives
     * to affect its size; neither is resized afterwards.
     */
    public void setSurfaceSize(final int width, final int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
    }

	public void setHomeUrl(final String url)
	{
		// Stored for the initial load when the web view arrives; with a view already present, the
		// new page loads at once on the view thread.
		homeUrl = url;
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						webView.loadUrl(homeUrl);
					} catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			});
		}
	}
}
