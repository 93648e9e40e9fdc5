package net.calvivik.appswitch.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

/** Issue 5: the panel opened before the first app load shows the progress, then the apps once loaded. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoadPanelTest {

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void panelOpenDuringTheFirstLoadShowsTheAppsWhenLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<SwipeUpService> controller = Robolectric.buildService(SwipeUpService.class).create().startCommand(0, 1);
        idle();
        MiniModeView panel = controller.get().getMiniModeView();
        assertTrue(SwipeUpService.openMiniView(app, new Intent()));
        idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loading).getVisibility());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String label : new String[]{"Mail", "Maps"}) {
            String pkg = "com.example." + label.toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = label;
            pm.installPackage(info);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            ActivityInfo activity = pm.addActivityIfNotPresent(main);
            activity.nonLocalizedLabel = label;
            activity.exported = true;
            pm.addIntentFilterForActivity(main, filter);
        }
        Intent load = new Intent(app, AppLoaderService.class);
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(AppLoaderService.class, load).create().get(), load);
        idle();

        assertEquals(View.GONE, panel.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, panel.appGrid.getVisibility());
        assertNotNull(panel.appGrid.getAdapter());
        assertEquals(2, panel.appGrid.getAdapter().getItemCount());
        controller.destroy();
    }
}
