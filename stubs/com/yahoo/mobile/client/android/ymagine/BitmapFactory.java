package com.yahoo.mobile.client.android.ymagine;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.yahoo.mobile.client.android.ymagine.BitmapFactory (Yahoo YMagine, a native
 * library not served): decoding hands on to android.graphics.BitmapFactory, and quantize builds a
 * colour histogram in Java.
 */
public final class BitmapFactory {
    private BitmapFactory() {
    }

    public static Bitmap decodeStream(InputStream in) {
        return android.graphics.BitmapFactory.decodeStream(in);
    }

    /** Null when the file cannot be read or decoded. */
    public static Bitmap decodeFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes and scales the image down (aspect kept) to fit maxWidth x maxHeight. */
    public static Bitmap decode(InputStream in, int maxWidth, int maxHeight) {
        Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxWidth && h <= maxHeight) return bitmap;
        float scale = Math.min(maxWidth / (float) w, maxHeight / (float) h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /**
     * The palette of the bitmap: up to maxColors colours, most frequent first. Opaque pixels are
     * counted in buckets of 4 bits per channel and each bucket gives the mean of its pixels. Null
     * when the bitmap has no opaque pixel.
     */
    public static int[] quantize(Bitmap bitmap, int maxColors) {
        if (bitmap == null || maxColors <= 0) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<Integer, long[]> buckets = new HashMap<>();
        for (int p : pixels) {
            if (Color.alpha(p) < 128) continue;
            int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
            int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
            long[] sum = buckets.get(key);
            if (sum == null) {
                sum = new long[4];
                buckets.put(key, sum);
            }
            sum[0]++;
            sum[1] += r;
            sum[2] += g;
            sum[3] += b;
        }
        if (buckets.isEmpty()) return null;
        List<long[]> sorted = new ArrayList<>(buckets.values());
        Collections.sort(sorted, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(b[0], a[0]);
            }
        });
        int n = Math.min(maxColors, sorted.size());
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            long[] s = sorted.get(i);
            colors[i] = Color.rgb((int) (s[1] / s[0]), (int) (s[2] / s[0]), (int) (s[3] / s[0]));
        }
        return colors;
    }
}
