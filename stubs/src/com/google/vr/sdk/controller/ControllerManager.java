// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.ControllerManager (not on Maven Central). There
// is no controller service here: once started it reports its controller as disconnected, and it never connects.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
    public interface EventListener {
        void onApiStatusChanged(int status);

        void onRecentered();
    }

    /** The status this stand-in reports: no controller service on this device. */
    private static final int API_STATUS_SERVICE_UNAVAILABLE = 1;

    private final Controller controller = new Controller();
    private final EventListener listener;
    private boolean started;

    public ControllerManager(Context context, EventListener listener) {
        this.listener = listener;
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        if (!started) {
            started = true;
            listener.onApiStatusChanged(API_STATUS_SERVICE_UNAVAILABLE);
            if (controller.listener != null) {
                controller.listener.onConnectionStateChanged(Controller.ConnectionStates.DISCONNECTED);
            }
        }
    }

    public void stop() {
        started = false;
    }
}
