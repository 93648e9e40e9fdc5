/*
 * Snapshots every non-contact AppInstalled row into one JSON object, writes it atomically under
 * AppSwapBackupAgent.backupLock and tells BackupManager the data changed. readBackups parses the
 * same file under the same lock into a map, and importSettings applies one entry to a fresh row.
 * doWork must finish a rename before readBackups can see new data; a failed write leaves the
 * previous file in place.
 */
package net.calvivik.appswitch.service;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;

import org.json.JSONObject;

/**
 * Saves the settings the user gave each app (hidden, pins, tags, custom icon and name, launch
 * counters) to files/saved_realm, which AppSwapBackupAgent backs up. After a reinstall or a
 * restore, AppLoaderService reads the file back and new rows take their settings from it.
 * The file holds one JSON object keyed "packageId/activityName".
 */
public class AppSwapBackupService extends QueuedIntentService {
    private static final String TAG = "AppSwapBackupService";
    /**
     * Package-private name under getFilesDir(); doWork writes FILE_NAME + ".tmp" first and renames
     * it over this name.
     */
    static final String FILE_NAME = "saved_realm";

    public AppSwapBackupService() {
        super(TAG);
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    @Override
    protected final String getName() {
        return "Backup";
    }

    @Override
    protected final void doWork(Intent intent) {
        // Closed in the finally below on every path, including failures.
        Realm realm = RealmManager.getDefaultRealm(this);
        try {
            JSONObject all = new JSONObject();
            // Rows are copied into a list first; a second row with the same package and activity
            // would replace the earlier entry, since put overwrites.
            for (AppInstalled app : new ArrayList<>(realm.where(AppInstalled.class).equalTo("contact", false).findAll())) {
                all.put(app.getPackageId() + "/" + app.getActivityName(), exportSettings(app));
            }
            // Encoded before taking the lock, so the lock covers only the file work.
            byte[] bytes = all.toString().getBytes("UTF-8");
            // readBackups holds the same lock, so a read never overlaps the write and rename.
            synchronized (AppSwapBackupAgent.backupLock) {
                File tmp = new File(getFilesDir(), FILE_NAME + ".tmp");
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // On failure the throw lands in the catch below, which logs it and skips
                // dataChanged; the old saved_realm stays.
                if (!tmp.renameTo(new File(getFilesDir(), FILE_NAME))) {
                    throw new java.io.IOException("Cannot write " + FILE_NAME);
                }
            }
            // Reached only after a successful rename.
            new BackupManager(this).dataChanged();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        } finally {
            RealmManager.closeRealm(realm);
        }
    }

    private static JSONObject exportSettings(AppInstalled app) throws org.json.JSONException {
        JSONObject s = new JSONObject();
        s.put("hidden", app.isHidden());
        s.put("pinned", app.isPinned());
        s.put("pinPosition", app.getPinPosition());
        s.put("forcePosition", app.getForcePosition());
        // putOpt drops null values, so an unset field has no key and importSettings keeps the
        // row's default for it.
        s.putOpt("tags", app.getTags());
        s.putOpt("customIcon", app.getCustomIcon());
        s.putOpt("alternateName", app.getAlternateName());
        s.put("appLaunch", app.getAppLaunch());
        s.put("appLaunchMorning", app.getAppLaunchMorning());
        s.put("appLaunchDay", app.getAppLaunchDay());
        s.put("appLaunchEvening", app.getAppLaunchEvening());
        s.put("appLaunchNight", app.getAppLaunchNight());
        return s;
    }

    /**
     * The saved settings by "packageId/activityName"; empty when the file is missing or does not
     * parse. Never throws.
     */
    public static Map<String, JSONObject> readBackups(Context context) {
        Map<String, JSONObject> backups = new HashMap<>();
        try {
            String text;
            synchronized (AppSwapBackupAgent.backupLock) {
                File file = new File(context.getFilesDir(), FILE_NAME);
                // A missing file is the normal first-run case: an empty map, nothing logged.
                if (!file.exists()) {
                    return backups;
                }
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    ContextUtils.copyStream(in, bytes);
                } finally {
                    in.close();
                }
                text = bytes.toString("UTF-8");
            }
            JSONObject all = new JSONObject(text);
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Non-object values give null here and are skipped rather than failing the whole
                // read.
                JSONObject settings = all.optJSONObject(key);
                if (settings != null) {
                    backups.put(key, settings);
                }
            }
        } catch (Throwable t) {
            ExceptionLogger.log(t);
            // Anything put before the failure is discarded, so callers see all entries or none.
            backups.clear();
        }
        return backups;
    }

    /**
     * Copies the saved settings onto a row just created inside an open write transaction; fields
     * missing from the settings keep the row's defaults.
     */
    public static void importSettings(AppInstalled app, JSONObject s) {
        try {
            // The row's current value is the fallback, so a missing or unconvertible key changes
            // nothing; for example {"hidden":true} sets hidden and leaves pinned as it was.
            app.setHidden(s.optBoolean("hidden", app.isHidden()));
            app.setPinned(s.optBoolean("pinned", app.isPinned()));
            app.setPinPosition(s.optInt("pinPosition", app.getPinPosition()));
            app.setForcePosition(s.optInt("forcePosition", app.getForcePosition()));
            // The has() check matters because optString returns "" for an absent key, which would
            // overwrite the default.
            if (s.has("tags")) app.setTags(s.optString("tags"));
            if (s.has("customIcon")) app.setCustomIcon(s.optString("customIcon"));
            if (s.has("alternateName")) app.setAlternateName(s.optString("alternateName"));
            app.setAppLaunch(s.optInt("appLaunch", app.getAppLaunch()));
            app.setAppLaunchMorning(s.optInt("appLaunchMorning", app.getAppLaunchMorning()));
            app.setAppLaunchDay(s.optInt("appLaunchDay", app.getAppLaunchDay()));
            app.setAppLaunchEvening(s.optInt("appLaunchEvening", app.getAppLaunchEvening()));
            app.setAppLaunchNight(s.optInt("appLaunchNight", app.getAppLaunchNight()));
        } catch (Exception e) {
            // Setters that ran before the failure stay applied to the row.
            ExceptionLogger.log(e);
        }
    }
}
