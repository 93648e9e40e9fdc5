/*
 * Exercises the edge setup screen: the quick-access switch and the three edge boxes, the
 * onboarding path when overlay permission is missing, try mode with its hint animation, and the
 * options menu. Every test opens the screen through open, which rewrites two stored preferences,
 * reloads the application's static copies of them, and sets the overlay permission before the
 * activity is created. Assertions read both the default SharedPreferences and the
 * AppSwapApplication statics, because the screen is expected to update both.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.view.QuickAccessView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Edge setup screen (EdgeLaunchActivity, OverlayPermissionRunnable). */
@RunWith(RobolectricTestRunner.class)
public class EdgeSetupScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private EdgeLaunchActivity open(boolean overlayAllowed) {
        // edge launch off, all three edges chosen (the statics outlive a test: read them again)
        prefs.edit().putBoolean("quick_access", false).putInt("quick_access_gravity", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        // setup runs the activity through resume, so the screen has read the permission and the
        // preferences by the time it is returned.
        return Robolectric.buildActivity(EdgeLaunchActivity.class).setup().get();
    }

    @Test
    public void switchAndEdgeBoxesStoreQuickAccessAndItsGravity() {
        EdgeLaunchActivity screen = open(true);
        Switch enabled = screen.findViewById(R.id.switch_quick_access);
        enabled.performClick();
        assertTrue(prefs.getBoolean("quick_access", false));
        assertTrue(AppSwapApplication.quickAccessEnabled);

        // the stored default (both sides and bottom) checked all three boxes
        ((CheckBox) screen.findViewById(R.id.check_right)).setChecked(false);
        // With the right box off, left and bottom remain, stored as LEFT|BOTTOM.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, prefs.getInt("quick_access_gravity", 0));
        ((CheckBox) screen.findViewById(R.id.check_bottom)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.check_right)).setChecked(true);
        // Left and right without the bottom are stored as CENTER_HORIZONTAL, the same flag that
        // stands for both sides in the default.
        assertEquals(Gravity.CENTER_HORIZONTAL, prefs.getInt("quick_access_gravity", 0));
        // The application's static gravity follows the stored value.
        assertEquals(Gravity.CENTER_HORIZONTAL, AppSwapApplication.quickAccessGravity);
    }

    @Test
    public void withoutOverlayPermissionTheOnboardingAsksForItAndAppliesTheResult() {
        EdgeLaunchActivity screen = open(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.on_boarding).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.edge_group).getVisibility());
        // Without the permission the stored gravity is only CENTER_HORIZONTAL: the bottom edge
        // from the default is gone.
        assertEquals(Gravity.CENTER_HORIZONTAL, prefs.getInt("quick_access_gravity", 0));

        screen.findViewById(R.id.on_boarding_cta).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The screen asks for the permission page for a result with request code 202;
        // receiveResult finds that request again through its intent.
        assertEquals(202, request.requestCode);

        // Granted before the result is delivered, so the screen sees the permission when it
        // handles the answer.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Lets the UI work posted while handling the result run before the views are checked.
        LauncherTestSupport.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.on_boarding).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edge_group).getVisibility());
        // granted: edge launch is switched on
        assertTrue(((Switch) screen.findViewById(R.id.switch_quick_access)).isChecked());
        assertTrue(prefs.getBoolean("quick_access", false));
    }

    @Test
    public void tryModeRunsTheHintUntilARealEdgeSwipe() {
        EdgeLaunchActivity screen = open(true);
        QuickAccessView zones = screen.findViewById(R.id.quick_access);
        View tryButton = screen.findViewById(R.id.tryme);

        tryButton.performClick();
        // Try starts SwipeUpService, hides the try button and the options, and starts the zones'
        // hint animator.
        assertEquals(SwipeUpService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, tryButton.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.options).getVisibility());
        assertTrue(zones.animating);
        assertTrue(zones.animator.isStarted());

        // a real swipe from the edge opens the panel, which ends the hint
        EdgeLaunchActivity.refreshTrialState();
        assertNull(zones.animator);
        assertEquals(View.VISIBLE, tryButton.getVisibility());

        // back leaves try mode first, then the screen
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.options).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuStoresOverlayAndHapticAndResetsTheZones() {
        EdgeLaunchActivity screen = open(true);
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // The starting values depend on what earlier tests left in the statics, so they are
        // captured and the assertions only require each to flip.
        boolean haptic = AppSwapApplication.hapticEnabled;
        boolean overlay = AppSwapApplication.overlayEnabled;

        screen.onOptionsItemSelected(menu.findItem(R.id.haptic));
        screen.onOptionsItemSelected(menu.findItem(R.id.overlay));
        // The haptic choice is stored under quick_access_haptic as well as in the static.
        assertEquals(!haptic, prefs.getBoolean("quick_access_haptic", haptic));
        assertEquals(!haptic, AppSwapApplication.hapticEnabled);
        assertEquals(!overlay, AppSwapApplication.overlayEnabled);

        // zones moved earlier go back to the screen edges
        String zonesFile = "QuickAccessView." + app.getResources().getConfiguration().orientation + ".";
        // Writes values 30 and 90 under two keys in that file; after reset, loadLeftZone must give
        // a left of 0 and a right equal to zone_height.
        app.getSharedPreferences(zonesFile, Context.MODE_PRIVATE).edit().putInt("l.l", 30).putInt("l.r", 90).commit();
        screen.onOptionsItemSelected(menu.findItem(R.id.reset));
        Rect left = new Rect();
        QuickAccessView.loadLeftZone(app, left);
        assertEquals(0, left.left);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.zone_height), left.right);
    }
}
