/*
 * Checks under Robolectric that, with nothing purchased, the premium queries of AppSwapApplication
 * all answer false and shouldHideResetPurchase answers true. It then checks that building an
 * AppItem from two end.N preferences fills slot 1 of the static endShortcuts array and leaves slot
 * 0 null. Static state is reset before the test, so values left by earlier tests in the same JVM
 * cannot change the answers.
 */
package net.calvivik.appswitch.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.support.StaticState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Premium check: with the billing stand-in unpaid, every premium check answers false. */
@RunWith(RobolectricTestRunner.class)
public class PremiumCheckTest {

    @Before
    public void resetStatics() {
        // AppItem.ShortcutManager.endShortcuts and similar values live in statics, which outlive a
        // single test in the shared JVM, so they are cleared here.
        StaticState.reset();
    }

    @Test
    public void unpaidEveryPremiumCheckIsFalse() {
        Context app = RuntimeEnvironment.getApplication();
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
        // Both slots are emptied first, so a non-null slot after the constructor can only come
        // from this AppItem.
        Arrays.fill(AppItem.ShortcutManager.endShortcuts, null);
        // Only the constructor's effect on endShortcuts is checked; the instance itself is
        // discarded.
        new AppItem(installed);
        assertNull(AppItem.ShortcutManager.endShortcuts[0]);
        assertTrue(AppItem.ShortcutManager.endShortcuts[1] != null);
    }
}
