package net.calvivik.appswitch.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.service.AppLoaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared by screen tests: installs apps in Robolectric's package manager, stores them as AppLoaderService
 * does, and starts the app the way Android's launcher does (the manifest's MAIN/LAUNCHER intent), through
 * the purchase check the first start goes through.
 */
public final class LauncherTestSupport {

    private LauncherTestSupport() {
    }

    /** Installs one launchable app per {packageName, label}. */
    public static void installApps(String[]... apps) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] a : apps) {
            ComponentName main = new ComponentName(a[0], a[0] + ".MainActivity");
            PackageInfo info = new PackageInfo();
            info.packageName = a[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = a[0];
            info.applicationInfo.nonLocalizedLabel = a[1];
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = a[0];
            activity.name = main.getClassName();
            activity.nonLocalizedLabel = a[1];
            activity.exported = true;
            activity.applicationInfo = info.applicationInfo;
            pm.installPackage(info);
            pm.addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Runs the first app load (AppLoaderService with no action) on this thread. */
    public static void loadApps() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppLoaderService.class);
        AppLoaderService service = Robolectric.buildService(AppLoaderService.class, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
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

    /** Lets the main looper run what it has been given (half a second of it). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }
}
