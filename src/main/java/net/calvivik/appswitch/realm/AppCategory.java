/*
 * Holds one category record in five private fields with no logic of its own: each public getter or
 * setter forwards to the realmGet$ or realmSet$ method of the same field, and only those methods
 * read or write the fields.
 */
package net.calvivik.appswitch.realm;

import io.realm.AppCategoryRealmProxyInterface;
import io.realm.RealmObject;

/**
 * A store category (subCategory set for games), with its menu pin position, hidden flag and the
 * number of visible installed apps in it (AppRepository.refreshCounts).
 */
public class AppCategory extends RealmObject implements AppCategoryRealmProxyInterface {

    /**
     * A newly constructed object starts with null strings, hidden false, and installed and
     * pinPosition at 0; no setter checks a range, so a negative count or position is stored
     * exactly as given.
     */
    private String category;
    private boolean hidden;
    private int installed;
    private int pinPosition;
    private String subCategory;

    public String getCategory() {
        return realmGet$category();
    }

    public void setCategory(String category) {
        realmSet$category(category);
    }

    public boolean isHidden() {
        return realmGet$hidden();
    }

    public void setHidden(boolean hidden) {
        realmSet$hidden(hidden);
    }

    public int getInstalled() {
        return realmGet$installed();
    }

    public void setInstalled(int installed) {
        realmSet$installed(installed);
    }

    public int getPinPosition() {
        return realmGet$pinPosition();
    }

    public void setPinPosition(int pinPosition) {
        realmSet$pinPosition(pinPosition);
    }

    public String getSubCategory() {
        return realmGet$subCategory();
    }

    public void setSubCategory(String subCategory) {
        realmSet$subCategory(subCategory);
    }

    /**
     * These methods implement AppCategoryRealmProxyInterface; on an object Realm manages, its
     * generated proxy subclass overrides them, which is why the public accessors above go through
     * them rather than the fields.
     */
    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(String value) {
        this.category = value;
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
    public int realmGet$installed() {
        return installed;
    }

    @Override
    public void realmSet$installed(int value) {
        this.installed = value;
    }

    @Override
    public int realmGet$pinPosition() {
        return pinPosition;
    }

    @Override
    public void realmSet$pinPosition(int value) {
        this.pinPosition = value;
    }

    @Override
    public String realmGet$subCategory() {
        return subCategory;
    }

    @Override
    public void realmSet$subCategory(String value) {
        this.subCategory = value;
    }
}
