/*
 * Debug-only overlay that records when each hosting activity was created and flags activities that
 * survive a requested garbage collection as possible leaks. On attach it reads the app's
 * BuildConfig.DEBUG flag. If that flag is true and the context is an Activity, it stores the
 * activity in a static weak-keyed map, shows itself, builds its paints and starts a
 * LeakCheckThread. updateLeakReport turns that map into leakReport and activityLeakCount, which
 * onDraw paints under two large lines and a small title; otherwise the view stays hidden.
 */
package net.calvivik.memoryoverlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

public class MemoryOverlayView extends View {
  Rect textBounds = new Rect();
  String firstLine = "...";
  String secondLine = "...";
  String titleLine = "...";
  TextPaint bigTextPaint;
  int activityLeakCount = 0;
  boolean monitoring = false;
  private TextPaint smallTextPaint;
  String leakReport;
  /**
   * Shared by every overlay: weak keys map each activity to its creation time in milliseconds, so
   * collected activities drop out; all access locks on the map itself.
   */
  static final WeakHashMap activityCreationTimes = new WeakHashMap();
  /**
   * True while the next call that sees several live activities should only request a GC rather
   * than report.
   */
  static boolean gcPending = true;
  /**
   * Null until the first attach resolves it, then reused for this view.
   */
  private Boolean debugBuild;
  static int checkCount = 0;
  DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
  final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Requests a GC first when several activities are alive; if they are still there on the
   * next call, lists every activity except the most recently created one as a possible leak.
   */
  static void updateLeakReport(MemoryOverlayView view) {
    synchronized (activityCreationTimes) {
      // The first call that sees more than one activity only requests a GC; a later call that
      // still sees more than one builds the report, so collectable activities get a chance to
      // leave the weak map first.
      if (gcPending && activityCreationTimes.size() > 1) {
        System.gc();
        gcPending = false;
      } else if (activityCreationTimes.size() > 1) {
        Log.i("MonitorView", activityCreationTimes.size() + " activities detected !");
        long newestTime = Long.MIN_VALUE;
        Activity newest = null;
        // Finds the newest entry, treated as the live activity; e.g. creation times 1000, 2000 and
        // 3000 select the one created at 3000, and the other two are listed below.
        for (Activity activity : (Set<Activity>) activityCreationTimes.keySet()) {
          if (activity != null) {
            long createdAt = (Long) activityCreationTimes.get(activity);
            Log.i("MonitorView",
                "Referenced : " + activity + " created at " + view.timeFormat.format(Long.valueOf(createdAt)));
            if (createdAt > newestTime) {
              newestTime = createdAt;
              newest = activity;
            }
          }
        }
        StringBuilder builder = null;
        for (Activity activity : (Set<Activity>) activityCreationTimes.keySet()) {
          if (activity != null && activity != newest) {
            if (builder == null) {
              builder = new StringBuilder("Potential activity leak:\n");
            }
            // A fixed package prefix is removed from each name to shorten the drawn text.
            builder.append(activity.toString().replace("com.yahoo.android", ""));
            builder.append("\n");
          }
        }
        if (builder != null) {
          view.leakReport = builder.toString().trim();
        }
        // The count includes the newest activity, so it is 3 in the example above; onDraw needs it
        // above 1.
        view.activityLeakCount = activityCreationTimes.size();
      } else {
        // With at most one activity alive, the report is cleared and the next multi-activity
        // sighting starts again with a GC.
        gcPending = true;
        view.leakReport = null;
      }
    }
  }

  public MemoryOverlayView(Context context) {
    super(context);
  }

  public MemoryOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MemoryOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onAttachedToWindow() {
    if (debugBuild == null) {
      try {
        // Looks up DEBUG on the BuildConfig class under the context's package name; any lookup
        // failure counts as a non-debug build.
        Class buildConfigClass = Class.forName(getContext().getPackageName() + ".BuildConfig");
        Field debugField = buildConfigClass.getDeclaredField("DEBUG");
        debugField.setAccessible(true);
        debugBuild = (Boolean) debugField.get(null);
      } catch (IllegalAccessException e) {
        debugBuild = false;
      } catch (NoSuchFieldException e) {
        debugBuild = false;
      } catch (ClassNotFoundException e) {
        debugBuild = false;
      }
    }

    if (debugBuild != null && debugBuild && getContext() instanceof Activity) {
      Activity activity = (Activity) getContext();

      synchronized (activityCreationTimes) {
        activityCreationTimes.put(activity, System.currentTimeMillis());
      }

      monitoring = true;
      setVisibility(VISIBLE);

      if (bigTextPaint == null) {
        bigTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bigTextPaint.setColor(Color.RED);
        bigTextPaint.setTextSize(getResources().getDimension(R.dimen.big_text));
        bigTextPaint.setStrokeWidth(3);
        bigTextPaint.setTypeface(Typeface.SANS_SERIF);
        bigTextPaint.setAlpha(128);
      }

      if (smallTextPaint == null) {
        smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(Color.RED);
        smallTextPaint.setTextSize(getResources().getDimension(R.dimen.small_text));
        smallTextPaint.setStrokeWidth(3);
        smallTextPaint.setTypeface(Typeface.SANS_SERIF);
      }

      super.onAttachedToWindow();

      LeakWatcher watcher = new LeakWatcher(this);

      // Each monitored attach starts a new thread; detaching only clears monitoring.
      LeakCheckThread checkThread = new LeakCheckThread(this, watcher);
      checkThread.start();
    } else {
      setVisibility(GONE);
      super.onAttachedToWindow();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    monitoring = false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (firstLine != null && bigTextPaint != null) {
      // Baselines sit at one third and two thirds of the measured height, shifted down by half the
      // text bounds height.
      canvas.drawText(firstLine, 50,
          getMeasuredHeight() / 3 + textBounds.height() / 2, bigTextPaint);
    }

    if (secondLine != null && bigTextPaint != null) {
      canvas.drawText(secondLine, 50,
          getMeasuredHeight() / 3 * 2 + textBounds.height() / 2, bigTextPaint);
    }

    if (titleLine != null && smallTextPaint != null) {
      canvas.drawText(titleLine, 50,
          50, smallTextPaint);
    }

    if (activityLeakCount > 1 && leakReport != null && smallTextPaint != null) {
      String[] split = leakReport.split("\n");
      int y = textBounds.height() + getMeasuredHeight() / 3;
      for (int i = 0; i < split.length; i++) {
        canvas.drawText(split[i], 50,
            y, smallTextPaint);
        // Report lines step down by 12 density-independent pixels, e.g. 24 pixels at density 2.
        y += 12 * getContext().getResources().getDisplayMetrics().density;
      }
    }
  }
}
