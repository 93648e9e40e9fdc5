/*
 * Each click flips the screen between the trial and the settings. activity.trying is the flag both
 * branches read and set.
 */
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
        // trying picks the branch. Each branch flips it, or the next click would repeat the same
        // branch.
        if (!activity.trying) {
            activity.startSwipeService();
            AppSwapApplication.trackEvent("settings", "edge", "try", 1L);
            activity.tryButton.setText(R.string.quick_access_setup);
            // The button is hidden while the trial runs, with the setup label already in place.
            activity.tryButton.setVisibility(View.INVISIBLE);
            activity.trying = true;
            activity.findViewById(R.id.explications).setVisibility(View.VISIBLE);
            // The settings groups become GONE rather than INVISIBLE, so they take no space while
            // the explanations show.
            activity.findViewById(R.id.options).setVisibility(View.GONE);
            activity.findViewById(R.id.secondBar).setVisibility(View.GONE);
            activity.findViewById(R.id.edge_group).setVisibility(View.GONE);
            // Any running preview animation stops before the touch hint loop starts.
            activity.quickAccessView.cancelAnimation();
            activity.quickAccessView.startTouchHint();
        } else {
            // This branch restores exactly the views the trial hid.
            activity.stopSwipeService();
            activity.tryButton.setText(R.string.quick_access_try);
            activity.trying = false;
            activity.findViewById(R.id.explications).setVisibility(View.GONE);
            activity.findViewById(R.id.options).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            // Only cancelAnimation runs here, so the touch hint loop ends and nothing replaces it.
            activity.quickAccessView.cancelAnimation();
        }
    }
}
