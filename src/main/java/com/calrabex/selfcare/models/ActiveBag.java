package com.calrabex.selfcare.models;

import android.text.SpannableString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An add-on the subscriber has, from bundles/get_activated: CommonBag's keys plus "expiry_date"
 * (epoch millis, optional). Without "initial_charge" the formatted initial charge is empty, and
 * screens show the periodic charge instead.
 */
public class ActiveBag extends CommonBag {

    private final boolean hasInitialCharge;
    private final Date expiryDate;

    public ActiveBag(JSONObject json, CurrencyMappings mappings) throws JSONException {
        super(json, mappings);
        hasInitialCharge = json.has("initial_charge");
        expiryDate = json.optLong("expiry_date") > 0 ? new Date(json.getLong("expiry_date")) : null;
    }

    @Override
    public SpannableString getFormattedInitialCharge() {
        return new SpannableString(hasInitialCharge ? super.getFormattedInitialCharge() : "");
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
