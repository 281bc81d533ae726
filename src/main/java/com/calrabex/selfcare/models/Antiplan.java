package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * The subscriber's active plan as the header and the payment screens see it. Read from the plan's
 * JSON (plans.models.Plan, optionally wrapped in {"active_plan": …}): "name" and
 * "set_forget_supported" (boolean, default false).
 */
public class Antiplan extends JSONModel {

    private final String name;
    private final boolean setForgetSupported;

    public Antiplan(JSONObject json) {
        super(json);
        JSONObject wrapped = json.optJSONObject("active_plan");
        JSONObject plan = wrapped != null ? wrapped : json;
        name = plan.optString("name");
        setForgetSupported = plan.optBoolean("set_forget_supported");
    }

    public String getFormattedName() {
        return name.trim();
    }

    public boolean isSetForgetSupported() {
        return setForgetSupported;
    }
}
