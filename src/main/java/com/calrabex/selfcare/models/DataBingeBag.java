package com.calrabex.selfcare.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Data Binge offer from bundles/data_binge ("items" and "promo_items"): {"id" (the code to
 * activate with bundles/change), "name" (may hold HTML), "charge": dollars, "duration": e.g.
 * "3 hours", "label": e.g. "of unlimited data", "extra_header" (optional), "disabled": boolean}.
 */
public class DataBingeBag {

    private final String id;
    private final String name;
    private final float charge;
    private final String duration;
    private final String label;
    private final String extraHeader;
    private final boolean disabled;

    public DataBingeBag(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        charge = (float) json.optDouble("charge", 0);
        duration = json.optString("duration");
        label = json.optString("label");
        extraHeader = json.optString("extra_header");
        disabled = json.optBoolean("disabled");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getCharge() {
        return charge;
    }

    public CharSequence getFormattedCharge() {
        return CommonBag.formatCharge(charge);
    }

    public String getDuration() {
        return duration;
    }

    public String getLabel() {
        return label;
    }

    public String getExtraHeader() {
        return extraHeader;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
