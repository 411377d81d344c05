// Stand-in for the Google VR SDK's com.google.vr.sdk.base.GvrView (not on Maven Central). Instead of a GL thread
// and a head tracker it drives the StereoRenderer on the main looper, a frame about every 16 ms while resumed,
// with the head pose that a run sets through setHeadRotation. A screen touch, as on Cardboard, or pullTrigger()
// is the trigger.
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private static final long FRAME_MILLIS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(Eye.LEFT, headTransform);
    private final Eye rightEye = new Eye(Eye.RIGHT, headTransform);
    private final Viewport viewport = new Viewport();
    private StereoRenderer renderer;
    private Runnable triggerListener;
    private boolean resumed;
    private boolean surfaceCreated;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public GvrView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void onResume() {
        if (!resumed) {
            resumed = true;
            handler.post(frame);
        }
    }

    public void onPause() {
        resumed = false;
        handler.removeCallbacks(frame);
    }

    public void shutdown() {
        onPause();
        if (surfaceCreated) {
            surfaceCreated = false;
            renderer.onRendererShutdown();
        }
    }

    private void drawFrame() {
        if (renderer == null) {
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null);
            renderer.onSurfaceChanged(getWidth(), getHeight());
        }
        renderer.onNewFrame(headTransform);
        renderer.onDrawEye(leftEye);
        renderer.onDrawEye(rightEye);
        renderer.onFinishFrame(viewport);
    }

    /** Sets the head pose the device reports, in radians: yaw turns left when positive, pitch looks up. */
    public void setHeadRotation(float yaw, float pitch) {
        headTransform.yaw = yaw;
        headTransform.pitch = pitch;
    }

    /** The current facing becomes yaw 0. */
    public void recenterHeadTracker() {
        headTransform.yawOrigin = headTransform.yaw;
    }

    public void setOnCardboardTriggerListener(Runnable listener) {
        triggerListener = listener;
    }

    /** Pulls the Cardboard trigger. */
    public void pullTrigger() {
        if (triggerListener != null) {
            triggerListener.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            pullTrigger();
        }
        return true;
    }
}
