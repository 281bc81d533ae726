/*
 * Parses the fields shared by offered and active bags once, in the constructor. It builds one
 * Quota per "quotas" element with the given currency mappings. It formats charges as dollars and
 * renewal dates with the header date format. Only "code" and "name" are required, and a missing
 * number reads as 0.
 */
package com.calrabex.selfcare.models;

import com.calrabex.selfcare.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What an offered bag and an active bag share. JSON: {"code", "name" (both required),
 * "initial_charge": dollars, "periodic_charge": dollars, "periodic": boolean, "renewal_period":
 * text such as "month" or "7 days", "renewal_date": epoch millis, "quotas": [Quota]}.
 */
public abstract class CommonBag {

    private final String code;
    private final String name;
    /**
     * Protected so Bag can expose the raw value.
     */
    protected final float initialCharge;
    private final float periodicCharge;
    private final boolean periodic;
    private final String renewalPeriod;
    /**
     * 0 when absent, which getRenewalDateFormatted() treats as no date.
     */
    private final long renewalDate;
    private final List<Quota> includedQuota = new ArrayList<>();

    protected CommonBag(JSONObject json, CurrencyMappings mappings) throws JSONException {
        // getString throws JSONException when the key is missing, so the bag is not built.
        code = json.getString("code");
        name = json.getString("name");
        initialCharge = (float) json.optDouble("initial_charge", 0);
        periodicCharge = (float) json.optDouble("periodic_charge", 0);
        periodic = json.optBoolean("periodic");
        renewalPeriod = json.optString("renewal_period");
        renewalDate = json.optLong("renewal_date");
        JSONArray quotas = json.optJSONArray("quotas");
        // A missing "quotas" array leaves the list empty.
        for (int i = 0; quotas != null && i < quotas.length(); i++) {
            // Throws JSONException when an element is not an object.
            includedQuota.add(new Quota(quotas.getJSONObject(i), mappings));
        }
    }

    /**
     * Dollars without cents when whole: "$10", "$4.50".
     */
    static String formatCharge(float charge) {
        // The int cast drops cents only when the value is whole: 10.0 gives "$10", 4.5 gives
        // "$4.50".
        return charge == (int) charge ? "$" + (int) charge : String.format(Locale.US, "$%.2f", charge);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public CharSequence getFormattedInitialCharge() {
        return formatCharge(initialCharge);
    }

    public CharSequence getFormattedPeriodicCharge() {
        return formatCharge(periodicCharge);
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public String getRenewalPeriod() {
        return renewalPeriod;
    }

    /**
     * e.g. "05 Mar 2025"; empty when the bag has no renewal date.
     */
    public String getRenewalDateFormatted() {
        return renewalDate > 0 ? Constants.FORMAT_HEADER_DATE.format(new Date(renewalDate)) : "";
    }

    public List<Quota> getIncludedQuota() {
        // Returns the bag's own list, not a copy.
        return includedQuota;
    }
}
