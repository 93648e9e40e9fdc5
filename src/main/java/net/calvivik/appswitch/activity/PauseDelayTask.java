package net.calvivik.appswitch.activity;

/**
 * Posted by QuickAccessActivity.onPause: starts the swipe service again once the screen is left.
 */
final class PauseDelayTask implements Runnable {
    private final QuickAccessActivity activity;

    PauseDelayTask(QuickAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startSwipeService();
    }
}
