/*
 * Caches bitmaps in memory by string id within a byte budget, which defaults to a quarter of the
 * heap limit. put keeps a running byte total estimated from row bytes times height, and evict
 * drops the least recently accessed entries until the total fits. currentSize is changed only
 * inside put and clear, which synchronize on the cache object, while map access locks the
 * synchronized map.
 */
package in.bravebex.common.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    // access-ordered, so eviction starts with the least recently used entries
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long currentSize = 0;
    /**
     * Replaced by the constructor, so this value is never the budget actually in use.
     */
    private long maxSize = 1000000;

    public MemoryCache() {
        // Example: a 256 MB heap limit gives a 64 MB budget.
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    public void setMaxSize(long size) {
        maxSize = size;
        HLog.info("MemoryCache", "MemoryCache will use up to " + maxSize / 1024. / 1024. + "MB");
    }

    public Bitmap get(String id) {
        try {
            // get counts as an access, moving the entry to the most recently used end.
            return (!cache.containsKey(id)) ? null : cache.get(id);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void put(String id, Bitmap bitmap) {
        try {
            long size = sizeOf(bitmap);
            if (cache.containsKey(id)) {
                // The size of the bitmap being replaced is subtracted before the new size is
                // added, so the total does not count both.
                currentSize -= sizeOf(cache.get(id));
            }

            // A bitmap as large as the whole budget is not cached, and any older entry under the
            // same id is dropped, so get returns null afterwards.
            if (size >= maxSize) {
                cache.remove(id);
            } else {
                cache.put(id, bitmap);
                currentSize += size;
                evict();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            HLog.error("MemoryCache", e.toString());
        }
    }

    private void evict() {
        if (currentSize <= maxSize) return;
        synchronized (cache) {
            Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Bitmap> entry = iterator.next();
                // Entries are visited oldest access first. Example: with a budget of 100 and
                // entries of 40, 40 and 40, only the first is removed, leaving a total of 80.
                currentSize -= sizeOf(entry.getValue());
                iterator.remove();
                if (currentSize <= maxSize) break;
            }
        }
        HLog.info("MemoryCache", "Clean cache. New size " + cache.size());
    }

    public synchronized void clear() {
        try {
            cache.clear();
            currentSize = 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    long sizeOf(Bitmap bitmap) {
        // Counts the bytes of pixel data as row stride times height; a null bitmap counts as zero.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }

}
