/*
 * Wraps one stored launcher entry (an AppInstalled record, which may be an app or a contact) in a
 * list item. The item copies the record's display fields, builds the lowercase search text and T9
 * key it is matched by, and defines the sort order of results. Most setters write through to the
 * record, and setTags and clearCategory then rebuild the search text so both copies agree. Static
 * helpers pick a color class from an icon and load an app icon as a bitmap. The nested
 * ShortcutManager fills eight shortcut slots from preferences as each item is constructed, and its
 * placeholder item sorts after every other item.
 */
package net.calvivik.appswitch.realm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.util.BitmapCache;
import net.calvivik.appswitch.util.ExceptionLogger;

@SuppressWarnings("unused")
public final class AppItem implements Comparable {

    /**
     * Set process-wide once any constructed item has more than 50 launches; nothing in this class
     * resets it.
     */
    public static boolean frequentlyLaunched;
    /**
     * Packages reported by isSpecialPackage; filled once by the static block below.
     */
    static Set<String> excludedPackageIds = new HashSet<>();
    public String packageId;
    public String activityName;
    /**
     * Lowercase normalized alternate name, recomputed by updateStringRepresentation and tested
     * against t9Query in compareTo.
     */
    public String t9Name;
    /**
     * Search text built by updateStringRepresentation from the name, category hashtags, tags,
     * package tail and status words.
     */
    public String stringRepresentation;
    public String searchQuery;
    public String customIcon;
    /**
     * When non-null, compareTo ranks this item ahead of one without a query, and ahead of one
     * whose t9Name does not start with its own query.
     */
    public String t9Query;
    public boolean hidden;
    public boolean contact;
    public int color;
    public int position;
    // usage data
    private int appLaunch;
    private long lastTimeContacted;
    private long lastTimeUpdated;
    public String name;
    private boolean recent;
    private boolean running;
    private boolean runningService;
    /**
     * Backing record; the write-through methods call into it, so it is null only on an item built
     * with a null record.
     */
    public AppInstalled installed;

    static {
        excludedPackageIds
                .add("com.waze");
        excludedPackageIds
                .add("com.google.android.apps.maps");
        excludedPackageIds
                .add("com.google.android.youtube");
        excludedPackageIds
                .add("com.android.contacts");
        excludedPackageIds
                .add("com.google.android.contacts");
        excludedPackageIds
                .add("com.twitter.android");
        excludedPackageIds
                .add("com.google.android.videos");
        excludedPackageIds
                .add("com.android.mms");
        excludedPackageIds
                .add("com.google.android.music");
    }

    /**
     * Matches runs of combining accent marks, which NFD decomposition leaves after each base
     * letter.
     */
    private static Pattern diacriticPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * A null record leaves all fields at their defaults and skips shortcut filling;
     * ShortcutManager.placeholderApp is built this way.
     */
    public AppItem(AppInstalled app) {
        if (app != null) {
            installed = app;
            contact = installed.isContact();
            // Only the search activity of this package is relabeled; its other activities keep
            // their own name.
            if ("com.google.android.googlequicksearchbox"
                    .equals(installed.getPackageId())
                    && "com.google.android.googlequicksearchbox.SearchActivity"
                    .equals(installed.getActivityName())) {
                name = "Google Now";
            } else {
                name = installed
                        .getName();
            }
            // A null name becomes empty so later string building and comparisons do not meet null.
            if (name == null) {
                AppSwapApplication.logDebug("debug",
                        "nullname", packageId);
                name = "";
            }
            if (installed
                    .getPackageId() == null) {
                AppSwapApplication.logDebug("debug", "nullpackageId", installed.getActivityName() + " " +
                        installed.getName() + " " + installed.getStatus() + " " + installed.isContact());
            }
            // packageId is never null after this; fillShortcuts calls equals on it.
            packageId = (installed
                    .getPackageId() == null) ? ""
                    : installed
                    .getPackageId();
            // Values of zero or one character are stored as null.
            activityName = nullIfTooShort(installed
                    .getActivityName());
            customIcon = nullIfTooShort(installed
                    .getCustomIcon());
            if (getAlternateName() == null) {
                AppSwapApplication.logDebug("debug",
                        "nullaltname", packageId);
            }
            hidden = installed.isHidden();
            color = installed.getColor();
            t9Name = installed.getT9Name();
            stringRepresentation = installed.getStringRepresentation();
            appLaunch = installed.getAppLaunch();
            lastTimeContacted = installed.getLastTimeContacted();
            lastTimeUpdated = installed.getLastTimeUpdated();
            // Example: a record with 51 launches sets the global flag; one with 50 does not.
            if (appLaunch > 50) {
                frequentlyLaunched = true;
            }

            // Runs last because fillShortcuts reads contact, packageId and activityName, which are
            // set above.
            ShortcutManager.fillShortcuts(this);
        }
    }

    /**
     * Example: "Café Au-Lait!" becomes "CafeAuLait". NFD splits é into e plus a combining accent,
     * the pattern removes the accent, and then spaces, hyphens, commas, slashes, question marks,
     * exclamation marks and at signs are dropped. Case is kept, so callers lowercase first where
     * needed.
     */
    public static String normalizeName(String name) {

        String nameToSort = name;

        nameToSort = Normalizer.normalize(nameToSort, Normalizer.Form.NFD);
        nameToSort = diacriticPattern.matcher(nameToSort).replaceAll("");
        nameToSort = nameToSort.replaceAll("[ \\-,/?!@]", "");
        return nameToSort;
    }

    /**
     * Prefixes each semicolon-separated tag with # unless it already has one, then rejoins them
     * with semicolons. Example: "work;#fun" gives "#work;#fun", and the trailing separator is
     * removed by the length check below.
     */
    private static String tagsToString(String tags) {
        StringBuilder sb = new StringBuilder();
        String[] tagList = tags.split(";");
        for (String tag : tagList) {
            if (!tag.startsWith("#"))
                sb.append("#");
            sb.append(tag);
            sb.append(";");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Returns a coarse color class (red, yellow, green, blue, or light gray when nothing is vivid)
     * together with the palette entry it came from. Any exception yields white for both.
     */
    public static IconColors pickColors(Bitmap icon) {
        IconColors colors = null;
        try {
            int color = Color.LTGRAY;
            int dominantColor = Color.LTGRAY;
            float[] hsv = new float[3];
            // Quantize the icon to a palette of at most 8 colors
            int[] colorArray = BitmapFactory.quantize(icon, 8);
            // A null palette is treated as a single gray entry, which has zero saturation and so
            // fails the vividness test below.
            colorArray = (colorArray != null) ? colorArray
                    : new int[]{Color.GRAY};

            // Convert each palette color to HSV
            for (int i = 0; i < colorArray.length; i++) {
                android.graphics.Color
                        .colorToHSV(colorArray[i], hsv);
            }

            // Take the first of the two leading colors that is saturated and bright enough
            int vividIndex = -1;
            // Only the first two palette entries are considered.
            for (int i = 0; i < Math.min(colorArray.length, 2); i++) {
                Color.colorToHSV(colorArray[i], hsv);

                // Vivid means saturation percent times brightness percent is at least 2000.
                // Example: 0.5 and 0.5 give 50*50 = 2500 and pass, while 0.4 and 0.4 give 1600 and
                // fail.
                if (!(hsv[1] * 100 * hsv[2] * 100 < 2000)) {
                    vividIndex = i;
                    break;
                }
            }

            // With no vivid entry, both the dominant color and the class stay light gray.
            dominantColor = (vividIndex == -1) ? Color.LTGRAY
                    : colorArray[vividIndex];

            // Classify the dominant color by its hue
            if (dominantColor != Color.LTGRAY) {
                Color.colorToHSV(dominantColor, hsv);
                // Hue bands in degrees: below 16 or above 284 is red (so purples count as red), 16
                // to under 65 is yellow, 65 to under 180 is green, and 180 to 284 is blue.
                // Example: hue 200 gives blue.
                if (hsv[0] < 16 || hsv[0] > 284) {
                    color = Color.RED;
                } else if (hsv[0] < 65) {
                    color = Color.YELLOW;
                } else if (hsv[0] < 180) {
                    color = Color.GREEN;
                } else {
                    color = Color.BLUE;
                }
            }

            // 0 = hue, 1 = saturation, 2 = brightness
            colors = new IconColors(color, dominantColor);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            colors = new IconColors(Color.WHITE,
                    Color.WHITE);
        }

        return colors;
    }

    /**
     * Rebuilds t9Name and stringRepresentation from the current record and flags, then stores both
     * back on the record. setTags and clearCategory call it after their writes.
     */
    public final void updateStringRepresentation() {
        t9Name = (getAlternateName() != null) ? normalizeName(getAlternateName()
                .toLowerCase()) : "";

        String subCategoryHashtag;
        // Starts as a single space, so it is never empty and is always appended below; with no
        // category it contributes two spaces.
        String categoryDescription = " ";
        if (installed
                .getCategory() != null) {
            // The category becomes a translated lowercase hashtag such as "  #games", with any
            // sub-category appended as " #puzzle".
            categoryDescription = "  #"
                    + MenuAdapter
                    .translate(
                            installed
                                    .getCategory()
                                    .getCategory())
                    .toLowerCase();
            if (installed
                    .getCategory()
                    .getSubCategory() != null) {
                subCategoryHashtag = " #"
                        + installed
                        .getCategory()
                        .getSubCategory()
                        .toLowerCase();
                categoryDescription += subCategoryHashtag;
            }
        }

        // normalizeName strips the space added here, so the result is the alternate name without
        // accents, spaces or the listed punctuation.
        String normalizedName =
                normalizeName(getAlternateName() != null ? getAlternateName() + " " : "");

        // Drops everything up to and including the first dot: "com.google.android.youtube" becomes
        // "google.android.youtube".
        String shortPackageId = packageId;
        if (shortPackageId.contains(".")) {
            shortPackageId = packageId.substring(packageId.indexOf(".")
                    + 1);
        }

        // Example for name "Google Maps" with no alternate name, category, tags or flags:
        // "GoogleMaps  Google Maps google.android.apps.maps". The original name is appended only
        // because normalization changed it.
        stringRepresentation = normalizedName
                + (!TextUtils.isEmpty(categoryDescription) ? categoryDescription + " "
                : "")
                + (!TextUtils.equals(normalizedName, name) ? name + " " : "")
                + (getTags() != null ? tagsToString(getTags()) + " " : "")
                + shortPackageId
                + ((runningService || running) ? " running" : "") + (recent ? " recent" : "")
                + (installed.isIconPack() ? " icon packs" : "")
                + (hidden ? " hidden" : "")
                + (installed.isAdded() ? " new" : "")
                + (installed.isUpdated() ? " updated" : "");
        // Written back so the record holds the same values as this item.
        installed.setT9Name(t9Name);
        installed.setStringRepresentation(stringRepresentation);
    }

    public final AppInstalled getInstalled() {
        return installed;
    }

    public static String nullIfTooShort(String input) {
        return (input == null || input.length() <= 1) ? null : input;
    }

    /**
     * The normalized path is used only when it is set and no custom icon is set; otherwise the
     * plain image path is returned. Values of one character or less count as unset, giving null.
     */
    public final String getImagePath() {
        String customPath = nullIfTooShort(installed
                .getCustomIcon());
        String normalizedPath = nullIfTooShort(installed
                .getNormalizedPath());
        return (normalizedPath != null && customPath == null) ? normalizedPath
                : nullIfTooShort(installed
                .getImagePath());
    }

    /**
     * Emptying the normalized path makes getImagePath fall back to the new path.
     */
    public final void setImagePath(String newPath) {
        installed.setImagePath(newPath);
        // clear paths
        installed.setNormalizedPath("");
        installed.setNormalizedRect("");
    }

    public final void setColor(int color) {
        installed.setColor(color);
    }

    /**
     * Matches whole semicolon-separated entries exactly, so "#work" and "work" are different tags;
     * returns false when no tags are set.
     */
    public final boolean hasTag(String tag) {
        Set<String> tagSet = new HashSet<>();
        if (getTags() != null) {
            for (String s : getTags().split(";")) {
                tagSet.add(s);
            }
        }
        return tagSet.contains(tag);
    }

    public final boolean isSpecialPackage() {
        return excludedPackageIds.contains(packageId);
    }

    public final void clearAdded() {
        installed.setAdded(false);
    }

    public final void clearUpdated() {
        installed.setUpdated(false);
    }

    /**
     * Sort keys, in order: the placeholder goes last, hidden items after visible ones, and
     * contacts after apps. Next, items with a t9Query come before those without; when both have
     * one, an item whose t9Name starts with its query comes first. Remaining ties go to
     * AppComparator. The argument must be an AppItem or the cast throws.
     */
    @Override
    public final int compareTo(Object another) {

        AppItem other = (AppItem) another;
        if (other == this) {
            return 0;
        }

        if (this == ShortcutManager.placeholderApp && other != ShortcutManager.placeholderApp) {
            return 1;
        }
        if (this != ShortcutManager.placeholderApp && other == ShortcutManager.placeholderApp) {
            return -1;
        }
        if (hidden && !other.hidden) {
            return 1;
        }
        if (!hidden && other.hidden) {
            return -1;
        }
        if (contact && !other.contact) {
            return 1;
        }
        if (!contact && other.contact) {
            return -1;
        }

        // Each side is tested against its own t9Query; if both match or both miss, ordering falls
        // through to AppComparator.
        if (t9Query != null || other.t9Query != null) {
            if (t9Query == null || other.t9Query == null) {
                return t9Query != null ? -1 : 1;
            }
            if (t9Name.startsWith(t9Query) && !other.t9Name.startsWith(other.t9Query)) {
                return -1;
            }
            if (!t9Name.startsWith(t9Query) && other.t9Name.startsWith(other.t9Query)) {
                return 1;
            }
        }

        return AppComparator.compareApps(installed, other.installed);
    }

    /**
     * Produces "package/activity", the same form fillShortcuts and removeShortcuts compare with
     * slot preferences.
     */
    public final String flattenToString() {
        return packageId + "/" + activityName;
    }

    /**
     * Increments the total launch count and one of four time-of-day counters on the record.
     */
    public final void recordLaunch() {
        RealmActionReceiver.markDataChanged();
        installed.setAppLaunch(installed.getAppLaunch() + 1);
        try {
            // Uses the device's local hour, 0 to 23: 23 to 3 is night, 4 to 9 is morning, 10 to 17
            // is day, and 18 to 22 is evening. Example: 20:30 gives 20 and counts as evening.
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            int hour = Integer.parseInt(sdf.format(new Date()));
            if (hour >= 23 || hour <= 3) {
                // Night
                installed.setAppLaunchNight(installed.getAppLaunchNight() + 1);
            } else if (hour >= 4 && hour <= 9) {
                // Morning
                installed.setAppLaunchMorning(installed.getAppLaunchMorning() + 1);
            } else if (hour >= 10 && hour <= 17) {
                // Day
                installed.setAppLaunchDay(installed.getAppLaunchDay() + 1);
            } else {
                // Evening
                installed.setAppLaunchEvening(installed.getAppLaunchEvening() + 1);
            }
        } catch (Exception e) {
            // A failure here skips only the time-of-day counter; the total was already
            // incremented.
            ExceptionLogger.log(e);
        }
    }

    /**
     * Tags of one character or less are reported as null.
     */
    public final String getTags() {
        return nullIfTooShort(installed.getTags());
    }

    public final void setTags(String tags) {
        installed.setTags(tags);
        updateStringRepresentation();
    }

    /**
     * Loads the activity icon at a density chosen from the app's memory class. Every branch
     * returns a BitmapDrawable; other drawable types are rasterized into a square bitmap sized by
     * the icon dimension.
     */
    public final BitmapDrawable loadBitmapIcon(Context context, ActivityInfo info) {
        BitmapDrawable preview;
        Drawable icon;
        try {
            Resources resources;
            int density = DisplayMetrics.DENSITY_MEDIUM;

            int memoryClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

            // Memory class in megabytes: under 64 keeps medium density, 64 to 255 uses xxhigh, and
            // 256 and above uses xxxhigh. Example: 192 picks xxhigh.
            if (memoryClass >= 64) {
                density = DisplayMetrics.DENSITY_XXHIGH;

                if (memoryClass >= 256) {
                    density =  DisplayMetrics.DENSITY_XXXHIGH;
                }
            }

            resources = context.getPackageManager().getResourcesForApplication(packageId);
            icon = resources.getDrawableForDensity(info.getIconResource(), density);
        } catch (PackageManager.NameNotFoundException e) {
            icon = info.loadIcon(context.getPackageManager());
        } catch (Resources.NotFoundException e) {
            icon = info.loadIcon(context.getPackageManager());
        }

        if (icon instanceof BitmapDrawable) {
            preview = (BitmapDrawable) icon;
        } else if (icon instanceof NinePatchDrawable) {
            AppSwapApplication.logDebug("debug", packageId, icon.getClass().getName());
            // Nine-patch icons are drawn stretched to fill the square bitmap.
            Bitmap bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon),
                    (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            NinePatchDrawable npd = (NinePatchDrawable) icon;
            npd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            npd.draw(canvas);
            preview = new BitmapDrawable(context.getResources(), bitmap);
        } else if (icon instanceof LayerDrawable) {
            AppSwapApplication.logDebug("debug", packageId, icon.getClass().getName());
            Bitmap bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon),
                    (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            LayerDrawable layerDrawable = (LayerDrawable) icon;
            layerDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            layerDrawable.draw(canvas);
            preview = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            // Any other drawable type, or a null icon, yields a blank transparent bitmap of icon
            // size rather than null.
            AppSwapApplication.logDebug("debug", packageId, icon == null ? "null" : icon.getClass().getName());
            preview = new BitmapDrawable(context.getResources(), Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon),
                    (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888));
        }

        return preview;
    }

    /**
     * Stores the new custom icon and deletes the cached image file of the old icon from the cache
     * directory. It then clears the stored image path, evicts the in-memory icon under
     * getCacheKey, and notifies the application of the change.
     */
    public final void changeCustomIcon(Context context, String imageResource) {
        installed.setCustomIcon(imageResource);
        customIcon = imageResource;

        // Delete any cached png of the previous icon
        if (installed
                .getImagePath() != null) {
            File f = new File(
                    context.getCacheDir(),
                    installed
                            .getImagePath());
            f.delete();
        }
        // Emptied so getImagePath no longer returns the deleted file.
        installed.setImagePath("");

        if ((AppSwapApplication.getInstance()).iconCache != null) {
            BitmapCache cache = (AppSwapApplication.getInstance()).iconCache;
            String cacheKey = getCacheKey();
            cache.remove(cacheKey);
        }

        AppSwapApplication.getInstance().notifyAppChanged(
                this, true, null);
    }

    public final void clearCategory() {
        installed.setCategory(null);
        updateStringRepresentation();
    }

    /**
     * Uses the record's alternate name unless it is null, one character or less, or blank after
     * trimming; in those cases name is returned.
     */
    public final String getAlternateName() {
        String alternateName;
        if (nullIfTooShort(installed.getAlternateName()) == null ||
                nullIfTooShort(installed.getAlternateName()).trim().equals("")) {
            alternateName = name;
        } else {
            alternateName = nullIfTooShort(installed.getAlternateName());
        }
        return alternateName == null ? name : alternateName;
    }

    /**
     * Key in the in-memory icon cache, in the form "package.activity.v1"; changeCustomIcon evicts
     * by it.
     */
    public final String getCacheKey() {
        return packageId + "."
                + activityName + ".v1";
    }

    public final String getActivityKey() {
        return activityName + ".v1";
    }

    /**
     * Holds the process-wide shortcut slots. These are four end and four start components chosen
     * from the preferences end.0 to end.3 and start.0 to start.3, plus the detected store and
     * search components.
     */
    public static final class ShortcutManager {
        public static final ComponentName[] endShortcuts = new ComponentName[4];
        public static final ComponentName[] startShortcuts = new ComponentName[4];
        /**
         * Sentinel item with default fields; because it is built with null, its construction does
         * not call fillShortcuts.
         */
        public static AppItem placeholderApp = new AppItem(null);
        public static ComponentName fallbackComponent;
        /**
         * The chained assignment makes fallbackComponent, playStoreComponent and searchComponent
         * start as the same instance. Field order matters, since searchComponent copies
         * fallbackComponent after it has been set.
         */
        public static ComponentName playStoreComponent = fallbackComponent
                = new ComponentName("nu", "ll");
        public static ComponentName searchComponent = fallbackComponent;
        /**
         * While false, each constructed item is offered to fillShortcuts; once true, fillShortcuts
         * does nothing.
         */
        public static boolean filled = false;

        /**
         * Puts the app into at most one empty slot per call. Full package/activity preference
         * matches are tried first, then package-only matches. Slots 0, 2 and 3 on each side need
         * premium, slot 1 does not, and contacts are ignored.
         */
        public static void fillShortcuts(AppItem app) {

            if (!filled) {

                if (app.contact) {
                    return;
                }


                String key = app.packageId
                        + "/" + app.activityName;


                // The store and search apps are recorded whenever seen, whether or not a slot
                // below matches.
                if (app.packageId.equals("com.android.vending")) {
                    playStoreComponent
                            = new ComponentName(app.packageId, app.activityName);
                }


                if (app.packageId.equals("com.google.android.googlequicksearchbox")) {
                    searchComponent
                            = new ComponentName(app.packageId, app.activityName);
                }

                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(AppSwapApplication.getInstance());
                // Match the full component first, then fall back to the package alone
                if (endShortcuts[0] == null && key.equals(sharedPrefs.getString("end.0", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[0] = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[1] == null && key.equals(sharedPrefs.getString("end.1", ""))) {
                    endShortcuts[1] = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[2] == null && key.equals(sharedPrefs.getString("end.2", ""))
                        && (AppSwapApplication
                        .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[2] = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[3] == null && key.equals(sharedPrefs.getString("end.3", ""))
                        && (AppSwapApplication
                        .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[3] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[0] == null && key.equals(sharedPrefs.getString("start.0", ""))
                        && (AppSwapApplication
                        .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[0] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[1] == null && key.equals(sharedPrefs.getString("start.1", ""))) {
                    startShortcuts[1] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[2] == null && key.equals(sharedPrefs.getString("start.2", ""))
                        && (AppSwapApplication
                        .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[2] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[3] == null && key.equals(sharedPrefs.getString("start.3", ""))
                        && (AppSwapApplication
                        .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[3] = new ComponentName(app.packageId, app.activityName);
                }

                // Preference values holding only a package name
                else if (endShortcuts[0] == null && app.packageId.equals(
                        sharedPrefs.getString("end.0", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[0] = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[1] == null && app.packageId.equals(
                        sharedPrefs.getString("end.1", "com.google.android.googlequicksearchbox"))) {
                    // end.1 defaults to the Google app package, so with no preference set, the
                    // first of its activities to arrive fills end slot 1.
                    endShortcuts[1] = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[2] == null && app.packageId.equals(
                        sharedPrefs.getString("end.2", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[2]
                            = new ComponentName(app.packageId, app.activityName);
                } else if (endShortcuts[3] == null && app.packageId.equals(
                        sharedPrefs.getString("end.3", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    endShortcuts[3]
                            = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[0] == null && app.packageId.equals(
                        sharedPrefs.getString("start.0", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[0] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[1] == null && app.packageId.equals(
                        sharedPrefs.getString("start.1", "com.android.vending"))) {
                    // start.1 defaults to the store package, so with no preference set, the first
                    // store activity to arrive fills start slot 1.
                    startShortcuts[1] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[2] == null && app.packageId.equals(
                        sharedPrefs.getString("start.2", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[2] = new ComponentName(app.packageId, app.activityName);
                } else if (startShortcuts[3] == null && app.packageId.equals(
                        sharedPrefs.getString("start.3", "")) &&
                        (AppSwapApplication
                                .isPremium(AppSwapApplication.getInstance()))) {
                    startShortcuts[3] = new ComponentName(app.packageId, app.activityName);
                }
            }
        }

        /**
         * Removes any of the eight slot preferences whose value equals the full package/activity
         * key. Preferences holding only the package name are left alone, and the in-memory slot
         * arrays are not changed.
         */
        public static void removeShortcuts(String packageId, String activityName) {
            String key = packageId
                    + "/" + activityName;

            SharedPreferences sharedPrefs
                    = PreferenceManager.getDefaultSharedPreferences(AppSwapApplication.getInstance());

            clearPreference(key, sharedPrefs, "start.0");
            clearPreference(key, sharedPrefs, "start.1");
            clearPreference(key, sharedPrefs, "start.2");
            clearPreference(key, sharedPrefs, "start.3");
            clearPreference(key, sharedPrefs, "end.0");
            clearPreference(key, sharedPrefs, "end.1");
            clearPreference(key, sharedPrefs, "end.2");
            clearPreference(key, sharedPrefs, "end.3");
        }

        private static void clearPreference(String key, SharedPreferences sharedPrefs,
                                        String prefName) {
            if (sharedPrefs.getString(prefName, "").equals(key)) {
                // commit writes synchronously, so the removal is stored when this returns.
                sharedPrefs.edit().remove(prefName).commit();
            }
        }
    }

    /**
     * Pairs an icon with a custom-icon flag; this class only stores them.
     */
    public static final class IconHolder {
        public BitmapDrawable icon;
        public boolean hasCustomIcon;

        public IconHolder(BitmapDrawable icon, boolean hasCustomIcon) {
            this.icon = icon;
            this.hasCustomIcon = hasCustomIcon;
        }
    }

    /**
     * Result of pickColors: color is the coarse hue class, and dominantColor is the palette entry
     * it came from, or light gray.
     */
    public static final class IconColors {
        public int color;
        public int dominantColor;

        public IconColors(int color, int dominantColor) {
            this.color = color;
            this.dominantColor = dominantColor;
        }
    }

}
