/*
 * Debug-only overlay view: on attach it reads the host app's BuildConfig.DEBUG by reflection and,
 * when true, shows itself and starts a background thread that each second formats Java and native
 * heap totals and usage in megabytes into memoryText, then posts an invalidate to the UI thread so
 * onDraw paints that text. When DEBUG is false or cannot be read, the view is GONE. Detach clears
 * running, and a new attach replaces sampler so an older thread exits at its next check. Every
 * tenth sample, counted across all instances, calls System.gc.
 */
package net.calvivik.memory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Debug;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class MemoryMonitorView extends View {

    /**
     * Weak keys let an entry vanish once its activity is collected.
     */
    private static final WeakHashMap<Activity, Long> activityStartTimes = new WeakHashMap<>();
    /**
     * Static, so samples from all instances add to one count.
     */
    private static int sampleCount = 0;
    /**
     * Bound to the looper of the constructing thread, the UI thread for an inflated view, so
     * posted invalidates run there.
     */
    private Handler handler;

    private TextPaint smallTextPaint;
    private TextPaint bigTextPaint;
    private String memoryText;
    /**
     * Volatile so the sampler thread sees the value set on detach.
     */
    private volatile boolean running;
    /** The sampling thread of the latest attach; an older one ends at its next check. */
    private volatile Thread sampler;

    private static boolean enabled = true;

    /**
     * null means not yet looked up; after the first attach the result is cached for this instance.
     */
    private Boolean debugMode;

    public MemoryMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
    }

    @Override
    protected final void onAttachedToWindow() {
        if (debugMode == null) {
            try {
                String packageName = getContext().getPackageName();
                // Looks for BuildConfig in the application's package name; if that differs from
                // the code's package the class is not found and debugMode becomes false.
                Class<?> buildConfigClass = Class.forName(packageName + ".BuildConfig");
                Field debugField = buildConfigClass.getDeclaredField("DEBUG");
                debugField.setAccessible(true);
                // DEBUG is static, so get takes null as the target.
                debugMode = (Boolean) debugField.get(null);
            } catch (IllegalAccessException e) {
                debugMode = false;
            } catch (NoSuchFieldException e) {
                debugMode = false;
            } catch (ClassNotFoundException e) {
                debugMode = false;
            }
        }
        if (debugMode != null && debugMode) {
            if (getContext() instanceof Activity) {
                final Activity activity = (Activity) getContext();
                // WeakHashMap is not thread-safe, so writes go through its lock.
                synchronized (activityStartTimes) {
                    activityStartTimes.put(activity, System.currentTimeMillis());
                }
            }

            running = true;
            setVisibility(VISIBLE);

            // Paints are built once per instance and reused across re-attaches.
            if (bigTextPaint == null) {
                bigTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                bigTextPaint.setColor(Color.RED);
                bigTextPaint.setTextSize(getResources().getDimension(ResourceIds.Dimens.big_text));
                bigTextPaint.setStrokeWidth(3f);
                bigTextPaint.setTypeface(Typeface.SANS_SERIF);
                bigTextPaint.setAlpha(128);
            }

            if (smallTextPaint == null) {
                smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                smallTextPaint.setColor(Color.RED);
                smallTextPaint.setTextSize(getResources().getDimension(ResourceIds.Dimens.small_text));
                smallTextPaint.setStrokeWidth(3f);
                smallTextPaint.setTypeface(Typeface.SANS_SERIF);
            }

            super.onAttachedToWindow();

            // invalidate has to run on the UI thread, so the sampler posts this task through the
            // handler.
            final Runnable invalidateTask = new Runnable() {
                @Override
                public final void run() {
                    invalidate();
                }
            };

            // Loops until onDetachedFromWindow clears running or a later attach starts another
            // thread. The loop ends within about one sleep.
            sampler = new Thread() {

                @Override
                public final void run() {
                    while (running && sampler == this) {
                        memoryText = "Total Java: "
                                + Runtime.getRuntime().totalMemory() / 1024 / 1024
                                + " - Native: "
                                + Debug.getNativeHeapSize() / 1024 / 1024;
                        // Used Java is total minus free, e.g. 64 MB total and 16 MB free gives 48;
                        // integer division truncates, so 1.9 MB shows as 1.
                        memoryText += " -  Used Java " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " - Native: " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
                        handler.post(invalidateTask);
                        try {
                            sampleCount++;
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        // With two views sampling, the shared count reaches a multiple of 10 more
                        // often than every ten seconds.
                        if (MemoryMonitorView.sampleCount % 10 == 0) {
                            System.gc();
                        }
                    }
                }
            };
            sampler.start();
        } else {
            setVisibility(View.GONE);
            super.onAttachedToWindow();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The thread stops at its next check, up to about one second later.
        running = false;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Nothing is drawn before the first sample, or when paints were never built because the
        // view is not in debug mode.
        if (memoryText == null || smallTextPaint == null) {
            return;
        }
        // Text baseline sits 50 px from the top, starting 50 px from the left.
        float startHeight = 50;
        canvas.drawText(memoryText, 50, startHeight, smallTextPaint);
    }
}
