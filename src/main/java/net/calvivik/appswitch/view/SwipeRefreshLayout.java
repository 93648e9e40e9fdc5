/*
 * Changes how the support SwipeRefreshLayout handles touch: a DOWN is not passed to the parent
 * class, and later events go through onInterceptTouchEvent until it returns true, after which they
 * go to super.onTouchEvent until UP or CANCEL. An IllegalArgumentException from either call is
 * logged and the event is still reported as handled.
 */
package net.calvivik.appswitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.calvivik.appswitch.util.ExceptionLogger;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
    private boolean useSuperTouch = true;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        try {
            final int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // ret stays true, so the gesture keeps arriving here even though the parent
                    // class never sees this DOWN.
                    useSuperTouch = false;
                    break;
                default:
                    if (useSuperTouch) {
                        ret = super.onTouchEvent(ev);
                    } else {
                        // Once interception returns true, the remaining events of the gesture are
                        // handed to the parent class instead.
                        useSuperTouch = onInterceptTouchEvent(ev);
                        switch (action) {
                            case MotionEvent.ACTION_MOVE:
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // The flag is also reset to false by the next DOWN.
                                useSuperTouch = true;
                                break;
                        }
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
            ExceptionLogger.log(e);
        }
        return ret;
    }
}
