/*
 * Opens the launcher screen with three fake apps and exercises the long-press menu on grid icons,
 * the drawer's action rows, and the sideways card that starts one shortcut per side. Menus are
 * driven through ShadowPopupMenu by picking an item and calling its click listener, and what each
 * item asks for is read back as a started intent, a toast, or the component recorded by the
 * DetailsLauncherApps shadow. The side-card tests write components into static arrays on
 * AppItem.ShortcutManager and clear them in finally blocks so other tests start without them.
 * Swipes call the card's gesture callbacks directly with synthetic MotionEvents.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.util.Arrays;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.RecordingLauncherApps;
import net.calvivik.appswitch.view.CardFrameLayout;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Through the launcher screen: the app long-press menu, the drawer's action rows, the side-swipe card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppMenuScreenTest.DetailsLauncherApps.class)
public class AppMenuScreenTest {

    /** Also records the app whose details page is asked for (Robolectric has no launcher service behind it). */
    @Implements(LauncherApps.class)
    public static class DetailsLauncherApps extends RecordingLauncherApps {
        /**
         * Static so the assertion can read what the shadow recorded; it holds the last component
         * whose details page was asked for and is not reset between calls.
         */
        static ComponentName details;

        /**
         * Only records the component instead of opening a details page.
         */
        @Implementation
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
            details = component;
        }
    }

    /**
     * Package and label pairs handed to the launcher setup; the grid shows them ordered by name as
     * Camera Mail Maps.
     */
    private static final String[][] APPS = {
            {"com.example.mail", "Mail"}, {"com.example.camera", "Camera"}, {"com.example.maps", "Maps"},
    };

    private BootActivity activity;
    private MiniModeView panel;

    private void openLauncher() throws Exception {
        activity = LauncherTestSupport.openLauncher(APPS);
        panel = activity.getMiniModeView();
    }

    /** Long-presses the app's icon and picks the menu item. */
    private void menu(String name, int item) {
        // performLongClick returns true only when a long-click listener handled the press, so this
        // fails if the icon opens no menu.
        assertTrue(LauncherTestSupport.shown(panel.getGrid(), name).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().findItem(item);
        // An item can exist in the menu but be hidden, so visibility is checked before the click.
        assertTrue(menuItem.isVisible());
        // Calls the popup's listener directly instead of tapping a menu row, then idles so the
        // work the item queues finishes before the assertions.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        LauncherTestSupport.idle();
    }

    /** The next activity started, by the screen or the application. */
    private Intent started() {
        // Some actions start from the screen and others from the application context, so the
        // screen's queue is checked first and the application's second; each call consumes the
        // intent it returns.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void hideTakesTheAppOffTheGrid() throws Exception {
        openLauncher();
        assertEquals("Camera Mail Maps", LauncherTestSupport.shownNames(panel.getGrid()));
        // Hiding Camera takes it out of the grid, leaving Mail Maps.
        menu("Camera", R.id.hide);
        assertEquals("Mail Maps", LauncherTestSupport.shownNames(panel.getGrid()));
    }

    @Test
    public void menuItemsSendTheirRequests() throws Exception {
        openLauncher();
        menu("Maps", R.id.info);
        // flattenToShortString writes the class relative to the package when it shares the prefix,
        // so com.example.maps.MainActivity appears as com.example.maps/.MainActivity.
        assertEquals("com.example.maps/.MainActivity", DetailsLauncherApps.details.flattenToShortString());
        menu("Maps", R.id.store);
        // The store item opens a market URI built from the package id.
        assertEquals("market://details?id=com.example.maps", started().getDataString());
        menu("Maps", R.id.share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.example.maps"));
        menu("Maps", R.id.uninstall);
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.maps", uninstall.getDataString());
        menu("Maps", R.id.kill);
        // The kill item is expected to report by a toast naming the package it stopped.
        assertEquals("Stopped com.example.maps", ShadowToast.getTextOfLatestToast());
        // on a device the call throws unless the app asks for its permission
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.KILL_BACKGROUND_PROCESSES));
        // The shortcut item is expected to confirm with the shortcut_installed string.
        menu("Maps", R.id.shortcut);
        assertEquals(activity.getString(R.string.shortcut_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerActionRowsDoWhatTheySay() throws Exception {
        openLauncher();
        menu("Camera", R.id.hide);
        // drawerMenu returns the action row list; rows are tapped by index in the order listed
        // below, so row 1 is tag apps.
        RecyclerView menu = LauncherTestSupport.drawerMenu(panel);
        // rows: settings, tag apps, sort apps, show hidden apps, uninstall apps
        LauncherTestSupport.tapRow(menu, 1);
        // Tag apps opens a dialog, which is dismissed before the next row is tapped.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        LauncherTestSupport.tapRow(menu, 2);
        // Sort apps puts the grid in edit mode 1 and uninstall apps puts it in mode 3, as
        // getEditMode reports them.
        assertEquals(1, panel.getGrid().getEditMode());
        LauncherTestSupport.tapRow(menu, 4);
        assertEquals(3, panel.getGrid().getEditMode());
        LauncherTestSupport.tapRow(menu, 3);
        // Show hidden apps stores show_hidden in the App preferences file and brings the Camera
        // app hidden above back onto the grid.
        assertTrue(activity.getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("show_hidden", false));
        assertEquals("Camera Mail Maps", LauncherTestSupport.shownNames(panel.getGrid()));
        // a second tap hides them again
        LauncherTestSupport.tapRow(LauncherTestSupport.drawerMenu(panel), 3);
        assertEquals("Mail Maps", LauncherTestSupport.shownNames(panel.getGrid()));
    }

    @Test
    public void sideSwipeLaunchesTheShortcutOfItsSide() throws Exception {
        // Only index 0 of each array is set: the end shortcut is the one a rightward swipe starts
        // and the start shortcut the one a leftward swipe starts, as the two assertions below
        // expect.
        AppItem.ShortcutManager.endShortcuts[0] = new ComponentName("com.example.maps", "com.example.maps.MainActivity");
        AppItem.ShortcutManager.startShortcuts[0] = new ComponentName("com.example.camera", "com.example.camera.MainActivity");
        try {
            openLauncher();
            swipe(300);
            assertEquals("com.example.maps/.MainActivity", RecordingLauncherApps.lastStarted.flattenToShortString());
            // The launcher is opened again so the leftward swipe begins on a freshly opened
            // screen.
            openLauncher();
            swipe(-300);
            assertEquals("com.example.camera/.MainActivity", RecordingLauncherApps.lastStarted.flattenToShortString());
        } finally {
            // The arrays are static, so they are emptied here even when an assertion fails.
            AppItem.ShortcutManager.endShortcuts[0] = null;
            AppItem.ShortcutManager.startShortcuts[0] = null;
        }
    }

    @Test
    public void aDragDuringTheSnapBackGoesOnFromWhereTheCardIs() throws Exception {
        AppItem.ShortcutManager.endShortcuts[0] = new ComponentName("com.example.maps", "com.example.maps.MainActivity");
        AppItem.ShortcutManager.startShortcuts[0] = new ComponentName("com.example.camera", "com.example.camera.MainActivity");
        try {
            openLauncher();
            CardFrameLayout card = panel.findViewById(R.id.contentView);
            View main = panel.findViewById(R.id.main_card);
            // dragged 200 px right and let go slowly: the card springs back
            long now = SystemClock.uptimeMillis();
            // The down at x 100 and the move to 300 make a 200 px drag to the right.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
            MotionEvent move = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 100, 0);
            card.onDown(down);
            // The distance argument is the previous x minus the current one, so a rightward drag
            // of 200 gives -200.
            card.onScroll(down, move, -200, 0);
            // A fling velocity of 0 is a slow release, after which the card is expected to spring
            // back rather than start a shortcut.
            card.onFling(down, move, 0, 0);
            // Runs five main-looper tasks so the spring-back only gets part way; the card must
            // then sit strictly between 0 and 200 px.
            for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask(); // a few frames of it
            float back = main.getTranslationX();
            assertTrue(back > 0 && back < 200);
            // a new drag to the right picks it up there
            now = SystemClock.uptimeMillis();
            // The new gesture goes through onInterceptTouchEvent, starting at x 300 and moving 40
            // px right; the card must end beyond where the spring-back left it, not restart from
            // 0.
            card.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
            card.onInterceptTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 340, 100, 0));
            assertTrue(main.getTranslationX() > back);
        } finally {
            AppItem.ShortcutManager.endShortcuts[0] = null;
            AppItem.ShortcutManager.startShortcuts[0] = null;
        }
    }

    /**
     * NATIVE graphics mode renders real pixels, so getPixel on the side card's bitmap returns the
     * drawn color.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSideCardShowsTheIconOfAnAppWithoutActivity() throws Exception {
        // an installed app without activity; its icon is drawn rather than a bitmap
        PackageInfo widget = LauncherTestSupport.installPackage("com.example.widget", "Widget");
        // a device hands out a fresh, unsized icon each time; Robolectric hands out this one, unsized again after each draw
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(widget.packageName, new ColorDrawable(Color.RED) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                // Resetting the bounds to zero after each draw leaves the drawable unsized, so the
                // card must size it before drawing; a red pixel at the bitmap's center shows that
                // it did.
                setBounds(0, 0, 0, 0);
            }
        });
        // The class name is not an activity of the package, so the side card has to show the app's
        // icon.
        AppItem.ShortcutManager.endShortcuts[0] = new ComponentName(widget.packageName, "noactivity");
        try {
            openLauncher();
            // The serial thread is idled before the card's icon bitmap is read.
            LauncherTestSupport.idleSerialThread();
            Bitmap icon = ((CardFrameLayout) panel.findViewById(R.id.contentView)).endCard.icons[0];
            assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        } finally {
            AppItem.ShortcutManager.endShortcuts[0] = null;
        }
    }

    /** Drags the card dx pixels sideways and flings it on. */
    private void swipe(float dx) {
        // Dragging starts at x 100 and the move ends at 100 + dx, so a positive dx drags right and
        // a negative one left.
        CardFrameLayout card = panel.findViewById(R.id.contentView);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0);
        card.onDown(down);
        // The distance is previous minus current, hence -dx.
        card.onScroll(down, move, -dx, 0);
        // The velocity is twenty times the drag, so swipe(300) flings at 6000 px/s, fast enough
        // for the tests to expect the card to go on and start the shortcut instead of springing
        // back.
        card.onFling(down, move, dx * 20, 0);
        // Idled twice so the fling and the launch it leads to both complete before the test reads
        // RecordingLauncherApps.lastStarted.
        LauncherTestSupport.idle();
        LauncherTestSupport.idle();
    }
}
