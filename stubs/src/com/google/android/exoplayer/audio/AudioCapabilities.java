// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.audio.AudioCapabilities.
// The audio encodings and channel count the output takes: from the sticky HDMI audio plug broadcast
// when an HDMI sink is plugged in, else 16-bit PCM stereo.
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

public final class AudioCapabilities {

    private final int[] encodings;
    private final int maxChannelCount;

    private AudioCapabilities(int[] encodings, int maxChannelCount) {
        this.encodings = encodings;
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        Intent plug = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        if (plug == null || plug.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0
                || plug.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) == null) {
            return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        return new AudioCapabilities(plug.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                plug.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }
}
