package net.calvivik.appswitch.support;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.calvivik.appswitch.service.QueuedIntentService;

import org.robolectric.util.ReflectionHelpers;

/**
 * Reads and clears QueuedIntentService's queue (static, so it outlives a test): what was scheduled, as
 * "ServiceName action" ("ServiceName null" for a run with no action), the running entry first.
 */
public final class ServiceQueueSupport {

    private ServiceQueueSupport() {
    }

    public static void clear() {
        ReflectionHelpers.setStaticField(QueuedIntentService.class, "runningEntry", null);
        ((Collection<?>) ReflectionHelpers.getStaticField(QueuedIntentService.class, "pendingQueue")).clear();
    }

    public static List<String> scheduled() throws Exception {
        List<String> entries = new ArrayList<>();
        Object running = field("runningEntry").get(null);
        if (running != null) entries.add(describe(running));
        for (Object entry : (Collection<?>) field("pendingQueue").get(null)) entries.add(describe(entry));
        return entries;
    }

    private static String describe(Object entry) {
        // QueueEntry.toString: "<SimpleName> <action> <data> <replacing>" or "<SimpleName> null"
        String[] parts = entry.toString().split(" ");
        return parts[0] + " " + parts[1];
    }

    private static Field field(String name) throws Exception {
        Field f = QueuedIntentService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
