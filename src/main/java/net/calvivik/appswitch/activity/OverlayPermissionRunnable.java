/*
 * Reacts to the overlay permission: when the app may now draw over other apps, it reveals the edge
 * and options controls, hides the explanation and onboarding views, refreshes the quick-access
 * view and switches quick access on; otherwise it only records the refusal. Each outcome is logged
 * as a permissions_mng event with a draws attribute of granted or denied.
 */
package net.calvivik.appswitch.activity;

import android.provider.Settings;
import android.view.View;

import com.crashlytics.android.answers.CustomEvent;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;

final class OverlayPermissionRunnable implements Runnable {
    private final EdgeLaunchActivity activity;

    @Override
    public final void run() {
        if (Settings.canDrawOverlays(activity)) {
            AppSwapApplication.logEvent(new CustomEvent("permissions_mng").putCustomAttribute("draws", "granted"));
            activity.findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.explications).setVisibility(View.GONE);
            activity.findViewById(R.id.edge_label).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.options).setVisibility(View.VISIBLE);

            activity.onBoardingView.setVisibility(View.GONE);
            activity.quickAccessView.refresh();

            // Clicked only when unchecked, so the switch always ends up on and its click listener
            // runs, instead of a checked switch being toggled off.
            if (!activity.quickAccessSwitch.isChecked()) {
                activity.quickAccessSwitch.performClick();
            }
        } else {
            AppSwapApplication.logEvent(new CustomEvent("permissions_mng").putCustomAttribute("draws", "denied"));
        }
    }

    OverlayPermissionRunnable(EdgeLaunchActivity activity) {
        this.activity = activity;
    }
}
