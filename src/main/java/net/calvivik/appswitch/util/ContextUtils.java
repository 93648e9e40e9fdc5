package net.calvivik.appswitch.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.calvivik.appswitch.view.assist.MiniModeView;

/**
 * Context helpers: finding what hosts a (wrapped) context, the network state, stream copy, PNG files.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /** Copies in to out until the end of in; neither stream is closed. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /** Writes bitmap to file as a full-quality PNG; the file is closed even when writing fails. */
    public static void writePng(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The context itself or the first one of type in its ContextWrapper chain; null if none. */
    public static <T> T findContext(Context context, Class<T> type) {
        while (context != null) {
            if (type.isInstance(context)) return type.cast(context);
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /**
     * The Activity, Service or Application under the wrappers (a themed view context gives its
     * Activity or Service); the innermost context when none of them is found.
     */
    public static Context unwrapContext(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper
                && !(current instanceof Activity) && !(current instanceof Service) && !(current instanceof Application)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) break;
            current = base;
        }
        return current;
    }

    /** The mini mode panel of the activity or service hosting the context; null if none. */
    public static MiniModeView getMiniModeView(Context context) {
        MiniModeView.MiniModeHost host = findContext(context, MiniModeView.MiniModeHost.class);
        return host != null ? host.getMiniModeView() : null;
    }

    /** "samsung" -> "Samsung". */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) return s;
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * The Play licence key used to verify purchases. None is held by this build, so every reported
     * purchase fails verification.
     */
    public static String getLicenseKey() {
        return null;
    }
}
