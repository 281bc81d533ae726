package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * The sign-in answer's "ads" object, kept as received.
 */
public class Ads extends JSONModel {

    public Ads(JSONObject json) {
        super(json);
    }
}
