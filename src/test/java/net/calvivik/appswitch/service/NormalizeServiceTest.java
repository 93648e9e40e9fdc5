/*
 * Tests that NormalizeService crops each stored app's icon to its drawn pixels and pads the crop
 * to a square. An icon that fails to decode leaves its row unchanged. Both icon files are written
 * to the cache dir, and the rows store only the file names. The service is scheduled and drained
 * through QueueRunner, and the stored fields and the written file are then checked.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Normalising: icons are cropped to what they draw and squared; a file that does not decode rolls back. */
@RunWith(RobolectricTestRunner.class)
public class NormalizeServiceTest extends RealmTestBase {

    /**
     * Must run inside a transaction: it creates or finds the row and sets its name and image path
     * through AppItem.
     */
    private AppInstalled app(String pkg, String imagePath) {
        AppInstalled app = AppRepository.findOrCreateApp(realm, pkg, pkg + ".Main", true, null);
        app.setName(pkg);
        new AppItem(app).setImagePath(imagePath);
        return app;
    }

    @Test
    public void iconIsCroppedAndSquaredAndABadFileRollsBack() throws Exception {
        // A new ARGB_8888 bitmap starts fully transparent. The loops paint x 4..43 and y 8..39
        // red, a 40 x 32 block.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        for (int x = 4; x < 44; x++) {
            for (int y = 8; y < 40; y++) {
                icon.setPixel(x, y, Color.RED);
            }
        }
        File cache = QueueRunner.app().getCacheDir();
        FileOutputStream out = new FileOutputStream(new File(cache, "good.png"));
        // PNG is lossless, so the quality argument has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Files.write(new File(cache, "bad.png").toPath(), "not an image".getBytes("UTF-8"));
        RealmManager.beginTransaction(realm);
        AppInstalled good = app("com.example.good", "good.png");
        AppInstalled bad = app("com.example.bad", "bad.png");
        RealmManager.commitTransaction(realm);

        QueuedIntentService.schedule(NormalizeService.class);
        QueueRunner.runAll();

        // The crop rect is left, top, right, bottom, with right and bottom exclusive: 4 + 40 = 44
        // and 8 + 32 = 40.
        assertEquals("4,8,44,40", good.getNormalizedRect());
        assertEquals("good.png_normalized", good.getNormalizedPath());
        Bitmap normalized = android.graphics.BitmapFactory.decodeFile(new File(cache, "good.png_normalized").getPath());
        // The 40 x 32 crop becomes 40 x 40. The added rows are transparent: (20,2) falls in them
        // and (20,20) falls in the red.
        assertEquals(40, normalized.getWidth());
        assertEquals(40, normalized.getHeight());
        assertEquals(Color.TRANSPARENT, normalized.getPixel(20, 2));
        assertEquals(Color.RED, normalized.getPixel(20, 20));
        // The bad file left its row as it was, to be tried again on the next run.
        assertEquals("", bad.getNormalizedRect());
        assertEquals("", bad.getNormalizedPath());
        // The row's image path now names the normalised file.
        assertTrue(new AppItem(good).getImagePath().endsWith("_normalized"));
    }
}
