/*
 * Checks LetterTileDrawable and BadgeDrawableFactory on the Robolectric application context: that
 * tiles are shared per initials, and that each drawable draws the expected text, which drawnText
 * captures by drawing onto a recording Canvas.
 */
package net.calvivik.appswitch.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import net.calvivik.appswitch.letter.LetterTileDrawable;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.BadgeDrawableFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact without a photo gets a tile of its initials (first letters of the first two words). */
@RunWith(RobolectricTestRunner.class)
public class LetterTileDrawableTest {

    @Test
    public void tileIsKeyedByTheInitials() {
        Context ctx = RuntimeEnvironment.getApplication();
        // "john smith" and "Jane Sims" both give "JS", so they share one tile; "John" gives "J".
        assertSame(LetterTileDrawable.create(ctx, "john smith", 48), LetterTileDrawable.create(ctx, " Jane Sims ", 48));
        assertNotSame(LetterTileDrawable.create(ctx, "john smith", 48), LetterTileDrawable.create(ctx, "John", 48));
        // An empty name and a name of only spaces give the same tile.
        assertSame(LetterTileDrawable.create(ctx, "", 48), LetterTileDrawable.create(ctx, "   ", 48));
    }

    /** The text a drawable draws; "" when it draws none. */
    private static String drawnText(Drawable d) {
        final StringBuilder text = new StringBuilder();
        // The bounds match the 48x48 bitmap the drawable draws into.
        d.setBounds(0, 0, 48, 48);
        // Only this drawText overload is recorded; the canvas draws into a real bitmap, so its
        // other calls still run.
        d.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }

    @Test
    public void badgeDrawsTheCountAndTheTileItsInitials() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppInstalled app = new AppInstalled();
        app.setPackageId("com.example.mail");
        app.setActivityName("com.example.mail.Main");
        app.setBadgeNumber(3);
        assertEquals("3", drawnText(BadgeDrawableFactory.getBadge(ctx, app)));
        // Counts above 9 are drawn as "9+", so 12 gives "9+" while 3 gives "3".
        app.setBadgeNumber(12);
        assertEquals("9+", drawnText(BadgeDrawableFactory.getBadge(ctx, app)));
        app.setBadgeNumber(0);
        assertEquals("", drawnText(BadgeDrawableFactory.getBadge(ctx, app))); // the dot
        // Initials come out in upper case: "anna bell" gives "AB".
        assertEquals("AB", drawnText(LetterTileDrawable.create(ctx, "anna bell", 48)));
    }
}
