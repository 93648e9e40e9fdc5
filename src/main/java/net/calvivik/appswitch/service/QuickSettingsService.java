/*
 * Quick Settings tile for Android N and later: tapping it starts BootActivity in a new task and
 * collapses the panel through startActivityAndCollapse.
 */
package net.calvivik.appswitch.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

import net.calvivik.appswitch.activity.BootActivity;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingsService extends TileService {

    @Override
    public void onClick() {
        Intent intent = new Intent(this, BootActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }
}
