/*
 * Runs a stereo VR renderer that keeps a stack of scenes, draws the skybox, the top scene and a
 * gaze cursor for each eye, and feeds head and touch input into the top scene. Show and dismiss
 * requests from any thread are queued under a lock and applied at the start of the next frame on
 * the render thread. Each frame then advances animations, applies pending touches to the cursor,
 * searches for the focused control every updateInterval milliseconds, and updates the scene; the
 * eye pass only draws. The skybox and cursor are built when the surface is created and released on
 * renderer shutdown, and pause and resume gate all per-frame work.
 */
package in.bravebex.common.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.SkyboxControl;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.specialized.FreezableArrayList;
import in.bravebex.common.utils.HLog;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

public class SceneManager implements GvrView.StereoRenderer {
    private static final String logTag = SceneManager.class.getSimpleName();
    
    /**
     * Both locks are static, so every SceneManager instance shares them: actionLock guards the
     * pending action queue and sceneLock guards the scene stack against concurrent update and
     * draw.
     */
    private static final Object actionLock = new Object();
    private static final Object sceneLock = new Object();
    /**
     * Scene stack: the last element is the top, and currentScene is normally that element.
     */
    private final FreezableArrayList<Scene> scenes = new FreezableArrayList<>();
    /**
     * Show and dismiss requests waiting for the next onNewFrame, kept in the order they were
     * enqueued.
     */
    private final FreezableArrayList<ActionItem> pendingActions = new FreezableArrayList<>();
    private final float[] headView = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] lookAtMatrix = new float[16];
    /**
     * Milliseconds between focus searches, compared against wall-clock frame deltas in onNewFrame.
     */
    public long updateInterval = 200;
    private final IActionTracker actionTracker;
    private final TouchManager touchManager;
    private Animator animator = null;
    private Scene currentScene = null;
    /**
     * Milliseconds left before the next focus search; reloaded with updateInterval after each
     * search.
     */
    private long focusCooldown = 0;
    /**
     * Set when the last focused control reports forced focus, making the focus search run on every
     * frame.
     */
    private boolean forcedFocus = false;
    /**
     * Zero means no previous running frame, so the next frame only records its time and does no
     * update.
     */
    private long lastFrameTime = 0;
    private float[] headAngles = new float[3];
    private float cursorOffset = 0f;
    private SkyboxControl skybox = null;
    private SharedTexture skyboxTexture = new SharedTexture();
    private SharedTexture skyboxTexture2 = new SharedTexture();
    private SkyboxItem skyboxItem = null;
    private Cursor cursor = null;
    /**
     * Gives the cursor access to the resources and routes its animations into this manager's
     * animator, with each id prefixed by "skybox_".
     */
    private ParentProvider parentProvider = new ParentProvider() {
        @Override
        public ResourcesManager getResourcesManager() {
            return resources;
        }

        @Override
        public Animation startAnimation(final Animation animation, final Entity item, final String id, final Interpolator interpolator) {
            return animate(animation, item, "skybox_" + id, interpolator);
        }
    };
    private ResourcesManager resources = null;
    private boolean running = false;
    /**
     * Set when onNewFrame ran while paused, so onDrawEye draws nothing for that frame.
     */
    private boolean skipFrame = false;
    // 0 = none, 1 = pressed, 2 = released, 3 = press and release
    private int pendingTouch = 0;
    private final Object touchLock = new Object();
    private ControllerEventsManager controllerEvents;
    
    private boolean profilingEnabled = false;
    private int frameCount = 0;
    private long fpsWindowStart = 0;

    /**
     * Profiling averages in milliseconds; zero means no sample yet, so the next sample is taken as
     * is.
     */
    private long sceneUpdateAvg = 0;
    private long focusSearchAvg = 0;
    private long frameTimeAvg = 0;
    private long frameStartTime = 0;
    private long fpsReportInterval = 1000;

    /**
     * Creates the scene manager
     */
    public SceneManager(IActionTracker actionTracker) {
        this.actionTracker = actionTracker;
        touchManager = new TouchManager(this);
        // Fixed camera at (0,0,-1) looking at the origin with up vector (0,-1,0); it is combined
        // with the head or eye view to build each model-view matrix.
        Matrix.setLookAtM(lookAtMatrix, 0, 0, 0, -1.0f, 0.0f, 0.0f, 0.0f, 0f, -1.0f, 0.0f);
    }

    public IActionTracker getActionTracker() {
        return actionTracker;
    }

    public void setCursorOffset(float cursorOffset) {
        this.cursorOffset = cursorOffset;
        if (cursor != null) {
            cursor.setEyeOffset(cursorOffset);
        }
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // A report interval of zero or less turns profiling off even when it is enabled.
        final boolean profilingOn = profilingEnabled && fpsReportInterval > 0;
        if (profilingOn) {
            frameStartTime = System.currentTimeMillis();
        }

        headTransform.getHeadView(headView, 0);
        headTransform.getEulerAngles(headAngles, 0);

        // Queued actions run here on the render thread, so scene lifecycle calls never overlap the
        // update and draw below; an enqueue from another thread waits on actionLock until the
        // queue is drained.
        synchronized (actionLock) {
            if (!pendingActions.isEmpty()) {
                pendingActions.freeze();
                for (int i = 0; i < pendingActions.size(); i++) {
                    final ActionItem action = pendingActions.get(i);
                    switch (action.type) {
                        case ActionItem.ACTION_SHOW:
                            showSceneInner(action.scene, action.anchor, action.position);
                            break;
                        case ActionItem.ACTION_DISMISS:
                            dismissSceneInner(action.scene, action.anchor, action.position);
                            break;
                    }
                }
                pendingActions.clear();
                pendingActions.unfreeze();
            }
        }

        if (currentScene != null) {
            // Runs even while paused, so the scene keeps following head rotation.
            currentScene.fixRotate(headAngles);
        }

        if (running) {
            skipFrame = false;
            if (animator != null) {
                animator.updateAnimations();
            }

            final long time = System.currentTimeMillis();
            // Skipped on the first running frame after resume, which avoids a huge elapsed time
            // covering the paused period.
            if (lastFrameTime != 0l) {
                synchronized (touchLock) {
                    if (pendingTouch != 0) {
                        // A combined press and release is applied as a press followed by a release
                        // within one frame, as requestCursorReset asks.
                        if (pendingTouch == 3) {
                            cursor.setPressed(true);
                            cursor.setPressed(false);
                        } else {
                            cursor.setPressed(pendingTouch == 1);
                        }
                        // A press stays pending and is reapplied every frame until a release
                        // replaces it; releases and combined events are consumed once.
                        if (pendingTouch != 1) {
                            pendingTouch = 0;
                        }
                    }
                }
                
                long elapsed = time - lastFrameTime;
                if (currentScene != null) {
                    long timeBefore;

                    if (profilingOn) {
                        timeBefore = System.currentTimeMillis();
                    } else {
                        timeBefore = 0;
                    }

                    // With updateInterval 200 and 16 ms frames, the cooldown falls 200, 184, ...
                    // 8, and on the frame where it is 8 (not above 16) a new search runs, so about
                    // every 200 ms.
                    if (forcedFocus || focusCooldown <= elapsed) {
                        focusCooldown = updateInterval;
                        // The pick ray uses the head view, not a per-eye view, matching the matrix
                        // the cursor is drawn with.
                        Matrix.multiplyMM(modelViewMatrix, 0, headView, 0, lookAtMatrix, 0);
                        Control focusedItem = currentScene.getFocusedItem(cursor.getPickRay(modelViewMatrix));

                        if (profilingOn) {
                            final long profilerTime = System.currentTimeMillis();
                            if (focusSearchAvg == 0) {
                                focusSearchAvg = profilerTime - timeBefore;
                            } else {
                                // Each new sample weighs half: an average of 10 and a sample of 4
                                // give (4 + 10) / 2 = 7.
                                focusSearchAvg = (profilerTime - timeBefore + focusSearchAvg) / 2;
                            }
                        }
                        
                        cursor.setHoveredControl(focusedItem, currentScene.isAutoclickEnabled());
                        forcedFocus = focusedItem != null && focusedItem.isForcedFocus();
                    } else {
                        focusCooldown -= elapsed;
                    }

                    cursor.onUpdate(elapsed);

                    if (profilingOn) {
                        timeBefore = System.currentTimeMillis();
                    }
                    // Holding sceneLock keeps onDrawEye and scene stack changes from running
                    // during the update.
                    synchronized (sceneLock) {
                        currentScene.onUpdate(elapsed);
                    }
                    if (profilingOn) {
                        final long profilerTime = System.currentTimeMillis();
                        if (sceneUpdateAvg == 0) {
                            sceneUpdateAvg = profilerTime - timeBefore;
                        } else {
                            sceneUpdateAvg = (profilerTime - timeBefore + sceneUpdateAvg) / 2;
                        }
                    }
                } else {
                    // With no scene, the cursor is told that nothing is hovered.
                    cursor.setHoveredControl(null, false);
                }
            }
            // Recorded on every running frame, including the first one after resume.
            lastFrameTime = time;
        } else {
            skipFrame = true;
        }
        GLUtils.checkGlError("onNewFrame");
    }

    @Override
    public void onDrawEye(Eye eye) {
        if (!skipFrame) {
            final int eyeType = eye.getType();
            // The scene and skybox are drawn with this eye's view, while the cursor below is drawn
            // from the shared head view.
            Matrix.multiplyMM(modelViewMatrix, 0, eye.getEyeView(), 0, lookAtMatrix, 0);
            // Near and far clip planes of 0.1 and 300.
            float[] perspective = eye.getPerspective(0.1f, 300.0f);
            GLES20.glEnable(GLES20.GL_BLEND);
            synchronized (sceneLock) {
                if (skybox != null) {
                    skybox.onDraw(modelViewMatrix, headView, perspective, eyeType);
                }
                if (currentScene != null) {
                    currentScene.onDraw(modelViewMatrix, headView, perspective, eyeType);
                    // The cursor is drawn last, after the scene, and only while a scene exists and
                    // allows it.
                    if (cursor != null && currentScene.isSceneOrDialogueCursorVisible()) {
                        Matrix.multiplyMM(modelViewMatrix, 0, headView, 0, lookAtMatrix, 0);
                        cursor.onDraw(modelViewMatrix, headView, perspective, eyeType);
                    }
                }
            }
            // Unbinds the shader program and turns blending off again after each eye.
            GLES20.glUseProgram(0);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLUtils.checkGlError("onDrawEye");
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
        final boolean profilingOn = profilingEnabled && fpsReportInterval > 0;

        final long time = System.currentTimeMillis();

        if (profilingOn) {
            // frameStartTime was set in onNewFrame of the same frame, so this sample covers the
            // whole frame from new frame to finish.
            if (frameTimeAvg == 0) {
                frameTimeAvg = time - frameStartTime;
            } else {
                frameTimeAvg = (frameTimeAvg + (time - frameStartTime)) / 2;
            }

            // The first frame of a window only starts it and is not counted.
            if (fpsWindowStart == 0) {
                fpsWindowStart = time;
                frameCount = 0;
            } else {
                frameCount++;

                // With a 1000 ms interval, 59 counted frames over 1000 ms report (59 * 1000) /
                // 1000 = 59.0 fps; after the report the window restarts at this frame.
                if (time - fpsWindowStart >= fpsReportInterval) {
                    HLog.debug(logTag, String.format(Locale.ENGLISH, "fps: %f, avg. frame time: %d, avg. find focus: %d, avg. scene onUpdate: %d",
                            (float) (frameCount * 1000) / (float) (time - fpsWindowStart),
                            frameTimeAvg,
                            focusSearchAvg,
                            sceneUpdateAvg
                    ));
                    frameTimeAvg = 0;
                    frameCount = 0;
                    fpsWindowStart = time;
                }
            }
        }
        // Cleared so the next onNewFrame decides afresh whether to draw.
        skipFrame = false;
        GLUtils.checkGlError("onFinishFrame");
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        HLog.debug(logTag, "onSurfaceCreated");
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // A new surface needs the skybox and cursor built again, since onRendererShutdown drops
        // them. The current scene is restarted if onRendererShutdown stopped it.
        initSkybox();
        initCursor();
        // Restarts the scene stopped by onRendererShutdown, once the cursor it needs has been
        // rebuilt.
        if (currentScene != null && !currentScene.isStarted()) {
            currentScene.onStart();
        }
        GLUtils.checkGlError("onSurfaceCreated");
    }

    /**
     * Builds the skybox only once per surface; it draws from the two shared textures that
     * setSkybox fills on a background thread.
     */
    private void initSkybox() {
        if (skybox == null) {
            skybox = new SkyboxControl();
            skybox.setTextures(skyboxTexture, skyboxTexture2);
            skybox.setParent(new ParentProvider() {
                @Override
                public ResourcesManager getResourcesManager() {
                    return resources;
                }

                @Override
                public Animation startAnimation(Animation animation, Entity item, String id, Interpolator interpolator) {
                    return animate(animation, item, "skybox_" + id, interpolator);
                }
            });
            skybox.init();
        }
    }

    /**
     * Drops the skybox and cursor so the next surface builds new ones, and deletes both skybox
     * textures.
     */
    private void releaseResources() {
        if (skybox != null) {
            skybox.dismiss();
        }
        skybox = null;
        if (cursor != null) {
            cursor.dismiss();
        }
        cursor = null;
        skyboxTexture.deleteTexture();
        skyboxTexture2.deleteTexture();
    }

    /**
     * The cursor receives the current eye offset and controller events here, since setters called
     * before creation only stored them.
     */
    private void initCursor() {
        if (cursor == null) {
            cursor = new Cursor(resources, touchManager);
            cursor.setEyeOffset(cursorOffset);
            cursor.setParent(parentProvider);
            cursor.setZ(14.8f);
            cursor.init();
            cursor.setControllerEvents(controllerEvents);
        }
    }

    /*package*/ Scene getCurrentScene() {
        return currentScene;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        HLog.debug(logTag, "onSurfaceChanged");
        GLUtils.checkGlError("onSurfaceChanged");
    }

    @Override
    public void onRendererShutdown() {
        HLog.debug(logTag, "onRendererShutdown");
        if (currentScene != null) {
            currentScene.onStop();
        }
        if (cursor != null) {
            cursor.resetCursor();
        }
        touchManager.reset();
        releaseResources();
        GLUtils.checkGlError("onRendererShutdown");
    }
    
    /**
     * Queues a combined press and release for the next frame; returns false and does nothing
     * unless running with a started scene.
     */
    public boolean requestCursorReset() {
        boolean result = false;
        if (running && currentScene != null && currentScene.isStarted()) {
            synchronized (touchLock) {
                pendingTouch = 3;
            }
            result = true;
        }
        return result;
    }

    /**
     * Only queues the request; the scene is shown on the next running or paused frame. The tag is
     * set at once so later anchored requests can find it.
     */
    public void enqueueShow(@NonNull Scene scene, @Nullable String tag, @Nullable String anchor, int position) {
        synchronized (actionLock) {
            HLog.debug(logTag, "show: " + scene);
            scene.setTag(tag);
            pendingActions.add(new ActionItem(ActionItem.ACTION_SHOW, scene, anchor, position));
        }
    }

    public void showScene(@NonNull Scene scene, @Nullable String tag) {
        enqueueShow(scene, tag, null, 0);
    }

    public void showSceneDefault(@NonNull Scene scene) {
        enqueueShow(scene, null, null, 0);
    }

    /**
     * A null scene is accepted in the queue and then ignored when applied.
     */
    public void enqueueDismiss(Scene scene) {
        synchronized (actionLock) {
            pendingActions.add(new ActionItem(ActionItem.ACTION_DISMISS, scene, null, 0));
        }
    }

    /**
     * Anchored show first trims the stack: for stack [A, B, C] with anchor B at index 1, position
     * 0 removes C only, another position removes B and C, and an unknown anchor removes nothing
     * unless position is 2, which clears all.
     */
    private void showSceneInner(@Nullable Scene scene, @Nullable String anchor, int position) {
        HLog.debug(logTag, "showInner: " + scene);
        if (scene != null) {
            if (!TextUtils.isEmpty(anchor)) {
                synchronized (sceneLock) {
                    int index = findSceneIndex(anchor);
                    // position 0 keeps the anchor scene, position 2 clears everything when it is missing
                    if (position == 0 && index >= 0) {
                        index++;
                    } else if (position == 2 && index < 0) {
                        index = 0;
                    }
                    // Scenes from the top down to index are stopped if started and destroyed.
                    if (index >= 0 && index < scenes.size()) {
                        for (int i = scenes.size() - 1; i >= index; i--) {
                            final Scene innerScene = scenes.get(i);
                            scenes.remove(innerScene);
                            if (innerScene.isStarted()) {
                                innerScene.onStop();
                            }
                            innerScene.onDestroy();
                        }
                        // Cleared so the old current scene, already stopped and destroyed, is not
                        // stopped again below.
                        currentScene = null;
                    }
                }
            }
            // The previous top is only stopped, not destroyed, and stays in the stack so a later
            // dismiss can restart it.
            if (this.currentScene != null) {
                this.currentScene.onStop();
            }
            if (this.cursor != null) {
                this.cursor.resetCursor();
            }
            touchManager.reset();
            this.currentScene = scene;
            this.currentScene.onCreate();
            // The new scene is aligned to the second Euler angle of the latest head pose before it
            // starts.
            this.currentScene.setAxisY(headAngles[1]);
            synchronized (sceneLock) {
                this.scenes.add(scene);
            }
            this.currentScene.onStart();
            // Tracking failures are logged and never undo the shown scene.
            try {
                Bundle bundle = scene.getSceneDetails();
                actionTracker.trackEvent("Scene_Show", bundle);
            } catch (Exception e) {
                HLog.error(logTag, e);
            }
        }
    }

    public float[] getHeadAngles() {
        return headAngles;
    }

    /**
     * Dismissing a given scene removes it wherever it is in the stack; if it was current, the new
     * top is realigned and started. Without a scene, the anchor and position select scenes to
     * remove with the same index rules as showSceneInner.
     */
    private void dismissSceneInner(@Nullable Scene scene, @Nullable String anchor, int position) {
        HLog.debug(logTag, "dismissSceneInner: " + scene);
        int count;
        if (scene != null) {
            Bundle bundle = scene.getSceneDetails();
            actionTracker.trackEvent("Scene_Dismiss", bundle);
            synchronized (sceneLock) {
                if (scene.isStarted()) {
                    scene.onStop();
                }
                scene.onDestroy();
                scenes.remove(scene);
                // A scene below the top is removed without touching the current scene or input
                // state.
                if (currentScene == scene) {
                    if (cursor != null) {
                        cursor.resetCursor();
                    }
                    touchManager.reset();
                    count = scenes.size();
                    if (count > 0) {
                        currentScene = scenes.get(count - 1);
                        currentScene.setAxisY(headAngles[1]);
                        currentScene.onStart();
                    } else {
                        currentScene = null;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(anchor)) {
            // After an anchored removal the remaining top becomes current and is started, or the
            // stack is empty and currentScene is null.
            synchronized (sceneLock) {
                int index = findSceneIndex(anchor);
                if (position == 0 && index >= 0) {
                    index++;
                } else if (position == 2 && index < 0) {
                    index = 0;
                }
                if (index >= 0 && index < scenes.size()) {
                    for (int i = scenes.size() - 1; i >= index; i--) {
                        final Scene innerScene = scenes.get(i);
                        scenes.remove(innerScene);
                        if (innerScene.isStarted()) {
                            innerScene.onStop();
                        }
                        innerScene.onDestroy();
                    }
                    if (cursor != null) {
                        cursor.resetCursor();
                    }
                    touchManager.reset();
                    count = scenes.size();
                    if (count > 0) {
                        currentScene = scenes.get(count - 1);
                        currentScene.setAxisY(headAngles[1]);
                        currentScene.onStart();
                    } else {
                        currentScene = null;
                    }
                }
            }
        }
    }

    /**
     * Searches from the top of the stack, so the topmost scene with an equal tag wins; returns -1
     * when no tag matches, and scenes with a null tag never match.
     */
    private int findSceneIndex(@NonNull String tag) {
        int result = -1;
        for (int i = scenes.size() - 1; i >= 0; i--) {
            final String innerTag = scenes.get(i).getTag();
            if (tag.equals(innerTag)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Stops and destroys every scene from the top down, unlike dismiss it starts no other scene,
     * and it does not touch the pending action queue.
     */
    public void removeAllScenes() {
        HLog.debug(logTag, "removeAllScenes: " + this);
        synchronized (sceneLock) {
            for (int i = scenes.size() - 1; i >= 0; i--) {
                Scene scene = scenes.get(i);
                if (scene.isStarted()) {
                    scene.onStop();
                }
                scene.onDestroy();
            }
            scenes.clear();
        }
        currentScene = null;
    }

    /**
     * The animator is created on first use; its animations advance only in running frames of
     * onNewFrame.
     */
    public Animation animate(final Animation animation, final Entity item, final String id, final Interpolator interpolator) {
        if (animator == null) {
            animator = new Animator();
        }
        return animator.startAnimation(animation, item, id, interpolator);
    }

    public void cancelAnimation(final String aId) {
        if (animator != null) {
            animator.stopAnimation(aId);
        }
    }

    /**
     * A null item fades the skybox out; the same item again fades it to 0.6 or out depending on
     * whether an item is loaded; a new item is decoded on a background thread and then faded in.
     */
    public void setSkybox(final SkyboxItem item) {
        if (skybox == null && item != null) {
            initSkybox();
        }
        if (skybox != null) {
            if (this.skyboxItem != item) {
                if (item == null) {
                    skybox.setTargetAlpha(0);
                } else {
                    // Without resources a new item is ignored and the previous one stays in
                    // skyboxItem.
                    if (resources != null) {
                        this.skyboxItem = item;
                        skybox.setUseSecondaryTexture(this.skyboxItem.hasRightResId());
                        // Decoding runs off the render thread; the textures get their new bitmaps
                        // through replaceBitmap and the fade starts only after both are replaced.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeResource(resources.getResources(), skyboxItem.getLeftResId());
                                        skyboxTexture.replaceBitmap(bitmap);
                                        if (skyboxItem.hasRightResId()) {
                                            bitmap = BitmapFactory.decodeResource(resources.getResources(), skyboxItem.getRightResId());
                                            skyboxTexture2.replaceBitmap(bitmap);
                                        }
                                        skybox.setTargetAlpha(0.6f);
                                    } catch (Exception e) {
                                        HLog.error("load skybox", e.toString());
                                        e.printStackTrace();
                                    }
                                } catch (OutOfMemoryError e) {
                                    HLog.error("load skybox", e.toString());
                                    // Forgetting the item on out of memory lets the same item be
                                    // requested again, since an equal skyboxItem would only change
                                    // the alpha.
                                    if (skyboxItem == item) {
                                        skyboxItem = null;
                                    }
                                    System.gc();
                                }
                            }
                        }).start();
                    }
                }
            } else {
                skybox.setTargetAlpha(skyboxItem != null ? 0.6f : 0);
            }
        }
    }

    public void setResources(ResourcesManager resources) {
        this.resources = resources;
    }

    public void pause() {
        running = false;
    }

    /**
     * Resetting lastFrameTime makes the next frame only record its time before updates resume.
     */
    public void resume() {
        running = true;
        lastFrameTime = 0;
    }
    
    public boolean isRunning() {
        return running;
    }

    public void refreshAxisY() {
        if (currentScene != null) {
            currentScene.setAxisY(headAngles[1]);
        }
    }

    public void setControllerEvents(ControllerEventsManager controllerEvents) {
        this.controllerEvents = controllerEvents;
        if (cursor != null) {
            cursor.setControllerEvents(controllerEvents);
        }
    }
    
    /**
     * Touches are dropped while paused or without a started scene; a press replaces any pending
     * state and a release turns it into 2.
     */
    public void onTouchedScreen(boolean pressed) {
        HLog.debug(logTag, "onTouchedScreen: " + pressed);
        if (running && currentScene != null && currentScene.isStarted()) {
            synchronized (touchLock) {
                pendingTouch = pressed ? 1 : 2;
            }
        }
    }

    public SkyboxControl getSkybox() {
        return skybox;
    }

    /**
     * Restarts the frame count, window and frame time average; the focus and update averages keep
     * their values.
     */
    public void setProfilingEnabled(boolean enabled) {
        this.profilingEnabled = enabled;
        
        frameCount = 0;
        fpsWindowStart = 0;
        frameTimeAvg = 0;
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * One queued show or dismiss request with its optional anchor tag and position.
     */
    private static class ActionItem {
        static final int ACTION_SHOW = 0;
        static final int ACTION_DISMISS = 1;

        final int type;
        final Scene scene;
        final String anchor;
        final int position;

        ActionItem(int type, @Nullable Scene scene, @Nullable String anchor, int position) {
            this.type = type;
            this.scene = scene;
            this.anchor = anchor;
            this.position = position;
        }
    }
}
