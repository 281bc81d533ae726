package com.calrabex.selfcare.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One allowance of a bag: {"currency": server currency name, "amount": e.g. "1" or "Unlimited",
 * "unit": e.g. "GB" (optional)}.
 */
public class Quota {

    private final String currencyName;
    private final String amount;
    private final String unit;
    private final CurrencyGroup currencyGroup;

    public Quota(JSONObject json, CurrencyMappings mappings) throws JSONException {
        currencyName = json.getString("currency");
        amount = json.getString("amount");
        unit = json.optString("unit");
        currencyGroup = mappings.getGroup(currencyName);
    }

    public CurrencyGroup getCurrencyGroup() {
        return currencyGroup;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    /**
     * The amount and its unit, e.g. "1 GB".
     */
    public String getDisplayAmount() {
        return unit.isEmpty() ? amount : amount + " " + unit;
    }
}
