/*
 * Runs a fixed set of IntentService subclasses one at a time through a shared static priority
 * queue, ordered first by each class's position in serviceClasses and then by the order entries
 * were added. Callers on the main thread use schedule, which adds an entry unless a plain entry
 * (one with no action) for that class is already waiting. The dispatcher starts the head entry
 * only while no entry is running. When a service is destroyed it clears runningEntry and calls the
 * dispatcher again, so the next queued entry starts. During its work each service shows an ongoing
 * low-priority progress notification, removed when doWork returns or throws, and records heap
 * sizes to Crashlytics.
 */
package net.calvivik.appswitch.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import com.crashlytics.android.Crashlytics;
import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.ThreadTag;
import net.calvivik.appswitch.util.Threads;

public abstract class QueuedIntentService extends IntentService {
    /**
     * Holds the action, optional data string and replacing flag that the dispatcher copies into
     * the started Intent; a null spec on an entry means none of these are set.
     */
    private static final class ActionSpec {
        final String action;
        final String data;
        final boolean replacing;

        ActionSpec(String action, String data, boolean replacing) {
            this.action = action;
            this.data = data;
            this.replacing = replacing;
        }

        @Override
        public final String toString() {
            return action + " " + data + " " + replacing;
        }
    }

    private static final class QueueEntry {
        private static int instanceCounter = 0;
        /**
         * Each new entry takes the next value of the shared counter, so an entry added earlier has
         * a smaller index, and the comparator uses that as its tie-breaker.
         */
        final int index = instanceCounter++;

        final Class<? extends IntentService> serviceClass;
        final ActionSpec spec;

        QueueEntry(Class<? extends IntentService> serviceClass, ActionSpec spec) {
            this.serviceClass = serviceClass;
            this.spec = spec;
        }

        @Override
        public final String toString() {
            return serviceClass.getSimpleName() + " " + spec;
        }
    }

    /**
     * Acts only while a progress notification exists for this run and isScreenOn allows it.
     * Reusing the builder keeps the title, icon and colour, and posting straight to the manager
     * skips the one-second delay in notify.
     */
    public final void updateProgressText(String text) {
        if (progressBuilder != null && isScreenOn()) {
            progressBuilder.setContentText(text);
            getNotificationManager().notify(getTag(), getNotificationId(), progressBuilder.build());
        }
    }

    /**
     * Set in onHandleIntent and nulled by cancelProgressNotification; while it is non-null, a
     * progress notification belongs to the current run.
     */
    NotificationCompat.Builder progressBuilder;

    /**
     * Constructor.
     *
     * @param name The IntentService name.
     */
    public QueuedIntentService(String name) {
        super(name);
    }

    /**
     * Below Android O, returning false only suppresses the progress notification, and doWork still
     * runs; from O on this is never called.
     */
    protected boolean shouldHandle(Intent intent) {
        return true;
    }

    private void cancelProgressNotification() {
        getNotificationManager().cancel(getTag(), getNotificationId());
        progressBuilder = null;
    }

    /**
     * Backup throttle kept in static fields, so it lasts only as long as the process. Because
     * lastCheckTime starts at 0, the first plain backup request always passes.
     */
    private static long skipCount = 0;
    private static long lastCheckTime = 0;

    /**
     * Plain run with no action, data or replacing flag; it merges with a plain entry for the same
     * class that is already waiting.
     */
    public static void schedule(Class<? extends IntentService> aClass) {
        schedule(aClass, null, null, false);
    }

    /**
     * List position is priority, and a lower index runs first. A class missing from the list gets
     * indexOf -1 and so sorts ahead of every listed class.
     */
    public static ArrayList<Class<? extends IntentService>> serviceClasses = new ArrayList<>();
    static {
        serviceClasses.add(AppLoaderService.class);
        serviceClasses.add(ContactLoaderService.class);
        serviceClasses.add(AppSortService.class);
        serviceClasses.add(PinyinService.class);
        serviceClasses.add(NormalizeService.class);
        serviceClasses.add(GetCatalogService.class);
        serviceClasses.add(AppSwapBackupService.class);
    }

    private static final PriorityQueue<QueueEntry> pendingQueue = new PriorityQueue<>(5, new Comparator<QueueEntry>() {
        @Override
        public final int compare(QueueEntry o1, QueueEntry o2) {
            // Example: AppSortService (2) against PinyinService (3) gives -1, so the
            // AppSortService entry is polled first.
            int result = serviceClasses.indexOf(o1.serviceClass) - serviceClasses.indexOf(o2.serviceClass);
            if (result == 0) {
                // Keep insertion order
                result = o1.index - o2.index;
            }
            return result;
        }
    });

    /**
     * Read and written on the main thread; while it is non-null, the dispatcher starts nothing,
     * and only onDestroy clears it.
     */
    private static QueueEntry runningEntry = null;
    private static Runnable dispatcher = new Runnable() {
        @Override
        public final void run() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalArgumentException("non ui thread");
            }
            if (runningEntry == null) {
                // Removes the head entry; on an empty queue this returns null and runningEntry
                // stays null.
                runningEntry = pendingQueue.poll();
                if (runningEntry != null) {
                    Crashlytics.log(ThreadTag.threadTag() + "Starting " + runningEntry.serviceClass.getSimpleName());
                    Intent intent = new Intent(AppSwapApplication.getContext(), runningEntry.serviceClass);
                    if (runningEntry.spec != null) {
                        intent.setAction(runningEntry.spec.action);
                        if (runningEntry.spec.data != null) {
                            intent.setData(Uri.parse(runningEntry.spec.data));
                        }
                        // The replacing flag is added whenever a spec exists, even when it is
                        // false.
                        intent.putExtra(Intent.EXTRA_REPLACING, runningEntry.spec.replacing);
                        Crashlytics.log(ThreadTag.threadTag() + "   with " + runningEntry.spec.action + " / " + runningEntry.spec.data);
                    }
                    // From Android O on, onHandleIntent always builds the progress notification
                    // and passes it to startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppSwapApplication.getContext().startForegroundService(intent);
                    } else {
                        AppSwapApplication.getContext().startService(intent);
                    }
                }
            }
        }
    };

    /**
     * Must be called on the main thread. Entries that carry an action are always queued, even
     * duplicates, and plain entries are merged with a waiting plain entry.
     */
    public static void schedule(Class<? extends IntentService> aClass, String action, String data, boolean replacing) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalArgumentException("non ui thread");
        }
        if (aClass == AppSwapBackupService.class && action == null){
            // Backups run at most every 15 days, unless skipped 100 times
            if (System.currentTimeMillis() - lastCheckTime < (1000 * 60 * 60 * 24 * 15) && skipCount < 100) {
                skipCount++;
                return;
            } else {
                lastCheckTime = System.currentTimeMillis();
                skipCount = 0;
            }
        }
        Crashlytics.log(ThreadTag.threadTag() + "Scheduling " + aClass.getSimpleName() + " (in progress=" + runningEntry + ")");
        boolean scheduled = false;
        // Only waiting entries are scanned: the running entry has already been polled, so a plain
        // request made while the same class runs still queues a second run.
        for (QueueEntry entry: pendingQueue) {
            if (entry.spec == null && entry.serviceClass == aClass) {
                scheduled = true;
                break;
            }
        }
        if (!scheduled || action != null) {
            ActionSpec actionSpec = null;
            if (action != null) {
                actionSpec = new ActionSpec(action, data, replacing);
            }
            pendingQueue.add(new QueueEntry(aClass, actionSpec));
            // On the main thread this runs the dispatcher at once, and it does nothing if another
            // entry is still running.
            startNextEntry();
        }
    }

    /**
     * The dispatcher rejects any thread but the main one, so a call from another thread hands it
     * to Threads.postToMain.
     */
    private static void startNextEntry() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Threads.postToMain(dispatcher);
        } else {
            dispatcher.run();
        }
    }

    /**
     * Below O the screen counts as on when the keyguard is not restricting input. When it is
     * restricting, a live progress notification is cancelled but the builder is kept, so later
     * updates can post it again.
     */
    private boolean isScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean screenOn;
        screenOn = !myKM.inKeyguardRestrictedInputMode();
        if (!screenOn && progressBuilder != null) {
            getNotificationManager().cancel(getTag(), getNotificationId());
        }
        return screenOn;
    }

    private long startTime;

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean progressStarted = false;
        // notify measures its one-second delay from this time.
        startTime = System.currentTimeMillis();
        Crashlytics.log(ThreadTag.threadTag() + "     " + getClass().getSimpleName() + " started...");
        try {
            if (isScreenOn() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || shouldHandle(intent))) {
                progressBuilder = (new NotificationCompat.Builder(this, AppSwapApplication.getChannelId(this)))
                        .setContentTitle(getName())
                        .setContentText("In progress...")
                        .setSmallIcon(R.drawable.ic_notification).setOngoing(true);
                // Low priority, the -1 the builder was given.
                progressBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    progressBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                    progressBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                }

                progressBuilder.setShowWhen(false);
                progressBuilder.setColor(ThemeActivity.getCurrentTheme().isDefault() ? getResources().getColor(R.color.blue_primary) : ThemeActivity.getCurrentTheme().primaryColor);

                Notification notification = progressBuilder.build();

                // This goes through notify, whose one-second delay from startTime normally drops
                // this first post; on O and up, startForeground below still shows the
                // notification.
                notify(getTag(), getNotificationId(), notification);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(getNotificationId(), notification);
                }

                progressStarted = true;
            }
            // Logging failures are caught here so they cannot stop doWork. Example: a 64 MB total
            // with 16 MB free records 48 for the Java heap.
            try {
                final long totalMemory = Runtime.getRuntime().totalMemory();
                final long freeMemory = Runtime.getRuntime().freeMemory() ;
                long used = (totalMemory - freeMemory) / 1024 / 1024;
                long nativeUsed = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
                Crashlytics.setLong("mem_java_heap_start", used);
                Crashlytics.setLong("mem_native_heap_start", nativeUsed);
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                int memoryClass = activityManager.getMemoryClass();
                Crashlytics.setString("mem_class", "" + memoryClass + "M");
                Crashlytics.setString("service", getClass().getSimpleName());
            } catch (Throwable t) {
                ExceptionLogger.log(t);
            }
            // Runs on the IntentService worker thread; an exception passes out after the finally
            // block removes the notification.
            doWork(intent);
        } finally {
            if (progressStarted) {
                cancelProgressNotification();
            }
            Crashlytics.log(ThreadTag.threadTag() + "     " + getClass().getSimpleName() + " ended");
        }
    }

    /**
     * getName gives the notification title, getTag gives the tag that is paired with the shared
     * id, and doWork does the actual job.
     */
    protected abstract String getName();
    protected abstract String getTag();
    protected abstract void doWork(Intent intent);
    @Override
    public void onDestroy() {
        Crashlytics.log(ThreadTag.threadTag() + "     " + getClass().getSimpleName() + " destroyed");
        super.onDestroy();
        runningEntry = null;
        startNextEntry();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public final void notify(String tag, int id, Notification notification) {
        // Posts only once at least a second has passed since onHandleIntent began and the screen
        // counts as on; otherwise the notification and memory figures are both skipped.
        if (System.currentTimeMillis() - startTime > 1000 && isScreenOn()) {
            getNotificationManager().notify(tag, id, notification);
            try {
                final long totalMemory = Runtime.getRuntime().totalMemory();
                final long freeMemory = Runtime.getRuntime().freeMemory() ;
                long used = (totalMemory - freeMemory) / 1024 / 1024;
                long nativeUsed = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
                Crashlytics.setLong("mem_java_heap_current", used);
                Crashlytics.setLong("mem_native_heap_current", nativeUsed);
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                int memoryClass = activityManager.getMemoryClass();
                Crashlytics.setString("mem_class", "" + memoryClass + "M");
            } catch (Throwable t) {
                ExceptionLogger.log(t);
            }
        }
    }

    /**
     * Every subclass shares id 150, so their notifications differ only by tag; startForeground
     * uses the id alone.
     */
    protected static int getNotificationId() {
        return 150;
    }
}
