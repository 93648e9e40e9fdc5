/*
 * Lays out a QuickAccessView at 360x640 px and drags its left zone down by feeding touch events
 * straight to onTouchEvent. It then reads the stored zone back through loadLeftZone, first for
 * portrait and then for landscape.
 */
package net.calvivik.appswitch.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Zones: dragging a zone in QuickAccessView stores it for the current orientation only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class QuickAccessViewTest {

    /**
     * Down time and event time are the same, and the event is recycled once the view has handled
     * it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggedZoneIsStoredPerOrientation() {
        Context ctx = RuntimeEnvironment.getApplication();
        QuickAccessView view = new QuickAccessView(ctx);
        // At mdpi a dp is a pixel, so this matches the 360x640 screen and leftZone gets real
        // coordinates.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 640);
        Rect before = new Rect();
        QuickAccessView.loadLeftZone(ctx, before);

        // Grab the middle of the left zone and drag it 50px down.
        int y = view.leftZone.centerY();
        touch(view, MotionEvent.ACTION_DOWN, 2, y);
        touch(view, MotionEvent.ACTION_MOVE, 2, y + 50);
        touch(view, MotionEvent.ACTION_UP, 2, y + 50);

        Rect portrait = new Rect();
        QuickAccessView.loadLeftZone(ctx, portrait);
        // Top and bottom both move by 50, so the drag shifts the zone without resizing it.
        assertEquals(before.top + 50, portrait.top);
        assertEquals(before.bottom + 50, portrait.bottom);

        // The landscape zones are a store of their own, still at their defaults.
        RuntimeEnvironment.setQualifiers("land");
        Rect landscape = new Rect();
        QuickAccessView.loadLeftZone(ctx, landscape);
        int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        // Half the landscape screen height plus 100 px is the default bottom the landscape store
        // is expected to hold.
        assertEquals(screenHeight / 2 + 100, landscape.bottom);
    }
}
