package net.calvivik.appswitch.app;

import net.calvivik.appswitch.receiver.RealmActionReceiver;

/**
 * Posted by AppLoaderService once the first load is done: runs the refresh that was asked for
 * while the list was still loading, then what waits for the loaded list.
 */
public final class ApplicationTask implements Runnable {

    private final AppSwapApplication application;

    public ApplicationTask(AppSwapApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        if (application.pendingRefresh != null) {
            application.pendingRefresh = null;
            RealmActionReceiver.markDataChanged();
            RealmActionReceiver.requestRefresh(application);
        }
        application.runLoadedCallbacks();
    }
}
