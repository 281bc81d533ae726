package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * The sign-in answer's "transfer_rules" object, kept as received.
 */
public class TransferRules extends JSONModel {

    public TransferRules(JSONObject json) {
        super(json);
    }
}
