/*
 * Realm accessor contract for one stored application entry, pairing each of 48 fields with a
 * realmGet$ reader and a realmSet$ writer of the same type. Values are strings, booleans, int
 * counters and codes, long time values, and one link to an AppCategory object.
 */
package io.realm;

import net.calvivik.appswitch.realm.AppCategory;

/**
 * When the implementing object is managed by a Realm, realmSet$ calls must run inside a write
 * transaction on the thread that owns that Realm; realmGet$ calls read the stored value.
 */
public interface AppInstalledRealmProxyInterface {
    public boolean realmGet$added();
    public String realmGet$activityName();
    public String realmGet$alternateName();
    /**
     * appLaunch and the four appLaunch variants are independent int fields; nothing in this
     * contract keeps them consistent with one another, and each wraps past Integer.MAX_VALUE if
     * incremented without a check.
     */
    public int realmGet$appLaunch();
    public int realmGet$appLaunchDay();
    public int realmGet$appLaunchEvening();
    public int realmGet$appLaunchMorning();
    public int realmGet$appLaunchNight();
    public int realmGet$badgeColor();
    public int realmGet$badgeIconType();
    public int realmGet$badgeNumber();
    public boolean realmGet$badgeShow();
    /**
     * Returns an AppCategory object rather than a String, unlike the String category accessor on
     * AppCategory itself; a Realm object link can be null when unset, so callers must allow for
     * that.
     */
    public AppCategory realmGet$category();
    public int realmGet$color();
    public boolean realmGet$contact();
    /**
     * Time-related values such as currentTimeInForeground, firstTimeStamp and the lastTime fields
     * use long; their units are not fixed by this contract.
     */
    public long realmGet$currentTimeInForeground();
    public String realmGet$customIcon();
    public int realmGet$dominantColor();
    public long realmGet$firstTimeStamp();
    public int realmGet$forcePosition();
    public boolean realmGet$hidden();
    public boolean realmGet$iconPack();
    public String realmGet$iconPackPath();
    public String realmGet$imagePath();
    public int realmGet$index();
    public long realmGet$lastTimeContacted();
    public long realmGet$lastTimeInForeground();
    public long realmGet$lastTimeStamp();
    public long realmGet$lastTimeUpdated();
    public long realmGet$lastTimeUsed();
    public boolean realmGet$launcher();
    public String realmGet$name();
    public String realmGet$normalizedPath();
    public String realmGet$normalizedRect();
    public String realmGet$packageId();
    public String realmGet$phoneNumber();
    public int realmGet$pinPosition();
    public boolean realmGet$pinned();
    public String realmGet$pinyin();
    public int realmGet$status();
    public String realmGet$stringRepresentation();
    public boolean realmGet$system();
    public boolean realmGet$systemUpdated();
    public String realmGet$t9Name();
    public String realmGet$tags();
    public long realmGet$totalTimeInForeground();
    public boolean realmGet$updated();
    public int realmGet$versionCode();

    /**
     * Setters return void, so updates cannot be chained; each field is written with its own call.
     */
    public void realmSet$added(boolean value);
    public void realmSet$activityName(String value);
    public void realmSet$alternateName(String value);
    public void realmSet$appLaunch(int value);
    public void realmSet$appLaunchDay(int value);
    public void realmSet$appLaunchEvening(int value);
    public void realmSet$appLaunchMorning(int value);
    public void realmSet$appLaunchNight(int value);
    public void realmSet$badgeColor(int value);
    public void realmSet$badgeIconType(int value);
    public void realmSet$badgeNumber(int value);
    public void realmSet$badgeShow(boolean value);
    /**
     * The link is typed as AppCategory, so the linked record carries its own hidden and
     * pinPosition fields, separate from this entry's fields of the same names.
     */
    public void realmSet$category(AppCategory value);
    public void realmSet$color(int value);
    public void realmSet$contact(boolean value);
    public void realmSet$currentTimeInForeground(long value);
    public void realmSet$customIcon(String value);
    public void realmSet$dominantColor(int value);
    public void realmSet$firstTimeStamp(long value);
    public void realmSet$forcePosition(int value);
    public void realmSet$hidden(boolean value);
    public void realmSet$iconPack(boolean value);
    public void realmSet$iconPackPath(String value);
    public void realmSet$imagePath(String value);
    public void realmSet$index(int value);
    public void realmSet$lastTimeContacted(long value);
    public void realmSet$lastTimeInForeground(long value);
    public void realmSet$lastTimeStamp(long value);
    public void realmSet$lastTimeUpdated(long value);
    public void realmSet$lastTimeUsed(long value);
    public void realmSet$launcher(boolean value);
    public void realmSet$name(String value);
    public void realmSet$normalizedPath(String value);
    public void realmSet$normalizedRect(String value);
    public void realmSet$packageId(String value);
    public void realmSet$phoneNumber(String value);
    public void realmSet$pinPosition(int value);
    public void realmSet$pinned(boolean value);
    public void realmSet$pinyin(String value);
    public void realmSet$status(int value);
    public void realmSet$stringRepresentation(String value);
    public void realmSet$system(boolean value);
    public void realmSet$systemUpdated(boolean value);
    public void realmSet$t9Name(String value);
    public void realmSet$tags(String value);
    public void realmSet$totalTimeInForeground(long value);
    public void realmSet$updated(boolean value);
    public void realmSet$versionCode(int value);
}
