/*
 * Receives controller connection, recenter and update callbacks from the VR SDK, tracks whether a
 * controller is connected and posts each change as a sticky ControllerEvent on the default
 * EventBus. onUpdate has no effect until setController has been called.
 */
package in.bravebex.common.framework;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.ControllerEvent;
import in.bravebex.common.utils.HLog;

class ControllerEventsManager extends Controller.EventListener implements ControllerManager.EventListener {
    private static final String TAG =  ControllerEventsManager.class.getSimpleName();

    private final SceneManager sceneManager;
    private final GvrView gvrView;
    private EventBus eventBus = EventBus.getDefault();
    private boolean connected = false;
    private Controller controller = null;

    ControllerEventsManager(SceneManager sceneManager, GvrView gvrView) {
        this.sceneManager = sceneManager;
        this.gvrView = gvrView;
        // A disconnected state is posted at once, so sticky subscribers get a value before any
        // callback arrives.
        eventBus.postSticky(new ControllerEvent(false));
    }

    @Override
    public void onApiStatusChanged(int status) {

    }

    @Override
    public void onConnectionStateChanged(int state) {
        if (sceneManager == null) {
            return;
        }

        // 3 is the connected state
        boolean newState = state == 3;
        // Only changes are posted; repeated reports of the same state are ignored.
        if(connected != newState) {
            connected = newState;
            eventBus.postSticky(new ControllerEvent(connected));
            HLog.debug(TAG, "onConnectionStateChanged: " + Controller.ConnectionStates.toString(state));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onRecentered() {
        if (sceneManager == null) {
            return;
        }

        HLog.debug(TAG, "onRecentered");
        // Recentering updates the scene manager's Y axis first and then recenters the head
        // tracker.
        sceneManager.refreshAxisY();
        gvrView.recenterHeadTracker();
    }

    @Override
    public void onUpdate() {
        if (controller != null) {
            controller.update();
        }
    }

    public Controller getController() {
        return controller;
    }

    void setController(Controller controller) {
        this.controller = controller;
    }
}
