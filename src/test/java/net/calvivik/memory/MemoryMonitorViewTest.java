/*
 * Sets up a plain Robolectric activity, adds a MemoryMonitorView as its content, and expects the
 * view to be GONE in this test run.
 */
package net.calvivik.memory;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The memory overlay shows only in a debug build. */
@RunWith(RobolectricTestRunner.class)
public class MemoryMonitorViewTest {

    @Test
    public void outsideADebugBuildTheOverlayStaysHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MemoryMonitorView overlay = new MemoryMonitorView(activity, null);
        activity.setContentView(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
