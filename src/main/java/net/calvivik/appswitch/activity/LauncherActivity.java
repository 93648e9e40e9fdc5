/*
 * Starts the launcher entry of the package named by the "pkg" extra, optionally redirected to the
 * "cls" class and given the "flags" extra, then slides it in from the side chosen by "shortcut".
 * Failures are logged and shown as a toast, and the finally block closes this activity on every
 * path through the try.
 */
package net.calvivik.appswitch.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.UiUtils;

/**
 * Launches an activity in another application and reports launch failures.
 */
public class LauncherActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent launcher = getPackageManager().getLaunchIntentForPackage(getIntent().getStringExtra("pkg"));

			if (launcher != null) {
				int flags = getIntent().getIntExtra("flags",0);

				// A blank or missing cls keeps the package's default launcher; otherwise "pkg/cls"
				// is unflattened, so "com.example" and ".Main" give com.example/.Main.
				if (getIntent().getStringExtra("cls") != null && !"".equals(getIntent().getStringExtra("cls").trim())) {
					launcher.setComponent(ComponentName.unflattenFromString(getIntent().getStringExtra("pkg")+ "/" + getIntent().getStringExtra("cls")));
				}
				// Zero keeps the launch intent's own flags; any other value replaces them
				// outright.
				if (flags != 0) {
					launcher.setFlags(flags);
				}
				try {
					// A non-exported component of this app takes the same failure path as a
					// missing activity.
					if (!isExportedActivity(launcher.getComponent())) {
						throw new ActivityNotFoundException("Activity not exported: " + launcher.getComponent());
					}
					startActivity(launcher);
					if (getIntent().hasExtra("shortcut")) {
						// Must follow startActivity to apply to that transition; other gravities
						// keep the default animation.
						if (getIntent().getIntExtra("shortcut",0) == Gravity.START) {
							overridePendingTransition(R.anim.enter_start, R.anim.exit_start);
						} else if (getIntent().getIntExtra("shortcut",0) == Gravity.END) {
							overridePendingTransition(R.anim.enter_end, R.anim.exit_end);
						}
					}
				} catch (ActivityNotFoundException | SecurityException e) {
					AppSwapApplication.logEvent("launch_failed", getIntent().getStringExtra("pkg"), e.getMessage());
					UiUtils.showToast(this, R.string.unable_to_launch);
				}
			} else {
				ExceptionLogger.log(new RuntimeException("no launch intent for " + getIntent().getStringExtra("pkg") + "/" + getIntent().getStringExtra("cls")));
				UiUtils.showToast(this, R.string.unable_to_launch);

			}
		} finally {
			finish();
		}

	}

	/**
	 * Null components and those in other packages pass, leaving startActivity to decide; this
	 * app's own components must be declared exported, and unknown ones fail.
	 */
	private boolean isExportedActivity(ComponentName component) {
		if (component == null || !getPackageName().equals(component.getPackageName())) {
			return true;
		}
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(component, 0);
			return info.exported;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
