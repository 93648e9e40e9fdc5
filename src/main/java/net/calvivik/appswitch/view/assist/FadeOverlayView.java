/*
 * A view that covers its whole area with a rectangle whose opacity follows setAlpha, so it can
 * fade whatever lies beneath. Its touch, key and focus overrides only pass through to View.
 */
package net.calvivik.appswitch.view.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public final class FadeOverlayView extends View {
    private Paint overlayPaint;

    public FadeOverlayView(Context context) {
        super(context);
        overlayPaint = new Paint();
    }

    @Override
    public final void setAlpha(float f) {
        // View.setAlpha is not called, so only the paint changes. The 0..1 value is scaled and
        // truncated: 0.5 becomes 127.
        overlayPaint.setAlpha((int) (255.0 * f));
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // A disabled overlay draws nothing, whatever its alpha.
        if (isEnabled()) {
            canvas.drawRect(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight(), overlayPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected final void onFocusChanged(boolean z, int i, Rect rect) {
        super.onFocusChanged(z, i, rect);
    }
}
