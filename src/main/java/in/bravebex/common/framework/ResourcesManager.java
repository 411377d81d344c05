/*
 * Gathers app-wide resources behind one Android context. It offers typed preference reads and
 * writes in a private per-package store, shared interpolator instances, a list of skyboxes with a
 * stored current choice, and named sprite buckets whose atlas and texture load on a background
 * thread. The auto-click flag and the skybox index are read from preferences on first use and
 * written back when they change. Sprite buckets are registered by name, loaded asynchronously,
 * looked up by bucket or by sprite name, and released together by clear.
 */
package in.bravebex.common.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Process;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.components.Sprite;
import in.bravebex.common.components.SpriteBucket;
import in.bravebex.common.utils.FileCache;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourcesManager {
    private static final String TAG = ResourcesManager.class.getSimpleName();
    private Context context = null;
    /**
     * -1 means the preference hasn't been read yet. After that, 1 or 0 mirrors the stored flag, so
     * isAutoClick reads storage only once.
     */
    private int autoClickState = -1;
    /**
     * Stays -1 until getCurrentSkybox first resolves it from storage; after that it is an index
     * into skyboxes.
     */
    private int skyboxIndex = -1;
    /**
     * Used when no valid stored index exists. It isn't range-checked, so a bad value makes
     * getCurrentSkybox return null.
     */
    private int defaultSkyboxIndex = 0;

    /**
     * These stock interpolators keep no per-call state, so one instance of each serves every
     * caller.
     */
    private LinearInterpolator linearInterpolator = new LinearInterpolator();
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    // Fades ease more strongly: fading in settles slowly at full alpha, fading out leaves slowly.
    private DecelerateInterpolator fadeInInterpolator = new DecelerateInterpolator(2f);
    private AccelerateInterpolator fadeOutInterpolator = new AccelerateInterpolator(2f);

    private ArrayList<SkyboxItem> skyboxes = new ArrayList<>();

    /**
     * Static, so each new manager replaces the caches that getMemoryCache returns on every
     * instance.
     */
    private static MemoryCache memoryCache = null;
    private static FileCache fileCache = null;
    /**
     * Keyed by bucket name, which is also the asset path the bucket's atlas is read from.
     */
    private Map<String, SpriteBucketItem> spriteBuckets = new HashMap<String, ResourcesManager.SpriteBucketItem>();

    public ResourcesManager(Context context) {
        this.context = context;
        memoryCache = new MemoryCache();
        fileCache = new FileCache(context);
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context != null ? context.getResources() : null;
    }

    /**
     * Releases each bucket's sprites and texture before emptying the map, so a later
     * loadSpriteBucket with the same name loads again instead of being skipped. The file cache is
     * left as it is.
     */
    public void clear() {
        memoryCache.clear();
        for (SpriteBucketItem bucket : spriteBuckets.values())
            bucket.release();
        spriteBuckets.clear();
    }

    public String getString(int resource) {
        return context.getString(resource);
    }

    public boolean isAutoClick() {
        if (autoClickState == -1) {
            // Defaults to enabled when nothing was ever stored.
            autoClickState = getBooleanProperty("PREFERENCE_AUTOCLICK", true) ? 1 : 0;
        }
        return autoClickState == 1;
    }

    public void setAutoClick(boolean enabled) {
        autoClickState = enabled ? 1 : 0;
        setBooleanProperty("PREFERENCE_AUTOCLICK", autoClickState == 1);
    }

    public void setBooleanProperty(String name, boolean value) {
        try {
            // Every property method opens the same private store named after the package plus
            // _preference. apply queues the disk write in the background, and any exception, such
            // as one from a null context, is printed and swallowed.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(name, value).apply();
            HLog.debug(TAG, "setProperty: " + value + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIntProperty(String name, int value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            sharedPreferences.edit().putInt(name, value).apply();
            HLog.debug(TAG, "setProperty: " + value + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLongProperty(String name, long value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            sharedPreferences.edit().putLong(name, value).apply();
            HLog.debug(TAG, "setProperty: " + value + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFloatProperty(String name, float value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            sharedPreferences.edit().putFloat(name, value).apply();
            HLog.debug(TAG, "setProperty: " + value + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        // Starts at the default so a failed read still returns it.
        boolean result = defaultValue;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            result = sharedPreferences.getBoolean(name, defaultValue);
            HLog.debug(TAG, "getProperty: " + result + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getIntProperty(String name, int defaultValue) {
        int result = defaultValue;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            result = sharedPreferences.getInt(name, defaultValue);
            HLog.debug(TAG, "getProperty: " + result + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long getLongProperty(String name, long defaultValue) {
        long result = defaultValue;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            result = sharedPreferences.getLong(name, defaultValue);
            HLog.debug(TAG, "getProperty: " + result + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public float getFloatProperty(String name, float defaultValue) {
        float result = defaultValue;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preference",
                Activity.MODE_PRIVATE);
            result = sharedPreferences.getFloat(name, defaultValue);
            HLog.debug(TAG, "getProperty: " + result + "  " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public LinearInterpolator getLinearInterpolator() {
        return linearInterpolator;
    }

    public AccelerateInterpolator getAccelerateInterpolator() {
        return accelerateInterpolator;
    }

    public DecelerateInterpolator getDecelerateInterpolator() {
        return decelerateInterpolator;
    }

    public BaseInterpolator getFadeInInterpolator() {
        return fadeInInterpolator;
    }

    public BaseInterpolator getFadeOutInterpolator() {
        return fadeOutInterpolator;
    }

    /**
     * Whether the app holds the permission. If not and request is true, the user is asked for it
     * (an activity context on Android 6 or later); the answer counts from the next check.
     */
    public boolean checkPermission(String permission, boolean request) {
        // Checked against this process's own pid and uid, so the answer is for the app itself.
        final boolean granted = context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        // requestPermissions returns at once, and the user's answer goes to the activity's result
        // callback with request code 0. granted therefore still reports the state from before
        // asking.
        if (!granted && request && context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[]{permission}, 0);
        }
        return granted;
    }

    public SkyboxItem getCurrentSkybox() {
        // Resolved only while unset and once skyboxes exist; with an empty list it stays -1 and is
        // tried again after skyboxes are added. For example, with three skyboxes a stored 5 is out
        // of range, so the default 0 is used and skyboxes.get(0) is returned.
        if (skyboxIndex == -1 && !skyboxes.isEmpty()) {
            skyboxIndex = getIntProperty("skybox_index", -1);
            if (skyboxIndex < 0 || skyboxIndex >= skyboxes.size()) {
                skyboxIndex = defaultSkyboxIndex;
            }
        }
        return skyboxIndex >= 0 && skyboxIndex < skyboxes.size() ? skyboxes.get(skyboxIndex) : null;
    }

    public void addSkybox(@DrawableRes int resource, String name) {
        skyboxes.add(new SkyboxItem(resource, name));
    }

    public void addSkybox(@DrawableRes int left, @DrawableRes int thumbnail, String name) {
        skyboxes.add(new SkyboxItem(left, thumbnail, name));
    }

    public void addSkybox(@DrawableRes int left, @DrawableRes int right, @DrawableRes int thumbnail, String name) {
        skyboxes.add(new SkyboxItem(left, right, thumbnail, name));
    }

    public void setSkyboxIndex(int value) {
        // Out-of-range values and the current index are ignored, so the same preference is not
        // written again.
        if (value >= 0 && value < skyboxes.size() && skyboxIndex != value) {
            skyboxIndex = value;
            setIntProperty("skybox_index", skyboxIndex);
        }
    }

    public void setDefaultSkyboxIndex(int value) {
        defaultSkyboxIndex = value;
    }

    public ArrayList<SkyboxItem> getSkyboxes() {
        return skyboxes;
    }

    public void loadSpriteBucket(String name, int resourceId) {
        // A name already registered, whether loaded or still loading, is skipped.
        if (spriteBuckets.containsKey(name))
            return;

        SpriteBucketItem item = new SpriteBucketItem(name, resourceId);
        // The item is registered before its thread starts, so getSpriteBucket can return a bucket
        // whose atlas is not filled yet.
        spriteBuckets.put(name, item);
        loadBucketTexture(item);
    }

    private void loadBucketTexture(final SpriteBucketItem item) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedTexture texture = item.getTexture();
                try {
                    // The atlas text is read first, and then the bitmap decoded from resourceId
                    // goes into the shared texture. If the atlas read throws, the bitmap is never
                    // decoded.
                    item.getBucket().loadAtlas(texture, Utilities.readAsset(getResources().getAssets(), item.getName()));
                    texture.replaceBitmap(BitmapFactory.decodeResource(getResources(), item.getResourceId()));
                } catch (Exception e) {
                    // a bucket that fails to load is left empty
                    HLog.debug(TAG, "loadBucketTexture failed: " + item.getName());
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }
        });
        thread.start();
    }

    public SpriteBucket getSpriteBucket(@NonNull String name) {
        SpriteBucketItem item = spriteBuckets.get(name);
        return item != null ? item.getBucket() : null;
    }

    public Sprite getSprite(@NonNull String bucketName, @NonNull String spriteName) {
        SpriteBucket bucket = getSpriteBucket(bucketName);
        return bucket != null ? bucket.getSprite(spriteName) : null;
    }

    /**
     * Buckets are searched in HashMap order, which is not fixed. If two buckets hold the same
     * sprite name, either one's sprite may be returned.
     */
    public Sprite findSprite(@NonNull String spriteName) {
        for (SpriteBucketItem bucket : spriteBuckets.values()) {
            Sprite sprite = bucket.getBucket().getSprite(spriteName);
            if (sprite != null) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Pairs one bucket with the shared texture its atlas is loaded into. Both are created with the
     * item and freed together by release.
     */
    private static class SpriteBucketItem {
        final String name;
        final int resourceId;
        final SpriteBucket bucket = new SpriteBucket();
        final SharedTexture texture = new SharedTexture();

        public SpriteBucketItem(String name, final int resourceId) {
            this.name = name;
            this.resourceId = resourceId;
        }

        public void release() {
            bucket.clear();
            texture.deleteTexture();
        }

        public SpriteBucket getBucket() {
            return bucket;
        }

        public SharedTexture getTexture() {
            return texture;
        }

        public String getName() {
            return name;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
