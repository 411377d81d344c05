// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.util.Extensions.
// File extensions (lower case, with the dot) of video files.
package org.videolan.libvlc.util;

import java.util.Arrays;
import java.util.HashSet;

public class Extensions {

    public static final HashSet<String> VIDEO = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gpp", ".amv", ".asf", ".avi", ".divx", ".dv", ".f4v", ".flv", ".m1v", ".m2t",
            ".m2ts", ".m2v", ".m4v", ".mkv", ".mov", ".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpg", ".mpv2",
            ".mts", ".mxf", ".nsv", ".nuv", ".ogm", ".ogv", ".ogx", ".rm", ".rmvb", ".tod", ".ts", ".tts", ".vob",
            ".vro", ".webm", ".wm", ".wmv", ".wtv"));
}
