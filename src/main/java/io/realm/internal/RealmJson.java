package io.realm.internal;

import android.util.JsonReader;

import io.realm.RealmObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a RealmObject from JSON, given either as a parsed JSONObject or as a streaming JsonReader,
 * with the handler chosen by model class.
 */
public interface RealmJson {
    /**
     * Update the row from a json object.
     * @param realmObject A realmobject managed by Realm.
     * @param jsonObject json object which has key and value using field name and value in json.
     * @throws JSONException if the json object cannot be read.
     */
    public void populateUsingJsonObject(RealmObject realmObject, JSONObject jsonObject) throws JSONException;
    /**
     * Update the row from a json stream.
     * @param realmObject A realmobject managed by Realm.
     * @param reader reader positioned on the json stream to read from.
     * @throws IOException if reading the stream fails.
     */
    public void populateUsingJsonStream(RealmObject realmObject, JsonReader reader) throws IOException;
}
