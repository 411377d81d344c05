// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.util.HWDecoderUtil.
// Which audio output a device needs. This stand-in knows no device that is limited to one output.
package org.videolan.libvlc.util;

public class HWDecoderUtil {

    public enum AudioOutput {
        OPENSLES, ALL
    }

    /** ALL: no device here is known to need one output over the other. */
    public static AudioOutput getAudioOutputFromDevice() {
        return AudioOutput.ALL;
    }
}
