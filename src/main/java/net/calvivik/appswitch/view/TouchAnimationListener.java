/*
 * Mirrors the touch-hint animator's lifecycle onto QuickAccessView: the dot is shown when the
 * animation starts, and both ending and cancelling hide it, clear animating so touches are
 * accepted again, and redraw.
 */
package net.calvivik.appswitch.view;

import android.animation.Animator;

public final class TouchAnimationListener implements Animator.AnimatorListener {
    final QuickAccessView view;

    public TouchAnimationListener(QuickAccessView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        view.showTouchDot = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        view.animating = false;
        view.showTouchDot = false;
        // Redraw so the hidden dot disappears at once.
        view.invalidate();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        view.animating = false;
        view.showTouchDot = false;
        view.invalidate();
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
