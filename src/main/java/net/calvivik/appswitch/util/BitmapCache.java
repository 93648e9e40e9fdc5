/*
 * Holds bitmaps under string keys in memory and evicts the least recently used ones once their
 * total byte count passes a budget derived from the device's heap size. get, put and remove lock
 * the instance and keep the running total in step with the map. put then calls trimToSize, which
 * removes entries one at a time from the head of the access-ordered map. The budget and memory
 * class are reported to Crashlytics when Fabric is running, and the first eviction is sent as an
 * analytics event.
 */
package net.calvivik.appswitch.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import net.calvivik.appswitch.app.AppSwapApplication;

public final class BitmapCache {
    private static int memoryClassMb;
    /**
     * Shared by all instances, so the first eviction is reported once per process, until the
     * inconsistency reset in trimToSize clears it again.
     */
    private static boolean evictionLogged = false;
    private int hitCount;
    private final int maxSize;
    /**
     * Keys are kept in access order, and get moves an entry to the tail. Entries added or removed
     * through this field directly are not reflected in size.
     */
    public final LinkedHashMap<String, Bitmap> map;
    private int putCount;
    private int evictionCount;
    private int missCount;
    /**
     * Sum of sizeOf over the mapped bitmaps, in bytes, guarded by the instance lock.
     */
    private int size;

    public BitmapCache(Context context) {
        this(BitmapCache.cacheSizeFor(context));
    }

    // Cache budget in bytes: a fraction of the app's memory class, smaller on low-memory devices.
    private static int cacheSizeFor(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the app requests a large heap, the large memory class replaces the normal one and is
        // reported under its own key.
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        memoryClassMb = activityManager.getMemoryClass();
        if (Fabric.isInitialized()) {
            Crashlytics.setString("memoryClass", memoryClassMb + "");
        }
        if (largeHeap) {
            memoryClassMb = activityManager.getLargeMemoryClass();
            if (Fabric.isInitialized()) {
                Crashlytics.setString("memoryClass.largeHeap", memoryClassMb + "");
            }
        }
        // The divisor shrinks the budget on small heaps. 96 MB gives 96*1024*1024/14/4 = 1797558
        // bytes, 128 MB gives 4793490, and 256 MB keeps divisor 1 for 19173961.
        int icondiv = 1;
        if (memoryClassMb <= 96) {
            icondiv = 4;
        } else if (memoryClassMb <= 128) {
            icondiv = 2;
        }
        int ret = (memoryClassMb * 1024 * 1024) / 14 / icondiv;
        if (Fabric.isInitialized()) {
            // The budget is reported in kilobytes.
            Crashlytics.setInt("lru", ret / 1024);
        }
        return ret;
    }

    private BitmapCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }
        this.maxSize = maxSize;
        // Access-ordered, so the first entry is the least recently used one.
        this.map = new LinkedHashMap(0, 0.75f, true);
    }

    /**
     * The byte count is read once when a bitmap is added and again when it is removed, and the two
     * reads must agree for the total to return to zero.
     */
    private static int sizeOf(Bitmap b) {
        int result = b.getByteCount();
        if (result >= 0) {
            return result;
        }
        throw new IllegalStateException("Negative size: " + b);
    }

    /**
     * A found entry is moved to the tail by the access-ordered map and counted as a hit. Otherwise
     * a miss is counted and null is returned.
     */
    public final Bitmap get(String key) {
        Bitmap mapValue;
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            mapValue = this.map.get(key);
            if (mapValue != null) {
                this.hitCount++;
            } else {
                this.missCount++;
                mapValue = null;
            }
        }
        return mapValue;
    }

    public final void put(String key, Bitmap value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || bitmap == null");
        }
        synchronized (this) {
            this.putCount++;
            // The new bitmap's size is added before the map replaces any previous value, and the
            // previous value's size is then subtracted. Replacing a key therefore leaves only the
            // new bitmap counted.
            this.size += sizeOf(value);
            Bitmap previous = this.map.put(key, value);
            if (previous != null) {
                this.size -= sizeOf(previous);
            }
        }
        // Trimming runs after the lock is released, and trimToSize takes the lock again for each
        // eviction.
        trimToSize(this.maxSize);
    }

    /** Drops one entry and its size from the total. */
    public final synchronized Bitmap remove(String key) {
        Bitmap previous = this.map.remove(key);
        if (previous != null) {
            this.size -= sizeOf(previous);
        }
        return previous;
    }

    // Evicts least recently used entries until the total size fits; -1 empties the cache.
    private void trimToSize(int size) {
        int trimcount = 0;
        while (true) {
            synchronized (this) {
                // A negative total, or a nonzero total with no entries, means the sizes added and
                // removed disagreed. The cache is then emptied and every counter reset.
                if (this.size < 0 || (this.map.isEmpty() && this.size != 0)) {
                    ExceptionLogger.log(new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results! (#" + trimcount + ":" + this.size + " " + this.map.size() + ")"));
                    this.map.clear();
                    this.size = 0;
                    this.putCount = 0;
                    this.evictionCount = 0;
                    this.hitCount = 0;
                    this.missCount = 0;
                    evictionLogged = false;
                    return;
                }
                if (this.size > size && !this.map.isEmpty()) {
                    // The iterator's first entry is the least recently accessed one.
                    Map.Entry<String, Bitmap> toEvict = this.map.entrySet().iterator().next();
                    String toEvictKey = toEvict.getKey();
                    Bitmap toEvictValue = toEvict.getValue();
                    this.map.remove(toEvictKey);
                    this.size -= sizeOf(toEvictValue);
                    this.evictionCount++;
                    // Clearing with -1 is not reported as the cache filling up.
                    if (size != -1 && !evictionLogged) {
                        AppSwapApplication.logEvent("cachefull", "size_" + this.map.size(), "class_" + memoryClassMb);
                        evictionLogged = true;
                    }
                    trimcount++;
                    continue;
                }
            }
            return;
        }
    }

    private synchronized int size() {
        return this.size;
    }

    public final synchronized void clear() {
        // A budget of -1 is below any total, so entries are evicted until the map is empty. The
        // nested lock in trimToSize is reentrant.
        trimToSize(-1);
    }
}
