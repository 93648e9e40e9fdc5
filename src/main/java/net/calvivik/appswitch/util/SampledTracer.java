/*
 * Collects labeled timestamps for a sampled share of tracer instances, then walks them in report
 * to derive durations between marks and between step starts. The sampling choice is made once in
 * the constructor, and disabled instances ignore every call. Index 0 holds the creation time, and
 * each mark or beginStep takes the next index from the counter. report can therefore read indices
 * 1 through the counter in order.
 */
package net.calvivik.appswitch.util;

import android.util.SparseArray;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.calvivik.appswitch.app.AppSwapApplication;

// Records timings for roughly one in five instances; step starts are stored as negative timestamps.
public final class SampledTracer {
    private final boolean enabled;
    private final SparseArray<Long> timestamps = new SparseArray();
    private final SparseArray<String> labels = new SparseArray();
    private String tag;
    private AtomicInteger stepCounter = new AtomicInteger(0);

    private SampledTracer(String tag) {
        int r;
        // Draws a value from 0 to 99 and enables tracing for 0 through 20, which is 21 in 100. A
        // time-seeded Random is used when the shared one is not set.
        if (AppSwapApplication.random == null) {
            r = new Random(System.currentTimeMillis()).nextInt(100);
        } else {
            r = AppSwapApplication.random.nextInt(100);
        }
        this.enabled = r <= 20;
        this.tag = tag;
        if (this.enabled) {
            this.timestamps.put(0, Long.valueOf(System.currentTimeMillis()));
            this.labels.put(0, "_init");
            return;
        }
    }

    public static SampledTracer create(String tag) {
        return new SampledTracer(tag);
    }

    public final void mark(String level) {
        if (this.enabled) {
            int t = this.stepCounter.incrementAndGet();
            this.timestamps.put(t, Long.valueOf(System.currentTimeMillis()));
            this.labels.put(t, level);
        }
    }

    public final void beginStep(String level) {
        if (this.enabled) {
            int t = this.stepCounter.incrementAndGet();
            // The timestamp is negated so report can tell step starts from plain marks by sign.
            this.timestamps.put(t, Long.valueOf(-System.currentTimeMillis()));
            this.labels.put(t, level);
        }
    }

    public final void report() {
        if (this.enabled) {
            try {
                // previous tracks the last plain mark and stepStart the last step start; both
                // start at the creation time.
                long previous = this.timestamps.get(0).longValue();
                long stepStart = this.timestamps.get(0).longValue();
                int i = 1;
                while (i < this.stepCounter.get() + 1) {
                    Long timestamp = this.timestamps.get(i);
                    long diff = timestamp.longValue() - previous;
                    // Example: created at 1000, a beginStep at 1500 is stored as -1500, giving a
                    // step of 1500 - 1000 = 500 and moving stepStart to 1500. A later mark at 1700
                    // gives 700, because step starts never update previous, which is still 1000.
                    if (timestamp.longValue() < 0) {
                        AppSwapApplication.getInstance();
                        StringBuilder message = new StringBuilder().append(this.tag).append(".step");
                        String label = this.labels.get(i);
                        Long.valueOf(-timestamp.longValue() - stepStart);
                        AppSwapApplication.flush();
                        stepStart = -timestamp.longValue();
                    } else {
                        AppSwapApplication.getInstance();
                        String label = this.labels.get(i);
                        Long.valueOf(diff);
                        AppSwapApplication.flush();
                    }
                    if (timestamp.longValue() > 0) {
                        previous = timestamp.longValue();
                    }
                    i++;
                }
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
            }
        }
    }
}
