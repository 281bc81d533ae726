package com.calrabex.selfcare.models;

import org.json.JSONObject;

import java.util.Date;

/**
 * The subscriber's profile: {"msisdn", "expiry_date": epoch millis (optional),
 * "tariff_info": {"tariff_plan": boolean, "next_renewal": epoch millis (optional)}}.
 */
public class Profile extends JSONModel {

    private final Date expiryDate;
    private final TariffInfo tariffInfo;

    public Profile(JSONObject json) {
        super(json);
        expiryDate = optDate(json, "expiry_date");
        JSONObject tariff = json.optJSONObject("tariff_info");
        tariffInfo = new TariffInfo(tariff == null ? new JSONObject() : tariff);
    }

    static Date optDate(JSONObject json, String key) {
        return json.isNull(key) ? null : new Date(json.optLong(key));
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public TariffInfo getTariffInfo() {
        return tariffInfo;
    }

    /**
     * The subscriber's plan state. The time left to the next renewal is counted from now.
     */
    public static class TariffInfo {
        private static final long HOUR = 60 * 60 * 1000L;

        private final boolean tariffPlan;
        private final Date nextRenewalDate;

        TariffInfo(JSONObject json) {
            tariffPlan = json.optBoolean("tariff_plan");
            nextRenewalDate = optDate(json, "next_renewal");
        }

        public boolean isTariffPlan() {
            return tariffPlan;
        }

        public Date getNextRenewalDate() {
            return nextRenewalDate;
        }

        /**
         * Whole days left, e.g. 2 for 2 days and 5 hours; 0 when less than a day is left.
         */
        public int getRenewalDaysRemaining() {
            return getRenewalHoursRemaining() / 24;
        }

        /**
         * Whole hours left, 0 when the renewal is less than an hour away or past.
         */
        public int getRenewalHoursRemaining() {
            if (nextRenewalDate == null) return 0;
            return (int) Math.max(0, (nextRenewalDate.getTime() - System.currentTimeMillis()) / HOUR);
        }
    }
}
