package net.calvivik.appswitch.activity;

import android.view.View;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;

/**
 * The try button of QuickAccessActivity: the first click starts the swipe service and loops the touch
 * hint on the edge zones until a real edge swipe (QuickAccessActivity.endTrial); the next click ends
 * the trial.
 */
final class TryButtonListener implements View.OnClickListener {
    private final QuickAccessActivity activity;

    TryButtonListener(QuickAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        QuickAccessActivity a = activity;
        if (!a.trying) {
            a.startSwipeService();
            AppSwapApplication.trackEvent("settings", "edge", "try", 1L);
            a.tryButton.setText(R.string.quick_access_setup);
            a.tryButton.setVisibility(View.INVISIBLE);
            a.trying = true;
            a.findViewById(R.id.explications).setVisibility(View.VISIBLE);
            a.findViewById(R.id.options).setVisibility(View.GONE);
            a.findViewById(R.id.secondBar).setVisibility(View.GONE);
            a.findViewById(R.id.edge_group).setVisibility(View.GONE);
            a.quickAccessView.cancelAnimation();
            a.quickAccessView.startTouchHint();
        } else {
            a.stopSwipeService();
            a.tryButton.setText(R.string.quick_access_try);
            a.trying = false;
            a.findViewById(R.id.explications).setVisibility(View.GONE);
            a.findViewById(R.id.options).setVisibility(View.VISIBLE);
            a.findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            a.findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            a.quickAccessView.cancelAnimation();
        }
    }
}
