/*
 * Static logging helpers over android.util.Log with one process-wide switch that stays off until
 * setEnabled(true) is called. info, debug and warn write only while the switch is on, but every
 * error overload always writes. The overloads that take a Throwable also print its stack trace to
 * standard error, and the overloads without a tag use MAIN_LOG_TAG.
 */
package in.bravebex.common.utils;

import android.util.Log;

public class HLog {

    private final static String MAIN_LOG_TAG = "BRAVEBEX";

    private static boolean enabled = false;

    public static void info(String text) {
        info(MAIN_LOG_TAG, text);
    }

    public static void info(String logTag, String text) {
        if (enabled) {
            Log.i(logTag, text);
        }
    }

    public static void setEnabled(boolean enabled) {
        HLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Error output ignores the enabled switch, so failures reach logcat even when debug logging is
     * off.
     */
    public static void error(String message, Throwable t) {
        Log.e(MAIN_LOG_TAG, message, t);
        t.printStackTrace();
    }

    public static void error(Throwable t) {
        Log.e(MAIN_LOG_TAG, t.toString());
        t.printStackTrace();
    }

    public static void error(String message) {
        Log.e(MAIN_LOG_TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        t.printStackTrace();
    }

    public static void debug(String text) {
        if (enabled) {
            Log.d(MAIN_LOG_TAG, text);
        }
    }

    public static void debug(String logTag, String text) {
        if (enabled) {
            Log.d(logTag, text);
        }
    }

    public static void warn(String logTag, String text) {
        if (enabled) {
            Log.w(logTag, text);
        }
    }
}
