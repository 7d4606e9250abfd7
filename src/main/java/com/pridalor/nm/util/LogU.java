/*
 * Passes debug messages unchanged to Android's Log at debug level.
 */
package com.pridalor.nm.util;

import android.util.Log;

/**
 * Debug logging.
 */
public final class LogU {

    /**
     * Static use only; never instantiated.
     */
    private LogU() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
