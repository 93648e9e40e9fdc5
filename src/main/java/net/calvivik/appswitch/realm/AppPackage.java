package net.calvivik.appswitch.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Catalog entry of the directory realm: the store category of a package.
 */
public class AppPackage extends RealmObject {

    @Index
    private String packageId;
    private AppCategory category;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public AppCategory getCategory() {
        return category;
    }

    public void setCategory(AppCategory category) {
        this.category = category;
    }
}
