// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.LibVLC.
// The library instance; there is no native library behind it. Media and players are made from it.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    private final Context context;
    private boolean released;

    public LibVLC(Context context) {
        this(context, new ArrayList<String>());
    }

    /** The options (command-line style, e.g. "--audio-time-stretch") tune decoding, which this stand-in does not do. */
    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context.getApplicationContext();
    }

    /** May be called more than once. */
    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }

    Context getContext() {
        return context;
    }
}
