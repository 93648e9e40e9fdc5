/*
 * Checks the purchase flow, in which other screens hand off to PreferenceActivity. BootActivity's
 * first start and the settings reset use the LOAD action; the purchase dialog uses RESTORE with a
 * product in FORCE. State lives in two preference files. DEVICE holds the premium and VERIFIED
 * flags, and the default preferences hold the billing library's last-purchase and product-cache
 * entries. The tests read both after idling the main looper, and every check here ends with
 * isPremium false.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.activity.PreferenceActivity;
import net.calvivik.appswitch.activity.SettingsActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.support.LauncherTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchase check: PreferenceActivity with the billing stand-in (available, owns nothing). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckScreenTest {

    /**
     * Default-preferences key for the last purchase request. Its value holds kind, product and a
     * number, as in "inapp:premium:1234".
     */
    private static final String LAST = "net.calvivik.appswitch_preferences.purchase.last.v2_6";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * DEVICE is a separate preference file from the default one; the premium and VERIFIED flags
     * are read from it.
     */
    private final SharedPreferences device = app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Intent nextStarted() {
        // Reads the application's queue, which collects intents started from any activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesThroughLoadWhichMarksVerifiedUnpaidAndGoesOn() {
        // On first start VERIFIED is not set, so BootActivity finishes at once and starts the LOAD
        // check instead of the panel.
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class, LauncherTestSupport.launcherIntent()).setup();
        assertTrue(boot.get().isFinishing());
        Intent load = nextStarted();
        assertEquals(PreferenceActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("PreferenceActivity.LOAD", load.getAction());

        ActivityController<PreferenceActivity> check = Robolectric.buildActivity(PreferenceActivity.class, load).setup();
        // The billing result is handled through posted work, so the looper is idled before the
        // flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        // VERIFIED is set although nothing was bought, so an unpaid state still counts as checked.
        assertTrue(device.getBoolean("PreferenceActivity.VERIFIED", false));
        assertFalse(AppSwapApplication.isPremium(app));
        assertTrue(check.get().isFinishing());

        // on to the screen asked for: the launcher panel, no second check
        Intent back = nextStarted();
        assertEquals(BootActivity.class.getName(), back.getComponent().getClassName());
        // With VERIFIED now set, the second BootActivity stays open and builds the panel.
        BootActivity shown = Robolectric.buildActivity(BootActivity.class, back).setup().get();
        assertFalse(shown.isFinishing());
        assertNotNull(shown.getMiniModeView());
    }

    @Test
    public void resetPurchaseClearsThePurchasePrefsAndChecksAgain() {
        // a local flag set by hand, and the library's records of a purchase
        device.edit().putBoolean("premium", true).putBoolean("PreferenceActivity.VERIFIED", true).commit();
        // keyboard_open is an unrelated setting, kept to show that the reset removes only the
        // purchase entries.
        prefs.edit().putString(LAST, "inapp:premium:1234").putString("net.calvivik.appswitch_preferences.products.cache.v2_6", "{}")
                .putString("keyboard_open", "t9").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drops the LOAD intent from the settings screen's first resume, so nextStarted returns
        // the one started by the reset.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Preference reset = settings.findPreference("reset_purchase");
        // The click listener is called directly, as a tap on the entry would call it.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertFalse(prefs.contains(LAST));
        assertFalse(prefs.contains("net.calvivik.appswitch_preferences.products.cache.v2_6"));
        assertEquals("t9", prefs.getString("keyboard_open", null));
        assertEquals("Contacting Google...", ShadowToast.getTextOfLatestToast());

        Intent load = nextStarted();
        assertEquals("PreferenceActivity.LOAD", load.getAction());
        // The new check runs against the cleared records.
        Robolectric.buildActivity(PreferenceActivity.class, load).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the billing service owns nothing: the hand-set flag is gone
        assertFalse(device.getBoolean("premium", false));
        assertFalse(AppSwapApplication.isPremium(app));
    }

    @Test
    public void purchaseDialogStartsTheStoreFlowAndUnpaidStaysUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener opens the purchase dialog, and each price button starts PreferenceActivity
        // with RESTORE and a product in FORCE.
        View.OnClickListener ribbon = PreferenceActivity.createPurchaseDialogListener(host, "ribbon");

        // The negative button asks for premium and the positive one for premium_plus; each started
        // intent is read from the host after idling.
        ribbon.onClick(new View(host));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restore = shadowOf(host).getNextStartedActivity();
        assertEquals("PreferenceActivity.RESTORE", restore.getAction());
        assertEquals("premium", restore.getStringExtra("PreferenceActivity.FORCE"));

        ribbon.onClick(new View(host));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        restore = shadowOf(host).getNextStartedActivity();
        assertEquals("premium_plus", restore.getStringExtra("PreferenceActivity.FORCE"));
        // Starting PreferenceActivity with the RESTORE intent sends a buy request, which the
        // library records in LAST with the product.
        PreferenceActivity store = Robolectric.buildActivity(PreferenceActivity.class, restore).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the buy request for premium_plus went to the store; nothing is owned
        assertTrue(prefs.getString(LAST, "").startsWith("inapp:premium_plus:"));
        assertFalse(AppSwapApplication.isPremium(app));

        // a purchase reported by the store (the test's own call) still has to pass the signature check
        store.onProductPurchased("premium_plus", new TransactionDetails("premium_plus", "GPA.0001",
                new PurchaseInfo("{\"productId\":\"premium_plus\"}", "c2lnbmF0dXJl")));
        // The purchase data fails the signature check, so the invalid-purchase toast is shown and
        // premium stays off.
        assertEquals(app.getString(R.string.invalid_purchase), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSwapApplication.isPremium(app));
        // After five seconds of looper time the failed purchase is rolled back. LAST is removed
        // and VERIFIED cleared, so the next BootActivity start goes through LOAD again.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(prefs.contains(LAST));
        assertFalse(device.getBoolean("PreferenceActivity.VERIFIED", true));
    }
}
