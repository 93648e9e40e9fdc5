package net.calvivik.appswitch.assist;

import static net.calvivik.appswitch.support.LauncherTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Issue 5: the panel opened before the first app load shows the progress, then the apps once loaded. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoadPanelTest {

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

        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"});
        LauncherTestSupport.loadApps();

        assertEquals(View.GONE, panel.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, panel.appGrid.getVisibility());
        assertNotNull(panel.appGrid.getAdapter());
        assertEquals(2, panel.appGrid.getAdapter().getItemCount());
        controller.destroy();
    }
}
