package com.tortebex.easylink.log;

import android.util.Log;

/**
 * The EasyLink log switch.
 */
public final class EasyLinkLog {
    private static final EasyLinkLog instance = new EasyLinkLog();
    private boolean debug;

    private EasyLinkLog() {
    }

    public static EasyLinkLog getInstance() {
        return instance;
    }

    /** Turns the EasyLink debug log on or off. */
    public void setDebugMode(boolean logAble) {
        debug = logAble;
    }

    /** Writes a debug line while the log is on. */
    public void debug(String tag, String message) {
        if (debug) Log.d(tag, message);
    }
}
