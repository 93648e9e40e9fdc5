/*
 * A thin edge strip that turns touches into mini-mode gestures. It is drawn as a rounded rectangle
 * in the theme's primary colour, transparent until touched. Each touch first tells the
 * MiniModeView which edge it came from, then feeds the GestureDetector whose listener is that
 * MiniModeView; lifting or cancelling resets the highlight and closes mini mode. A long press,
 * unless mini mode is scrolling, closes mini mode and opens a menu to launch, set up, disable the
 * overlay or restart SwipeUpService; every action is refused with a toast while EdgeLaunchActivity
 * is open. Disabling the view removes the long-press listener.
 */
package net.calvivik.appswitch.view.assist;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.UiUtils;

public final class EdgeHandleView extends View {
    /**
     * Long presses are turned off here so they reach only the OnLongClickListener, which View's
     * own touch handling fires, not MiniModeView's gesture callbacks.
     */
    private final GestureDetector gestureDetector;
    /**
     * Passed to the MiniModeView on every touch, so gestures are read for this edge.
     */
    private int gravity;
    private Paint mPaint = new Paint();
    /**
     * Used as both the x and y corner radius in onDraw.
     */
    private int mRadius = getResources().getDimensionPixelSize(R.dimen.zone_dot_radius);
    final MiniModeView miniModeView;

    public EdgeHandleView(Context context, int gravity, final MiniModeView miniModeView, final View anchorView) {
        super(context);
        this.mPaint.setColor(ThemeActivity.getCurrentTheme().primaryColor);
        // Must come after setColor, because setColor replaces the alpha with the colour's own; the
        // handle starts invisible.
        this.mPaint.setAlpha(0);
        this.gravity = gravity;
        this.miniModeView = miniModeView;
        this.gestureDetector = new GestureDetector(context, miniModeView);
        this.gestureDetector.setIsLongpressEnabled(false);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public final boolean onLongClick(View view) {
                try {
                    // While mini mode is scrolling, the long press is not consumed and no menu
                    // appears.
                    if (miniModeView.scrolling) {
                        return false;
                    }
                    miniModeView.closeMiniMode(false);
                    miniModeView.flinging = true;
                    // The anchor falls back to this view when anchorView is null. This PopupMenu
                    // constructor needs API 19, matching @TargetApi.
                    PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(EdgeHandleView.this.getContext(), R.style.Theme_AppCompat_Light), anchorView == null ? EdgeHandleView.this : anchorView, Gravity.CENTER);
                    popupMenu.inflate(R.menu.edge_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public final boolean onMenuItemClick(MenuItem menuItem) {
                            // Every branch checks EdgeLaunchActivity.isOpen first and only shows a
                            // toast if it is open.
                            if (menuItem.getItemId() == R.id.edge_launch) {
                                if (EdgeLaunchActivity.isOpen()) {
                                    UiUtils.showToast(EdgeHandleView.this.getContext(), R.string.edge_launch);
                                } else {
                                    AppSwapApplication.trackEvent("menu", "edge", "edge_launch");
                                    Intent intent = new Intent(EdgeHandleView.this.getContext(), BootActivity.class);
                                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
                                    // a non-activity context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("net.calvivik.appswitch", 6100000);
                                    intent.putExtra("FROM_SERVICE", true);
                                    AppSwapApplication.prepareLaunch();
                                    AppSwapApplication.pendingLaunch = false;
                                    EdgeHandleView.this.getContext().startActivity(intent);
                                }
                            } else if (menuItem.getItemId() == R.id.edge_setup) {
                                if (EdgeLaunchActivity.isOpen()) {
                                    UiUtils.showToast(EdgeHandleView.this.getContext(), R.string.edge_setup);
                                } else {
                                    AppSwapApplication.trackEvent("menu", "edge", "edge_setup");
                                    Intent intent = new Intent(EdgeHandleView.this.getContext(), EdgeLaunchActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AppSwapApplication.prepareLaunch();
                                    AppSwapApplication.pendingLaunch = false;
                                    EdgeHandleView.this.getContext().startActivity(intent);
                                }
                            } else if (menuItem.getItemId() == R.id.overlay_disable) {
                                if (EdgeLaunchActivity.isOpen()) {
                                    UiUtils.showToast(EdgeHandleView.this.getContext(), R.string.overlay_disable);
                                } else {
                                    AppSwapApplication.trackEvent("menu", "edge", "overlay_disable");
                                    // The overlay is disabled before the long toast confirms it.
                                    SwipeUpService.disable();
                                    Toast.makeText(EdgeHandleView.this.getContext(), R.string.overlay_disabled, Toast.LENGTH_LONG).show();
                                }
                            } else if (menuItem.getItemId() == R.id.edge_restart) {
                                if (EdgeLaunchActivity.isOpen()) {
                                    UiUtils.showToast(EdgeHandleView.this.getContext(), R.string.edge_restart);
                                } else {
                                    AppSwapApplication.trackEvent("menu", "edge", "edge_restart");
                                    Intent intent = new Intent(EdgeHandleView.this.getContext(), SwipeUpService.class);
                                    // Stopping and then starting the same intent on the
                                    // application instance restarts the service.
                                    AppSwapApplication.getInstance().stopService(intent);
                                    AppSwapApplication.getInstance().startService(intent);
                                    Toast.makeText(EdgeHandleView.this.getContext(), R.string.edge_restarted, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Any item, known or not, is reported as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                } catch (WindowManager.BadTokenException e) {
                    ExceptionLogger.log(e);
                }
                // A long press that gets this far is consumed even when showing the menu failed.
                return true;
            }
        });
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // A disabled view returns false, so its touches are not consumed here.
        boolean handled = false;
        if (isEnabled()) {
            try {
                // 175 of 255 makes the strip mostly opaque while a finger is down.
                if (AppSwapApplication.highlightEdgeOnTouch) {
                    this.mPaint.setAlpha(175);
                    invalidate();
                }
                // View's own handling runs the long-press timing that triggers the
                // OnLongClickListener above.
                super.onTouchEvent(motionEvent);
                // Set before the detector runs, so MiniModeView's gesture callbacks already know
                // the edge.
                this.miniModeView.setEdgeGravity(this.gravity);
                this.gestureDetector.onTouchEvent(motionEvent);
            } finally {
                // In finally so the highlight resets even if handling throws. ACTION_CANCEL
                // closes mini mode outright; ACTION_UP closes it only via closeIfIdle.
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    this.mPaint.setAlpha(0);
                    invalidate();
                    this.miniModeView.closeMiniMode(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    this.mPaint.setAlpha(0);
                    invalidate();
                    this.miniModeView.closeIfIdle();
                }
            }
            // Every event is consumed while enabled, even if the detector ignored it, so this view
            // keeps receiving the stream through the final up or cancel.
            handled = true;
        }
        return handled;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Only disabling touches the listener; enabling again does not bring the long-press menu
        // back.
        if (!enabled) {
            setOnLongClickListener(null);
        }
        super.setEnabled(enabled);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // This float-coordinate drawRoundRect needs API 21. At alpha 0 it draws nothing visible.
        canvas.drawRoundRect(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight(), this.mRadius, this.mRadius, this.mPaint);
    }
}
