/*
 * Gates every Android log call on one static flag that starts false, so nothing is logged until
 * enableLog(true). Errors use a fixed tag and log the full stack trace.
 */
package sr.pago.sdk.utils;

import android.util.Log;

/**
 * Android log lines, written only while enabled through SrPago.setLogEnable.
 */
public final class Logger {
    private static boolean enabled;

    private Logger() {
    }

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void logError(Throwable throwable) {
        if (enabled) Log.e("SrPago", Log.getStackTraceString(throwable));
    }
}
