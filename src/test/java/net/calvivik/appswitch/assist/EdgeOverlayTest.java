/*
 * Starts SwipeUpService under Robolectric with chosen quick-access settings and inspects the
 * windows it adds to the shadow WindowManager: EdgeHandleView windows on the chosen edges and one
 * other window holding the panel. start writes the preferences, reloads them in AppSwapApplication
 * and allows overlays before it creates the service, and stop destroys the controller after each
 * test. The tests then drive the handles with synthetic touch events and popup-menu clicks. They
 * read back the panel state, the started intents and services, the toasts and the foreground state
 * through Robolectric shadows.
 */
package net.calvivik.appswitch.assist;

import static net.calvivik.appswitch.support.LauncherTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import net.calvivik.appswitch.adapter.support.TestApps;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.StaticState;
import net.calvivik.appswitch.view.CardFrameLayout;
import net.calvivik.appswitch.view.assist.EdgeHandleView;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Edge overlay: SwipeUpService with its edge handles, the floating panel and the notification. */
@RunWith(RobolectricTestRunner.class)
public class EdgeOverlayTest {

    private ServiceController<SwipeUpService> controller;

    private SwipeUpService start(boolean quickAccess, int gravity, boolean notification) {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quick_access", quickAccess)
                .putInt("quick_access_gravity", gravity).putBoolean("persistant_notification", notification).commit();
        // The reload comes after the commit, so the application holds the new values before the
        // service is created.
        AppSwapApplication.getInstance().reloadPreferences();
        // Makes Settings.canDrawOverlays return true before the service starts.
        ShadowSettings.setCanDrawOverlays(true);
        // Sends onStartCommand with flags 0 and start id 1; the notification test later sends
        // start id 2 to the same controller.
        controller = Robolectric.buildService(SwipeUpService.class).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    @Before
    public void resetStatics() {
        StaticState.reset();
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view currently added through the window manager, handles and
        // panel alike.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static List<EdgeHandleView> handles() {
        List<EdgeHandleView> handles = new ArrayList<>();
        for (View v : windows()) {
            if (v instanceof EdgeHandleView) handles.add((EdgeHandleView) v);
        }
        return handles;
    }

    /**
     * Takes the first window that is not an EdgeHandleView as the panel and reports whether
     * FLAG_NOT_TOUCHABLE is clear on it; it throws if there is no such window.
     */
    private static boolean panelTouchable() {
        for (View v : windows()) {
            if (!(v instanceof EdgeHandleView)) {
                return (((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
            }
        }
        throw new AssertionError("no panel window");
    }

    /** A vertical swipe on the view: down, moves, and an up 20 ms after the last move. */
    private static void swipe(View v, float fromY, float toY, boolean release) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        // Four moves at 10 ms steps, each a quarter of the way: from 100 to 50 the y values are
        // 87.5, 75, 62.5 and 50 at t+10 to t+40. This short spacing is what the tests below rely
        // on to count as a fling.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 5, fromY + (toY - fromY) * i / 4, 0));
        }
        // With release false the gesture stays open, with the finger still down.
        if (release) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, toY, 0));
        idle();
    }

    @Test
    public void oneHandlePerChosenEdgeAndNoneWhenDisabled() {
        // This gravity combination yields three handles.
        SwipeUpService service = start(true, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, false);
        assertEquals(3, handles().size());
        // the bottom handle sits against the screen bottom, sized to its stored zone
        service.getSharedPreferences("QuickAccessView." + service.getResources().getConfiguration().orientation + ".", 0)
                .edit().putInt("b.t", 0).putInt("b.b", 30).putInt("b.l", 100).putInt("b.r", 300).commit();
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("quick_access_gravity", Gravity.BOTTOM).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        // After the reset the handles follow the new bottom-only gravity, so one handle is left.
        SwipeUpService.reset();
        assertEquals(1, handles().size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) handles().get(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, lp.gravity);
        assertEquals(200, lp.width);
        assertEquals(30, lp.height);
        assertEquals(100, lp.x);
        // Destroying the service must remove every window it added; controller is then nulled so
        // @After does not destroy it a second time.
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());

        // With quick access off there is no handle, but a panel window still exists and stays
        // untouchable; panelTouchable would throw otherwise.
        start(false, Gravity.LEFT, false);
        assertTrue(handles().isEmpty());
        assertFalse(panelTouchable());
    }

    @Test
    public void swipeUpDragsThePanelAndFlingsOpenAndClose() {
        start(true, Gravity.BOTTOM, false);
        EdgeHandleView handle = handles().get(0);
        MiniModeView panel = SwipeUpService.getInstance().getMiniModeView();
        // The panel must already be laid out, because its height sets the touch coordinates below.
        int height = panel.getHeight();
        assertTrue(height > 0);
        assertFalse(panelTouchable());

        // the finger moves up slowly and stays down: the panel follows it
        long t = SystemClock.uptimeMillis();
        // Moves 300 ms apart keep this drag too slow to count as a fling.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, height, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 5, height * 0.8f, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 5, height * 0.6f, 0));
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A translation under 90% of the height shows the panel followed the finger up.
        assertTrue(panel.getTranslationY() < height * 0.9f);
        // let go without a fling: it closes again
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, height * 0.6f, 0));
        idle();
        // isEnabled serves as the open flag throughout these tests.
        assertFalse(panel.isEnabled());

        // a fling up opens it, touchable, and it stays open after the finger lifts
        swipe(handle, height, height * 0.5f, true);
        assertTrue(panel.isEnabled());
        assertTrue(panelTouchable());
        // A translation within 1 px of zero means fully open.
        assertEquals(0f, panel.getTranslationY(), 1f);

        // a fling down closes it
        swipe(handle, height * 0.5f, height, true);
        assertFalse(panel.isEnabled());
        assertFalse(panelTouchable());
    }

    @Test
    public void tapOutsideTheCardClosesThePanelWhenSet() throws Exception {
        // the first app load that the app's start queues (the card is active once the data is there)
        QueueRunner.runAll();
        start(true, Gravity.BOTTOM, false);
        MiniModeView panel = SwipeUpService.getInstance().getMiniModeView();
        CardFrameLayout card = (CardFrameLayout) panel.findViewById(R.id.contentView);
        // An ACTION_UP at (-5, -5) lies outside the card's bounds, which makes it a tap outside.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -5, -5, 0);

        // Both flags are static fields of AppSwapApplication; with both false, a tap outside
        // leaves the panel open.
        AppSwapApplication.closeOnOutsideTap = false;
        AppSwapApplication.closeOnOutsideTapOverlay = false;
        assertTrue(SwipeUpService.openMiniView(RuntimeEnvironment.getApplication(), new Intent()));
        idle();
        assertTrue(panel.isEnabled());
        card.onSingleTapUp(outside);
        idle();
        assertTrue(panel.isEnabled());

        // Setting only the overlay flag is enough for the service's panel to close on a tap
        // outside.
        AppSwapApplication.closeOnOutsideTapOverlay = true;
        card.onSingleTapUp(outside);
        idle();
        assertFalse(panel.isEnabled());
        assertFalse(panelTouchable());
    }

    @Test
    public void anIconPackAppliedFromThePanelsAppMenu() throws Exception {
        // The icon pack is installed before the queued app load runs, so the grid lists it as Test
        // Icons.
        TestApps.installIconPack();
        QueueRunner.runAll();
        start(true, Gravity.BOTTOM, false);
        assertTrue(SwipeUpService.openMiniView(RuntimeEnvironment.getApplication(), new Intent()));
        idle();
        MiniModeView panel = SwipeUpService.getInstance().getMiniModeView();
        // The long press on that grid item must be handled; it leaves the app menu as the latest
        // popup.
        assertTrue(LauncherTestSupport.shown(panel.getGrid(), "Test Icons").performLongClick());
        click(ShadowPopupMenu.getLatestPopupMenu(), R.id.apply_icons);
        assertEquals(TestApps.ICON_PACK, AppSwapApplication.getInstance().iconPack.packageName);
        // The toast text is looked up through the panel's own context.
        assertEquals(panel.getContext().getString(R.string.apply_icons_progress), ShadowToast.getTextOfLatestToast());
    }

    private static PopupMenu longPress(EdgeHandleView handle) {
        // The long press must be handled, and the menu it opens is the one the shadow reports as
        // latest.
        assertTrue(handle.performLongClick());
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(PopupMenu menu, int id) {
        MenuItem item = menu.getMenu().findItem(id);
        // Calls the menu's click listener directly with the found item, then idles so that posted
        // work runs.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    @Test
    public void edgeMenuItems() {
        Application app = RuntimeEnvironment.getApplication();
        start(true, Gravity.LEFT, false);
        EdgeHandleView handle = handles().get(0);

        click(longPress(handle), R.id.edge_launch);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(6100000, launch.getIntExtra("net.calvivik.appswitch", 0));
        assertTrue(launch.getBooleanExtra("FROM_SERVICE", false));

        click(longPress(handle), R.id.edge_setup);
        assertEquals(EdgeLaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearStartedServices(); // the ones the start-up queue ran
        click(longPress(handle), R.id.edge_restart);
        // Restart shows up as a stop and then a start of the same service, followed by a toast.
        assertEquals(SwipeUpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SwipeUpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.edge_restarted), ShadowToast.getTextOfLatestToast());

        // while the edge setup screen is open, an item only shows its toast
        Robolectric.buildActivity(EdgeLaunchActivity.class).setup();
        click(longPress(handle), R.id.edge_launch);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.edge_launch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disableTurnsTheEdgesOff() {
        Application app = RuntimeEnvironment.getApplication();
        SwipeUpService service = start(true, Gravity.LEFT, false);
        click(longPress(handles().get(0)), R.id.overlay_disable);
        // With true as the default, a missing key would fail this check, so the item has to write
        // false explicitly.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("quick_access", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.overlay_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void persistentNotificationFollowsThePreference() {
        SwipeUpService service = start(true, Gravity.LEFT, true);
        // With the preference on, the service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // the setting goes off: Settings restarts the service
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("persistant_notification", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        // A second start command with id 2 follows the reload; the service must then read the new
        // value and leave the foreground.
        controller.startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
