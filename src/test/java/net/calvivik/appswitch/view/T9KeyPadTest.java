/*
 * Tests the T9 keypad: its key labels under different locales and t9_lang values, and how
 * backspace edits the typed digits in a launcher opened with four apps. Pressed digits are read
 * back from the alpha of each key face's background, and the filter result from the grid adapter's
 * item count. restoreLocale puts back the default locale and the static backspaceClearsAll after
 * each test, since both outlive a test.
 */
package net.calvivik.appswitch.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** T9: the pad's digits, backspace (tap / long press, swapped by backspaceClearsAll) and layouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class T9KeyPadTest {

    /**
     * Captured when the test instance is made, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        AppSwapApplication.backspaceClearsAll = false;
    }

    private static String letters(View pad, int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }

    @Test
    public void cyrillicLocaleLabelsKeysAsT9LangSays() {
        Context ctx = RuntimeEnvironment.getApplication();
        Locale.setDefault(new Locale("ru", "RU"));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("t9_lang", "cyrillic").commit();
        // The pad is inflated again after each t9_lang change so the new value is applied.
        View pad = LayoutInflater.from(ctx).inflate(R.layout.t9_keypad, null);
        assertEquals("АБВГ\nABC", letters(pad, R.id.t9_text_2_aaa));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("t9_lang", "alpha").commit();
        pad = LayoutInflater.from(ctx).inflate(R.layout.t9_keypad, null);
        assertEquals("ABC", letters(pad, R.id.t9_text_2_aaa));
        // With a Russian locale the language key stays visible even when t9_lang is alpha.
        assertEquals(View.VISIBLE, ((ViewGroup) pad.findViewById(R.id.t9_lang)).getChildAt(0).getVisibility());
    }

    @Test
    public void otherLocalesHideTheLanguageKey() {
        Locale.setDefault(Locale.US);
        View pad = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.t9_keypad, null);
        assertFalse(pad.findViewById(R.id.t9_lang).isEnabled());
        // INVISIBLE, not GONE, so the hidden key still takes up its place in the layout.
        assertEquals(View.INVISIBLE, ((ViewGroup) pad.findViewById(R.id.t9_lang)).getChildAt(0).getVisibility());
    }

    /** Digits typed so far, as the pad shows them: each press of a key adds 15 to its alpha. */
    private static int presses(Activity activity, int key) {
        View face = ((ViewGroup) activity.findViewById(key)).getChildAt(0);
        // The unsigned shift keeps the top byte as 0..255; two presses give 2 x 15 = 30.
        return ((GradientDrawable) face.getBackground()).getColor().getDefaultColor() >>> 24;
    }

    private static void press(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
            LauncherTestSupport.idle();
        }
    }

    private static int shown(MiniModeView mini) {
        return mini.getGrid().getAdapter().getItemCount();
    }

    @Test
    public void backspaceRemovesOneDigitAndLongPressClearsAll() throws Exception {
        Activity activity = LauncherTestSupport.openLauncher(new String[]{"com.example.bank", "Bank"}, new String[]{"com.example.camera", "Camera"},
                new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.notes", "Notes"});
        MiniModeView mini = ContextUtils.getMiniModeView(activity);
        // The item count with no digits typed, which is the baseline a full clear must return to.
        int all = shown(mini);

        press(activity, R.id.t9_2, R.id.t9_2);              // "22": Bank, Camera
        // Bank and Camera start with B and C, both on key 2; Mail and Notes do not.
        assertEquals(30, presses(activity, R.id.t9_2));
        assertEquals(2, shown(mini));
        assertEquals("Bank Camera", LauncherTestSupport.shownNames(mini.getGrid()));
        press(activity, R.id.t9_9);                         // "229": none
        assertEquals(0, shown(mini));
        press(activity, R.id.t9_backspace);                 // tap: one digit off, "22"
        assertEquals(30, presses(activity, R.id.t9_2));
        // Only the last digit went: key 9 is back to 0 while key 2 keeps its two presses.
        assertEquals(0, presses(activity, R.id.t9_9));
        assertEquals(2, shown(mini));
        activity.findViewById(R.id.t9_backspace).performLongClick();   // long press: all digits off
        LauncherTestSupport.idle();
        assertEquals(0, presses(activity, R.id.t9_2));
        assertEquals(all, shown(mini));

        AppSwapApplication.backspaceClearsAll = true;       // swapped: tap clears, long press removes one
        // Key 2 counts from 0 again here, since the long press above cleared it.
        press(activity, R.id.t9_2, R.id.t9_2, R.id.t9_9);
        activity.findViewById(R.id.t9_backspace).performLongClick();
        LauncherTestSupport.idle();
        // The long press now removes only the 9, leaving "22" and its two apps.
        assertEquals(30, presses(activity, R.id.t9_2));
        assertEquals(2, shown(mini));
        press(activity, R.id.t9_backspace);
        assertEquals(0, presses(activity, R.id.t9_2));
        assertEquals(all, shown(mini));
    }
}
