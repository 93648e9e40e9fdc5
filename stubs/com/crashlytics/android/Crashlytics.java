package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served): keeps the
 * custom keys and the last log lines in memory and writes through android.util.Log; nothing is
 * uploaded.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final int MAX_LOG_LINES = 64;

    private static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static final List<String> logLines = new ArrayList<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        keys.put(key, Integer.toString(value));
    }

    public static void setLong(String key, long value) {
        keys.put(key, Long.toString(value));
    }

    public static void setBool(String key, boolean value) {
        keys.put(key, Boolean.toString(value));
    }

    public static void log(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        synchronized (logLines) {
            logLines.add(tag + ": " + msg);
            if (logLines.size() > MAX_LOG_LINES) logLines.remove(0);
        }
        Log.println(priority, tag, String.valueOf(msg));
    }

    /** Reports a caught exception with the keys and the log lines so far. */
    public static void logException(Throwable throwable) {
        String log;
        synchronized (logLines) {
            log = String.valueOf(logLines);
        }
        Log.w(TAG, "non-fatal, keys " + keys + ", log " + log, throwable);
    }
}
