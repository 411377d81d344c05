// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.upstream.DefaultAllocator.
// Only its constructor is called; no sample memory is allocated.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
