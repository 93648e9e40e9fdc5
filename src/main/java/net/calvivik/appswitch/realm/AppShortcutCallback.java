/*
 * Turns a ready icon into a home-screen shortcut for an item. When the icon loader calls back, it
 * builds a launch intent for the item's activity. It then sends the launcher install-shortcut
 * broadcast carrying that intent, the item's display name and its icon. The item and context are
 * fixed at construction and read only in the callback.
 */
package net.calvivik.appswitch.realm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

import net.calvivik.appswitch.util.ExceptionLogger;

public final class AppShortcutCallback implements AppIconLoader.IconCallback {

    final AppItem app;
    final Context context;

    public AppShortcutCallback(AppItem app, Context context) {
        this.app = (app);
        this.context = (context);
    }

    /**
     * If the package is missing, the method stops without sending anything; any other failure is
     * logged, and no shortcut is sent.
     */
    @Override
    public final void onIconReady(BitmapDrawable iconDrawable) {
        try {
            try {
                Intent appIntent = new Intent();
                appIntent.setClassName(app.packageId,
                        app.getInstalled()
                                .getActivityName());
                // NEW_TASK starts the activity in its own task, and CLEAR_TOP clears activities
                // above an existing instance of it.
                appIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent shortcutIntent = new Intent();
                shortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_INTENT,
                        appIntent);
                shortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_NAME,
                        app
                                .getAlternateName());

                // The icon resource is looked up in the target package; a missing package or
                // activity throws NameNotFoundException and ends the method here.
                Intent.ShortcutIconResource iconResource =
                        Intent.ShortcutIconResource.fromContext(
                                context
                                        .createPackageContext(app.packageId, 0),
                                context
                                        .getPackageManager().getActivityInfo(
                                        new ComponentName(
                                                app.packageId,
                                                app
                                                        .getInstalled()
                                                        .getActivityName()),
                                        PackageManager.GET_META_DATA)
                                        .getIconResource());

                shortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        iconResource);
                // The bitmap is optional: if it cannot be read, only the resource icon is sent.
                try {
                    shortcutIntent.putExtra(
                            Intent.EXTRA_SHORTCUT_ICON,
                            iconDrawable.getBitmap());
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }

                shortcutIntent
                        .setAction(
                                "com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(shortcutIntent);


            } catch (PackageManager.NameNotFoundException e) {
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }



}
