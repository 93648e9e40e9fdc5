/*
 * A Runnable that smoothly scrolls the MiniModeView's app grid to its last item. It does nothing
 * if the grid is null or its layout is frozen, and it only logs if no LayoutManager is set.
 */
package net.calvivik.appswitch.view.assist;

import android.util.Log;

public final class ScrollToEndTask implements Runnable {
    final MiniModeView miniModeView;

    public ScrollToEndTask(MiniModeView miniModeView) {
        this.miniModeView = miniModeView;
    }

    @Override
    public final void run() {
        if (this.miniModeView.appGrid != null) {
            // Smooth scroll to the last item
            // An empty adapter makes this -1. The grid must already have an adapter.
            int lastPosition = this.miniModeView.appGrid.getAdapter().getItemCount() - 1;
            // A frozen layout skips the scroll silently.
            if (!this.miniModeView.appGrid.isLayoutFrozen()) {
                // Without a LayoutManager the scroll cannot run, so only an error is logged.
                if (this.miniModeView.appGrid.getLayoutManager() == null) {
                    Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                } else {
                    this.miniModeView.appGrid.smoothScrollToPosition(lastPosition);
                }
            }
        }
    }
}
