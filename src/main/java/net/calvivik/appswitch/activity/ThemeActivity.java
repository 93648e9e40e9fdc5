package net.calvivik.appswitch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;

/**
 * The theme screen (opened from Settings, pref "theme") and the holder of the current theme that
 * every screen and view paints itself with.
 */
public class ThemeActivity extends AppCompatActivity {

    /** The built-in blue that the default theme paints with where its colours say -1. */
    static final int DEFAULT_BLUE = 0xFF2196F3;
    static final int DEFAULT_BLUE_DARK = 0xFF1976D2;

    /**
     * A theme's colours. A primaryColor of -1 (the Default theme) means the built-in blue; cards of
     * -1 are white. alpha is the opacity of the floating card.
     */
    public static final class Theme {
        public final String name;
        public final int primaryColor;
        public final int primaryDarkColor;
        public final int secondaryColor;
        public final int accentColor;
        public final int cardsColor;
        public final int backgroundColor;
        public final int textColor;
        public final int darkTextColor;
        public final int textOnPrimaryColor;
        public final int selectedColor;
        /** fill of the quick access edge zones */
        public final int color;
        public final int alpha;

        Theme(String name, int primaryColor, int primaryDarkColor, int secondaryColor, int accentColor,
              int cardsColor, int backgroundColor, int textColor, int darkTextColor, int textOnPrimaryColor,
              int alpha) {
            this.name = name;
            this.primaryColor = primaryColor;
            this.primaryDarkColor = primaryDarkColor;
            this.secondaryColor = secondaryColor;
            this.accentColor = accentColor;
            this.cardsColor = cardsColor;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.darkTextColor = darkTextColor;
            this.textOnPrimaryColor = textOnPrimaryColor;
            int base = resolve(primaryColor);
            this.selectedColor = Color.argb(0x40, Color.red(base), Color.green(base), Color.blue(base));
            this.color = Color.argb(0x80, Color.red(base), Color.green(base), Color.blue(base));
            this.alpha = alpha;
        }

        public boolean isDefault() {
            return "Default".equals(name);
        }

        public String getDisplayName() {
            return name;
        }

        /** -1 stands for the built-in blue in the Default theme. */
        int resolve(int c) {
            return (c == -1 && "Default".equals(name)) ? DEFAULT_BLUE : c;
        }

        public void applyTextColor(TextView view, int textColor) {
            if (view != null) view.setTextColor(resolve(textColor));
        }

        public void applyTextColors(TextView view, int textColor, int hintColor) {
            if (view == null) return;
            view.setTextColor(resolve(textColor));
            int hint = resolve(hintColor);
            view.setHintTextColor(Color.argb(0x80, Color.red(hint), Color.green(hint), Color.blue(hint)));
        }

        public Drawable tint(Drawable drawable, int color) {
            if (drawable == null) return null;
            Drawable d = drawable.mutate();
            d.setColorFilter(resolve(color), PorterDuff.Mode.SRC_IN);
            return d;
        }

        /** A touch ripple in the theme colour over a clear background. */
        public void makeItBackgroundColor(View view) {
            if (view != null) view.setBackground(ripple(selectedColor, null));
        }

        /** A touch ripple in the theme colour, bounded by the view. */
        public void applyClickEffect(View view) {
            if (view != null) view.setBackground(ripple(selectedColor, new ColorDrawable(Color.WHITE)));
        }

        /** T9 keys: digits and letters in the text colour, ripple on touch. */
        public static void styleKey(ViewGroup key) {
            if (key == null) return;
            Theme theme = getCurrentTheme();
            for (int i = 0; i < key.getChildCount(); i++) {
                View child = key.getChildAt(i);
                if (child instanceof TextView) {
                    theme.applyTextColor((TextView) child, theme.textColor);
                }
            }
            theme.applyClickEffect(key);
        }
    }

    /** Theme helpers for views that paint themselves. */
    public static final class ThemeHelper {
        private ThemeHelper() {
        }

        /** The current theme's touch ripple. */
        public static void applyTheme(View view) {
            getCurrentTheme().applyClickEffect(view);
        }

        /** A touch ripple in the given colour. */
        public static void applyColor(View view, int color) {
            view.setBackground(ripple(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)),
                    new ColorDrawable(Color.WHITE)));
        }
    }

    static Drawable ripple(int color, Drawable mask) {
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    /** The themes offered, the first is the default. */
    public static final Theme[] THEMES = {
            new Theme("Default", -1, DEFAULT_BLUE_DARK, 0xFF757575, 0xFFFF4081,
                    -1, Color.WHITE, 0xDE000000, 0xFF212121, Color.WHITE, 255),
            new Theme("Dark", 0xFF80CBC4, 0xFF000000, 0xFFBDBDBD, 0xFF80CBC4,
                    0xFF303030, 0xFF212121, Color.WHITE, 0xFFEEEEEE, 0xFF000000, 255),
            new Theme("Glass", 0xFFFAFAFA, 0xFF000000, 0xFFE0E0E0, 0xFF80DEEA,
                    0xFF000000, 0xFF000000, Color.WHITE, Color.WHITE, 0xFF000000, 160),
            new Theme("Red", 0xFFF44336, 0xFFD32F2F, 0xFF757575, 0xFFFFC107,
                    Color.WHITE, 0xFFFAFAFA, 0xDE000000, 0xFF212121, Color.WHITE, 255),
            new Theme("Green", 0xFF4CAF50, 0xFF388E3C, 0xFF757575, 0xFFFF5722,
                    Color.WHITE, 0xFFFAFAFA, 0xDE000000, 0xFF212121, Color.WHITE, 255),
            new Theme("Purple", 0xFF9C27B0, 0xFF7B1FA2, 0xFF757575, 0xFF00BCD4,
                    Color.WHITE, 0xFFFAFAFA, 0xDE000000, 0xFF212121, Color.WHITE, 255),
    };

    /** The theme stored in pref "theme" (the Default theme when none or an unknown one is). */
    public static Theme getCurrentTheme() {
        Context context = AppSwapApplication.getContext();
        return find(context != null
                ? PreferenceManager.getDefaultSharedPreferences(context).getString("theme", THEMES[0].name)
                : THEMES[0].name);
    }

    static Theme find(String name) {
        for (Theme theme : THEMES) {
            if (theme.name.equals(name)) return theme;
        }
        return THEMES[0];
    }

    /** Stores the theme: from now on every screen paints with it. */
    static void setCurrentTheme(Context context, Theme theme) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", theme.name).commit();
    }

    /** Paints a screen with the current theme: toolbar, status bar and window background. */
    public static void applyTheme(Activity activity, Toolbar toolbar) {
        Theme theme = getCurrentTheme();
        if (toolbar != null) {
            toolbar.setBackgroundColor(theme.resolve(theme.primaryColor));
            toolbar.setTitleTextColor(theme.textOnPrimaryColor);
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(theme.primaryDarkColor);
        }
        window.getDecorView().setBackgroundColor(theme.backgroundColor);
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.theme_title);
        LinearLayout list = (LinearLayout) findViewById(R.id.theme_list);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (final Theme theme : THEMES) {
            TextView row = new TextView(this);
            row.setText(theme.getDisplayName());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setPadding(padding, padding, padding, padding);
            // each row shows the theme's own colours
            row.setBackgroundColor(theme.resolve(theme.primaryColor));
            row.setTextColor(theme.textOnPrimaryColor);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSwapApplication.trackEvent("settings", "theme", theme.name);
                    setCurrentTheme(ThemeActivity.this, theme);
                    finish();
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme(this, toolbar);
    }
}
