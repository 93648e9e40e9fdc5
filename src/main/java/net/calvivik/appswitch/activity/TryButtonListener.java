package net.calvivik.appswitch.activity;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.view.QuickAccessView;
import net.calvivik.appswitch.view.TouchAnimationListener;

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
            QuickAccessView view = a.quickAccessView;
            view.cancelAnimation();
            view.animating = true;
            view.animator = new ObjectAnimator();
            view.animator.setRepeatCount(ObjectAnimator.INFINITE);
            view.animator.setRepeatMode(ObjectAnimator.RESTART);
            view.animator.setFloatValues(1.0F, -0.0F);
            view.animator.setPropertyName("touch");
            view.animator.setInterpolator(new AccelerateInterpolator());
            view.animator.setTarget(view);
            view.animator.setDuration(1000L);
            view.animator.setStartDelay(1000L);
            view.animator.addListener(new TouchAnimationListener(view));
            view.animator.start();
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
