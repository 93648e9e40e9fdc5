/*
 * Settings screen for an edge gesture, with a master switch, left, right and bottom edge
 * checkboxes, a try mode and an options menu. Each change is committed to the default
 * SharedPreferences and followed by AppSwapApplication.reloadPreferences, while a QuickAccessView
 * previews the chosen edges. On Android M and later without overlay permission, the screen shows
 * onboarding that opens the overlay settings page, and the stored gravity is reset to
 * CENTER_HORIZONTAL. SwipeUpService is stopped on each resume and started again 200 ms after a
 * pause unless try mode is on; entering try mode starts it while the screen stays open. The static
 * instance lives only from onResume to onPause, so isOpen and refreshTrialState act only while the
 * screen is in the foreground.
 */
package net.calvivik.appswitch.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.QuickAccessView;

public class EdgeLaunchActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set as the last step of onResume and cleared first in onPause, so that static callers reach
     * only the foreground screen; null at every other time.
     */
    private static EdgeLaunchActivity instance;
    /**
     * True from the try button's first tap until try mode is left by a second tap, by back or by
     * onPause. While it is true, the options, second bar and edge group are hidden.
     */
    private boolean tryMode = false;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    Switch quickAccessSwitch;
    private FrameLayout edgeGroup;
    private CheckBox checkLeft;
    private CheckBox checkRight;
    private CheckBox checkBottom;
    private TextView switchLabel;
    QuickAccessView quickAccessView;
    View onBoardingView;
    private View onBoardingCta;
    private Button tryButton;

    /**
     * Does nothing unless the screen is resumed and in try mode. Otherwise it records the goal
     * event, stops the touch hint and shows the try button again, which was hidden when try mode
     * began and now carries the setup text.
     */
    public static void refreshTrialState() {
        if (instance == null || !instance.tryMode) return;
        AppSwapApplication.trackEvent("settings", "edge", "try_goal");
        instance.quickAccessView.cancelAnimation();
        instance.tryButton.setVisibility(View.VISIBLE);

    }

    public static boolean isOpen() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SampledTracer tracer = SampledTracer.create("EdgeLaunchActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_access);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackPressed();
            }
        });

        onBoardingView = findViewById(R.id.on_boarding);
        onBoardingCta = findViewById(R.id.on_boarding_cta);
        onBoardingCta.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Below M, or when the permission is already granted, the tap does nothing.
                // Request code 202 is matched again in onActivityResult, and if no screen can
                // handle the settings intent a toast is shown instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(EdgeLaunchActivity.this)) {

                        AppSwapApplication.trackCustomEvent(new CustomEvent("permissions_mng").putCustomAttribute("draws", "ask"));

                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + EdgeLaunchActivity.this.getPackageName()));
                            startActivityForResult(intent, 202);
                        } catch (ActivityNotFoundException e) {
                            UiUtils.showToast(getApplicationContext(), R.string.no_edge_launch);
                        }
                    }
                }

            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        quickAccessView = (QuickAccessView) findViewById(R.id.quick_access);

        quickAccessSwitch = (Switch) findViewById(R.id.switch_quick_access);
        edgeGroup = (FrameLayout) findViewById(R.id.edge_group);
        checkLeft = (CheckBox) findViewById(R.id.check_left);
        checkRight = (CheckBox) findViewById(R.id.check_right);
        checkBottom = (CheckBox) findViewById(R.id.check_bottom);
        tryButton = (Button) findViewById(R.id.tryme);
        switchLabel = (TextView) findViewById(R.id.switch_label);
        quickAccessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                updateEdgeUi();
                // The UI is refreshed from the switch before the flag is saved. commit finishes
                // writing before reloadPreferences is called.
                prefs.edit().putBoolean("quick_access", quickAccessSwitch.isChecked()).commit();
                AppSwapApplication.getInstance().reloadPreferences();
            }
        });
        // These listeners are registered before the saved gravity is restored below, so restoring
        // through setChecked also fires onCheckedChanged and writes the gravity back.
        checkLeft.setOnCheckedChangeListener(this);
        checkRight.setOnCheckedChangeListener(this);
        checkBottom.setOnCheckedChangeListener(this);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The first tap starts the service, hides the button and the settings and shows
                // the explanations; the next tap stops the service and restores the normal layout.
                if (!tryMode) {
                    startService(new Intent(EdgeLaunchActivity.this, SwipeUpService.class));
                    AppSwapApplication.trackEvent("settings", "edge", "try");
                    tryButton.setText(R.string.quick_access_setup);
                    tryButton.setVisibility(View.INVISIBLE);
                    tryMode = true;
                    findViewById(R.id.explications).setVisibility(View.VISIBLE);
                    findViewById(R.id.options).setVisibility(View.GONE);
                    findViewById(R.id.secondBar).setVisibility(View.GONE);
                    findViewById(R.id.edge_group).setVisibility(View.GONE);
                    // restart the looping touch hint animation on the edge zone
                    quickAccessView.startTouchHint();
                } else {
                    stopSwipeService();
                    tryButton.setText(R.string.quick_access_try);
                    tryMode = false;
                    findViewById(R.id.explications).setVisibility(View.GONE);
                    findViewById(R.id.options).setVisibility(View.VISIBLE);
                    findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
                    quickAccessView.cancelAnimation();
                }
            }
        });

        quickAccessSwitch.setChecked(AppSwapApplication.quickAccessEnabled);

        // The stored gravity is split with the Gravity masks: a horizontal LEFT ticks left, RIGHT
        // ticks right, CENTER_HORIZONTAL ticks both, and a BOTTOM vertical part ticks bottom,
        // while other values leave the boxes unticked. For CENTER_HORIZONTAL, ticking left first
        // saves LEFT through onCheckedChanged, and ticking right then saves CENTER_HORIZONTAL
        // again.
        int horizontalGravity = AppSwapApplication.quickAccessGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int verticalGravity = AppSwapApplication.quickAccessGravity & Gravity.VERTICAL_GRAVITY_MASK;

        switch (horizontalGravity) {
            case Gravity.LEFT:
                checkLeft.setChecked(true);
                break;
            case Gravity.RIGHT:
                checkRight.setChecked(true);
                break;
            case Gravity.CENTER_HORIZONTAL:
                checkLeft.setChecked(true);
                checkRight.setChecked(true);
                break;
        }
        switch (verticalGravity) {
            case Gravity.BOTTOM:
                checkBottom.setChecked(true);
                break;
        }
        // Runs after the boxes are restored so the label, the preview and the enabled state match
        // the switch.
        updateEdgeUi();

        tracer.beginStep("onCreate");
        tracer.report();
    }

    /**
     * With the switch on, the preview shows AppSwapApplication.quickAccessGravity and the controls
     * are enabled. With it off, the preview gets gravity 0 and the edge group, the three
     * checkboxes and the try button are disabled.
     */
    private void updateEdgeUi() {
        if (quickAccessSwitch.isChecked()) {
            switchLabel.setText(R.string.quick_access_on);
            quickAccessView.setEdgeGravity(AppSwapApplication.quickAccessGravity);
        } else {
            switchLabel.setText(R.string.quick_access_off);
            quickAccessView.setEdgeGravity(0);
        }
        edgeGroup.setEnabled(quickAccessSwitch.isChecked());
        checkRight.setEnabled(quickAccessSwitch.isChecked());
        checkLeft.setEnabled(quickAccessSwitch.isChecked());
        checkBottom.setEnabled(quickAccessSwitch.isChecked());
        tryButton.setEnabled(quickAccessSwitch.isChecked());
    }

    /**
     * Shared by onResume, the try button's second tap and back in try mode.
     */
    private void stopSwipeService() {
        stopService(new Intent(EdgeLaunchActivity.this, SwipeUpService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 202 from the onboarding button is handled, and the result code is not
        // checked. On M and later, OverlayPermissionRunnable is posted to run 500 ms later.
        if (requestCode == 202) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Threads.postToMainDelayed(new OverlayPermissionRunnable(this), 500);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeActivity.applyTheme(this, toolbar);

        // The service is stopped whenever this screen comes to the front; onPause starts it again
        // unless try mode is on.
        stopSwipeService();
        // Without overlay permission only the onboarding and request text remain, and the stored
        // gravity is forced to CENTER_HORIZONTAL, which the restore code in onCreate maps to both
        // side checkboxes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            onBoardingView.setVisibility(View.VISIBLE);
            findViewById(R.id.secondBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.tryme).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.description_label)).setText(R.string.quick_access_request);
            findViewById(R.id.explications).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_label).setVisibility(View.GONE);
            findViewById(R.id.edge_group).setVisibility(View.GONE);
            findViewById(R.id.options).setVisibility(View.GONE);
            prefs.edit().putInt("quick_access_gravity", Gravity.CENTER_HORIZONTAL).commit();
            AppSwapApplication.getInstance().reloadPreferences();
        } else {
            findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            findViewById(R.id.tryme).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.tryme)).setText(R.string.quick_access_try);
            ((TextView) findViewById(R.id.description_label)).setText(R.string.quick_access_explanations);
            findViewById(R.id.explications).setVisibility(View.GONE);
            findViewById(R.id.edge_label).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            findViewById(R.id.options).setVisibility(View.VISIBLE);
        }
        // Checked after either branch, so in landscape the edge label and group stay hidden even
        // when the permission is granted.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.edge_label).setVisibility(View.GONE);
            findViewById(R.id.edge_group).setVisibility(View.GONE);
        }
        instance = this;
    }

    @Override
    protected void onPause() {
        instance = null;
        // The backup manager is told on every pause that settings data changed.
        AppSwapApplication.getInstance().backupManager.dataChanged();
        // In try mode the layout is returned to normal and no service start is scheduled.
        // Otherwise the service is started 200 ms after pausing.
        if(tryMode) {
            tryButton.setText(R.string.quick_access_try);
            tryMode = false;
            findViewById(R.id.explications).setVisibility(View.GONE);
            findViewById(R.id.options).setVisibility(View.VISIBLE);
            findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            quickAccessView.cancelAnimation();
            tryButton.setVisibility(View.VISIBLE);
        } else {
            Threads.postToMainDelayed(new Runnable() {
                @Override
                public final void run() {
                    startService(new Intent(EdgeLaunchActivity.this, SwipeUpService.class));
                }
            }, 200L);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In try mode, back stops the service and restores the layout instead of closing the
        // screen.
        if(tryMode){
            stopSwipeService();
            tryButton.setText(R.string.quick_access_try);
            tryButton.setVisibility(View.VISIBLE);
            tryMode = false;
            findViewById(R.id.explications).setVisibility(View.GONE);
            findViewById(R.id.options).setVisibility(View.VISIBLE);
            findViewById(R.id.secondBar).setVisibility(View.VISIBLE);
            findViewById(R.id.edge_group).setVisibility(View.VISIBLE);
            quickAccessView.cancelAnimation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // On M and later without overlay permission, ticking a box changes nothing stored, so the
        // boxes can differ from the saved gravity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            AppSwapApplication.trackEvent("settings", "edge", "gravity");

            // Each branch below works out to verticalGravity | horizontalGravity, because a zero
            // part adds nothing. For example, left plus bottom gives BOTTOM | LEFT, both sides
            // without bottom give CENTER_HORIZONTAL, and nothing ticked gives 0.
            int verticalGravity = checkBottom.isChecked() ? Gravity.BOTTOM : 0;
            int horizontalGravity = 0;
            if (checkLeft.isChecked() && checkRight.isChecked()) {
                horizontalGravity = Gravity.CENTER_HORIZONTAL;
            } else if (checkLeft.isChecked()) {
                horizontalGravity = Gravity.LEFT;
            } else if (checkRight.isChecked()) {
                horizontalGravity = Gravity.RIGHT;
            }
            if (verticalGravity != 0 && horizontalGravity != 0) {
                quickAccessView.setEdgeGravity(verticalGravity | horizontalGravity);
            } else if (horizontalGravity != 0) {
                quickAccessView.setEdgeGravity(horizontalGravity);
            } else {
                quickAccessView.setEdgeGravity(verticalGravity);
            }
            // The saved value is read back from the view, so it is whatever gravity the preview
            // ended up with.
            prefs.edit().putInt("quick_access_gravity", quickAccessView.getEdgeGravity()).commit();
            AppSwapApplication.getInstance().reloadPreferences();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.quick_access, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow the static flags each time the menu is shown, not the items' last
        // toggled state.
        menu.findItem(R.id.overlay).setChecked(AppSwapApplication.overlayEnabled);
        menu.findItem(R.id.haptic).setChecked(AppSwapApplication.hapticEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The check mark is flipped for every selected item before the id is tested, including
            // reset and any item left to super. The haptic and overlay entries then save that new
            // state.
            item.setChecked(!item.isChecked());
            if (item.getItemId() == R.id.haptic) {
                AppSwapApplication.trackEvent("settings", "edge", "haptic");
                prefs.edit().putBoolean("quick_access_haptic", item.isChecked()).commit();
                return true;
            } else if (item.getItemId() == R.id.overlay) {
                AppSwapApplication.trackEvent("settings", "edge", "overlay");
                prefs.edit().putBoolean("overlay", item.isChecked()).commit();
                return true;
            } else if (item.getItemId() == R.id.reset) {
                AppSwapApplication.trackEvent("settings", "edge", "reset");

                // reload the edge zones from the stored bounds, defaulting to the screen edges
                // Zone bounds are read from the "Foo" preferences. When a key is absent, each side
                // zone is zone_height wide at its screen edge and 200 dp tall, centred vertically.
                // For example, a height of 1920 px with 100 dp = 300 px gives top 660 and bottom
                // 1260.
                SharedPreferences zonePrefs = quickAccessView.getContext().getSharedPreferences("Foo", Context.MODE_PRIVATE);
                Context context = quickAccessView.getContext();
                quickAccessView.rightZone.top = zonePrefs.getInt("r.t",
                        context.getResources().getDisplayMetrics().heightPixels / 2 - UiUtils.dpToPx(context, 100.0F));
                quickAccessView.rightZone.bottom = zonePrefs.getInt("r.b",
                        context.getResources().getDisplayMetrics().heightPixels / 2 + UiUtils.dpToPx(context, 100.0F));
                quickAccessView.rightZone.left = zonePrefs.getInt("r.l",
                        context.getResources().getDisplayMetrics().widthPixels
                        - context.getResources().getDimensionPixelSize(R.dimen.zone_height));
                quickAccessView.rightZone.right = zonePrefs.getInt("r.r", context.getResources().getDisplayMetrics().widthPixels);
                quickAccessView.leftZone.top = zonePrefs.getInt("l.t",
                        context.getResources().getDisplayMetrics().heightPixels / 2 - UiUtils.dpToPx(context, 100.0F));
                quickAccessView.leftZone.bottom = zonePrefs.getInt("l.b",
                        context.getResources().getDisplayMetrics().heightPixels / 2 + UiUtils.dpToPx(context, 100.0F));
                quickAccessView.leftZone.left = zonePrefs.getInt("l.l", 0);
                quickAccessView.leftZone.right = zonePrefs.getInt("l.r",
                        context.getResources().getDimensionPixelSize(R.dimen.zone_height));
                // applyZones runs only after all eight bounds are set, and invalidate then asks
                // for the preview to be redrawn.
                quickAccessView.applyZones();
                quickAccessView.invalidate();
                return true;
            }
        } finally {
            // Runs on every path, including items passed on to super, so preferences are reloaded
            // after any menu selection.
            AppSwapApplication.getInstance().reloadPreferences();
        }
        return super.onOptionsItemSelected(item);
    }
}
