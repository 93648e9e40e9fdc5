package net.calvivik.appswitch.view;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import net.calvivik.appswitch.letter.LetterTileDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact without a photo gets a tile of its initials: first letters of the first two words. */
@RunWith(RobolectricTestRunner.class)
public class LetterTileDrawableTest {

    @Test
    public void tileIsKeyedByTheInitials() {
        Context ctx = RuntimeEnvironment.getApplication();
        // "john smith" and "Jane Sims" both give "JS", so they share one tile; "John" gives "J".
        assertSame(LetterTileDrawable.create(ctx, "john smith", 48), LetterTileDrawable.create(ctx, " Jane Sims ", 48));
        assertNotSame(LetterTileDrawable.create(ctx, "john smith", 48), LetterTileDrawable.create(ctx, "John", 48));
        assertSame(LetterTileDrawable.create(ctx, "", 48), LetterTileDrawable.create(ctx, "   ", 48));
    }
}
