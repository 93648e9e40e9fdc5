package net.calvivik.appswitch.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.view.QuickAccessView;
import net.calvivik.appswitch.view.assist.EdgeHandleView;
import net.calvivik.appswitch.view.assist.FadeOverlayView;
import net.calvivik.appswitch.view.assist.MiniModeView;

/**
 * The edge overlay. While overlays may be drawn it holds one full-screen window with the floating
 * drawer panel (a MiniModeView over a FadeOverlayView dim layer) that lets touches through while
 * the panel is closed, and, with quick access on, one EdgeHandleView window per chosen edge
 * (quick_access_gravity) sized to the zones QuickAccessView stores. It also keeps the persistent
 * notification as the persistant_notification preference says.
 */
public class SwipeUpService extends Service implements MiniModeView.MiniModeHost {

    /** Window type of the overlay windows and of the panel's dialogs. */
    public static int overlayWindowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

    private static final int NOTIFICATION_ID = 61;
    // the panel window lets every touch through and takes no focus while the panel is closed
    private static final int CLOSED_FLAGS = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    private static SwipeUpService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EdgeHandleView> handles = new ArrayList<>();
    private WindowManager windowManager;
    private FrameLayout panelWindow;
    private WindowManager.LayoutParams panelParams;
    private MiniModeView miniModeView;
    private int orientation;

    private final BroadcastReceiver closeSystemDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (miniModeView != null) {
                miniModeView.onCloseSystemDialogs(intent.getStringExtra("reason"));
            }
        }
    };

    // The panel opens and closes itself too (fling, Back, Home, a launch): the window follows
    // its enabled state, which open() sets and closeMiniMode() clears.
    private final ViewTreeObserver.OnPreDrawListener panelStateListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (miniModeView != null) {
                setPanelOpen(miniModeView.isEnabled());
            }
            return true;
        }
    };

    public static SwipeUpService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Opens the floating panel with the intent's extras. False when the service does not run or
     * may not draw over other apps; the caller then shows the panel itself.
     */
    public static boolean openMiniView(Context context, Intent intent) {
        SwipeUpService service = instance;
        if (service == null || service.miniModeView == null) {
            return false;
        }
        service.setPanelOpen(true);
        service.miniModeView.open(true, intent);
        return true;
    }

    /** After an app was launched from the panel. */
    public static void dismiss(SwipeUpService service) {
        if (service != null) {
            service.closeMiniView(0L);
        }
    }

    /** A tap outside the card, with no activity hosting the panel. */
    public static void handleOutsideTap(Context context, MotionEvent event) {
        dismiss(ContextUtils.findContext(context, SwipeUpService.class));
    }

    /** The edge zones or the chosen edges changed. */
    public static void reset() {
        if (instance != null) {
            instance.placeHandles();
        }
    }

    /** The edge menu's "disable": quick access goes off and its handles with it. */
    public static void disable() {
        Context context = AppSwapApplication.getContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("quick_access", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        if (instance != null) {
            if (AppSwapApplication.swipeUpServiceRequested) {
                instance.placeHandles();
            } else {
                instance.stopSelf();
            }
        }
    }

    /** The app's own full screen came to the front: the edges step aside. */
    public static void onActivityResumed() {
        if (instance != null) {
            instance.setHandlesTouchable(false);
        }
    }

    public static void afterActivityResumed() {
        if (instance != null) {
            instance.closeMiniView(0L);
        }
    }

    public static void onActivityPaused() {
        if (instance != null) {
            instance.setHandlesTouchable(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        orientation = getResources().getConfiguration().orientation;
        registerReceiver(closeSystemDialogsReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setNotificationVisible(AppSwapApplication.notificationEnabled);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            if (panelWindow == null) {
                addPanel();
            }
            placeHandles();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the zones are stored per orientation
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            placeHandles();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        removeHandles();
        if (panelWindow != null) {
            removePanel();
        }
        miniModeView = null;
        unregisterReceiver(closeSystemDialogsReceiver);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public MiniModeView getMiniModeView() {
        return miniModeView;
    }

    /** A new panel, e.g. after a theme change. */
    @Override
    public void recreate() {
        if (panelWindow != null) {
            removePanel();
            addPanel();
        }
    }

    /** Closes the floating panel after delayMs. */
    public void closeMiniView(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (miniModeView != null && miniModeView.isEnabled()) {
                    miniModeView.closeMiniMode(true);
                }
                setPanelOpen(false);
            }
        }, delayMs);
    }

    /** Shows or hides the persistent notification (the service in the foreground). */
    public void setNotificationVisible(boolean visible) {
        if (visible) {
            Intent open = new Intent(this, BootActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification notification = new NotificationCompat.Builder(this, AppSwapApplication.getChannelId(this))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.swipe_notification_title))
                    .setContentText(getString(R.string.swipe_notification_text))
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * The panel opens or closes. Called only while the persistent notification is off: the
     * service then stays in the foreground just while the panel is open.
     */
    public void setDrawerOpen(boolean open) {
        setPanelOpen(open);
        setNotificationVisible(open);
    }

    private void addPanel() {
        miniModeView = new MiniModeView(this);
        // the constructor leaves it gone; it must be laid out once before open() can run
        miniModeView.setVisibility(View.VISIBLE);
        FadeOverlayView dimView = new FadeOverlayView(this);
        dimView.setAlpha(0f);
        dimView.setVisibility(View.GONE);
        miniModeView.dimView = dimView;
        panelWindow = new FrameLayout(this);
        panelWindow.addView(dimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panelWindow.addView(miniModeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panelParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                overlayWindowType, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | CLOSED_FLAGS, PixelFormat.TRANSLUCENT);
        panelParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        windowManager.addView(panelWindow, panelParams);
        panelWindow.getViewTreeObserver().addOnPreDrawListener(panelStateListener);
    }

    private void removePanel() {
        panelWindow.getViewTreeObserver().removeOnPreDrawListener(panelStateListener);
        windowManager.removeView(panelWindow);
        panelWindow = null;
    }

    /** Touchable and focusable (keyboard, Back) while open; passing everything through while closed. */
    private void setPanelOpen(boolean open) {
        if (panelWindow == null || open == ((panelParams.flags & CLOSED_FLAGS) == 0)) {
            return;
        }
        if (open) {
            panelParams.flags &= ~CLOSED_FLAGS;
        } else {
            panelParams.flags |= CLOSED_FLAGS;
        }
        windowManager.updateViewLayout(panelWindow, panelParams);
    }

    /** One handle window per chosen edge; LEFT, RIGHT or CENTER_HORIZONTAL (both sides), and BOTTOM. */
    private void placeHandles() {
        removeHandles();
        if (panelWindow == null || !AppSwapApplication.quickAccessEnabled) {
            return;
        }
        int horizontal = AppSwapApplication.quickAccessGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        Rect zone = new Rect();
        if (horizontal == Gravity.LEFT || horizontal == Gravity.CENTER_HORIZONTAL) {
            QuickAccessView.loadLeftZone(this, zone);
            addHandle(Gravity.LEFT, zone, Gravity.TOP | Gravity.LEFT);
        }
        if (horizontal == Gravity.RIGHT || horizontal == Gravity.CENTER_HORIZONTAL) {
            QuickAccessView.loadRightZone(this, zone);
            addHandle(Gravity.RIGHT, zone, Gravity.TOP | Gravity.LEFT);
        }
        if ((AppSwapApplication.quickAccessGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // the bottom zone's top and bottom are measured from the screen bottom
            QuickAccessView.loadBottomZone(this, zone);
            addHandle(Gravity.BOTTOM, zone, Gravity.BOTTOM | Gravity.LEFT);
        }
    }

    private void addHandle(int edge, Rect zone, int windowGravity) {
        EdgeHandleView handle = new EdgeHandleView(this, edge, miniModeView, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(zone.width(), zone.height(), overlayWindowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = windowGravity;
        params.x = zone.left;
        params.y = zone.top;
        windowManager.addView(handle, params);
        handles.add(handle);
    }

    private void removeHandles() {
        for (EdgeHandleView handle : handles) {
            windowManager.removeView(handle);
        }
        handles.clear();
    }

    private void setHandlesTouchable(boolean touchable) {
        for (EdgeHandleView handle : handles) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) handle.getLayoutParams();
            if (touchable) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            windowManager.updateViewLayout(handle, params);
        }
    }
}
