package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * A model read from the server's JSON. It keeps the object it was read from (null when it was
 * rebuilt from a Parcel), so that it can be saved and read again.
 */
public abstract class JSONModel {

    private final JSONObject json;

    public JSONModel(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
