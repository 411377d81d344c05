// Stand-in for the Google VR SDK's com.google.vr.sdk.base.GvrActivity (not on Maven Central): shows its GvrView,
// resumes, pauses and shuts it down with the activity and hands the view's trigger to onCardboardTrigger().
package com.google.vr.sdk.base;

import android.app.Activity;

public abstract class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
        setContentView(gvrView);
        gvrView.setOnCardboardTriggerListener(new Runnable() {
            @Override
            public void run() {
                onCardboardTrigger();
            }
        });
    }

    public GvrView getGvrView() {
        return gvrView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gvrView != null) {
            gvrView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (gvrView != null) {
            gvrView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (gvrView != null) {
            gvrView.shutdown();
        }
        super.onDestroy();
    }

    /** Called when the trigger is pulled. */
    public abstract void onCardboardTrigger();
}
