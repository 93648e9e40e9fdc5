package net.calvivik.appswitch.app;

/**
 * Run once the app list is loaded (AppSwapApplication.whenAppListReady).
 */
public interface AppListCallback {
    void onAppListReady();
}
