// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.audio.AudioCapabilities.
// The audio the output takes; the renderers of this stand-in decode no audio, so nothing reads it.
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
