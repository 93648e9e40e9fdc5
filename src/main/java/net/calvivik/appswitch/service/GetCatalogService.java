/*
 * Downloads the app catalog through AppDataLoader at most once, recording success as a timestamp
 * in the "Categories" preferences. The loader's progress reports drive the service's progress
 * notification. clearPayloadState removes the timestamp, so the next run of this service loads the
 * catalog again.
 */
package net.calvivik.appswitch.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.calvivik.appswitch.network.AppDataLoader;
import net.calvivik.appswitch.util.ExceptionLogger;

public class GetCatalogService extends QueuedIntentService {
    private final static String TAG = "GetCatalogService";

    public GetCatalogService() {
        super(TAG);
    }

    @Override
    protected final String getName() {
        return "Apps tagging";
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    @Override
    protected final void doWork(Intent intent) {
        final SharedPreferences prefs = getSharedPreferences("Categories", Context.MODE_PRIVATE);

        // Only load the data if it has never been loaded
        final long lastLoaded = prefs.getLong("payloadLastLoaded1", 0);

        // Zero means no successful load has been recorded; after one succeeds this service does
        // nothing until clearPayloadState removes the key.
        if (lastLoaded == 0) {
            try {
                if (progressBuilder != null) {
                    // Shows an indeterminate bar until the loader reports progress.
                    progressBuilder.setProgress(0, 0, true);

                    notify(TAG, getNotificationId(), progressBuilder.build());
                }
                AppDataLoader loader = AppDataLoader.getInstance();
                if (loader.load(this, new AppDataLoader.ProgressListener() {
                    // Last whole step shown, used to drop reports that would not move the bar.
                    private int progressCount = 0;

                    @Override
                    public void onProgress(long done, String message) {
                        if (GetCatalogService.this.progressBuilder != null) {
                            final long total = 100; // 100 steps

                            if (total != 0) {
                                // done is treated as a step out of 100 and truncated to an int.
                                // Example: two reports of 42 post one notification, not two.
                                int withoutIcons = (int) (done * 1f);

                                if (progressCount != withoutIcons) {
                                    GetCatalogService.this.progressBuilder.setProgress((int) total, withoutIcons, false);
                                    GetCatalogService.this.progressBuilder.setContentText(message);

                                    GetCatalogService.this.notify(TAG, GetCatalogService.getNotificationId(), GetCatalogService.this.progressBuilder.build());

                                    progressCount = withoutIcons;
                                }

                            } else {
                                progressCount = 0;
                                GetCatalogService.this.progressBuilder.setProgress(0, 0, true);
                                GetCatalogService.this.progressBuilder.setContentText(message);

                                GetCatalogService.this.notify(TAG, GetCatalogService.getNotificationId(), GetCatalogService.this.progressBuilder.build());
                            }
                        }
                    }
                })) {
                    // Update the preferences once everything is loaded correctly
                    prefs.
                            edit().
                            putLong("payloadLastLoaded1", System.currentTimeMillis()).
                            commit();
                }
            } catch (Exception e) {
                // Failures are only logged; as when load returns false, the key stays unset and
                // the next run tries again.
                ExceptionLogger.log(e);
            }

        }
    }

    public static void clearPayloadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Categories", Context.MODE_PRIVATE);

        // Removing the key makes the next doWork load the catalog again.
        prefs.edit().remove("payloadLastLoaded1").commit();
    }
}
