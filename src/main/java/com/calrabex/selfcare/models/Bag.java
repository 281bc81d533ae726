package com.calrabex.selfcare.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An add-on offered by bundles/get_available or get_available_intl: CommonBag's keys plus "group"
 * ("ROAMING", "INTERNATIONAL", "Data Binge" or any other name) and "period_cycle" ("MONTHLY",
 * "WEEKLY" or "DAYS_28"; MONTHLY when absent).
 */
public class Bag extends CommonBag {

    public enum PeriodCycle {
        MONTHLY, WEEKLY, DAYS_28
    }

    private final String groupName;
    private final PeriodCycle periodCycle;

    public Bag(JSONObject json, CurrencyMappings mappings) throws JSONException {
        super(json, mappings);
        groupName = json.optString("group");
        periodCycle = PeriodCycle.valueOf(json.optString("period_cycle", PeriodCycle.MONTHLY.name()));
    }

    public float getInitialCharge() {
        return initialCharge;
    }

    public String getGroupName() {
        return groupName;
    }

    public PeriodCycle getPeriodCycle() {
        return periodCycle;
    }

    public boolean containsCurrencyGroup(CurrencyGroup group) {
        for (Quota quota : getIncludedQuota()) {
            if (quota.getCurrencyGroup() == group) return true;
        }
        return false;
    }
}
