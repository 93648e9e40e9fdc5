/*
 * Covers the panel while the first app load is still queued. One test starts SwipeUpService with
 * an empty QueueRunner, opens the panel and sees the loading view, then installs two apps and runs
 * the queue until the grid lists them. The other test starts BootActivity through the launcher
 * intent and records each percentage and app name that the loading labels show while the queue
 * runs.
 */
package net.calvivik.appswitch.assist;

import static net.calvivik.appswitch.support.LauncherTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.view.assist.MiniModeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The panel opened before the first app load shows the progress, then the apps once loaded. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoadPanelTest {

    @Test
    public void panelOpenDuringTheFirstLoadShowsTheAppsWhenLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from an empty queue, so the panel opens before any app data exists.
        QueueRunner.reset();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<SwipeUpService> controller = Robolectric.buildService(SwipeUpService.class).create().startCommand(0, 1);
        idle();
        MiniModeView panel = controller.get().getMiniModeView();
        assertTrue(SwipeUpService.openMiniView(app, new Intent()));
        idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loading).getVisibility());

        // The apps are installed only after the panel has opened, so the queued load must find
        // them when it runs.
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"});
        QueueRunner.runAll();

        assertEquals(View.GONE, panel.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, panel.appGrid.getVisibility());
        assertNotNull(panel.appGrid.getAdapter());
        assertEquals(2, panel.appGrid.getAdapter().getItemCount());
        controller.destroy();
    }

    @Test
    public void firstStartThroughTheLauncherLoadsTheInstalledApps() throws Exception {
        QueueRunner.reset();
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"});
        MiniModeView panel = ((BootActivity) LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get()).getMiniModeView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loading).getVisibility());

        // Android runs what the app queued, its app load first; each figure the panel shows on the way is kept
        final List<String> shown = new ArrayList<>();
        final TextView figure = panel.findViewById(R.id.loading_label);
        final TextView name = panel.findViewById(R.id.loading_sub_label);
        // Each change of the name label also records the percentage label beside it, so the list
        // traces the progress in order.
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // figure is read at the moment the name changes, which pairs each percentage with
                // the app shown alongside it.
                shown.add(figure.getText() + " " + s);
            }
        });
        QueueRunner.runAll();
        idle();
        assertEquals(View.GONE, panel.findViewById(R.id.loading).getVisibility());
        assertEquals(2, panel.appGrid.getAdapter().getItemCount());
        // The first entry must start with 0 % and the second must pair a percentage from 10 to 99
        // with Mail or Maps; the whole list serves as the failure message.
        assertTrue(shown.toString(), shown.get(0).startsWith("0 %") && shown.get(1).matches("[1-9][0-9] % Ma(il|ps)"));
    }
}
