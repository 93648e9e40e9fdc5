package net.calvivik.appswitch.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import io.realm.Realm;

import java.util.List;

import net.calvivik.appswitch.adapter.support.TestApps;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** An installed icon pack is offered, applied (its icon, or shader/back/mask/upon/scale) and removed again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private BitmapDrawable green() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Test
    public void packIsOfferedAppliedAndRemoved() throws Exception {
        QueueRunner.reset();
        ActivityInfo alpha = LauncherTestSupport.install("com.example.alpha", "Alpha");
        ActivityInfo bravo = LauncherTestSupport.install("com.example.bravo", "Bravo");
        TestApps.installIconPack();
        QueueRunner.runAll();

        // the settings list offers the packs findIconPackApps returns
        Realm realm = RealmManager.getDefaultRealm(context);
        List<AppInstalled> packs = AppRepository.findIconPackApps(realm);
        assertEquals(1, packs.size());
        assertEquals(TestApps.ICON_PACK, packs.get(0).getPackageId());
        assertEquals("Test Icons", packs.get(0).getName());
        RealmManager.closeRealm(realm);

        AppSwapApplication app = AppSwapApplication.getInstance();
        assertTrue(app.applyIconPack(TestApps.ICON_PACK, null));
        // alpha is named in the appfilter: the pack's red icon
        AppItem.IconHolder icon = app.loadIconPackIcon(null, context, alpha, green(), Color.GREEN);
        assertFalse(icon.hasCustomIcon);
        assertEquals(Color.RED, icon.icon.getBitmap().getPixel(8, 8));
        // the app started again puts the chosen pack back
        app.iconPack = null;
        app.onCreate();
        assertEquals(Color.RED, app.loadIconPackIcon(null, context, alpha, green(), Color.GREEN).icon.getBitmap().getPixel(8, 8));
        // bravo is not: its own icon through the pack's shader (red and green swapped), at scale 0.5,
        // over the pack's blue iconback
        icon = app.loadIconPackIcon(null, context, bravo, green(), Color.GREEN);
        assertTrue(icon.hasCustomIcon);
        Bitmap composed = icon.icon.getBitmap();
        assertEquals(Color.RED, composed.getPixel(composed.getWidth() / 2, composed.getHeight() / 2));
        assertEquals(Color.BLUE, composed.getPixel(1, 1));

        // "none": no pack icon, the apps keep their own
        assertTrue(app.applyIconPack("null", null));
        assertNull(app.loadIconPackIcon(null, context, alpha, green(), Color.GREEN));
    }
}
