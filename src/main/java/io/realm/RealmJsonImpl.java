/*
 * Dispatches JSON population of a Realm model object, from either a parsed JSONObject or a
 * streaming JsonReader, to the static populate method of the proxy class matching the object's
 * model class, and throws RealmException for any other class.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppPackage;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.t9.Pinyin;
import net.calvivik.appswitch.t9.PinyinInverted;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method compares names in the same fixed order over six model classes, so adding a model
 * means adding a branch to both methods.
 */
class RealmJsonImpl implements RealmJson {

    @Override
    public void populateUsingJsonObject(RealmObject realmObject, JSONObject jsonObject) throws JSONException {
        // With realm set, the runtime class is taken to be a subclass of the model, so its
        // superclass name is used; for example a managed instance of a subclass of AppTag resolves
        // to AppTag's name, while an unmanaged AppTag uses its own class name.
        String className = (realmObject.realm != null) ? realmObject.getClass().getSuperclass().getName() : realmObject.getClass().getName() ;
        if (className.equals(AppTag.class.getName())) {
            AppTagRealmProxy.populateUsingJsonObject((AppTag) realmObject, jsonObject);
        } else if (className.equals(AppCategory.class.getName())) {
            AppCategoryRealmProxy.populateUsingJsonObject((AppCategory) realmObject, jsonObject);
        } else if (className.equals(AppPackage.class.getName())) {
            AppPackageRealmProxy.populateUsingJsonObject((AppPackage) realmObject, jsonObject);
        } else if (className.equals(AppInstalled.class.getName())) {
            AppInstalledRealmProxy.populateUsingJsonObject((AppInstalled) realmObject, jsonObject);
        } else if (className.equals(Pinyin.class.getName())) {
            PinyinRealmProxy.populateUsingJsonObject((Pinyin) realmObject, jsonObject);
        } else if (className.equals(PinyinInverted.class.getName())) {
            PinyinInvertedRealmProxy.populateUsingJsonObject((PinyinInverted) realmObject, jsonObject);
        } else {
            // Reached before any proxy is called, so the object is left untouched.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }

    @Override
    public void populateUsingJsonStream(RealmObject realmObject, JsonReader reader) throws IOException {
        // Same name resolution as the JSONObject path, so both inputs accept exactly the same
        // objects.
        String className = (realmObject.realm != null) ? realmObject.getClass().getSuperclass().getName() : realmObject.getClass().getName();
        if (className.equals(AppTag.class.getName())) {
            AppTagRealmProxy.populateUsingJsonStream((AppTag) realmObject, reader);
        } else if (className.equals(AppCategory.class.getName())) {
            AppCategoryRealmProxy.populateUsingJsonStream((AppCategory) realmObject, reader);
        } else if (className.equals(AppPackage.class.getName())) {
            AppPackageRealmProxy.populateUsingJsonStream((AppPackage) realmObject, reader);
        } else if (className.equals(AppInstalled.class.getName())) {
            AppInstalledRealmProxy.populateUsingJsonStream((AppInstalled) realmObject, reader);
        } else if (className.equals(Pinyin.class.getName())) {
            PinyinRealmProxy.populateUsingJsonStream((Pinyin) realmObject, reader);
        } else if (className.equals(PinyinInverted.class.getName())) {
            PinyinInvertedRealmProxy.populateUsingJsonStream((PinyinInverted) realmObject, reader);
        } else {
            // Thrown before the reader is advanced, leaving its position unchanged.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }
}
