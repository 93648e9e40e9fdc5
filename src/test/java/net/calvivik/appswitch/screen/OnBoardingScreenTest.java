/*
 * Runs AppSwapOnBoardingActivity through its three ViewPager pages and checks the intents and
 * permission requests that each page's buttons make. page finds a page's view through the
 * section_number argument of the fragments the fragment manager holds. A page is found only once
 * the pager has created it, so tests move the pager and idle before looking one up.
 * ServiceQueueSupport records scheduled service work as class-and-action strings, which the tests
 * clear and then compare.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.AppSwapOnBoardingActivity;
import net.calvivik.appswitch.activity.SettingsActivity;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.ServiceQueueSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Onboarding: overlay, usage access and contacts pages. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingScreenTest {

    /**
     * Sections are numbered from 1 while pager items count from 0, so section 2 is item 1, as the
     * getCurrentItem asserts show.
     */
    private static View page(AppSwapOnBoardingActivity screen, int section) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == section) return fragment.getView();
        }
        // Fails the test when no held fragment has the section, such as a page the pager has not
        // created yet.
        throw new AssertionError("no page " + section);
    }

    @Test
    public void pagesAskForTheirPermissionsNotNowMovesOnAndTheLastOpensSettings() throws Exception {
        ServiceQueueSupport.clear();
        // setup() takes the activity through create, start and resume; idle then runs the work
        // those steps post.
        AppSwapOnBoardingActivity screen = Robolectric.buildActivity(AppSwapOnBoardingActivity.class).setup().get();
        LauncherTestSupport.idle();
        // starting it schedules the loaders
        assertTrue(ServiceQueueSupport.scheduled().containsAll(Arrays.asList(
                "AppLoaderService null", "PinyinService null", "NormalizeService null", "GetCatalogService null")));
        ViewPager pager = screen.findViewById(R.id.container);
        // Three pages: overlay, usage access and contacts.
        assertEquals(3, pager.getAdapter().getCount());

        View overlay = page(screen, 1);
        assertTrue(((ImageView) overlay.findViewById(R.id.image)).getDrawable() != null);
        // The call-to-action opens the overlay-permission settings screen for a result.
        overlay.findViewById(R.id.cta).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // Not now moves to the next page without asking for anything.
        overlay.findViewById(R.id.not_now).performClick();
        assertEquals(1, pager.getCurrentItem());
        LauncherTestSupport.idle();

        View usage = page(screen, 2);
        usage.findViewById(R.id.cta).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        usage.findViewById(R.id.not_now).performClick();
        assertEquals(2, pager.getCurrentItem());
        LauncherTestSupport.idle();

        View contacts = page(screen, 3);
        // On the last page, not now leaves onboarding: it starts SettingsActivity and finishes.
        contacts.findViewById(R.id.not_now).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contactsPageAsksForThePermissionsAndLoadsTheContactsWhenGranted() throws Exception {
        // Jumps straight to the contacts page, pager item 2.
        AppSwapOnBoardingActivity screen = Robolectric.buildActivity(AppSwapOnBoardingActivity.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(2);
        LauncherTestSupport.idle();
        // Cleared after setup, so only work caused by the grant below is recorded.
        ServiceQueueSupport.clear();
        page(screen, 3).findViewById(R.id.cta).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Onboarding uses request code 12, and its onRequestPermissionsResult is called back with
        // that same code.
        assertEquals(12, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // Both permissions are also granted on the shadow application, matching the all-granted
        // result array passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(12, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both granted, the contact action becomes call, and a contact-loader reload is the
        // only work scheduled.
        assertEquals("call", PreferenceManager.getDefaultSharedPreferences(screen).getString("contact_action", null));
        assertEquals("[ContactLoaderService ContactLoaderService.ACTION_RELOAD]", ServiceQueueSupport.scheduled().toString());
    }
}
