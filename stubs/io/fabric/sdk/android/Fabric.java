package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served): keeps the started kits in
 * memory; nothing is sent anywhere.
 */
public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric(Context context) {
        this.context = context;
    }

    /** Starts the kits once; later calls add kits not started yet. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        for (Kit kit : kits) {
            if (singleton.getKit(kit.getClass()) == null) {
                singleton.kits.add(kit);
                kit.onStart(singleton.context);
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric == null) return null;
        synchronized (Fabric.class) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) return (T) kit;
            }
        }
        return null;
    }
}
