/*
 * Backs up the app's default shared preferences and the file "saved_realm" through two helpers.
 * Both backup and restore hold the shared static backupLock, so they cannot overlap with each
 * other or with other code that synchronizes on it.
 */
package net.calvivik.appswitch.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class AppSwapBackupAgent extends BackupAgentHelper {
    /**
     * A package-visible empty array used only as the monitor for backup and restore.
     */
    static final Object[] backupLock = new Object[0];

    public void onCreate() {
        super.onCreate();
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this,
                getPackageName() + "_preferences");
        FileBackupHelper savedRealmHelper = new FileBackupHelper(this, "saved_realm");
        // Each key names its helper's data in the backup set, so restore matches data to helpers
        // by key.
        addHelper("AppSwapBackupAgent.PREFS_BACKUP_KEY", prefsHelper);
        addHelper("AppSwapBackupAgent.saved_realm", savedRealmHelper);
    }

    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        synchronized (this.backupLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        synchronized (this.backupLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

}
