/*
 * A FrameLayout that turns an inflated layout into a T9 pad with nine letter keys plus backspace,
 * submit and language keys. onFinishInflate finds and styles every key, then checks whether the
 * default locale's own name starts with a Cyrillic character. Only then does the language key stay
 * usable, and the labels follow the "t9_lang" preference; otherwise that key is hidden and
 * disabled. toggleLanguage flips that preference and relabels through setKeyLabels. setInput tints
 * each digit key more strongly the more often its digit occurs in the input. The key fields are
 * filled only in onFinishInflate, so setKeyLabels, toggleLanguage and setInput work only after
 * inflation.
 */
package net.calvivik.appswitch.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.t9.T9Search;

public class T9KeyPad extends FrameLayout {

    /**
     * Set once in onFinishInflate and never cleared; it decides whether the language key and
     * preference-based labels are used at all.
     */
    private boolean cyrillicLocale = false;
    private ViewGroup key1;
    private ViewGroup key2;
    private ViewGroup key3;
    private ViewGroup key4;
    private ViewGroup key5;
    private ViewGroup key6;
    private ViewGroup key7;
    private ViewGroup key8;
    private ViewGroup key9;
    private ViewGroup backspaceKey;
    private ViewGroup submitKey;
    private ViewGroup langKey;

    public T9KeyPad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T9KeyPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T9KeyPad(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // Each id must name a ViewGroup in the inflated layout, or the cast throws; later methods
        // assume every lookup found its view.
        backspaceKey = (ViewGroup) findViewById(R.id.t9_backspace);
        submitKey = (ViewGroup) findViewById(R.id.t9_submit);
        langKey = (ViewGroup) findViewById(R.id.t9_lang);

        key1 = (ViewGroup) findViewById(R.id.t9_1);
        key2 = (ViewGroup) findViewById(R.id.t9_2);
        key3 = (ViewGroup) findViewById(R.id.t9_3);
        key4 = (ViewGroup) findViewById(R.id.t9_4);
        key5 = (ViewGroup) findViewById(R.id.t9_5);
        key6 = (ViewGroup) findViewById(R.id.t9_6);
        key7 = (ViewGroup) findViewById(R.id.t9_7);
        key8 = (ViewGroup) findViewById(R.id.t9_8);
        key9 = (ViewGroup) findViewById(R.id.t9_9);

        // Every key, including backspace, submit and language, goes through the same
        // Theme.styleKey call.
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key1);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key2);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key3);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key4);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key5);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key6);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key7);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key8);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(key9);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(backspaceKey);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(submitKey);
        ThemeActivity.getCurrentTheme();
        ThemeActivity.Theme.styleKey(langKey);

        // Locale display name starting in the Cyrillic block (U+0400..U+04FF)
        char displayNameFirstLetter = Locale.getDefault().getDisplayName(Locale.getDefault()).charAt(0);
        // The display name is written in the locale's own language, so a locale whose own name is
        // spelled in Cyrillic passes this range test.
        if (displayNameFirstLetter >= '\u0400' && displayNameFirstLetter <= '\u04ff') {
            cyrillicLocale = true;
        }

        if (cyrillicLocale) {
            // With no stored value the default "alpha" selects the Latin letters; any stored value
            // other than "alpha" selects the Cyrillic set.
            if ("alpha".equals(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("t9_lang", "alpha"))) {
                setKeyLabels(T9Search.t9Letters);
            } else {
                setKeyLabels(T9Search.t9LettersCyrillic);
            }
        }

        // Outside a Cyrillic locale the labels keep whatever the layout defines; INVISIBLE hides
        // the key's content but keeps its space, and disabling stops it from acting.
        if (!cyrillicLocale) {
            langKey.getChildAt(0).setVisibility(INVISIBLE);
            langKey.setEnabled(false);
        }

        // The parent's onFinishInflate runs only after the keys are found, styled and labelled.
        super.onFinishInflate();
    }

    /**
     * Switches the keys between Latin ("alpha") and Cyrillic letters. The choice is stored in
     * "t9_lang" with commit, so it is in place before the layout changes. Returns the new value.
     */
    public final String toggleLanguage() {
        String lang = "alpha".equals(PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("t9_lang", "alpha")) ? "cyrillic" : "alpha";
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("t9_lang", lang).commit();
        setKeyLabels("alpha".equals(lang) ? T9Search.t9Letters : T9Search.t9LettersCyrillic);
        return lang;
    }

    /**
     * label is indexed by digit, so it needs at least ten entries; entry 0 is never read. The
     * label TextView is the second child of each key's first child. Each entry is upper-cased with
     * the default locale and stripped of digits 1 to 9, so an entry "abc2" shows as "ABC".
     */
    public final void setKeyLabels(String[] label) {
        ((TextView) ((ViewGroup) key1.getChildAt(0)).getChildAt(1)).setText(label[1].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key2.getChildAt(0)).getChildAt(1)).setText(label[2].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key3.getChildAt(0)).getChildAt(1)).setText(label[3].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key4.getChildAt(0)).getChildAt(1)).setText(label[4].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key5.getChildAt(0)).getChildAt(1)).setText(label[5].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key6.getChildAt(0)).getChildAt(1)).setText(label[6].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key7.getChildAt(0)).getChildAt(1)).setText(label[7].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key8.getChildAt(0)).getChildAt(1)).setText(label[8].toUpperCase().replaceAll("[1-9]", ""));
        ((TextView) ((ViewGroup) key9.getChildAt(0)).getChildAt(1)).setText(label[9].toUpperCase().replaceAll("[1-9]", ""));
    }

    /**
     * Every character of input must be a digit '0' to '9': c - 48 maps '0'..'9' to 0..9, and any
     * other character indexes outside the array and throws. For "2223", key 2 gets alpha 45, key 3
     * gets 15, and all other keys get 0, which is fully transparent. A digit reaches the full
     * alpha of 255 after 17 occurrences. Counts for '0' are kept but no key shows them.
     */
    public void setInput(String input) {
        int alpha;
        int redColor;
        int greenColor;
        int blueColor;

        // A white primaryColor falls back to the blue_primary resource. Any other theme tints with
        // a grey whose level is the red channel of secondaryColor.
        if (ThemeActivity.getCurrentTheme().primaryColor == Color.WHITE) {
            // All three channels come from the same resource colour, so the tint is that colour at
            // the computed alpha.
            redColor = Color.red(getResources().getColor(R.color.blue_primary));
            greenColor = Color.green(getResources().getColor(R.color.blue_primary));
            blueColor = Color.blue(getResources().getColor(R.color.blue_primary));
        } else {
            // Only the red channel of secondaryColor is used, copied into green and blue, so the
            // tint is always a grey.
            blueColor = Color.red(ThemeActivity.getCurrentTheme().secondaryColor);
            greenColor = blueColor;
            redColor = blueColor;
        }
        // Each occurrence of a digit in the input tints its key more strongly
        int[] key = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (char c : input.toCharArray()) {
            key[c - 48] += 15;
        }

        alpha = key[1];
        key1.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[2];
        key2.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[3];
        key3.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[4];
        key4.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[5];
        key5.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[6];
        key6.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[7];
        key7.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[8];
        key8.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

        alpha = key[9];
        key9.getChildAt(0).setBackground(createKeyBackground(Color.argb(alpha, redColor, greenColor, blueColor)));

    }

    /**
     * A fresh drawable per call, so keys never share one background. The radius is 5 dp turned
     * into pixels, e.g. 10 px at density 2.
     */
    private Drawable createKeyBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(5f * getResources().getDisplayMetrics().density);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

}
