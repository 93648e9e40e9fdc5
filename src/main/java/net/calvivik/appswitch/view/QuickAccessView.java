/*
 * Shows three edge zones (left, right and bottom) that the user drags to move or resize, and
 * stores them as integers in a SharedPreferences file chosen per screen orientation. The static
 * load methods fill a Rect from that file or from defaults; init and refresh load all three and
 * then shift the side zones up by zoneOffset, and saveZones adds that offset back before
 * committing and calling SwipeUpService.reset. onTouchEvent hit-tests widened touch areas and
 * corner handles on DOWN, applies finger deltas on MOVE and saves on UP or CANCEL, while
 * dispatchDraw paints the zones that edgeGravity selects. startTouchHint runs an ObjectAnimator
 * that calls setTouch to slide a dot along the zones, and TouchAnimationListener clears the
 * animating and showTouchDot flags when it stops; while animating is set, every touch is
 * swallowed.
 */
package net.calvivik.appswitch.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.UiUtils;

public class QuickAccessView extends LinearLayout {

    /**
     * Side zones are held in display coordinates, that is zoneOffset above the values stored in
     * preferences; applyZones expects callers to write stored values here first.
     */
    public final Rect leftZone = new Rect();
    public final Rect rightZone = new Rect();

    /**
     * Only its left, right and height are used for drawing and hit-testing, because the bottom
     * zone is always anchored to the bottom of the view.
     */
    private final Rect bottomZone = new Rect();
    /**
     * Hit areas derived from the zones by updateTouchAreas; they are recomputed at the start of
     * every touch event and on size changes.
     */
    private final Rect leftTouchArea = new Rect();
    private final Rect rightTouchArea = new Rect();
    private final Rect bottomTouchArea = new Rect();
    /**
     * Scratch rect reused on ACTION_DOWN to test the top and bottom corner handles of a side zone.
     */
    private final Rect handleRect = new Rect();

    /**
     * Private copy of the previous event from MotionEvent.obtain; each MOVE measures its delta
     * against it, and it is recycled and replaced after every step and cleared on UP or CANCEL.
     */
    private MotionEvent lastEvent;

    /**
     * The drag modes reuse Gravity constants, so dragMode tells which zone is being dragged and
     * resizeEdge tells TOP, BOTTOM or NO_GRAVITY for a plain move.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_LEFT = Gravity.LEFT;
    private static final int DRAG_RIGHT = Gravity.RIGHT;
    private static final int DRAG_BOTTOM = Gravity.BOTTOM;

    /**
     * Horizontal bits pick the side zones to draw (LEFT, RIGHT, or CENTER_HORIZONTAL for both);
     * the vertical bits must equal BOTTOM for the bottom zone to be drawn.
     */
    private int edgeGravity;
    private int dragMode = DRAG_NONE;
    private int resizeEdge;
    private int mRadius;    // Corner radius
    private int zoneOffset;
    /**
     * Read from the zone_height dimension; it serves as the zone thickness unit for handle sizes,
     * touch-area padding and the resize limits.
     */
    private int zoneHeight;

    /**
     * Set by startTouchHint and cleared by TouchAnimationListener; while true, onTouchEvent
     * consumes input without editing any zone.
     */
    public boolean animating;
    public ObjectAnimator animator;

    private Paint mPaint;
    private float touchRadius;
    private Paint dotPaint;
    /**
     * Distance of the hint dot below each zone's top, written by setTouch as a fraction of the
     * right zone's height.
     */
    private float touchOffset;
    private int additionalHeight;
    private int additionalWidth;

    boolean showTouchDot;

    public QuickAccessView(Context context) {
        super(context);
        init();
    }

    public QuickAccessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public QuickAccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Each rect edge is read under its own key with a default, so a missing key falls back only
     * for that edge; the default bottom zone runs from 0 to zone_height and spans 100 dp on each
     * side of the horizontal centre.
     */
    public static final void loadBottomZone(Context context, Rect zone) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE);

        zone.top = prefs.getInt("b.t", 0);
        zone.bottom = prefs.getInt("b.b",
                context.getResources().getDimensionPixelSize(R.dimen.zone_height));
        zone.left = prefs.getInt("b.l", context.getResources().getDisplayMetrics().widthPixels / 2 - UiUtils.dpToPx(context, 100.0F));
        zone.right = prefs.getInt("b.r", context.getResources().getDisplayMetrics().widthPixels / 2 + UiUtils.dpToPx(context, 100.0F));
    }

    public static final void loadLeftZone(Context context, Rect zone) {

        SharedPreferences prefs = context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE);

        // Default side zones are centred vertically: with heightPixels 1920 and dpToPx giving 300
        // for 100 dp, top is 660 and bottom is 1260.
        zone.top = prefs.getInt("l.t", context.getResources().getDisplayMetrics().heightPixels / 2 - UiUtils.dpToPx(context, 100.0F));
        zone.bottom = prefs.getInt("l.b", context.getResources().getDisplayMetrics().heightPixels / 2 + UiUtils.dpToPx(context, 100.0F));
        zone.left = prefs.getInt("l.l", 0);
        zone.right = prefs.getInt("l.r",
                context.getResources().getDimensionPixelSize(R.dimen.zone_height));
    }

    private static String prefsName(Context context) {
        // Putting the configuration orientation in the file name keeps a separate set of zones for
        // each orientation.
        return "QuickAccessView." +
                context.getResources().getConfiguration().orientation + ".";
    }

    public static final void loadRightZone(Context context, Rect zone) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE);

        zone.top = prefs.getInt("r.t", context.getResources().getDisplayMetrics().heightPixels / 2 - UiUtils.dpToPx(context, 100.0F));
        zone.bottom = prefs.getInt("r.b", context.getResources().getDisplayMetrics().heightPixels / 2 + UiUtils.dpToPx(context, 100.0F));
        // The default right zone spans zone_height pixels ending at the display's right edge.
        zone.left = prefs.getInt("r.l",
                context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.zone_height));
        zone.right = prefs.getInt("r.r", context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Side zone tops and bottoms are written with zoneOffset added, turning display coordinates
     * back into stored values; the bottom zone is stored unchanged.
     */
    public final void saveZones() {
        SharedPreferences.Editor e = getContext().getSharedPreferences(prefsName(getContext()), Context.MODE_PRIVATE).edit();
        e.putInt("r.t", rightZone.top + zoneOffset);
        e.putInt("r.l", rightZone.left);
        e.putInt("r.r", rightZone.right);
        e.putInt("r.b", rightZone.bottom + zoneOffset);
        e.putInt("l.t", leftZone.top + zoneOffset);
        e.putInt("l.l", leftZone.left);
        e.putInt("l.r", leftZone.right);
        e.putInt("l.b", leftZone.bottom + zoneOffset);
        e.putInt("b.t", bottomZone.top);
        e.putInt("b.l", bottomZone.left);
        e.putInt("b.r", bottomZone.right);
        e.putInt("b.b", bottomZone.bottom);
        // commit writes synchronously, so the values are already stored when SwipeUpService.reset
        // runs.
        e.commit();

        SwipeUpService.reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bottom touch area depends on the view height, so it must follow every resize.
        updateTouchAreas(h);
    }

    /**
     * The bottom area sits flush with the view's bottom edge; the side areas reach 2 * zoneHeight
     * inward and above and below the zone, which is exactly how far the corner handles tested in
     * onTouchEvent extend, so the handles always fall inside them.
     */
    private void updateTouchAreas(int height) {
        bottomTouchArea.left = bottomZone.left;
        bottomTouchArea.right = bottomZone.right;
        bottomTouchArea.top = height - bottomZone.height();
        bottomTouchArea.bottom = height;

        leftTouchArea.left = leftZone.left;
        leftTouchArea.right = leftZone.right + zoneHeight * 2;
        leftTouchArea.top = leftZone.top - zoneHeight * 2;
        leftTouchArea.bottom = leftZone.bottom + zoneHeight * 2;

        rightTouchArea.left = rightZone.left - zoneHeight * 2;
        rightTouchArea.right = rightZone.right;
        rightTouchArea.top = rightZone.top - zoneHeight * 2;
        rightTouchArea.bottom = rightZone.bottom + zoneHeight * 2;
    }

    private void init() {
        mRadius = getResources().getDimensionPixelSize(R.dimen.zone_dot_radius);
        touchRadius = getResources().getDimensionPixelSize(R.dimen.zone_touch_radius);
        // zoneOffset must be set before shiftSideZones runs below, or the side zones would not
        // move.
        zoneOffset = UiUtils.dpToPx(getContext(), 56.0F);
        loadLeftZone(getContext(), leftZone);
        loadRightZone(getContext(), rightZone);
        loadBottomZone(getContext(), bottomZone);
        shiftSideZones();

        mPaint = new Paint();
        mPaint.setColor(ThemeActivity.getCurrentTheme().color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#c0c0c0c0"));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        zoneHeight = (int) getResources().getDimension(R.dimen.zone_height);

        // Clears the ViewGroup default of skipping its own drawing so the zone overlay is
        // repainted on invalidate.
        setWillNotDraw(false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean onTouchEvent(MotionEvent e) {
        if (animating) {
            // The help toast on DOWN appears only before Android M or when overlay permission is
            // granted; the event is consumed either way.
            if (e.getAction() == MotionEvent.ACTION_DOWN && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext())))  {
                AppSwapApplication.trackEvent("settings", "edge", "try_missed");
                Toast.makeText(getContext(), R.string.quick_access_help, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // The zones may have changed since the last event through applyZones, refresh or an
        // earlier move, so the hit areas are rebuilt first.
        updateTouchAreas(getMeasuredHeight());

        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Left is tested before right and right before bottom, so where the areas overlap
                // the earlier zone wins.
                dragMode = DRAG_NONE;
                resizeEdge = Gravity.NO_GRAVITY;
                if (leftTouchArea.contains((int) e.getX(), (int) e.getY())) {
                    // Top handle is a 4 * zoneHeight square centred on the zone's inner top
                    // corner: with zoneHeight 20 and leftZone (0, 300, 20, 500) it spans x
                    // -20..60, y 260..340.
                    handleRect.top = leftZone.top - zoneHeight * 2;
                    handleRect.left = leftZone.right - zoneHeight * 2;
                    handleRect.bottom = leftZone.top + zoneHeight * 2;
                    handleRect.right = leftZone.right + zoneHeight * 2;
                    if (handleRect.contains((int) e.getX(), (int) e.getY())) {
                        resizeEdge = Gravity.TOP;
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    } else {
                        handleRect.top = leftZone.bottom - zoneHeight * 2;
                        handleRect.left = leftZone.right - zoneHeight * 2;
                        handleRect.bottom = leftZone.bottom + zoneHeight * 2;
                        handleRect.right = leftZone.right + zoneHeight * 2;
                        if (handleRect.contains((int) e.getX(), (int) e.getY())) {
                            resizeEdge = Gravity.BOTTOM;
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    // A copy is kept because the framework can reuse the event object after this
                    // call returns.
                    lastEvent = MotionEvent.obtain(e);
                    dragMode = DRAG_LEFT;
                } else if (rightTouchArea.contains((int) e.getX(), (int) e.getY())) {
                    handleRect.top = rightZone.top - zoneHeight * 2;
                    handleRect.left = rightZone.left - zoneHeight * 2;
                    handleRect.bottom = rightZone.top + zoneHeight * 2;
                    handleRect.right = rightZone.left + zoneHeight * 2;
                    if (handleRect.contains((int) e.getX(), (int) e.getY())) {
                        resizeEdge = Gravity.TOP;
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    } else {
                        handleRect.top = rightZone.bottom - zoneHeight * 2;
                        handleRect.left = rightZone.left - zoneHeight * 2;
                        handleRect.bottom = rightZone.bottom + zoneHeight * 2;
                        handleRect.right = rightZone.left + zoneHeight * 2;
                        if (handleRect.contains((int) e.getX(), (int) e.getY())) {
                            resizeEdge = Gravity.BOTTOM;
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    lastEvent = MotionEvent.obtain(e);
                    dragMode = DRAG_RIGHT;
                } else if (bottomTouchArea.contains((int) e.getX(), (int) e.getY())) {
                    lastEvent = MotionEvent.obtain(e);
                    dragMode = DRAG_BOTTOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != DRAG_NONE) {

                    if (dragMode == DRAG_LEFT) {
                        // Plain move keeps the height and clamps the zone into 0..measured height:
                        // with height 200 and view height 1000, a top pushed to 850 gives bottom
                        // 1050, clamped to 1000, so top becomes 800.
                        if (resizeEdge == Gravity.NO_GRAVITY) {
                            int height = leftZone.height();
                            // Compound assignment narrows the float delta to int before storing it
                            // in the rect.
                            leftZone.top += e.getY() - lastEvent.getY();
                            leftZone.top = Math.max(0, leftZone.top);
                            leftZone.bottom = leftZone.top + height;
                            leftZone.bottom = Math.min(leftZone.bottom, getMeasuredHeight());
                            leftZone.top = leftZone.bottom - height;
                        } else if (resizeEdge == Gravity.TOP) {
                            // Dragging the top handle moves the top edge and the inner edge
                            // together; the width is clamped to zoneHeight..3 * zoneHeight (20..60
                            // with zoneHeight 20) and the height is kept at least 3 * zoneHeight
                            // by pulling the top back.
                            leftZone.top += e.getY() - lastEvent.getY();
                            leftZone.right += e.getX() - lastEvent.getX();
                            leftZone.right = Math.max(zoneHeight, Math.min(leftZone.right, zoneHeight * 3));
                            if (leftZone.height() < zoneHeight * 3) {
                                leftZone.top = leftZone.bottom - zoneHeight * 3;
                            }
                        } else if (resizeEdge == Gravity.BOTTOM) {
                            // Same as the top handle, but the bottom edge moves and the minimum
                            // height is restored by pushing the bottom down.
                            leftZone.bottom += e.getY() - lastEvent.getY();
                            leftZone.right += e.getX() - lastEvent.getX();
                            leftZone.right = Math.max(zoneHeight, Math.min(leftZone.right, zoneHeight * 3));
                            if (leftZone.height() < zoneHeight * 3) {
                                leftZone.bottom = leftZone.top + zoneHeight * 3;
                            }
                        }
                    } else if (dragMode == DRAG_RIGHT) {
                        if (resizeEdge == Gravity.NO_GRAVITY) {
                            int height = rightZone.height();
                            rightZone.top += e.getY() - lastEvent.getY();
                            rightZone.top = Math.max(0, rightZone.top);
                            rightZone.bottom = rightZone.top + height;
                            rightZone.bottom = Math.min(rightZone.bottom, getMeasuredHeight());
                            rightZone.top = rightZone.bottom - height;
                        } else if (resizeEdge == Gravity.TOP) {
                            rightZone.top += e.getY() - lastEvent.getY();
                            rightZone.left += e.getX() - lastEvent.getX();
                            // The right zone's inner edge is clamped from the view width: with
                            // width 1080 and zoneHeight 20, left stays within 1020..1060.
                            rightZone.left = Math.max(getMeasuredWidth() - zoneHeight * 3, Math.min(rightZone.left, getMeasuredWidth() - zoneHeight));
                            if (rightZone.height() < zoneHeight * 3) {
                                rightZone.top = rightZone.bottom - zoneHeight * 3;
                            }
                        } else if (resizeEdge == Gravity.BOTTOM) {
                            rightZone.bottom += e.getY() - lastEvent.getY();
                            rightZone.left += e.getX() - lastEvent.getX();
                            rightZone.left = Math.max(getMeasuredWidth() - zoneHeight * 3, Math.min(rightZone.left, getMeasuredWidth() - zoneHeight));
                            if (rightZone.height() < zoneHeight * 3) {
                                rightZone.bottom = rightZone.top + zoneHeight * 3;
                            }
                        }
                    } else if (dragMode == DRAG_BOTTOM) {
                        // The bottom zone can only slide horizontally within the view width; no
                        // resize handle is ever set for it, so resizeEdge stays NO_GRAVITY here.
                        if (resizeEdge == Gravity.NO_GRAVITY) {
                            int width = bottomZone.width();
                            bottomZone.left += e.getX() - lastEvent.getX();
                            bottomZone.left = Math.max(0, bottomZone.left);
                            bottomZone.right = bottomZone.left + width;
                            bottomZone.right = Math.min(bottomZone.right, getMeasuredWidth());
                            bottomZone.left = bottomZone.right - width;
                            // Recomputed immediately because the bottom area follows the zone's
                            // horizontal position.
                            updateTouchAreas(getMeasuredHeight());
                        }
                    }


                    // Replacing the previous event after each step makes every delta incremental
                    // rather than measured from the DOWN position.
                    lastEvent.recycle();
                    lastEvent = MotionEvent.obtain(e);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                try {
                    if (dragMode != DRAG_NONE) {
                        // Only a gesture that started inside a zone is tracked and saved; the
                        // label tells whether a handle was used.
                        AppSwapApplication.trackEvent("settings", "edge", resizeEdge != Gravity.NO_GRAVITY ? "resized" : "scrolled");
                        saveZones();
                    }
                    resizeEdge = Gravity.NO_GRAVITY;
                    dragMode = DRAG_NONE;
                } finally {
                    // The finally block releases the copied event even if saving throws.
                    if (lastEvent != null) {
                        lastEvent.recycle();
                        lastEvent = null;
                    }
                }
                return true;
        }

        // Returning false for a DOWN outside every touch area means this view does not receive the
        // rest of that gesture.
        return dragMode != DRAG_NONE;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Zones are painted after the children so they appear on top of them.
        super.dispatchDraw(canvas);

        int gravityH = edgeGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int gravityV = edgeGravity & Gravity.VERTICAL_GRAVITY_MASK;

        if (gravityH == Gravity.LEFT || gravityH == Gravity.CENTER_HORIZONTAL) {
            // The rounded rect extends mRadius above and below the zone, so its rounded corners
            // sit outside the zone's own height.
            canvas.drawRoundRect(leftZone.left, leftZone.top - mRadius,
                    leftZone.right, leftZone.bottom + mRadius, mRadius, mRadius, mPaint);

            if (showTouchDot) {
                // Dot x is half the zone width; y follows touchOffset, which is measured on the
                // right zone's height for all three zones.
                canvas.drawCircle(leftZone.width() / 2, leftZone.top + touchOffset, touchRadius, dotPaint);
            }
        }

        if (gravityH == Gravity.RIGHT || gravityH == Gravity.CENTER_HORIZONTAL) {
            canvas.drawRoundRect(rightZone.left, rightZone.top - mRadius,
                    rightZone.right, rightZone.bottom + mRadius, mRadius, mRadius, mPaint);
            if (showTouchDot) {
                canvas.drawCircle(getMeasuredWidth() - rightZone.width() / 2, rightZone.top + touchOffset, touchRadius, dotPaint);
            }
        }
        if (gravityV == Gravity.BOTTOM) {
            // The bottom zone is drawn from its height alone, anchored to the view bottom,
            // matching bottomTouchArea.
            int top = getMeasuredHeight() - bottomZone.height();
            int bottom = getMeasuredHeight();
            canvas.drawRoundRect(bottomZone.left - mRadius, top,
                 bottomZone.right + mRadius, bottom, mRadius, mRadius, mPaint);
            if (showTouchDot) {
                canvas.drawCircle(bottomTouchArea.left + bottomTouchArea.width() / 2, top + touchOffset - rightZone.height() + bottomZone.height() * 2 ,
                        touchRadius, dotPaint);
            }
        }
    }

    /**
     * Called by the animator through its "touch" property name; fraction 1 puts the dot one
     * right-zone height below the top and 0 puts it at the top, so a cycle from 1 to 0 moves it
     * upward.
     */
    public void setTouch(float fraction) {
        touchOffset = rightZone.height() * fraction;
        invalidate();
    }

    /**
     * Loops the touch hint on the edge zones. A running animator is cancelled before being
     * replaced, so two loops never drive the "touch" property together. After a 1000 ms start
     * delay, each 1000 ms cycle animates touch from 1 to 0. It restarts forever until
     * cancelAnimation.
     */
    public final void startTouchHint() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        // Set before start so touches are blocked during the start delay as well.
        animating = true;
        animator = new ObjectAnimator();
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setFloatValues(1.0F, -0.0F);
        animator.setPropertyName("touch");
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setTarget(this);
        animator.setDuration(1000L);
        animator.setStartDelay(1000L);
        animator.addListener(new TouchAnimationListener(this));
        animator.start();
    }

    /**
     * Cancelling fires onAnimationCancel in TouchAnimationListener, which is what clears animating
     * and hides the dot.
     */
    public final void cancelAnimation() {
        // Cancel any running animation
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** The side zones are drawn zoneOffset higher than the stored screen values; saveZones adds it back. */
    private void shiftSideZones() {
        leftZone.top -= zoneOffset;
        leftZone.bottom -= zoneOffset;
        rightZone.top -= zoneOffset;
        rightZone.bottom -= zoneOffset;
    }

    /**
     * Takes zones assigned from outside in screen values (as the load methods give them): the side
     * zones get the zoneOffset shift that init applies, then the zones are stored.
     */
    public final void applyZones() {
        shiftSideZones();
        // Touch areas are rebuilt before saving so hit-testing matches the new zones at once.
        updateTouchAreas(getMeasuredHeight());
        saveZones();
    }

    /**
     * Reloads the stored zones, as init does, and redraws them.
     */
    public final void refresh() {
        loadLeftZone(getContext(), leftZone);
        loadRightZone(getContext(), rightZone);
        loadBottomZone(getContext(), bottomZone);
        shiftSideZones();
        updateTouchAreas(getMeasuredHeight());
        invalidate();
    }

    public void setHeightProgress(int progress) {
        // Maps a 0..100 progress with 50 as zero: with zone_height 40 px, progress 70 gives
        // (int)(20 * 2.0) = 40, doubled to 80.
        additionalHeight = (int) ((progress - 50) * (80.0F / getResources().getDimension(R.dimen.zone_height))) * 2;

    }

    public void setWidthProgress(int progress) {
        // Same mapping against 100 dp: if that is 300 px, progress 70 gives (int)(20 * 0.267) = 5,
        // doubled to 10.
        additionalWidth = (int) ((progress - 50) * (80.0F / UiUtils.dpToPx(getContext(), 100.0F))) * 2;

    }

    public int getEdgeGravity() {
        return edgeGravity;
    }

    public void setEdgeGravity(int edgeGravity) {
        this.edgeGravity = edgeGravity;
        invalidate();
    }
}
