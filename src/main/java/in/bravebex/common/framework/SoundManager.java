package in.bravebex.common.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import in.bravebex.common.utils.HLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Short UI sounds from asset files, played by the index in which they were added.
 */
public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();
    private static final int MAX_STREAMS = 4;

    private final ArrayList<String> assetFileNames = new ArrayList<>();
    /**
     * SoundPool ids in the order of assetFileNames; 0 for a sound that failed to load.
     */
    private int[] soundIds = new int[0];
    private SoundPool soundPool = null;

    public void addSound(String assetFileName) {
        assetFileNames.add(assetFileName);
    }

    /**
     * Loads every sound added so far; sounds added later are not loaded.
     */
    public void loadSounds(Context context) {
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[assetFileNames.size()];
        for (int i = 0; i < soundIds.length; i++) {
            try {
                AssetFileDescriptor descriptor = context.getAssets().openFd(assetFileNames.get(i));
                soundIds[i] = soundPool.load(descriptor, 1);
                descriptor.close();
            } catch (IOException e) {
                HLog.error(TAG, "loadSounds: " + assetFileNames.get(i), e);
            }
        }
    }

    /**
     * Plays nothing before loadSounds or for an index that was not loaded.
     */
    public void playSound(int index) {
        if (index >= 0 && index < soundIds.length && soundIds[index] != 0) {
            soundPool.play(soundIds[index], 1f, 1f, 0, 0, 1f);
        }
    }

    /**
     * Frees the pool; playSound plays nothing afterwards.
     */
    public void release() {
        soundIds = new int[0];
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
