/*
 * Realm accessor contract for a category record: five fields, each read with realmGet$ and written
 * with realmSet$ of the same type; category and subCategory are plain Strings.
 */
package io.realm;

public interface AppCategoryRealmProxyInterface {
    public String realmGet$category();
    public boolean realmGet$hidden();
    public int realmGet$installed();
    public int realmGet$pinPosition();
    public String realmGet$subCategory();
    public void realmSet$category(String value);
    public void realmSet$hidden(boolean value);
    public void realmSet$installed(int value);
    public void realmSet$pinPosition(int value);
    public void realmSet$subCategory(String value);
}
