// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.util.VLCUtil.
// CPU check, machine specs (read from the ABI list, /proc/cpuinfo and cpufreq), and thumbnails: this
// stand-in decodes no frames, so a thumbnail is a plain black frame of the asked size.
package org.videolan.libvlc.util;

import android.content.Context;
import android.os.Build;

import org.videolan.libvlc.Media;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VLCUtil {

    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        /** Highest CPU clock in MHz, or -1 when not known. */
        public float frequency = -1;
        public float bogoMIPS = -1;
        public int processors;
    }

    /** There is no native library to match the CPU against, so every CPU will do. */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /** Why hasCompatibleCPU failed; it does not fail here. */
    public static String getErrorMsg() {
        return "";
    }

    /** Null when /proc/cpuinfo cannot be read. */
    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
        specs.hasArmV6 = abis.contains("armeabi");
        specs.hasArmV7 = abis.contains("armeabi-v7a");
        specs.hasMips = abis.contains("mips") || abis.contains("mips64");
        specs.processors = Runtime.getRuntime().availableProcessors();
        try (BufferedReader cpuinfo = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = cpuinfo.readLine()) != null) {
                String key = line.split(":")[0].trim().toLowerCase();
                if (specs.bogoMIPS < 0 && key.equals("bogomips")) {
                    specs.bogoMIPS = Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
                } else if (specs.frequency < 0 && key.equals("cpu mhz")) {
                    specs.frequency = Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        try (BufferedReader maxFreq = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            specs.frequency = Float.parseFloat(maxFreq.readLine().trim()) / 1000f;
        } catch (IOException | RuntimeException e) {
            // Without cpufreq the clock from /proc/cpuinfo, if any, stands.
            return specs;
        }
        return specs;
    }

    /**
     * A frame of width × height ARGB_8888 pixels (4 bytes each, in Bitmap buffer order), or null
     * when the media cannot be opened. All pixels are opaque black: no frame is decoded.
     */
    public static byte[] getThumbnail(Media media, int width, int height) {
        if (!media.parse()) {
            return null;
        }
        byte[] frame = new byte[width * height * 4];
        for (int alpha = 3; alpha < frame.length; alpha += 4) {
            frame[alpha] = (byte) 0xff;
        }
        return frame;
    }
}
