/*
 * Static helpers for the launcher's interface: showing text and the keyboard, sizing, icon fonts,
 * the feedback dialog, circular icon cropping, clipboard reads and launching apps. Launching
 * unwraps theme-wrapper contexts until an Activity or another context is reached. It then starts
 * the component through LauncherApps, relays it through LauncherActivity from SwipeUpService, or
 * calls startActivity directly. Fonts and the menu-key answer are cached in static fields for the
 * rest of the process.
 */
package net.calvivik.appswitch.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.LauncherActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.view.assist.MiniModeView;

public final class UiUtils {
    private static Typeface materialIconsFont1;
    private static Typeface materialIconsFont4;
    private static Typeface materialIconsFont3;
    private static boolean fontsLoaded = false;

    /**
     * Forces the soft keyboard shown for the view's window, then gives the view focus.
     */
    public static void showKeyboard(View editText) {
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        editText.requestFocus();
    }

    public static void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showToast(Context context, int resId, Object... args) {
        // On the main thread the toast is shown at once. From any other thread it is posted, and
        // the string is formatted when it runs on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Toast.makeText(context, context.getResources().getString(resId, args), Toast.LENGTH_SHORT).show();
            return;
        }
        Threads.postToMain(new Runnable() {
            public final void run() {
                Toast.makeText(context, context.getResources().getString(resId, args), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastText(Context context, String text) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return;
        }
        Threads.postToMain(new Runnable() {
            public final void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int dpToPx(Context context, float dp) {
        // The result is truncated toward zero: 10 dp at density 2.625 is 26.25, giving 26.
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Each font is loaded from assets on first request and reused afterwards; the context matters
     * only for that first load.
     */
    public static Typeface getMaterialIconsFont1(Context context) {
        if (materialIconsFont1 == null) {
            materialIconsFont1 = Typeface.createFromAsset(context.getAssets(), "fonts/Material_icons_1.ttf");
        }
        return materialIconsFont1;
    }

    public static Typeface getMaterialIconsFont4(Context context) {
        if (materialIconsFont4 == null) {
            materialIconsFont4 = Typeface.createFromAsset(context.getAssets(), "fonts/Material_icons_4.ttf");
        }
        return materialIconsFont4;
    }

    public static Typeface getMaterialIconsFont3(Context context) {
        if (materialIconsFont3 == null) {
            materialIconsFont3 = Typeface.createFromAsset(context.getAssets(), "fonts/Material_icons_3.ttf");
        }
        return materialIconsFont3;
    }

    private static Boolean menuKeyCache = null;

    // Samsung devices are treated as having a menu key even when the system reports none.
    public static boolean hasMenuKey(Context context) {
        // Decided once per process. If the name check throws, the answer stays false.
        if (menuKeyCache == null) {
            menuKeyCache = Boolean.valueOf(false);
            if (ViewConfiguration.get(context).hasPermanentMenuKey()) {
                menuKeyCache = Boolean.valueOf(true);
            } else {
                try {
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    // A model that already starts with the manufacturer is only capitalized.
                    // Otherwise the capitalized manufacturer and a space are put in front, and the
                    // manufacturer test below runs on that lowercased name.
                    if (model.startsWith(manufacturer)) {
                        model = ContextUtils.capitalize(model);
                    } else {
                        model = ContextUtils.capitalize(manufacturer) + " " + model;
                    }
                    if (model != null && model.toLowerCase().contains("samsung")) {
                        menuKeyCache = Boolean.valueOf(true);
                    }
                } catch (Exception ex) {
                    ExceptionLogger.log(ex);
                }
            }
        }
        return menuKeyCache.booleanValue();
    }

    public static void showFeedbackDialog(final Activity activity) {
        // The positive button sends feedback email without debug data. The negative one opens a
        // second question, where yes sends a bug report with debug data and no sends one without.
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppSwapDialogLight)).setMessage(R.string.bug_feedback).setPositiveButton(R.string.report_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSwapApplication.logEvent("settings", "feedback", null);
                try {
                    AppRepository.sendEmail(activity, "Feedback on" + UiUtils.getVersion(), false);
                } catch (Exception ex) {
                    ExceptionLogger.log(ex);
                }
            }
        }).setNegativeButton(R.string.report_bug, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(activity).setMessage(R.string.include_debug_data).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppSwapApplication.logEvent("settings", "bug", null);
                        try {
                            AppRepository.sendEmail(activity, "Bug report on" + UiUtils.getVersion(), true);
                        } catch (Exception ex) {
                            ExceptionLogger.log(ex);
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppSwapApplication.logEvent("settings", "bug_data", null);
                        try {
                            AppRepository.sendEmail(activity, "Bug report on" + UiUtils.getVersion(), false);
                        } catch (Exception ex) {
                            ExceptionLogger.log(ex);
                        }
                    }
                }).show();
            }
        });
        boolean rated = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rated", false);
        // The rating button appears only for frequent users who have not yet tapped it. Tapping it
        // opens the store listing in a new task and writes rated synchronously with commit, so the
        // button stays hidden from then on.
        if (AppItem.frequentlyLaunched && !rated) {
            b.setNeutralButton(R.string.rate_us, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSwapApplication.logEvent("settings", "rate_us", null);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=net.calvivik.appswitch"));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    activity.startActivity(i);
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("rated", true).commit();
                }
            });
        }
        b.show();
    }

    public static String getVersion() {
        return AppSwapApplication.getInstance().getResources().getString(R.string.app_name) + " v" + "1.2.0.610";
    }

    // Crops the icon to a circle and draws a border tinted from the icon's palette.
    public static Bitmap circleCrop(Bitmap bitmap, int iconWidth) {
        try {
            // Input that is not iconWidth square is scaled first, so the palette and the output
            // both come from the scaled copy.
            if (bitmap.getWidth() != iconWidth || bitmap.getHeight() != iconWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconWidth, true);
            }
            final android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(bitmap).generate();
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint maskPaint = new Paint();
            final Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(AppSwapApplication.getInstance().getResources().getDimension(R.dimen.contact_letter_border));
            borderPaint.setStyle(Paint.Style.STROKE);
            final int circleFrame = AppSwapApplication.getInstance().getResources().getColor(R.color.circle_frame);
            // The border takes the palette's dark muted colour, falling back to circle_frame when
            // no such swatch is found.
            borderPaint.setColor(palette.getColorForTarget(android.support.v7.graphics.Target.DARK_MUTED, circleFrame));
            borderPaint.setAntiAlias(true);
            Rect sourceBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            maskPaint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // The mask radius is half the width minus the stroke width, so the border later drawn
            // on the same circle stays inside the bitmap. Width 96 and stroke 2 give centre 48 and
            // radius 46.
            canvas.drawCircle((float) (bitmap.getWidth() / 2), (float) (bitmap.getHeight() / 2), ((float) (bitmap.getWidth() / 2)) - borderPaint.getStrokeWidth(), maskPaint);
            // SRC_IN keeps the icon's pixels only where the mask circle was drawn, leaving the
            // corners transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, sourceBounds, sourceBounds, maskPaint);
            canvas.drawCircle((float) (bitmap.getWidth() / 2), (float) (bitmap.getHeight() / 2), ((float) (bitmap.getWidth() / 2)) - borderPaint.getStrokeWidth(), borderPaint);
            return output;
        } catch (OutOfMemoryError e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    public static void dismissLauncher(Context context) {
        // A context inside the swipe service dismisses that service. Otherwise the enclosing
        // activity, if any, is finished; with neither, nothing happens.
        SwipeUpService swipeUpService = ContextUtils.findContext(context, SwipeUpService.class);
        if (swipeUpService != null) {
            SwipeUpService.dismiss(swipeUpService);
            return;
        }
        Activity activity = ContextUtils.findContext(context, Activity.class);
        if (activity != null) {
            activity.finish();
        }
    }

    public static void startIntent(Context context, Intent intent) {
        Context unwrapped = context;
        // Unwrap theme wrappers until an activity or another kind of context is reached.
        while (!(unwrapped instanceof Activity) && unwrapped instanceof ContextThemeWrapper) {
            unwrapped = ((ContextThemeWrapper) unwrapped).getBaseContext();
        }
        // The flag lets the swipe service start an activity in a new task.
        if (unwrapped instanceof SwipeUpService) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        unwrapped.startActivity(intent);
    }

    /**
     * Which launch route is taken depends on the context and realLaunchAttempt; false is returned
     * on every path.
     */
    public static boolean launchApp(View v, Context context, Intent startIntent, String packageName, String className, boolean shortcutTap, int where) {
        return launchAppInternal(v, context, startIntent, packageName, className, shortcutTap, where, false);
    }

    public static boolean launchAppInternal(View v, Context context, Intent startIntent, String packageName, String className, boolean shortcutTap, int where, boolean realLaunchAttempt) {
        // A theme wrapper that is not an Activity goes to the recursive call at the bottom, which
        // repeats until an Activity or a non-wrapper context is reached.
        if ((context instanceof Activity) || !(context instanceof ContextThemeWrapper)) {
            if (v != null) {
                hideKeyboard(v);
            }
            // Without a real launch attempt, the component is started through LauncherApps, with
            // the tapped view's screen rectangle as the source bounds; from the swipe service it
            // goes through LauncherActivity instead (next branch).
            if (!realLaunchAttempt && !(context instanceof SwipeUpService)) {
                Rect sourceBounds;
                Bundle bundle;
                // Source bounds are the view's on-screen rectangle: a 200 by 150 view at (100,
                // 400) gives left 100, top 400, right 300 and bottom 550.
                if (v != null) {
                    sourceBounds = new Rect();
                    int[] sourceCoordinates = new int[2];
                    v.getLocationOnScreen(sourceCoordinates);
                    sourceBounds.top = sourceCoordinates[1];
                    sourceBounds.left = sourceCoordinates[0];
                    sourceBounds.bottom = sourceBounds.top + v.getMeasuredHeight();
                    sourceBounds.right = sourceBounds.left + v.getMeasuredWidth();
                    // The clip-reveal animation is used only from Android M on and when the
                    // unwrapped context is an Activity; otherwise no options bundle is passed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextUtils.unwrapContext(context) instanceof Activity)) {
                        bundle = ActivityOptions.makeClipRevealAnimation(v, 0, 0, v.getMeasuredWidth(), v.getMeasuredHeight()).toBundle();
                    } else {
                        bundle = null;
                    }
                } else {
                    sourceBounds = null;
                    bundle = null;
                }
                // The component is rebuilt from "package/class" and started for the current user.
                // Any launch failure is logged and not rethrown.
                try {
                    ((LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE)).startMainActivity(ComponentName.unflattenFromString(packageName + "/" + className), android.os.Process.myUserHandle(), sourceBounds, bundle);
                } catch (Exception ex) {
                    ExceptionLogger.log(ex);
                }
            } else if (!realLaunchAttempt && context instanceof SwipeUpService) {
                // Package, class, the shortcut position when a shortcut was tapped, and the
                // original intent's flags are handed to LauncherActivity as extras, started in a
                // new task from the service.
                Intent i = new Intent(context, LauncherActivity.class);
                i.putExtra("pkg", packageName);
                i.putExtra("cls", className);
                if (shortcutTap) {
                    i.putExtra("shortcut", where);
                }
                i.putExtra("flags", startIntent.getFlags());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                // A real launch attempt starts the given intent directly, adding NEW_TASK from the
                // service. An Activity context then gets the side-specific transition for
                // Gravity.START or Gravity.END.
                if (context instanceof SwipeUpService) {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(startIntent);
                if (where == Gravity.START) {
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.enter_start, R.anim.exit_start);
                    }
                } else if (where == Gravity.END && (context instanceof Activity)) {
                    ((Activity) context).overridePendingTransition(R.anim.enter_end, R.anim.exit_end);
                }
            }
        } else {
            // Unwraps one theme wrapper and retries. The recursive result is not used, and false
            // is returned regardless.
            launchAppInternal(v, ((ContextThemeWrapper) context).getBaseContext(), startIntent, packageName, className, shortcutTap, where, realLaunchAttempt);
        }
        return false;
    }

    public static CharSequence getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when there is no primary clip or it has no items. Otherwise returns the
        // first item's text, which is null for an item that holds no text.
        if (clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() <= 0) {
            return null;
        }
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
        return item.getText();
    }

    /**
     * Delegates to computeMiniModeHeight on each call, with no caching.
     */
    public static int getMiniModeHeight(Context context) {
        return computeMiniModeHeight(context);
    }

    public static int computeMiniModeHeight(Context context) {
        MiniModeView miniModeView = ContextUtils.getMiniModeView(context);
        // Without a mini mode view, the height is the regular icon plus the name label.
        if (miniModeView == null) {
            return context.getResources().getDimensionPixelSize(R.dimen.app_icon) + context.getResources().getDimensionPixelSize(R.dimen.app_icon_name);
        }
        boolean miniMode = miniModeView.miniMode;
        int height = 0;
        // The label part is the name dimension when names are shown, otherwise a fixed 8 dp gap
        // truncated to pixels: density 2.75 gives 22.
        if (AppSwapApplication.showAppNames) {
            height = context.getResources().getDimensionPixelSize(R.dimen.app_icon_name);
        } else {
            height = (int) (8.0f * context.getResources().getDisplayMetrics().density);
        }
        // Mini mode or small icons add the regular icon size; only full mode with big icons adds
        // the big icon size.
        if (miniMode || !AppSwapApplication.bigIcons) {
            return height + context.getResources().getDimensionPixelSize(R.dimen.app_icon);
        }
        return height + context.getResources().getDimensionPixelSize(R.dimen.app_icon_big);
    }
}
