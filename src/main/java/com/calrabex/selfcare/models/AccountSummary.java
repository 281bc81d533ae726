package com.calrabex.selfcare.models;

import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * One account of the subscriber: {"name", "type" ("MAIN" for the main balance), "balance" (dollars),
 * "expiry_date": epoch millis (optional)}.
 */
public class AccountSummary extends JSONModel {

    private final String name;
    private final String type;
    private final float balance;
    private final Date expiryDate;

    public AccountSummary(JSONObject json) {
        super(json);
        name = json.optString("name");
        type = json.optString("type");
        balance = (float) json.optDouble("balance", 0);
        expiryDate = Profile.optDate(json, "expiry_date");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public float getNotRoundedBalance() {
        return balance;
    }

    /**
     * The balance in dollars and cents, e.g. "$12.50".
     */
    public String getFormattedNotRoundedBalance() {
        return String.format(Locale.US, "$%.2f", balance);
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
