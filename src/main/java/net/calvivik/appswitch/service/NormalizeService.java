/*
 * Normalizes app icons when no icon pack is active: each non-contact entry with an empty
 * normalizedRect and no custom icon has its cached image cropped to its visible content and padded
 * to a centred square. The result is written as a PNG beside the source file, its path and crop
 * box are saved in Realm, and the live app is notified. Each icon is processed in its own
 * transaction, so a failing icon does not undo the icons already saved. normalizeBitmap does the
 * pixel work and records the crop box.
 */
package net.calvivik.appswitch.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;

public class NormalizeService extends QueuedIntentService {
    private static final String TAG = "NormalizeService";

    public NormalizeService() {
        super(TAG);
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    @Override
    protected final String getName() {
        return "Icons normalization";
    }

    @Override
    protected final void doWork(Intent intent) {
        // We do not need to process normalization if an icon pack is in use
        if (AppSwapApplication.getInstance().iconPack != null) {
            return;
        }

        Realm realm = RealmManager.getDefaultRealm(AppSwapApplication.getInstance());

        try {
            /*
             * Normalize set the actual size to the icon
             *
             * Check the normalizedRect being empty to see if we need to process the icon again
             */
            // Ensures the repository singleton is initialized
            AppRepository repository = AppRepository.InstanceHolder.instance;
            // Copied into an ArrayList so the loop runs over a fixed list while entries are
            // changed in per-icon transactions; only non-contact entries with an empty
            // normalizedRect are picked.
            List<AppInstalled> results = new ArrayList<>(realm.where(AppInstalled.class).equalTo("normalizedRect", "").equalTo("contact", false).findAll());

            int i = 0;

            for (AppInstalled installed : results) {
                // Counted before the custom-icon skip, so the progress count includes skipped
                // entries.
                i++;

                if (! TextUtils.isEmpty(installed.getCustomIcon())) {
                    // Never normalize custom icons
                    continue;
                }

                if (progressBuilder != null) {
                    progressBuilder.setProgress(results.size(), i, false);

                    notify(TAG, getNotificationId(), progressBuilder.build());
                }

                // Got a new icon ?
                if (TextUtils.isEmpty(installed.getNormalizedRect())) {
                    AppItem item = new AppItem(installed);
                    updateProgressText("Processing " + item.name + " icon");

                    if (!TextUtils.isEmpty(installed.getImagePath())) {
                        File file = new File(getCacheDir(), installed.getImagePath());

                        if (file.exists()) {
                            // Each icon gets its own transaction, committed as soon as it is
                            // processed, so icons already done stay saved if a later one fails.
                            RealmManager.beginTransaction(realm);
                            try {
                                // Use original bitmap
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

                                // Recalculate all these icons in place
                                bitmap = normalizeBitmap(installed, bitmap);

                                // The output lives next to the source file in the cache directory
                                // with a "_normalized" suffix; any earlier output is deleted
                                // first.
                                String normalizedIcon = file.getPath() + "_normalized";

                                File normalized = new File(normalizedIcon);
                                if (normalized.exists()) {
                                    normalized.delete();
                                }

                                ContextUtils.writePng(bitmap, normalized);

                                // Stores a path relative like imagePath, not the absolute path of
                                // the file written above.
                                installed.setNormalizedPath(installed.getImagePath() + "_normalized");

                                // Update the icon we have live
                                AppSwapApplication.getInstance().notifyAppChanged(item, true, null);

                                // Commit the state as soon as it's processed
                                RealmManager.commitTransaction(realm);
                            } catch (Exception e) {
                                // Cancelled without logging; normalizedRect set inside the
                                // transaction is rolled back and stays empty, so the icon is
                                // picked again on the next run.
                                RealmManager.cancelTransaction(realm);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        } finally {
            RealmManager.closeRealm(realm);
        }
    }

    /**
     * Crops to the smallest box holding every pixel whose value is not 0, pads it to a centred
     * square and records the box in normalizedRect; because it changes a Realm object it must run
     * inside an open transaction.
     */
    private static Bitmap normalizeBitmap(AppInstalled installed, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Rect bounds = new Rect();

        // Bounds start inverted, with top and left at the far edge and bottom and right at 0, so
        // the first non-zero pixel sets all four edges.
        bounds.top = bitmap.getHeight();
        bounds.left = bitmap.getWidth();

        // Visits every pixel, so the cost grows with width times height.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    bounds.top = Math.min(bounds.top, y);
                    bounds.left = Math.min(bounds.left, x);
                    // bottom and right are exclusive, hence the +1.
                    bounds.bottom = Math.max(bounds.bottom, y + 1);
                    bounds.right = Math.max(bounds.right, x + 1);
                }
            }
        }

        if (bounds.width() == 0 || bounds.height() == 0) {
            // Icon is empty :)
            return bitmap;
        }

        // Crop the icon to match its real size
        Bitmap cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());

        // Create a bitmap square with transparent alpha layer
        Bitmap square = Bitmap.createBitmap(
                Math.max(bounds.width(), bounds.height()),
                Math.max(bounds.width(), bounds.height()),
                bitmap.getConfig());

        Canvas canvas = new Canvas(square);
        int top = 0;
        int left = 0;

        // Pads the shorter side equally. Example: content at x 10..89 and y 20..79 gives bounds
        // 10,20,90,80, width 80 and height 60, an 80x80 square, top = (80 - 60) / 2 = 10 and left
        // 0.
        if (bounds.width() > bounds.height()) {
            top = (square.getHeight() - bounds.height()) / 2;
        } else if (bounds.width() < bounds.height()) {
            left = (square.getWidth() - bounds.width()) / 2;
        }

        // Copy cropped bitmap inside the new transparent `pattern`
        canvas.drawBitmap(cropped, left, top, null);

        // Update the icon rect
        installed.setNormalizedRect(bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom);

        return square;
    }
}
