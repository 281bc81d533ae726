package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * The answer to a tariff info request: {"expiry_date", "tariff_info": {…}}, as in {@link Profile}.
 */
public class TariffInfoResponse extends JSONModel {

    public TariffInfoResponse(JSONObject json) {
        super(json);
    }
}
