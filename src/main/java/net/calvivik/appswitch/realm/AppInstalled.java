/*
 * Keeps one grid entry's values in 48 private fields with no logic of their own. Each public
 * getter or setter only forwards to the realmGet$ or realmSet$ method of the same field, and only
 * those methods read or write the fields, so overriding them changes every access. No setter
 * checks, converts or derives anything: it stores exactly the value given, and no field is kept in
 * step with another, so callers must update related fields together themselves.
 */
package net.calvivik.appswitch.realm;

import io.realm.AppInstalledRealmProxyInterface;
import io.realm.RealmObject;

/**
 * One launchable entry of the grid: an app activity, or a contact when contact is set. Stored in the
 * default realm; the fields are those of AppInstalledRealmProxyInterface.
 */
public class AppInstalled extends RealmObject implements AppInstalledRealmProxyInterface {

    /**
     * There are no field initializers, so a newly constructed object holds false, 0, 0L or null in
     * every field; readers see those values, not chosen defaults, until a setter runs.
     */
    private boolean added;
    /**
     * activityName and packageId are separate strings with no check that they match each other;
     * nothing here requires either one to be set, whether or not contact is true.
     */
    private String activityName;
    private String alternateName;
    /**
     * appLaunch and the four appLaunch counters after it are independent ints: no code here adds,
     * resets or compares them, so raising appLaunchMorning leaves appLaunch unchanged unless the
     * caller sets that too.
     */
    private int appLaunch;
    private int appLaunchDay;
    private int appLaunchEvening;
    private int appLaunchMorning;
    private int appLaunchNight;
    /**
     * The four badge fields are stored apart; badgeShow is not derived from badgeNumber, so a
     * badgeNumber of 5 with badgeShow false stays exactly as set.
     */
    private int badgeColor;
    private int badgeIconType;
    private int badgeNumber;
    private boolean badgeShow;
    /**
     * Holds a reference to an AppCategory object rather than a copy of its fields, and may be
     * null; nothing in this class updates AppCategory.installed or any other category field when
     * this link changes.
     */
    private AppCategory category;
    private int color;
    private boolean contact;
    /**
     * The long fields from currentTimeInForeground to totalTimeInForeground carry no unit or clock
     * check here; each holds whatever the caller last stored, and totalTimeInForeground is not
     * summed from the others.
     */
    private long currentTimeInForeground;
    private String customIcon;
    /**
     * color and dominantColor are distinct ints; setting one never updates the other.
     */
    private int dominantColor;
    private long firstTimeStamp;
    private int forcePosition;
    private boolean hidden;
    /**
     * iconPack, iconPackPath, customIcon and imagePath are independent: clearing iconPackPath does
     * not reset iconPack, so a reader has to check each field it relies on.
     */
    private boolean iconPack;
    private String iconPackPath;
    private String imagePath;
    /**
     * index and forcePosition take any int, negatives included; no uniqueness across entries is
     * enforced here, so two entries can hold the same index.
     */
    private int index;
    private long lastTimeContacted;
    private long lastTimeInForeground;
    private long lastTimeStamp;
    private long lastTimeUpdated;
    private long lastTimeUsed;
    private boolean launcher;
    /**
     * name and alternateName are two independent strings; either may be null, and neither getter
     * falls back to the other.
     */
    private String name;
    private String normalizedPath;
    private String normalizedRect;
    private String packageId;
    private String phoneNumber;
    /**
     * pinPosition and pinned never change each other, so an entry with pinned false can still hold
     * an old pinPosition such as 3 until a caller resets it.
     */
    private int pinPosition;
    private boolean pinned;
    private String pinyin;
    /**
     * status is a plain int with no range and no named values in this class.
     */
    private int status;
    private String stringRepresentation;
    private boolean system;
    private boolean systemUpdated;
    private String t9Name;
    private String tags;
    private long totalTimeInForeground;
    private boolean updated;
    private int versionCode;

    /**
     * Every public accessor from here on is one statement calling the same field's realmGet$ or
     * realmSet$ method, so any per-field behaviour belongs in those methods rather than here.
     */
    public boolean isAdded() {
        return realmGet$added();
    }

    public void setAdded(boolean added) {
        realmSet$added(added);
    }

    public String getActivityName() {
        return realmGet$activityName();
    }

    public void setActivityName(String activityName) {
        realmSet$activityName(activityName);
    }

    public String getAlternateName() {
        return realmGet$alternateName();
    }

    public void setAlternateName(String alternateName) {
        realmSet$alternateName(alternateName);
    }

    public int getAppLaunch() {
        return realmGet$appLaunch();
    }

    /**
     * Overwrites the count rather than adding to it: to go from 4 to 5 the caller must pass
     * getAppLaunch() + 1 itself.
     */
    public void setAppLaunch(int appLaunch) {
        realmSet$appLaunch(appLaunch);
    }

    public int getAppLaunchDay() {
        return realmGet$appLaunchDay();
    }

    public void setAppLaunchDay(int appLaunchDay) {
        realmSet$appLaunchDay(appLaunchDay);
    }

    public int getAppLaunchEvening() {
        return realmGet$appLaunchEvening();
    }

    public void setAppLaunchEvening(int appLaunchEvening) {
        realmSet$appLaunchEvening(appLaunchEvening);
    }

    public int getAppLaunchMorning() {
        return realmGet$appLaunchMorning();
    }

    public void setAppLaunchMorning(int appLaunchMorning) {
        realmSet$appLaunchMorning(appLaunchMorning);
    }

    public int getAppLaunchNight() {
        return realmGet$appLaunchNight();
    }

    public void setAppLaunchNight(int appLaunchNight) {
        realmSet$appLaunchNight(appLaunchNight);
    }

    public int getBadgeColor() {
        return realmGet$badgeColor();
    }

    public void setBadgeColor(int badgeColor) {
        realmSet$badgeColor(badgeColor);
    }

    public int getBadgeIconType() {
        return realmGet$badgeIconType();
    }

    public void setBadgeIconType(int badgeIconType) {
        realmSet$badgeIconType(badgeIconType);
    }

    public int getBadgeNumber() {
        return realmGet$badgeNumber();
    }

    public void setBadgeNumber(int badgeNumber) {
        realmSet$badgeNumber(badgeNumber);
    }

    /**
     * The one boolean getter named with get instead of is; callers must use getBadgeShow, as there
     * is no isBadgeShow.
     */
    public boolean getBadgeShow() {
        return realmGet$badgeShow();
    }

    public void setBadgeShow(boolean badgeShow) {
        realmSet$badgeShow(badgeShow);
    }

    /**
     * Returns the stored AppCategory reference itself, so changes made to that object are seen
     * through every entry holding the same reference.
     */
    public AppCategory getCategory() {
        return realmGet$category();
    }

    /**
     * Stores the given reference as is; passing null unlinks the category without touching the
     * AppCategory object.
     */
    public void setCategory(AppCategory category) {
        realmSet$category(category);
    }

    public int getColor() {
        return realmGet$color();
    }

    public void setColor(int color) {
        realmSet$color(color);
    }

    /**
     * Reads only the flag; it does not look at phoneNumber or packageId, so an entry can be marked
     * as a contact with no number stored.
     */
    public boolean isContact() {
        return realmGet$contact();
    }

    public void setContact(boolean contact) {
        realmSet$contact(contact);
    }

    public long getCurrentTimeInForeground() {
        return realmGet$currentTimeInForeground();
    }

    public void setCurrentTimeInForeground(long currentTimeInForeground) {
        realmSet$currentTimeInForeground(currentTimeInForeground);
    }

    public String getCustomIcon() {
        return realmGet$customIcon();
    }

    public void setCustomIcon(String customIcon) {
        realmSet$customIcon(customIcon);
    }

    public int getDominantColor() {
        return realmGet$dominantColor();
    }

    public void setDominantColor(int dominantColor) {
        realmSet$dominantColor(dominantColor);
    }

    public long getFirstTimeStamp() {
        return realmGet$firstTimeStamp();
    }

    public void setFirstTimeStamp(long firstTimeStamp) {
        realmSet$firstTimeStamp(firstTimeStamp);
    }

    public int getForcePosition() {
        return realmGet$forcePosition();
    }

    public void setForcePosition(int forcePosition) {
        realmSet$forcePosition(forcePosition);
    }

    public boolean isHidden() {
        return realmGet$hidden();
    }

    /**
     * Sets only this entry's flag; the hidden flag of its AppCategory is separate and is neither
     * read nor changed here.
     */
    public void setHidden(boolean hidden) {
        realmSet$hidden(hidden);
    }

    public boolean isIconPack() {
        return realmGet$iconPack();
    }

    public void setIconPack(boolean iconPack) {
        realmSet$iconPack(iconPack);
    }

    public String getIconPackPath() {
        return realmGet$iconPackPath();
    }

    public void setIconPackPath(String iconPackPath) {
        realmSet$iconPackPath(iconPackPath);
    }

    public String getImagePath() {
        return realmGet$imagePath();
    }

    public void setImagePath(String imagePath) {
        realmSet$imagePath(imagePath);
    }

    public int getIndex() {
        return realmGet$index();
    }

    public void setIndex(int index) {
        realmSet$index(index);
    }

    public long getLastTimeContacted() {
        return realmGet$lastTimeContacted();
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        realmSet$lastTimeContacted(lastTimeContacted);
    }

    public long getLastTimeInForeground() {
        return realmGet$lastTimeInForeground();
    }

    public void setLastTimeInForeground(long lastTimeInForeground) {
        realmSet$lastTimeInForeground(lastTimeInForeground);
    }

    public long getLastTimeStamp() {
        return realmGet$lastTimeStamp();
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        realmSet$lastTimeStamp(lastTimeStamp);
    }

    public long getLastTimeUpdated() {
        return realmGet$lastTimeUpdated();
    }

    public void setLastTimeUpdated(long lastTimeUpdated) {
        realmSet$lastTimeUpdated(lastTimeUpdated);
    }

    public long getLastTimeUsed() {
        return realmGet$lastTimeUsed();
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        realmSet$lastTimeUsed(lastTimeUsed);
    }

    public boolean isLauncher() {
        return realmGet$launcher();
    }

    public void setLauncher(boolean launcher) {
        realmSet$launcher(launcher);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getNormalizedPath() {
        return realmGet$normalizedPath();
    }

    public void setNormalizedPath(String normalizedPath) {
        realmSet$normalizedPath(normalizedPath);
    }

    public String getNormalizedRect() {
        return realmGet$normalizedRect();
    }

    public void setNormalizedRect(String normalizedRect) {
        realmSet$normalizedRect(normalizedRect);
    }

    public String getPackageId() {
        return realmGet$packageId();
    }

    public void setPackageId(String packageId) {
        realmSet$packageId(packageId);
    }

    /**
     * Returned as stored, with no formatting, and may be null on any entry, since contact is not
     * checked here.
     */
    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        realmSet$phoneNumber(phoneNumber);
    }

    public int getPinPosition() {
        return realmGet$pinPosition();
    }

    public void setPinPosition(int pinPosition) {
        realmSet$pinPosition(pinPosition);
    }

    public boolean isPinned() {
        return realmGet$pinned();
    }

    public void setPinned(boolean pinned) {
        realmSet$pinned(pinned);
    }

    public String getPinyin() {
        return realmGet$pinyin();
    }

    public void setPinyin(String pinyin) {
        realmSet$pinyin(pinyin);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public String getStringRepresentation() {
        return realmGet$stringRepresentation();
    }

    public void setStringRepresentation(String stringRepresentation) {
        realmSet$stringRepresentation(stringRepresentation);
    }

    public boolean isSystem() {
        return realmGet$system();
    }

    public void setSystem(boolean system) {
        realmSet$system(system);
    }

    public boolean isSystemUpdated() {
        return realmGet$systemUpdated();
    }

    public void setSystemUpdated(boolean systemUpdated) {
        realmSet$systemUpdated(systemUpdated);
    }

    public String getT9Name() {
        return realmGet$t9Name();
    }

    public void setT9Name(String t9Name) {
        realmSet$t9Name(t9Name);
    }

    /**
     * Returns all tags as one String, possibly null; no delimiter is defined here, so splitting it
     * into single tags is left to callers.
     */
    public String getTags() {
        return realmGet$tags();
    }

    public void setTags(String tags) {
        realmSet$tags(tags);
    }

    public long getTotalTimeInForeground() {
        return realmGet$totalTimeInForeground();
    }

    public void setTotalTimeInForeground(long totalTimeInForeground) {
        realmSet$totalTimeInForeground(totalTimeInForeground);
    }

    public boolean isUpdated() {
        return realmGet$updated();
    }

    public void setUpdated(boolean updated) {
        realmSet$updated(updated);
    }

    public int getVersionCode() {
        return realmGet$versionCode();
    }

    public void setVersionCode(int versionCode) {
        realmSet$versionCode(versionCode);
    }

    /**
     * The realmGet$ and realmSet$ methods from here to the end implement
     * AppInstalledRealmProxyInterface and are the only code that reads or writes the fields; on an
     * object Realm manages, its generated proxy subclass overrides them, which is why the public
     * accessors above call them instead of using the fields.
     */
    @Override
    public boolean realmGet$added() {
        return added;
    }

    @Override
    public void realmSet$added(boolean value) {
        this.added = value;
    }

    @Override
    public String realmGet$activityName() {
        return activityName;
    }

    @Override
    public void realmSet$activityName(String value) {
        this.activityName = value;
    }

    @Override
    public String realmGet$alternateName() {
        return alternateName;
    }

    @Override
    public void realmSet$alternateName(String value) {
        this.alternateName = value;
    }

    @Override
    public int realmGet$appLaunch() {
        return appLaunch;
    }

    @Override
    public void realmSet$appLaunch(int value) {
        this.appLaunch = value;
    }

    @Override
    public int realmGet$appLaunchDay() {
        return appLaunchDay;
    }

    @Override
    public void realmSet$appLaunchDay(int value) {
        this.appLaunchDay = value;
    }

    @Override
    public int realmGet$appLaunchEvening() {
        return appLaunchEvening;
    }

    @Override
    public void realmSet$appLaunchEvening(int value) {
        this.appLaunchEvening = value;
    }

    @Override
    public int realmGet$appLaunchMorning() {
        return appLaunchMorning;
    }

    @Override
    public void realmSet$appLaunchMorning(int value) {
        this.appLaunchMorning = value;
    }

    @Override
    public int realmGet$appLaunchNight() {
        return appLaunchNight;
    }

    @Override
    public void realmSet$appLaunchNight(int value) {
        this.appLaunchNight = value;
    }

    @Override
    public int realmGet$badgeColor() {
        return badgeColor;
    }

    @Override
    public void realmSet$badgeColor(int value) {
        this.badgeColor = value;
    }

    @Override
    public int realmGet$badgeIconType() {
        return badgeIconType;
    }

    @Override
    public void realmSet$badgeIconType(int value) {
        this.badgeIconType = value;
    }

    @Override
    public int realmGet$badgeNumber() {
        return badgeNumber;
    }

    @Override
    public void realmSet$badgeNumber(int value) {
        this.badgeNumber = value;
    }

    @Override
    public boolean realmGet$badgeShow() {
        return badgeShow;
    }

    @Override
    public void realmSet$badgeShow(boolean value) {
        this.badgeShow = value;
    }

    /**
     * Returns the field reference, not a copy, so the caller and this entry share one AppCategory
     * object.
     */
    @Override
    public AppCategory realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(AppCategory value) {
        this.category = value;
    }

    @Override
    public int realmGet$color() {
        return color;
    }

    @Override
    public void realmSet$color(int value) {
        this.color = value;
    }

    @Override
    public boolean realmGet$contact() {
        return contact;
    }

    @Override
    public void realmSet$contact(boolean value) {
        this.contact = value;
    }

    /**
     * Stored alone; nothing here folds it into totalTimeInForeground or compares it with
     * lastTimeInForeground.
     */
    @Override
    public long realmGet$currentTimeInForeground() {
        return currentTimeInForeground;
    }

    @Override
    public void realmSet$currentTimeInForeground(long value) {
        this.currentTimeInForeground = value;
    }

    @Override
    public String realmGet$customIcon() {
        return customIcon;
    }

    @Override
    public void realmSet$customIcon(String value) {
        this.customIcon = value;
    }

    @Override
    public int realmGet$dominantColor() {
        return dominantColor;
    }

    @Override
    public void realmSet$dominantColor(int value) {
        this.dominantColor = value;
    }

    @Override
    public long realmGet$firstTimeStamp() {
        return firstTimeStamp;
    }

    @Override
    public void realmSet$firstTimeStamp(long value) {
        this.firstTimeStamp = value;
    }

    @Override
    public int realmGet$forcePosition() {
        return forcePosition;
    }

    @Override
    public void realmSet$forcePosition(int value) {
        this.forcePosition = value;
    }

    @Override
    public boolean realmGet$hidden() {
        return hidden;
    }

    @Override
    public void realmSet$hidden(boolean value) {
        this.hidden = value;
    }

    @Override
    public boolean realmGet$iconPack() {
        return iconPack;
    }

    @Override
    public void realmSet$iconPack(boolean value) {
        this.iconPack = value;
    }

    @Override
    public String realmGet$iconPackPath() {
        return iconPackPath;
    }

    @Override
    public void realmSet$iconPackPath(String value) {
        this.iconPackPath = value;
    }

    @Override
    public String realmGet$imagePath() {
        return imagePath;
    }

    @Override
    public void realmSet$imagePath(String value) {
        this.imagePath = value;
    }

    @Override
    public int realmGet$index() {
        return index;
    }

    @Override
    public void realmSet$index(int value) {
        this.index = value;
    }

    @Override
    public long realmGet$lastTimeContacted() {
        return lastTimeContacted;
    }

    @Override
    public void realmSet$lastTimeContacted(long value) {
        this.lastTimeContacted = value;
    }

    @Override
    public long realmGet$lastTimeInForeground() {
        return lastTimeInForeground;
    }

    @Override
    public void realmSet$lastTimeInForeground(long value) {
        this.lastTimeInForeground = value;
    }

    @Override
    public long realmGet$lastTimeStamp() {
        return lastTimeStamp;
    }

    @Override
    public void realmSet$lastTimeStamp(long value) {
        this.lastTimeStamp = value;
    }

    @Override
    public long realmGet$lastTimeUpdated() {
        return lastTimeUpdated;
    }

    @Override
    public void realmSet$lastTimeUpdated(long value) {
        this.lastTimeUpdated = value;
    }

    @Override
    public long realmGet$lastTimeUsed() {
        return lastTimeUsed;
    }

    @Override
    public void realmSet$lastTimeUsed(long value) {
        this.lastTimeUsed = value;
    }

    @Override
    public boolean realmGet$launcher() {
        return launcher;
    }

    @Override
    public void realmSet$launcher(boolean value) {
        this.launcher = value;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    /**
     * Writes only name; pinyin, t9Name and stringRepresentation keep their old values until their
     * own setters run.
     */
    @Override
    public void realmSet$name(String value) {
        this.name = value;
    }

    @Override
    public String realmGet$normalizedPath() {
        return normalizedPath;
    }

    @Override
    public void realmSet$normalizedPath(String value) {
        this.normalizedPath = value;
    }

    @Override
    public String realmGet$normalizedRect() {
        return normalizedRect;
    }

    @Override
    public void realmSet$normalizedRect(String value) {
        this.normalizedRect = value;
    }

    @Override
    public String realmGet$packageId() {
        return packageId;
    }

    @Override
    public void realmSet$packageId(String value) {
        this.packageId = value;
    }

    @Override
    public String realmGet$phoneNumber() {
        return phoneNumber;
    }

    @Override
    public void realmSet$phoneNumber(String value) {
        this.phoneNumber = value;
    }

    @Override
    public int realmGet$pinPosition() {
        return pinPosition;
    }

    /**
     * Accepts any int, including a negative one or a value another entry already holds; ordering
     * pins is left to callers.
     */
    @Override
    public void realmSet$pinPosition(int value) {
        this.pinPosition = value;
    }

    @Override
    public boolean realmGet$pinned() {
        return pinned;
    }

    @Override
    public void realmSet$pinned(boolean value) {
        this.pinned = value;
    }

    @Override
    public String realmGet$pinyin() {
        return pinyin;
    }

    @Override
    public void realmSet$pinyin(String value) {
        this.pinyin = value;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(int value) {
        this.status = value;
    }

    /**
     * Returned as stored; it is not built from the other fields, so it can disagree with name or
     * packageId after either changes.
     */
    @Override
    public String realmGet$stringRepresentation() {
        return stringRepresentation;
    }

    @Override
    public void realmSet$stringRepresentation(String value) {
        this.stringRepresentation = value;
    }

    @Override
    public boolean realmGet$system() {
        return system;
    }

    @Override
    public void realmSet$system(boolean value) {
        this.system = value;
    }

    /**
     * systemUpdated and system are separate flags; one being true says nothing about the other in
     * this class.
     */
    @Override
    public boolean realmGet$systemUpdated() {
        return systemUpdated;
    }

    @Override
    public void realmSet$systemUpdated(boolean value) {
        this.systemUpdated = value;
    }

    @Override
    public String realmGet$t9Name() {
        return t9Name;
    }

    @Override
    public void realmSet$t9Name(String value) {
        this.t9Name = value;
    }

    /**
     * An empty string and null can both be returned and stay distinct, since nothing here turns
     * one into the other.
     */
    @Override
    public String realmGet$tags() {
        return tags;
    }

    @Override
    public void realmSet$tags(String value) {
        this.tags = value;
    }

    @Override
    public long realmGet$totalTimeInForeground() {
        return totalTimeInForeground;
    }

    @Override
    public void realmSet$totalTimeInForeground(long value) {
        this.totalTimeInForeground = value;
    }

    @Override
    public boolean realmGet$updated() {
        return updated;
    }

    @Override
    public void realmSet$updated(boolean value) {
        this.updated = value;
    }

    @Override
    public int realmGet$versionCode() {
        return versionCode;
    }

    /**
     * Assigns without comparing to the old value, so a versionCode lower than the one before is
     * stored as given.
     */
    @Override
    public void realmSet$versionCode(int value) {
        this.versionCode = value;
    }
}
