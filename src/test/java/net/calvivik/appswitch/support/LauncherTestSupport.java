package net.calvivik.appswitch.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.adapter.AppViewHolder;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared by the tests: installs apps in Robolectric's package manager and starts the app the way Android's launcher does (the manifest's MAIN/LAUNCHER intent), through
 * the purchase check the first start goes through; reads and taps the launcher's grid and drawer menu.
 */
public final class LauncherTestSupport {

    private LauncherTestSupport() {
    }

    /** Installs a launchable app: its package and one MAIN/LAUNCHER activity "<pkg>.Main" labelled label. */
    public static ActivityInfo install(String pkg, String label) {
        return install(new ComponentName(pkg, pkg + ".Main"), label);
    }

    /** Installs one launchable app per {packageName, label}, its activity "<pkg>.MainActivity". */
    public static void installApps(String[]... apps) {
        for (String[] a : apps) {
            install(new ComponentName(a[0], a[0] + ".MainActivity"), a[1]);
        }
    }

    /** Installs a package labelled label with no activity. */
    public static PackageInfo installPackage(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Robolectric 4.18 registers the activity only through addOrUpdateActivity. */
    private static ActivityInfo install(ComponentName main, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = installPackage(main.getPackageName(), label);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = main.getPackageName();
        activity.name = main.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return activity;
    }

    /** The first started service of that class (others started before it are passed over); null if none. */
    public static Intent nextStartedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** The intent Android's launcher sends for this app. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo resolved = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        return launch.setClassName(app, resolved.name);
    }

    /**
     * Starts the activity each started intent names, in turn (BootActivity, then PreferenceActivity's LOAD,
     * then BootActivity again), until one stays; returns its controller.
     */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = null;
        for (int i = 0; i < 5 && intent != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (!controller.get().isFinishing() || next == null || !app.getPackageName().equals(next.getComponent() == null ? null : next.getComponent().getPackageName())) {
                break;
            }
            intent = next;
        }
        return controller;
    }

    /**
     * A first start with the apps ({packageName, label} each) installed: the services the app queues (its app load
     * first) run, then the launcher screen opens; its panel: getMiniModeView().
     */
    public static BootActivity openLauncher(String[]... apps) throws Exception {
        QueueRunner.reset();
        installApps(apps);
        QueueRunner.runAll();
        BootActivity activity = (BootActivity) start(launcherIntent()).get();
        idle();
        return activity;
    }

    /** The names of the apps the grid shows, in order. */
    public static String shownNames(AppGridView grid) {
        idle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.append(((AppViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).app.name).append(' ');
        }
        return names.toString().trim();
    }

    /** The grid's cell of the app of that name. */
    public static View shown(AppGridView grid, String name) {
        idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((AppViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).app.name)) return grid.getChildAt(i);
        }
        throw new AssertionError(name + " not shown in " + shownNames(grid));
    }

    /** The drawer menu under root, laid out 480 x 2000 px so that its rows are there. */
    public static RecyclerView drawerMenu(View root) {
        RecyclerView menu = root.findViewById(R.id.drawer_menu);
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 2000);
        return menu;
    }

    /** Taps the drawer menu's row (the row's first child takes the click). */
    public static void tapRow(RecyclerView menu, int row) {
        ((ViewGroup) menu.getChildAt(row)).getChildAt(0).performClick();
        idle();
    }

    /** Presses and releases Back on the panel. */
    public static void back(MiniModeView panel) {
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Lets the main looper run what it has been given (half a second of it). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    /** Waits until the serial background thread has run what it has been given, then lets the main looper run what that posted. */
    public static void idleSerialThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Threads.executeSerial(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    /** Lets the main looper and the background threads run what they have been given (a second of it). */
    public static void idleWithBackgroundThreads() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
