package net.calvivik.appswitch.realm;

import io.realm.RealmObject;

/**
 * A user tag, rebuilt by AppRepository.refreshCounts from the apps' ";"-separated tags, with the
 * number of visible apps carrying it and its menu pin position.
 */
public class AppTag extends RealmObject {

    private String tag;
    private int tagged;
    private int pinPosition;
    private boolean hidden;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTagged() {
        return tagged;
    }

    public void setTagged(int tagged) {
        this.tagged = tagged;
    }

    public int getPinPosition() {
        return pinPosition;
    }

    public void setPinPosition(int pinPosition) {
        this.pinPosition = pinPosition;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
