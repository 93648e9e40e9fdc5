/*
 * Entry activity that takes one of three paths on launch. It hands off to PreferenceActivity when
 * a purchase reset is needed, lets SwipeUpService open its mini view and finishes at once, or
 * hosts a full-screen MiniModeView itself. Only the third path creates miniModeHolder, and
 * onResume, onPause and onBackPressed act only when it exists.
 */
package net.calvivik.appswitch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

public class BootActivity extends AppCompatActivity implements MiniModeView.MiniModeHost {

    private MiniModeHolder miniModeHolder;

    /**
     * Null when the activity finished without hosting the view.
     */
    @Override
    public final MiniModeView getMiniModeView() {
        return miniModeHolder != null ? miniModeHolder.miniModeView : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SampledTracer tracer = SampledTracer.create("BootActivity");
        tracer.beginStep("onCreate");

        if (!AppSwapApplication.notificationEnabled) {
            SwipeUpService swipeUpService = SwipeUpService.getInstance();
            if (swipeUpService != null) {
                swipeUpService.setNotificationVisible(false);
            }
        }

        tracer.mark("show_notification");

        // The no-display theme is set before finishing so nothing is drawn. This activity's intent
        // is passed along as PreferenceActivity's backup target.
        if (PreferenceActivity.resetIapIfNeeded(this)) {
            setTheme(android.R.style.Theme_NoDisplay);

            Intent preferenceIntent = new Intent(this, PreferenceActivity.class);
            preferenceIntent.setAction("PreferenceActivity.LOAD");
            preferenceIntent.putExtra("PreferenceActivity.BACKUP", new Intent(this, BootActivity.class));
            startActivity(preferenceIntent);
            finish();
            tracer.mark("verify_purchase");
            return;
        }

        if (SwipeUpService.openMiniView(this, getIntent())) {
            setTheme(android.R.style.Theme_NoDisplay);
            finish();
            tracer.mark("open miniview");
        } else {
            setTheme(R.style.AppSwitchTheme_Transparent_appswap);
            tracer.mark("setTheme");

            miniModeHolder = new MiniModeHolder();

            setContentView(R.layout.app_swap_activity);
            FrameLayout content = (FrameLayout) findViewById(R.id.content);
            miniModeHolder.miniModeView = new MiniModeView(BootActivity.this);
            miniModeHolder.miniModeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            miniModeHolder.miniModeView.setVisibility(View.VISIBLE);
            content.addView(miniModeHolder.miniModeView);
            // Zero animations, so the view appears without a transition.
            overridePendingTransition(0, 0);
            tracer.mark("create appswap");

            // A relaunch request restarts the service by stopping and then starting it; otherwise
            // a running service is told to close its mini view.
            if (getIntent() != null && getIntent().getBooleanExtra("RELAUNCH_SERVICE", false) == true) {
                Intent relaunchIntent = new Intent(this, SwipeUpService.class);
                stopService(relaunchIntent);
                startService(relaunchIntent);
            } else {
                SwipeUpService swipeUpService = SwipeUpService.getInstance();
                if (swipeUpService != null) {
                    swipeUpService.closeMiniView(0L);
                }
            }
            tracer.mark("close miniview");
        }
        tracer.report();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (miniModeHolder != null) {
            boolean isFullscreen = AppSwapApplication.fullScreen;
            boolean isAssist = Intent.ACTION_ASSIST.equals(getIntent().getAction());

            // An assist launch goes full screen unless the device has a menu key, in which case
            // the user's full-screen setting applies.
            if (isAssist && UiUtils.hasMenuKey(this)) {
                isFullscreen = AppSwapApplication.fullScreen;
            } else if (isAssist) {
                isFullscreen = true;
            }

            miniModeHolder.miniModeView.open(!isFullscreen, getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (miniModeHolder != null) {
            // If the application goes onPause, we close the activity.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the mini view to close itself instead of the default handling; with no
        // holder, a back press does nothing.
        if (miniModeHolder != null) {
            miniModeHolder.miniModeView.closeMiniMode(true);
        }
    }

    private final class MiniModeHolder {
        MiniModeView miniModeView;
    }
}
