package net.calvivik.appswitch.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import net.calvivik.appswitch.activity.PreferenceActivity;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.support.StaticState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 3, premium check: with the billing stand-in unpaid, every premium check answers false. */
@RunWith(RobolectricTestRunner.class)
public class PremiumCheckTest {

    @Before
    public void resetStatics() {
        StaticState.reset();
    }

    @Test
    public void unpaidEveryPremiumCheckIsFalseEvenWithAForgedLocalFlag() {
        Context app = RuntimeEnvironment.getApplication();
        // a flag written by hand: the purchase check at start asks the billing service and wipes it
        app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean("premium", true).commit();
        Intent load = new Intent(app, PreferenceActivity.class).setAction("PreferenceActivity.LOAD");
        PreferenceActivity check = Robolectric.buildActivity(PreferenceActivity.class, load).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // a purchase reported to the screen: no licence key is held, so its signature cannot verify
        check.onProductPurchased("premium", new TransactionDetails("premium", "GPA.1",
                new PurchaseInfo("{\"productId\":\"premium\"}", "c2lnbmF0dXJl")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getBoolean("PreferenceActivity.VERIFIED", true));

        assertFalse(AppSwapApplication.isPremium(app));
        assertFalse(AppSwapApplication.isPurchased(app, "premium"));
        assertFalse(AppSwapApplication.isPurchased(app, "premium_plus"));
        assertTrue(AppSwapApplication.shouldHideResetPurchase(app));

        // a locked swipe slot stays empty, the free one is filled
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("end.0", "com.example.mail").putString("end.1", "com.example.mail").commit();
        AppInstalled installed = new AppInstalled();
        installed.setPackageId("com.example.mail");
        installed.setActivityName("com.example.mail.Main");
        Arrays.fill(AppItem.ShortcutManager.endShortcuts, null);
        new AppItem(installed);
        assertNull(AppItem.ShortcutManager.endShortcuts[0]);
        assertTrue(AppItem.ShortcutManager.endShortcuts[1] != null);
    }
}
