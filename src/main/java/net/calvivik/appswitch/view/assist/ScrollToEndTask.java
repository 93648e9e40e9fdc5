package net.calvivik.appswitch.view.assist;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Runnable that smooth-scrolls miniModeView.appGrid to its last item, doing nothing while appGrid
 * is null.
 */
public final class ScrollToEndTask implements Runnable {
    final MiniModeView miniModeView;

    public ScrollToEndTask(MiniModeView miniModeView) {
        this.miniModeView = miniModeView;
    }

    @Override
    public final void run() {
        if (this.miniModeView.appGrid != null) {
            // Smooth scroll to the last item
            RecyclerView recyclerView = this.miniModeView.appGrid;
            // An empty adapter makes this -1. The grid must already have an adapter.
            int itemCount = this.miniModeView.appGrid.getAdapter().getItemCount() - 1;
            // Skipped while the layout is frozen; without a layout manager only an error is
            // logged.
            if (!recyclerView.isLayoutFrozen()) {
                if (recyclerView.getLayoutManager() == null) {
                    Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                } else {
                    recyclerView.smoothScrollToPosition(itemCount);
                }
            }
        }
    }
}
