/*
 * Starts LauncherActivity with pkg, cls and flags extras and checks what it does with them. For an
 * activity of an installed app it starts that component with the given flags and finishes; for
 * this app's settings activity, which is not exported, it starts nothing, shows the
 * unable-to-launch toast and still finishes. launch builds the intent and runs the activity
 * through setup, so all of this has happened by the time the activity is returned.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.LauncherActivity;
import net.calvivik.appswitch.support.LauncherTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launch path through LauncherActivity: flags and component are applied, unexported activities refused. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityScreenTest {

    private static LauncherActivity launch(String pkg, String cls, int flags) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LauncherActivity.class).putExtra("pkg", pkg).putExtra("cls", cls).putExtra("flags", flags);
        // setup runs create through resume, so any start or toast has already happened when the
        // activity is returned.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    @Test
    public void startsTheAppWithItsFlagsAndComponentAndRefusesUnexportedActivities() {
        // Registers the mail package so its component can be resolved and started.
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"});

        LauncherActivity launcher = launch("com.example.mail", "com.example.mail.ComposeActivity", Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.mail/.ComposeActivity", started.getComponent().flattenToShortString());
        // The flags must match exactly, so the screen adds no flags of its own to the started
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(launcher.isFinishing());

        // the app's own settings screen is not exported: refused with a toast
        launcher = launch(RuntimeEnvironment.getApplication().getPackageName(), "net.calvivik.appswitch.activity.SettingsActivity", 0);
        // Nothing is started for the unexported activity; the refusal is shown only through the
        // toast.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.unable_to_launch), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }
}
