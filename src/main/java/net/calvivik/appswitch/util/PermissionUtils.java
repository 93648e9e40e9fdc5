/*
 * Reports whether the app holds contact-read, call and usage-stats access, each read fresh from
 * the system on every call. The two runtime permissions share one ContextCompat check in the
 * private helper, while usage access is read from the app-ops mode for this process's uid and
 * package.
 */
package net.calvivik.appswitch.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission states. Below API 23 the install-time grant counts.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** READ_CONTACTS */
    public static boolean hasReadPermission(Context context) {
        return granted(context, Manifest.permission.READ_CONTACTS);
    }

    /** CALL_PHONE */
    public static boolean hasCallPermission(Context context) {
        return granted(context, Manifest.permission.CALL_PHONE);
    }

    /** Usage access (Settings > Apps with usage access), needed by the recent and usage sorts. */
    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // MODE_DEFAULT means no app-ops choice has been recorded, so the manifest permission grant
        // decides; any other mode counts only when it is MODE_ALLOWED, so MODE_IGNORED or
        // MODE_ERRORED give false.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
