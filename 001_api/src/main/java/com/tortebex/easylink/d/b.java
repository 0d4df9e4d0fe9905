package com.tortebex.easylink.d;

import android.util.Log;

/**
 * The EasyLink log switch.
 */
public final class b {
    private static final b instance = new b();
    private boolean debug;

    private b() {
    }

    public static b a() {
        return instance;
    }

    /** Turns the EasyLink debug log on or off. */
    public void a(boolean logAble) {
        debug = logAble;
    }

    /** Writes a debug line while the log is on. */
    public void a(String tag, String message) {
        if (debug) Log.d(tag, message);
    }
}
