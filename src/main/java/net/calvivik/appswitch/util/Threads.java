/*
 * Holds the process-wide executors and one main-thread Handler, created lazily and bound to the
 * main Looper, used for posting and removing callbacks. Also provides Runnable bases that open a
 * Realm on the running thread, pass it to the subclass's execute and always close it. The write
 * variant wraps execute in a transaction.
 */
package net.calvivik.appswitch.util;

import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.RealmManager;

public final class Threads {
    /**
     * Four core threads with a queue of 1000. Extra threads, up to eight, start only once the
     * queue is full, and a task arriving while the queue is full and eight threads are busy is
     * rejected with an exception by the default policy.
     */
    private static Executor backgroundExecutor = new ThreadPoolExecutor(4, 8, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(1000));
    private static Executor dequeExecutor = new ThreadPoolExecutor(4, 8, 10, TimeUnit.SECONDS, new LinkedBlockingDeque(1000));
    /**
     * A single thread runs tasks one at a time in submission order, with up to 5500 waiting.
     */
    private static Executor serialExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingDeque(5500));

    /**
     * The holder class defers creating the Handler until first use, and class initialization makes
     * that creation happen once across threads.
     */
    private static final class MainHandlerHolder {
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Handler getMainHandler() {
        return MainHandlerHolder.mainHandler;
    }

    /**
     * Removes only pending posts of this exact Runnable instance.
     */
    public static void removeFromMain(Runnable mRunnable) {
        MainHandlerHolder.mainHandler.removeCallbacks(mRunnable);
    }

    public static void executeSerial(Runnable command) {
        serialExecutor.execute(command);
    }

    public static void executeBackground(Runnable command) {
        backgroundExecutor.execute(command);
    }

    public static void postToMain(Runnable runnable) {
        MainHandlerHolder.mainHandler.post(runnable);
    }

    public static void postToMainDelayed(Runnable runnable, long delay) {
        MainHandlerHolder.mainHandler.postDelayed(runnable, delay);
    }

    public static abstract class RealmWriteTask implements Runnable {
        public abstract void execute(Realm realm);

        @Override
        public void run() {
            // The Realm is opened inside run, so it belongs to whichever thread executes the task.
            Realm realm = RealmManager.getDefaultRealm(AppSwapApplication.getInstance());
            try {
                RealmManager.beginTransaction(realm);
                execute(realm);
                RealmManager.commitTransaction(realm);
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
                RealmManager.cancelTransaction(realm);
            } finally {
                // The Realm is closed on every path, including after a failed commit.
                RealmManager.closeRealm(realm);
            }
        }
    }

    public static abstract class RealmReadTask implements Runnable {
        public abstract void execute(Realm realm);

        @Override
        public void run() {
            Realm realm = RealmManager.getDefaultRealm(AppSwapApplication.getInstance());
            try {
                execute(realm);
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
            } finally {
                RealmManager.closeRealm(realm);
            }
        }
    }
}
