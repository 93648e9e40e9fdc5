/*
 * Settings screen for the edge-swipe quick access: a switch, three edge checkboxes, two sliders, a
 * try button and an options menu. It reads its starting state from the default SharedPreferences
 * and from static fields on AppSwapApplication. Each change is committed back and followed by
 * reloadPreferences() so the application fields follow. The static current field points at the
 * resumed instance so endTrial() can reach it from outside. A trying flag switches the layout into
 * a trial mode, which onPause, onBackPressed and endTrial each unwind in part.
 */
package net.calvivik.appswitch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.view.QuickAccessView;

@SuppressWarnings("deprecation")
public class QuickAccessActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onResume and cleared first thing in onPause, so it is non-null only while an instance
     * is resumed; isOpen and endTrial depend on that.
     */
    static QuickAccessActivity current;
    SharedPreferences prefs;
    /**
     * Read by onPause, onBackPressed and endTrial; onPause and onBackPressed reset it to false
     * after restoring the normal layout.
     */
    boolean trying = false;
    QuickAccessView quickAccessView;
    Switch quickAccessSwitch;
    private FrameLayout edgeGroup;
    private CheckBox leftCheck;
    private CheckBox rightCheck;
    private CheckBox bottomCheck;
    Button tryButton;
    private SeekBar heightSlider;
    private SeekBar widthSlider;
    private TextView switchLabel;

    public static boolean isOpen() {
        return current != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SampledTracer tracer = SampledTracer.create("QuickAccessActivity");
        // The theme is applied before super.onCreate and setContentView, and only above KitKat;
        // older versions instead get the action bar styling further down.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ThemeActivity.applyTheme(this, null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_access);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When "enable" is on (default true) but quick access is off in app state, quick access is
        // forced on with bottom gravity. commit() is synchronous, so reloadPreferences reads the
        // new values.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable", true)) {
            if (!AppSwapApplication.quickAccessEnabled) {
                prefs.edit().putBoolean("quick_access", true)
                    .putInt("quick_access_gravity", Gravity.BOTTOM).commit();
                AppSwapApplication.getInstance().reloadPreferences();
            }
        }
        heightSlider = (SeekBar) findViewById(R.id.slider_height);
        widthSlider = (SeekBar) findViewById(R.id.slider_width);
        quickAccessView = (QuickAccessView) findViewById(R.id.quick_access);
        quickAccessSwitch = (Switch) findViewById(R.id.switch_quick_access);
        edgeGroup = (FrameLayout) findViewById(R.id.edge_group);
        leftCheck = (CheckBox) findViewById(R.id.check_left);
        rightCheck = (CheckBox) findViewById(R.id.check_right);
        bottomCheck = (CheckBox) findViewById(R.id.check_bottom);
        tryButton = (Button) findViewById(R.id.tryme);
        switchLabel = (TextView) findViewById(R.id.switch_label);
        // The switch uses a click listener, not a checked-change listener, so the setChecked call
        // below does not run it.
        quickAccessSwitch.setOnClickListener(new QuickAccessSwitchListener(this));
        leftCheck.setOnCheckedChangeListener(this);
        rightCheck.setOnCheckedChangeListener(this);
        bottomCheck.setOnCheckedChangeListener(this);
        tryButton.setOnClickListener(new TryButtonListener(this));
        quickAccessSwitch.setChecked(AppSwapApplication.quickAccessEnabled);
        // Stored gravity is split with the masks. For example, BOTTOM|CENTER_HORIZONTAL gives
        // vertGravity BOTTOM and horzGravity CENTER_HORIZONTAL, which checks all three boxes.
        // Horizontal values other than the three cases leave both side boxes unchecked. The
        // checkbox listeners are already attached, so each setChecked(true) runs onCheckedChanged,
        // which recomputes gravity from the boxes checked so far and commits it.
        int vertGravity = AppSwapApplication.quickAccessGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horzGravity = AppSwapApplication.quickAccessGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horzGravity) {
            case Gravity.LEFT:
                leftCheck.setChecked(true);
                break;
            case Gravity.RIGHT:
                rightCheck.setChecked(true);
                break;
            case Gravity.CENTER_HORIZONTAL:
                leftCheck.setChecked(true);
                rightCheck.setChecked(true);
                break;
        }
        switch (vertGravity) {
            case Gravity.BOTTOM:
                bottomCheck.setChecked(true);
                break;
        }
        // Missing slider values default to 0; the range is 0 to 100.
        heightSlider.setProgress(prefs.getInt("quickaccess.height", 0));
        heightSlider.setMax(100);
        heightSlider.setOnSeekBarChangeListener(new HeightSliderListener(this));
        widthSlider.setProgress(prefs.getInt("quickaccess.width", 0));
        widthSlider.setMax(100);
        widthSlider.setOnSeekBarChangeListener(new WidthSliderListener(this));
        // Called after every control is restored so enabled states and the preview match the
        // switch.
        refreshControls();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // On KitKat and below the action bar takes the theme's primary color, with white
            // replaced by light gray. The icon is made transparent and the content background is
            // set to white.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                int backgroundColor = ThemeActivity.getCurrentTheme().resolve(ThemeActivity.getCurrentTheme().primaryColor);
                if (backgroundColor == Color.WHITE) backgroundColor = Color.LTGRAY;
                getActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor));
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setIcon(android.R.color.transparent);
                findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
            }
        }
        tracer.beginStep("onCreate");
        tracer.report();
    }

    /**
     * With the switch off, the preview gets gravity 0 instead of the stored value. Every edge
     * control and the try button are enabled only while the switch is on.
     */
    final void refreshControls() {
        if (quickAccessSwitch.isChecked()) {
            switchLabel.setText(R.string.quick_access_on);
            quickAccessView.setEdgeGravity(AppSwapApplication.quickAccessGravity);
        } else {
            switchLabel.setText(R.string.quick_access_off);
            quickAccessView.setEdgeGravity(0);
        }
        edgeGroup.setEnabled(quickAccessSwitch.isChecked());
        rightCheck.setEnabled(quickAccessSwitch.isChecked());
        leftCheck.setEnabled(quickAccessSwitch.isChecked());
        bottomCheck.setEnabled(quickAccessSwitch.isChecked());
        heightSlider.setEnabled(quickAccessSwitch.isChecked());
        widthSlider.setEnabled(quickAccessSwitch.isChecked());
        tryButton.setEnabled(quickAccessSwitch.isChecked());
    }

    final void startSwipeService() {
        startService(new Intent(this, SwipeUpService.class));
    }

    final void stopSwipeService() {
        stopService(new Intent(this, SwipeUpService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The swipe service is stopped whenever this screen comes to the front.
        stopSwipeService();
        // In landscape the edge label and checkbox group are hidden.
        if (getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.edge_label).setVisibility(View.GONE);
            findViewById(R.id.edge_group).setVisibility(View.GONE);
        }
        current = this;
    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so isOpen() is false and endTrial() does nothing from here
        // on.
        current = null;
        // Leaving during a trial restores the normal layout and shows the try button again. Unlike
        // onBackPressed, it does not stop the service here. Otherwise a PauseDelayTask is posted
        // to the main thread 200 ms later.
        if (trying) {
            tryButton.setText(R.string.quick_access_try);
            trying = false;
            findViewById(R.id.explications).setVisibility(View.GONE);
            findViewById(R.id.options).setVisibility(View.VISIBLE);
            findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            quickAccessView.cancelAnimation();
            tryButton.setVisibility(View.VISIBLE);
        } else {
            Threads.postToMainDelayed(new PauseDelayTask(this), 200L);
        }
        super.onPause();
    }

    /**
     * Acts only when a resumed instance is in trial mode. It tracks the goal event, stops the
     * preview animation and shows the try button again, but leaves trying set and the layout
     * unchanged.
     */
    public static void endTrial() {
        if (current != null) {
            if (current.trying) {
                AppSwapApplication.trackEvent("settings", "edge", "try_goal", 1L);
                current.quickAccessView.cancelAnimation();
                current.tryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back during a trial stops the service and leaves trial mode instead of closing the
        // screen.
        if (trying) {
            stopSwipeService();
            tryButton.setText(R.string.quick_access_try);
            trying = false;
            findViewById(R.id.explications).setVisibility(View.GONE);
            findViewById(R.id.options).setVisibility(View.VISIBLE);
            findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            quickAccessView.cancelAnimation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ignores which box changed and recomputes gravity from all three. For example, left and right
     * with bottom give BOTTOM|CENTER_HORIZONTAL, and no boxes give NO_GRAVITY. Because NO_GRAVITY
     * is 0, every branch below yields vertGravity | horzGravity.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AppSwapApplication.trackEvent("settings", "edge", "gravity", 1L);
        int vertGravity = Gravity.NO_GRAVITY;
        int horzGravity = Gravity.NO_GRAVITY;
        if (bottomCheck.isChecked()) vertGravity = Gravity.BOTTOM;
        if (!leftCheck.isChecked() && !rightCheck.isChecked())
            horzGravity = Gravity.NO_GRAVITY;
        else if (leftCheck.isChecked() && rightCheck.isChecked())
            horzGravity = Gravity.CENTER_HORIZONTAL;
        else if (leftCheck.isChecked()) horzGravity = Gravity.LEFT;
        else if (rightCheck.isChecked()) horzGravity = Gravity.RIGHT;
        if (vertGravity != Gravity.NO_GRAVITY && horzGravity != Gravity.NO_GRAVITY) {
            quickAccessView.setEdgeGravity(vertGravity | horzGravity);
        } else if (horzGravity != Gravity.NO_GRAVITY) {
            quickAccessView.setEdgeGravity(horzGravity);
        } else {
            quickAccessView.setEdgeGravity(vertGravity);
        }
        // The value stored is read back from the view rather than taken from the local variables.
        prefs.edit().putInt("quick_access_gravity", quickAccessView.getEdgeGravity())
            .commit();
        AppSwapApplication.getInstance().reloadPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.quick_access, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are resynced from application state each time the menu is shown.
        menu.findItem(R.id.overlay).setChecked(AppSwapApplication.overlayEnabled);
        menu.findItem(R.id.haptic).setChecked(AppSwapApplication.hapticEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every selected item, whatever its id, has its check state flipped first; the haptic and
        // overlay branches then store that new state.
        item.setChecked(!item.isChecked());
        if (item.getItemId() == R.id.haptic) {
            AppSwapApplication.trackEvent("settings", "edge", "haptic", 1L);
            prefs.edit().putBoolean("quick_access_haptic", item.isChecked()).commit();
        } else if (item.getItemId() == R.id.overlay) {
            AppSwapApplication.trackEvent("settings", "edge", "overlay", 1L);
            prefs.edit().putBoolean("overlay", item.isChecked()).commit();
        } else if (item.getItemId() == R.id.reset) {
            AppSwapApplication.trackEvent("settings", "edge", "reset", 1L);
            // Reload the edge zones from the stored values, with centered defaults
            SharedPreferences sharedPreferences = quickAccessView.getContext().getSharedPreferences("Foo", Context.MODE_PRIVATE);
            Context context = quickAccessView.getContext();
            quickAccessView.rightZone.top = sharedPreferences.getInt("r.t",
                    context.getResources().getDisplayMetrics().heightPixels / 2
                    - UiUtils.dpToPx(context, 100.0F));
            quickAccessView.rightZone.bottom = sharedPreferences.getInt("r.b",
                    context.getResources().getDisplayMetrics().heightPixels / 2
                    + UiUtils.dpToPx(context, 100.0F));
            quickAccessView.rightZone.left = sharedPreferences.getInt("r.l",
                    context.getResources().getDisplayMetrics().widthPixels
                    - context.getResources().getDimensionPixelSize(R.dimen.zone_height));
            quickAccessView.rightZone.right = sharedPreferences.getInt("r.r", context.getResources().getDisplayMetrics().widthPixels);
            quickAccessView.leftZone.top = sharedPreferences.getInt("l.t",
                    context.getResources().getDisplayMetrics().heightPixels / 2
                    - UiUtils.dpToPx(context, 100.0F));
            quickAccessView.leftZone.bottom = sharedPreferences.getInt("l.b",
                    context.getResources().getDisplayMetrics().heightPixels / 2
                    + UiUtils.dpToPx(context, 100.0F));
            // The left zone defaults to the strip from x = 0 to zone_height pixels.
            quickAccessView.leftZone.left = sharedPreferences.getInt("l.l", 0);
            quickAccessView.leftZone.right = sharedPreferences.getInt("l.r",
                    context.getResources().getDimensionPixelSize(R.dimen.zone_height));
            // The zones are applied before invalidate() so the redraw uses the new bounds.
            quickAccessView.applyZones();
            quickAccessView.invalidate();
        }
        // Runs for every menu item, so application fields catch up with whichever commit happened
        // above.
        AppSwapApplication.getInstance().reloadPreferences();
        return super.onMenuItemSelected(featureId, item);
    }

}
