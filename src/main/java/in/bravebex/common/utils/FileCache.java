package in.bravebex.common.utils;

import android.content.Context;

import java.io.File;

/**
 * A folder for cached files inside the app's cache directory, created on construction.
 */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "files");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            HLog.warn("FileCache", "cannot create " + cacheDir);
        }
    }
}
