// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.DefaultLoadControl.
// Only its constructor is called: this stand-in loads no samples, so there is nothing to control.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
