package net.calvivik.appswitch.t9;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Dictionary row read from pinyin/data.json: a character t and its pinyin syllables p.
 */
public class Pinyin extends RealmObject {

    @PrimaryKey
    private String t;
    @Required
    private String p;

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }
}
