// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.audio.AudioCapabilitiesReceiver.
// Only its Listener type is used: the project implements it but registers no receiver.
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
