/*
 * Owns a LibVLC instance and a Media and releases both in close, so it can be used with
 * try-with-resources.
 */
package in.bravebex.video.utils;

import in.bravebex.common.utils.HLog;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

public class FrameExtractor implements AutoCloseable {
    private static final String TAG = FrameExtractor.class.getSimpleName();

    private LibVLC libVLC;
    private Media media;

    @Override
    public void close() throws Exception {
        HLog.debug(TAG, "close");
        // A failure while releasing LibVLC is only printed, so the Media is still released and
        // both fields are still cleared.
        if(libVLC != null) {
            try {
                libVLC.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(media != null) {
            media.release();
        }

        // Clearing the fields makes a second close call do nothing.
        libVLC = null;
        media = null;
    }
}
