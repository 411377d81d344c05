// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.Controller (not on Maven Central). There is no
// Daydream controller here: it never connects and its state stays at rest.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {
    public boolean clickButtonState;
    public boolean appButtonState;
    public boolean homeButtonState;
    public boolean volumeUpButtonState;
    public boolean volumeDownButtonState;
    public boolean isTouching;
    public final PointF touch = new PointF();
    public final Orientation orientation = new Orientation();
    EventListener listener;

    Controller() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Takes the latest state from the device; without one that is the state at rest. */
    public void update() {
        clickButtonState = appButtonState = homeButtonState = false;
        volumeUpButtonState = volumeDownButtonState = isTouching = false;
        touch.set(0, 0);
        orientation.x = orientation.y = orientation.z = 0;
        orientation.w = 1;
    }

    public abstract static class EventListener {
        public abstract void onConnectionStateChanged(int state);

        public abstract void onUpdate();
    }

    public static final class ConnectionStates {
        public static final int DISCONNECTED = 0;
        public static final int SCANNING = 1;
        public static final int CONNECTING = 2;
        public static final int CONNECTED = 3;

        public static String toString(int state) {
            switch (state) {
                case DISCONNECTED:
                    return "DISCONNECTED";
                case SCANNING:
                    return "SCANNING";
                case CONNECTING:
                    return "CONNECTING";
                case CONNECTED:
                    return "CONNECTED";
                default:
                    return "[Unknown ConnectionState " + state + "]";
            }
        }
    }
}
