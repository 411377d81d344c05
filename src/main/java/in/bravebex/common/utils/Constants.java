package in.bravebex.common.utils;

import android.os.Build;

/**
 * App-wide settings: the server base URL (production or staging, chosen by isStageApk), the user
 * agent and the scene distances.
 */
public class Constants {
    /**
     * Scene distances; scenes sit behind the cursor (z 14.8) and the actions menu (z 15), and an
     * inactive scene 3 units farther back.
     */
    public static final float DEFAULT_SCENE_DISTANCE = 16f;

    /**
     * The distance chosen in the settings, which scenes take, and the distances derived from it.
     */
    public static float sceneDistance = DEFAULT_SCENE_DISTANCE;
    public static float farSceneZ;
    public static float shiftedDistance;

    /**
     * true for a staging build: the server URL is then the staging one.
     */
    public static boolean isStageApk = false;

    private static String productionUrl;
    private static String stagingUrl;

    /**
     * Sets the production base URL.
     */
    public static void a(String url) {
        productionUrl = url;
    }

    /**
     * Sets the staging base URL.
     */
    public static void b(String url) {
        stagingUrl = url;
    }

    public static String getApiUrl() {
        return isStageApk ? stagingUrl : productionUrl;
    }

    public static String getUserAgent() {
        return "BraveBex (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
