/*
 * Runs the application's startup work once, in a fixed order. On Android O and later it first
 * calls three static setup methods. It then writes default preference values, moves an old
 * keyboard setting to its new key and starts the swipe service when flagged. When the application
 * allows it, it queues the background loader services, and it ends by logging which runtime
 * permissions are held. Each preference write depends on what is already stored, so repeated runs
 * leave existing values alone.
 */
package net.calvivik.appswitch.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.CustomEvent;

import java.util.Locale;

import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.ContactLoaderService;
import net.calvivik.appswitch.service.GetCatalogService;
import net.calvivik.appswitch.service.NormalizeService;
import net.calvivik.appswitch.service.PinyinService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.PermissionUtils;

final class StartupTask implements Runnable {

	/**
	 * Serves both as the object being set up and as the Context for preferences, services and
	 * permission checks.
	 */
	private final AppSwapApplication application;

	StartupTask(AppSwapApplication application) {
		this.application = application;
	}

	@Override
	public final void run() {
		// These calls come before any preference or service work below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppSwapApplication.setUpForOreo(application);
			AppSwapApplication.registerForOreo(application);
			AppSwapApplication.configureForOreo(application);
		}

		// Set the default value of show_hidden_in_search
		if (!PreferenceManager.getDefaultSharedPreferences(application).contains("show_hidden_in_search")) {
			PreferenceManager.getDefaultSharedPreferences(AppSwapApplication.getInstance()).edit()
					.putString("show_hidden_in_search", "hidden_from_search").apply();
		}
		// Store the current locale if none is stored yet
		if (!application.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).contains("last_locale")) {
			// Stores the locale's display name, for example "English (United States)", not a
			// language tag, in the separate "DEVICE" file.
			application.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putString("last_locale", Locale.getDefault().getDisplayName()).apply();
		}
		// Replace the old "keyboard" pref key by "keyboard_open"
		if (PreferenceManager.getDefaultSharedPreferences(application).getBoolean("keyboard", false)) {
			// Only a stored true triggers the move: "keyboard_open" gets "keyboard" and the old
			// key is removed in the same edit, so the check fails on later runs; a stored false is
			// left as it is.
			PreferenceManager.getDefaultSharedPreferences(application).edit().putString("keyboard_open", "keyboard").remove("keyboard").apply();
		}

		// Start the swipe service if needed
		if (AppSwapApplication.swipeUpEnabled || AppSwapApplication.swipeUpServiceRequested) {
			// Either the enabled flag or a pending request is enough to start the service.
			application.startService(new Intent(application, SwipeUpService.class));
		}

		// Schedule the background services: the app list loads first (it returns at once when apps are stored)
		if (application.scheduleServices) {
			QueuedIntentService.schedule(AppLoaderService.class);
			// Contacts follow the permission granted before this start, as Settings does on the grant
			if (PermissionUtils.hasReadPermission(application)) {
				QueuedIntentService.schedule(ContactLoaderService.class, "ContactLoaderService.ACTION_RELOAD", null, false);
				// The observer is registered right after the reload is queued, and only under the
				// same permission check.
				ContactLoaderService.registerContactObserver(application);
			}
			QueuedIntentService.schedule(NormalizeService.class);
			QueuedIntentService.schedule(GetCatalogService.class);
			QueuedIntentService.schedule(AppSortService.class);
			QueuedIntentService.schedule(PinyinService.class);
		}

		// Report runtime permission states
		AppSwapApplication.logEvent(new CustomEvent("permissions")
				.putCustomAttribute("c_read", String.valueOf(PermissionUtils.hasReadPermission(application)))
				.putCustomAttribute("c_call", String.valueOf(PermissionUtils.hasCallPermission(application)))
				.putCustomAttribute("draw", String.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
						|| android.provider.Settings.canDrawOverlays(application)))
				.putCustomAttribute("usage", String.valueOf(PermissionUtils.hasUsagePermission(application)))
		);
	}
}
