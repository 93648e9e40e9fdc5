/*
 * Loads icons for launcher items and contacts, and delivers them to an ImageView or to an
 * IconCallback. Work runs in runnables handed to Threads.executeSerial, and view changes are
 * posted back through Threads.postToMain. For each item loadIcon takes one path: a contact photo
 * from the contacts provider, cropped to a circle; a PNG already named by the item's image path in
 * the cache directory; the application icon for items whose activity name is "iconpack" or
 * "noactivity"; or the activity icon, which the icon pack may replace. Newly built icons are
 * written as PNGs to the cache directory and their file name is saved in a Realm transaction, so
 * later loads of non-contact items can read that file. analyseIcon and quantizeColors derive a
 * dominant color and a hue bucket, which applyIconStyle stores with a badge color.
 */
package net.calvivik.appswitch.realm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.AppIconView;
import net.calvivik.appswitch.view.assist.MiniModeView;

/**
 * Helper to encapsulate loading logic
 */
public final class AppIconLoader {
    /**
     * Receives the finished icon. loadIcon calls it only inside runnables posted with
     * Threads.postToMain. On the cached-file and activity-icon paths a supplied callback takes the
     * place of any view update.
     */
    public interface IconCallback {
        void onIconReady(BitmapDrawable icon);
    }

    /**
     * Returns a palette only when the application instance exists, an icon is given, and the
     * stored dominant color or badge color is -1, which marks it as not yet computed. Otherwise it
     * returns null, and applyIconStyle then keeps the stored colors. quantizeColors itself reports
     * -1 for both colors on failure, so a failed analysis stays in the not-computed state.
     * Example: a dominantColor of 0xFF2196F3 with a badgeColor of -1 still triggers a new
     * analysis.
     */
    public static IconPalette analyseIcon(BitmapDrawable icon, int dominantColor, int badgeColor, String packageId) {
        IconPalette iconColor = null;
        if (AppSwapApplication.getInstance() != null && (badgeColor == -1 || dominantColor == -1) && icon != null) {
            AppItem.IconColors colors = quantizeColors(icon.getBitmap());
            iconColor = new IconPalette();
            iconColor.dominantColor = colors.dominantColor;
            iconColor.color = colors.color;
        }
        return iconColor;
    }

    /**
     * Holds the result of analyseIcon. color is the hue bucket (red, yellow, green, blue or light
     * gray) and dominantColor is the chosen quantized color. The private constructor means only
     * this class can create one.
     */
    public static final class IconPalette {
        public int color;
        public int dominantColor;

        private IconPalette() {}
    }

    /**
     * Tags the view and shows the icon in it. When iconView is given, its highlight and dimming
     * are refreshed against the mini mode view after the image is set.
     */
    public static void loadIntoView(final Context context, final AppItem item, final ImageView imageView, AppIconView iconView) {
        loadIcon(context, item, imageView, iconView, null);
    }

    /**
     * Runs the same loading with no view, and the callback gets the BitmapDrawable inside a
     * main-thread post. On the contact path the callback is skipped when the contact has no photo.
     * On any path, an exception or a missing package means it is never called.
     */
    public static void loadIntoCallback(final Context context, final AppItem item, IconCallback cb) {
        loadIcon(context, item, null, null, cb);
    }

    private static void loadIcon(final Context context, final AppItem appItem, final ImageView imageView, final AppIconView appIconView, final IconCallback callback) {
        final File file;
        // The tag must be set before any work is queued, because each posted view update compares
        // it with the item's packageId and drops the result if the view has been given to another
        // item in the meantime.
        if (imageView != null) {
            imageView.setTag(R.id.package_id, appItem.packageId);
        }
        // For contact items packageId holds the contact's numeric id. A non-numeric value makes
        // Long.valueOf throw, and the outer catch logs it.
        if (appItem.contact) {
            Threads.executeSerial(new Runnable() {
                public void run() {
                    InputStream input = null;
                    try {
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(appItem.packageId));
                        // Passing true asks the provider for the high-resolution photo when one
                        // exists. output is null whenever the decoded bitmap is null, for example
                        // when the contact has no photo.
                        input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        // Scales the photo to the icon dimension on both axes, then crops it to a
                        // circle at that size.
                        final Bitmap output = bitmap != null ? UiUtils.circleCrop(Bitmap.createScaledBitmap(bitmap, (int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), true), (int) context.getResources().getDimension(R.dimen.icon)) : null;
                        // Dots become underscores in the cache file name; for example, contact id
                        // 42 gives "42.png".
                        String name = appItem.packageId.replace(".", "_") + ".png";
                        if (name.length() >= 127) {
                            name = appItem.packageId.replace(".", "_") + ".png";
                        }
                        // With no photo, the literal "empty" is stored as the image path and no
                        // file is written.
                        final String fileName = output != null ? name : "empty";
                        Threads.postToMain(new Runnable() {
                            public void run() {
                                // A callback passed through loadIntoCallback gets the photo, when
                                // the contact has one.
                                if (callback != null && output != null) {
                                    callback.onIconReady(new BitmapDrawable(context.getResources(), output));
                                }
                                if (imageView != null && appItem.packageId.equals(imageView.getTag(R.id.package_id))) {
                                    // Hidden items are drawn at 30% opacity. The alpha is reset to
                                    // full otherwise, so a view that is reused does not keep the
                                    // faded look.
                                    if (appItem.hidden) {
                                        imageView.setAlpha(0.3f);
                                    } else {
                                        imageView.setAlpha(1.0f);
                                    }
                                    imageView.setImageBitmap(output);
                                    if (appIconView != null) {
                                        MiniModeView mini = ContextUtils.getMiniModeView(context);
                                        if (mini != null) {
                                            // In edit mode 2 the icon's highlight follows whether
                                            // the item carries the mini view's selected tag.
                                            // Dimming is refreshed in every mode, and neither step
                                            // happens when there is no mini mode view.
                                            if (mini.getGrid().getEditMode() == 2) {
                                                appIconView.setHighlighted(appItem.hasTag(mini.getSelectedTag()));
                                            }
                                            appIconView.updateDimming();
                                        }
                                    }
                                }
                                // Finds or creates the stored record for this package and
                                // activity, then sets its image path in its own transaction. A
                                // failure rolls back and is logged, and the realm is closed in
                                // every case.
                                Realm realm = RealmManager.getDefaultRealm(context);
                                try {
                                    if (appItem.packageId != null && appItem.activityName != null) {
                                        AppInstalled appMirror = AppRepository.InstanceHolder.instance.findOrCreateApp(realm, appItem.packageId, appItem.activityName, false, null);
                                        if (appMirror != null) {
                                            try {
                                                RealmManager.beginTransaction(realm);
                                                appMirror.setImagePath(fileName);
                                                RealmManager.commitTransaction(realm);
                                            } catch (Exception e) {
                                                ExceptionLogger.log(e);
                                                RealmManager.cancelTransaction(realm);
                                            }
                                        }
                                    } else {
                                        // An item without a package or activity name cannot be
                                        // matched to a record, so only a debug line is logged.
                                        AppSwapApplication.logDebug("debug", "nullpackageId bis", appItem.packageId + " " + appItem.activityName + " " + appItem.name + " " + appItem.contact);
                                    }
                                } finally {
                                    RealmManager.closeRealm(realm);
                                }
                            }
                        });
                        try {
                            // Only a real photo is written to the cache directory under fileName,
                            // followed by notifyAppChanged. Write errors are logged and do not
                            // undo the stored path.
                            if (output != null) {
                                ContextUtils.writePng(output, new File(context.getCacheDir(), fileName));
                                AppSwapApplication.getInstance().notifyAppChanged(appItem, true, null);
                            }
                        } catch (Exception e2) {
                            ExceptionLogger.log(e2);
                        }
                        // The stream is closed on success, after a logged failure, and before any
                        // other Throwable is rethrown; errors from close are ignored.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e3) {
                            }
                        }
                    } catch (Exception e4) {
                        ExceptionLogger.log(e4);
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e5) {
                            }
                        }
                    } catch (Throwable th) {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e6) {
                            }
                        }
                        throw th;
                    }
                }
            });
            return;
        }
        // Item fields are copied into finals before the work is queued, so the runnable uses the
        // values as they were when loading was requested.
        final int color = appItem.color;
        final int dominantColor = appItem.installed.getDominantColor();
        final int badgeColor = appItem.installed.getBadgeColor();
        final String cacheKey = appItem.getCacheKey();
        final String activityKey = appItem.getActivityKey();
        final String packageId = appItem.packageId;
        final String activityName = appItem.activityName;
        final String iconPackName = AppSwapApplication.getInstance().iconPack == null ? null : AppSwapApplication.getInstance().iconPack.packageName;
        // A custom icon that nullIfTooShort keeps wins over the icon pack's package name. Without
        // one, the pack name is used, or null when no pack is set. Example: customIcon null and a
        // pack present gives the pack's package name.
        String icon = (AppItem.nullIfTooShort(appItem.customIcon) != null || iconPackName == null) ? AppItem.nullIfTooShort(appItem.customIcon) : iconPackName;
        // The stored image path is a file name relative to the cache directory.
        if (appItem.getImagePath() != null) {
            file = new File(context.getCacheDir(), appItem.getImagePath());
        } else {
            file = null;
        }
        Threads.executeSerial(new Runnable() {
            public void run() {
                // The cached-file path is used only when the stored image path names a file that
                // exists. If a view is given and its tag no longer matches, nothing is loaded.
                if (file != null && file.exists()) {
                    if (imageView == null || packageId.equals(imageView.getTag(R.id.package_id))) {
                        InputStream is = null;
                        try {
                            is = new FileInputStream(file);
                            // Decodes with the icon dimension passed as both size arguments, then
                            // stores the result under cacheKey through AppIconView.cacheBitmap
                            // before delivering it.
                            Bitmap bitmap = BitmapFactory.decode(is, (int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon));
                            final BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
                            AppIconView.cacheBitmap(cacheKey, iconDrawable.getBitmap());
                            Threads.postToMain(new Runnable() {
                                public void run() {
                                    // With a callback the view is not touched. Otherwise the tag
                                    // is checked again, because the view may have been given to
                                    // another item while decoding.
                                    if (callback != null) {
                                        callback.onIconReady(iconDrawable);
                                    } else if (appItem.packageId.equals(imageView.getTag(R.id.package_id))) {
                                        if (appItem.hidden) {
                                            imageView.setAlpha(0.3f);
                                        } else {
                                            imageView.setAlpha(1.0f);
                                        }
                                        imageView.setImageDrawable(iconDrawable);
                                        if (appIconView != null) {
                                            MiniModeView mini = ContextUtils.getMiniModeView(context);
                                            if (mini != null) {
                                                if (mini.getGrid().getEditMode() == 2) {
                                                    appIconView.setHighlighted(appItem.hasTag(mini.getSelectedTag()));
                                                }
                                                appIconView.updateDimming();
                                            }
                                        }
                                    }
                                }
                            });
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                        } catch (FileNotFoundException e1) {
                            // If the file disappears between the exists() check and opening, the
                            // error is logged and the stream closed. Any other Throwable closes
                            // the stream and is rethrown.
                            try {
                                ExceptionLogger.log(e1);
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e3) {
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e2) {
                                }
                            }
                            throw th;
                        }
                    } else {
                        return;
                    }
                } else if (activityName.equals("iconpack") || activityName.equals("noactivity")) {
                    try {
                        Drawable drawable = context.getPackageManager().getApplicationIcon(appItem.packageId);
                        // Example: cacheKey "com.example.mail" becomes "com_example_mail.png".
                        // Names of 127 characters or more switch to activityKey with the same dot
                        // replacement.
                        String fileName = cacheKey.replace(".", "_") + ".png";
                        if (fileName.length() >= 127) {
                            fileName = activityKey.replace(".", "_") + ".png";
                        }
                        final String imagePath = fileName;
                        // The view update and the stored image path are posted before the PNG is
                        // written below. notifyAppChanged runs in the finally block whether or not
                        // the transaction committed.
                        Threads.postToMain(new Runnable() {
                            public void run() {
                                if (imageView != null && appItem.packageId.equals(imageView.getTag(R.id.package_id))) {
                                    if (appItem.hidden) {
                                        imageView.setAlpha(0.3f);
                                    } else {
                                        imageView.setAlpha(1.0f);
                                    }
                                    imageView.setImageDrawable(drawable);
                                    if (appIconView != null) {
                                        MiniModeView mini = ContextUtils.getMiniModeView(context);
                                        if (mini != null) {
                                            if (mini.getGrid().getEditMode() == 2) {
                                                appIconView.setHighlighted(appItem.hasTag(mini.getSelectedTag()));
                                            }
                                            appIconView.updateDimming();
                                        }
                                    }
                                }
                                Realm realm = RealmManager.getDefaultRealm(context);
                                try {
                                    RealmManager.beginTransaction(realm);
                                    // Here the path is set on the item itself, not on a record
                                    // looked up through AppRepository.
                                    appItem.setImagePath(imagePath);
                                    RealmManager.commitTransaction(realm);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    RealmManager.cancelTransaction(realm);
                                } finally {
                                    RealmManager.closeRealm(realm);
                                    AppSwapApplication.getInstance().notifyAppChanged(appItem, true, null);
                                }
                            }
                        });
                        try {
                            Bitmap bitmap;
                            // A drawable that is not a bitmap, such as a vector or adaptive icon,
                            // is rendered into an icon-sized ARGB_8888 bitmap. A BitmapDrawable's
                            // own bitmap is used at its original size.
                            if (drawable instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                            } else {
                                bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
                                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                drawable.draw(new Canvas(bitmap));
                            }
                            // The callback gets its own post here, because the earlier post only
                            // updates the view and the stored path.
                            if (callback != null) {
                                final BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
                                Threads.postToMain(new Runnable() {
                                    public void run() {
                                        callback.onIconReady(iconDrawable);
                                    }
                                });
                            }
                            ContextUtils.writePng(bitmap, new File(context.getCacheDir(), imagePath));
                            AppSwapApplication.getInstance().notifyAppChanged(appItem, true, null);
                        } catch (Exception e) {
                            ExceptionLogger.log(e);
                        }
                    } catch (PackageManager.NameNotFoundException e2) {
                    } catch (Exception e4) {
                        ExceptionLogger.log(e4);
                    }
                } else {
                    try {
                        // Resolves the activity with its meta-data and asks the application's icon
                        // pack logic for a replacement icon. A null holder falls back to the
                        // activity's own icon, marked as not custom.
                        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(packageId, activityName), PackageManager.GET_META_DATA);
                        AppItem.IconHolder holder = AppSwapApplication.getInstance().loadIconPackIcon(icon, context, info, loadActivityIcon(context, info), color);
                        if (holder == null) {
                            holder = new AppItem.IconHolder(loadActivityIcon(context, info), false);
                        }
                        BitmapDrawable holderIcon = holder.icon;
                        // holder.icon may still be null, in which case the activity icon is loaded
                        // again.
                        BitmapDrawable sourceIcon = holderIcon == null ? loadActivityIcon(context, info) : holderIcon;
                        // Scales to exactly the icon dimension on both axes, whatever the source's
                        // aspect ratio.
                        final BitmapDrawable scaledIcon = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(sourceIcon.getBitmap(), (int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), true));
                        // Colors come from the activity's own icon when hasCustomIcon is set,
                        // otherwise from holder.icon. iconColor is null when both stored colors
                        // are already known.
                        final IconPalette iconColor = AppIconLoader.analyseIcon(holder.hasCustomIcon ? loadActivityIcon(context, info) : holder.icon, dominantColor, badgeColor, packageId);
                        try {
                            String fileName = cacheKey.replace(".", "_") + ".png";
                            if (fileName.length() >= 127) {
                                fileName = activityKey.replace(".", "_") + ".png";
                            }
                            final String imagePath = fileName;
                            // The PNG is written, the change announced and the bitmap cached
                            // before the post is queued, so the image path saved below always
                            // names a file that was written. A FileNotFoundException from the
                            // write skips the post, leaving the view and the stored data as they
                            // were.
                            ContextUtils.writePng(scaledIcon.getBitmap(), new File(context.getCacheDir(), imagePath));
                            AppSwapApplication.getInstance().notifyAppChanged(appItem, true, null);
                            AppIconView.cacheBitmap(cacheKey, scaledIcon.getBitmap());
                            Threads.postToMain(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onIconReady(scaledIcon);
                                    } else {
                                        if (imageView != null && appItem.packageId.equals(imageView.getTag(R.id.package_id))) {
                                            if (appItem.hidden) {
                                                imageView.setAlpha(0.3f);
                                            } else {
                                                imageView.setAlpha(1.0f);
                                            }
                                            imageView.setImageDrawable(scaledIcon);
                                            if (appIconView != null) {
                                                MiniModeView mini = ContextUtils.getMiniModeView(context);
                                                if (mini != null) {
                                                    if (mini.getGrid().getEditMode() == 2) {
                                                        appIconView.setHighlighted(appItem.hasTag(mini.getSelectedTag()));
                                                    }
                                                    appIconView.updateDimming();
                                                }
                                            }
                                        }
                                    }
                                    // applyIconStyle runs inside this transaction because it
                                    // writes the item's stored fields. A failure rolls back and is
                                    // logged.
                                    Realm realm = RealmManager.getDefaultRealm(context);
                                    try {
                                        RealmManager.beginTransaction(realm);
                                        AppIconLoader.applyIconStyle(appItem, iconColor, imagePath, scaledIcon);
                                        RealmManager.commitTransaction(realm);
                                    } catch (Exception e) {
                                        ExceptionLogger.log(e);
                                        RealmManager.cancelTransaction(realm);
                                    } finally {
                                        RealmManager.closeRealm(realm);
                                    }
                                }
                            });
                        } catch (FileNotFoundException e3) {
                            ExceptionLogger.log(e3);
                        }
                    } catch (PackageManager.NameNotFoundException e22) {
                    } catch (Exception e4) {
                        ExceptionLogger.log(e4);
                    }
                }
            }
        });
    }

    /**
     * Always stores the image path. With a palette it also stores the dominant color, the hue
     * bucket as the item color, and a badge color. loadIcon calls it inside an open Realm
     * transaction.
     */
    public static void applyIconStyle(AppItem appItem, IconPalette palette, String imagePath, BitmapDrawable icon) {
        appItem.setImagePath(imagePath);
        if (palette != null) {
            appItem.installed.setDominantColor(palette.dominantColor);
            appItem.setColor(palette.color);
            // The badge color is the dark vibrant swatch of icon, or the dominant color when
            // Palette finds no such swatch. icon must be non-null whenever palette is.
            android.support.v7.graphics.Palette iconPalette = android.support.v7.graphics.Palette.from(icon.getBitmap()).generate();
            appItem.installed.setBadgeColor(iconPalette.getColorForTarget(android.support.v7.graphics.Target.DARK_VIBRANT, palette.dominantColor));
        }
    }

    /**
     * Loads an activity icon at a density chosen from the app's memory class and returns a
     * BitmapDrawable in every branch. Drawables that are not bitmaps are rendered to bitmaps,
     * adaptive icons get a soft shadow, and a failed load yields a 1x1 transparent bitmap.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static BitmapDrawable loadActivityIcon(Context context, ActivityInfo info) {
        Drawable defaultDrawable;
        Bitmap bitmap;
        try {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = actManager.getMemoryClass();
            int density = DisplayMetrics.DENSITY_MEDIUM;
            // Higher memory classes get denser icon resources: below 64 gives medium, 64 to 95
            // xhigh, 96 to 255 xxhigh, and 256 or more xxxhigh. For example, a memory class of 128
            // picks xxhigh.
            if (memoryClass >= 64) {
                density = DisplayMetrics.DENSITY_XHIGH;
                if (memoryClass >= 96) {
                    density = DisplayMetrics.DENSITY_XXHIGH;
                    if (memoryClass >= 256) {
                        density = DisplayMetrics.DENSITY_XXXHIGH;
                    }
                }
            }
            defaultDrawable = context.getPackageManager().getResourcesForApplication(info.packageName).getDrawableForDensity(info.getIconResource(), density);
        } catch (Resources.NotFoundException e) {
            // A resource missing at that density, or an unknown package, falls back to
            // PackageManager's own icon loading.
            defaultDrawable = info.loadIcon(context.getPackageManager());
        } catch (OutOfMemoryError e2) {
            ExceptionLogger.log(e2);
            // Running out of memory leaves the drawable null, which the last branch below turns
            // into a placeholder.
            defaultDrawable = null;
        } catch (PackageManager.NameNotFoundException e3) {
            defaultDrawable = info.loadIcon(context.getPackageManager());
        }
        if (!(defaultDrawable instanceof BitmapDrawable)) {

            // Adaptive icons are drawn inset, then given a shadow built from their alpha mask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (defaultDrawable instanceof AdaptiveIconDrawable)) {
                Paint paint = new Paint();

                paint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.OUTER));
                AdaptiveIconDrawable drawable = (AdaptiveIconDrawable) defaultDrawable;
                bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Clears dithering and turns on bitmap filtering for everything drawn on this
                // canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
                // The inset is 2dp on every side; for example, a display density of 3.0 gives 6
                // pixels.
                int badgeWidth = (int) (2.0f * context.getResources().getDisplayMetrics().density);
                drawable.setBounds(badgeWidth, badgeWidth, bitmap.getWidth() - badgeWidth, bitmap.getHeight() - badgeWidth);


                drawable.draw(canvas);
                Resources resources = context.getResources();
                // The factory's canvas, bitmapPaint and blurPaint are shared instances, so after
                // drawing the canvas is detached and the paint alpha is restored to 255.
                BadgeDrawableFactory drawableFactory = BadgeDrawableFactory.getInstance(context);
                int[] offset = new int[2];
                // extractAlpha blurs the icon's alpha channel with blurPaint. offset receives the
                // mask's top-left position relative to the icon, which can be negative because the
                // blur spreads outward.
                Bitmap bmp = bitmap.extractAlpha(drawableFactory.blurPaint, offset);

                // The output uses the factory's iconSize, not the icon dimension used above, and
                // the icon is drawn at the origin without scaling.
                Bitmap output = Bitmap.createBitmap(drawableFactory.iconSize, drawableFactory.iconSize, Bitmap.Config.ARGB_8888);

                // Draw two faint shadow passes, the second shifted down, then the icon on top
                drawableFactory.canvas.setBitmap(output);
                drawableFactory.bitmapPaint.setAlpha(30);
                drawableFactory.canvas.drawBitmap(bmp, offset[0], offset[1], drawableFactory.bitmapPaint);
                drawableFactory.bitmapPaint.setAlpha(61);
                // The second pass is shifted down by iconSize times 0.020833334; for example, an
                // iconSize of 96 gives 2 pixels.
                drawableFactory.canvas.drawBitmap(bmp, offset[0], offset[1] + ((float) drawableFactory.iconSize) * 0.020833334f, drawableFactory.bitmapPaint);
                drawableFactory.bitmapPaint.setAlpha(255);
                drawableFactory.canvas.drawBitmap(bitmap, 0, 0, drawableFactory.bitmapPaint);
                drawableFactory.canvas.setBitmap(null);
                bitmap = output;
                defaultDrawable = new BitmapDrawable(resources, bitmap);
            } else if (defaultDrawable != null) {
                // Any other drawable is rendered into an icon-sized ARGB_8888 bitmap.
                bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                defaultDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                defaultDrawable.draw(canvas);
                Resources  resources = context.getResources();
                defaultDrawable = new BitmapDrawable(resources,  bitmap);
            } else {
                // A null drawable, left by an out-of-memory error, becomes a 1x1 transparent
                // bitmap so callers still get a BitmapDrawable.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Resources  resources = context.getResources();
                defaultDrawable = new BitmapDrawable(resources,  bitmap);
            }
        }

        return (BitmapDrawable) defaultDrawable;
    }

    /**
     * Calls BitmapFactory.quantize with a count of 8 and returns the hue bucket and the dominant
     * color. Any exception is logged and yields -1 for both, which analyseIcon treats as not yet
     * computed.
     */
    private static AppItem.IconColors quantizeColors(Bitmap bitmap) {
        AppItem.IconColors colors;
        try {
            int hueColor = Color.LTGRAY;
            float[] hsv = new float[3];
            int[] quantizedColors = BitmapFactory.quantize(bitmap, 8);
            // A null result is treated as a single gray, which has zero saturation, fails the test
            // below and ends as light gray.
            if (quantizedColors == null) {
                quantizedColors = new int[]{Color.GRAY};
            }
            for (int color : quantizedColors) {
                Color.colorToHSV(color, hsv);
            }
            int iconDominantColor;
            int dominantIndex = -1;
            // Pick the first of the two main colors that is saturated and bright enough
            for (int i = 0; i < Math.min(quantizedColors.length, 2); i++) {
                Color.colorToHSV(quantizedColors[i], hsv);
                // Saturation and value are each scaled to 0 to 100, and their product must reach
                // 2000. For example, s 0.5 and v 0.5 give 2500 and pass, while s 0.2 and v 0.9
                // give 1800 and fail.
                if (hsv[1] * 100.0f * hsv[2] * 100.0f >= 2000.0f) {
                    dominantIndex = i;
                    break;
                }
            }
            if (dominantIndex == -1) {
                iconDominantColor = Color.LTGRAY;
            } else {
                iconDominantColor = quantizedColors[dominantIndex];
            }
            // hsv still holds the chosen color, because the loop broke right after converting it.
            // Hues below 16 or above 284 are red, 180 to 284 blue, 65 to 180 green, and 16 to 65
            // yellow; for example, a hue of 200 gives blue. A chosen color that is exactly light
            // gray keeps the light gray bucket.
            if (iconDominantColor != Color.LTGRAY) {
                float h = hsv[0];
                if (h < 16.0f || h > 284.0f) {
                    hueColor = Color.RED;
                } else if (h >= 180.0f) {
                    hueColor = Color.BLUE;
                } else if (h >= 65.0f) {
                    hueColor = Color.GREEN;
                } else {
                    hueColor = Color.YELLOW;
                }
            }
            colors = new AppItem.IconColors(hueColor, iconDominantColor);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            colors = new AppItem.IconColors(-1, -1);
        }
        return colors;
    }

}
