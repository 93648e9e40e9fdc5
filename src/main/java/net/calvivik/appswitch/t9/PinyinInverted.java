package net.calvivik.appswitch.t9;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Inverted dictionary row: one letter p of a pinyin and the characters t it stands for. Several
 * rows share a p, so p is not unique in practice.
 */
public class PinyinInverted extends RealmObject {

    @PrimaryKey
    private String p;
    @Required
    private String t;

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }
}
