/*
 * Sends a throwable to Crashlytics, first starting Fabric with the Crashlytics kit if it is not
 * running. Nothing is sent for a null throwable or when no application instance exists.
 */
package net.calvivik.appswitch.util;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import net.calvivik.appswitch.app.AppSwapApplication;

public final class ExceptionLogger {

    public static void log(Throwable ex) {
        if (ex != null) {
            AppSwapApplication instance = AppSwapApplication.getInstance();
            if (instance != null) {
                if (!Fabric.isInitialized()) {
                    Fabric.with(instance, new Crashlytics());
                }
                Crashlytics.logException(ex);
            }
        }
    }
}
