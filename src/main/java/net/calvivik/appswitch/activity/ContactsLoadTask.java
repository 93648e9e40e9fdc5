package net.calvivik.appswitch.activity;

import net.calvivik.appswitch.util.ExceptionLogger;

/**
 * Runs ContactsActivity's contact loading on a background thread; a failure is logged and leaves the
 * list empty.
 */
final class ContactsLoadTask implements Runnable {
    private final Runnable loadTask;

    ContactsLoadTask(ContactsActivity activity, Runnable loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public final void run() {
        try {
            loadTask.run();
        } catch (RuntimeException e) {
            ExceptionLogger.log(e);
        }
    }
}
