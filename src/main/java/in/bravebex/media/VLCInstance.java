/*
 * Lazily builds one shared LibVLC and hands it to every caller, and release() frees it so that a
 * later getInstance builds a new one. Both methods lock the class, so creation and release never
 * interleave.
 */
package in.bravebex.media;

import android.content.Context;

import in.bravebex.common.utils.HLog;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class VLCInstance {
    private static LibVLC sharedInstance = null;

    public static synchronized LibVLC getInstance(Context context) throws IllegalStateException {
        if (sharedInstance == null) {
            if (!VLCUtil.hasCompatibleCPU(context)) {
                HLog.error("VLC/UiTools/VLCInstance", VLCUtil.getErrorMsg());
                throw new IllegalStateException("LibVLC initialisation failed: " + VLCUtil.getErrorMsg());
            }
            sharedInstance = new LibVLC(context);
        }
        return sharedInstance;
    }

    public static synchronized void release() throws IllegalStateException {
        if (sharedInstance != null) {
            sharedInstance.release();
            // Clearing the field is what lets getInstance recreate the library after a release.
            sharedInstance = null;
        }
    }
}
