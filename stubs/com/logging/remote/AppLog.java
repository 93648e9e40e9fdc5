package com.logging.remote;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for com.logging.remote.AppLog (a remote logging library, not served): writes the lines
 * through android.util.Log and keeps the keys in memory; nothing is sent.
 */
public final class AppLog {
    private static final String TAG = "AppLog";
    private static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private AppLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setLong(String key, long value) {
        keys.put(key, Long.toString(value));
    }
}
