package com.calrabex.selfcare.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.calrabex.selfcare.server.StubServer.arr;
import static com.calrabex.selfcare.server.StubServer.obj;

/**
 * What the server stand-in offers: the plans and the add-ons, in the JSON the app reads
 * (plans.models.Plan and Group, models.Bag, ActiveBag and DataBingeBag).
 */
final class Catalogue {

    static final long HOUR = 60 * 60 * 1000L;
    static final long PLAN_PERIOD = 28 * 24 * HOUR;

    /** Plans: id, name, cost in dollars, data in GB ("Unlimited" for no cap). */
    static final String[][] PLANS = {{"PLAN_12", "$12 Plan", "12", "1.5"}, {"PLAN_16", "$16 Plan", "16", "3"},
            {"PLAN_23", "$23 Plan", "23", "8"}, {"PLAN_36", "$36 Plan", "36", "Unlimited"}};

    /**
     * Add-ons: recurring ones have a cycle (the local ones weekly or every 28 days, international
     * calling weekly or monthly); Data Binge ones are in the group "Data Binge". Not in price or
     * name order: the app sorts them. Only the promo name holds HTML, which the app renders there.
     */
    static final Offer[] OFFERS = {
            new Offer("DATA_1GB_W", "1GB Data", "Data", 5, "WEEKLY", 7 * 24, "NZ Data", "1", "GB"),
            new Offer("DATA_3GB_W", "3GB Data", "Data", 10, "WEEKLY", 7 * 24, "NZ Data", "3", "GB"),
            new Offer("DATA_6GB_28D", "6GB Data", "Data", 20, "DAYS_28", 28 * 24, "NZ Data", "6", "GB"),
            new Offer("DATA_2GB_28D", "2GB Data", "Data", 10, "DAYS_28", 28 * 24, "NZ Data", "2", "GB"),
            new Offer("DATA_500MB", "500MB Data", "Data", 3, null, 7 * 24, "NZ Data", "500", "MB"),
            new Offer("MIN_50_W", "50 Minutes", "Minutes", 3, "WEEKLY", 7 * 24, "NZ Minutes", "50", "min"),
            new Offer("MIN_200_28D", "200 Minutes", "Minutes", 8, "DAYS_28", 28 * 24, "NZ Minutes", "200", "min"),
            new Offer("SMS_200_W", "200 Texts", "Texts", 2, "WEEKLY", 7 * 24, "NZ Texts", "200", ""),
            new Offer("SMS_1000_28D", "1000 Texts", "Texts", 5, "DAYS_28", 28 * 24, "NZ Texts", "1000", ""),
            new Offer("ROAM_Z2_7D", "Zone 2 Week Pass", "ROAMING", 25, null, 7 * 24, "Roaming Data", "2", "GB"),
            new Offer("ROAM_AU_1D", "Australia Day Pass", "ROAMING", 8, null, 24, "Roaming Data", "1", "GB"),
            new Offer("ROAM_Z1_1D", "Zone 1 Day Pass", "ROAMING", 10, null, 24, "Roaming Data", "500", "MB"),
            new Offer("ROAM_WORLD_7D", "World Week Pass", "ROAMING", 30, null, 7 * 24, "Roaming Data", "3", "GB"),
            new Offer("INTL_30_W", "30 International Minutes", "INTERNATIONAL", 4, "WEEKLY", 7 * 24,
                    "International Minutes", "30", "min"),
            new Offer("INTL_100_M", "100 International Minutes", "INTERNATIONAL", 10, "MONTHLY", 30 * 24,
                    "International Minutes", "100", "min"),
            new Offer("BINGE_PROMO_1H", "<b>1 hour</b> Data Binge", "Data Binge", 1, null, 1, "NZ Data", "Unlimited", ""),
            new Offer("BINGE_3H", "3 hours Data Binge", "Data Binge", 3, null, 3, "NZ Data", "Unlimited", ""),
            new Offer("BINGE_24H", "24 hours Data Binge", "Data Binge", 6, null, 24, "NZ Data", "Unlimited", "")};

    static String[] plan(String id) {
        for (String[] plan : PLANS) if (plan[0].equals(id)) return plan;
        return null;
    }

    static Offer offer(String code) {
        for (Offer offer : OFFERS) if (offer.code.equals(code)) return offer;
        return null;
    }

    /** A plan on offer (nextRenewal 0) or the subscriber's active plan; null plan: standard rates. */
    static JSONObject planJson(String[] plan, long nextRenewal) {
        if (plan == null) return obj("id", "STANDARD_RATES", "name", "Standard rates", "cost", "$0", "type", "STANDARD_RATES");
        return obj("id", plan[0], "name", plan[1], "cost", "$" + plan[2], "cost_raw", Long.parseLong(plan[2]) * 100,
                "renewal_period", "4 weeks", "type", "TARIFF_PLAN",
                "next_renewal", nextRenewal > 0 ? new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(nextRenewal)) : null,
                "included_quotas", arr(quota("DATA", plan[3].equals("Unlimited") ? plan[3] : plan[3] + "GB", "", "at full speed"),
                        quota("VOICE", "Unlimited", "Mins", "to NZ and Australia"),
                        quota("SMS", "Unlimited", "Texts", "to NZ and Australia")));
    }

    private static JSONObject quota(String type, String amount, String unit, String info) {
        return obj("type", type, "amount", amount, "unlimited", "Unlimited".equals(amount), "unit", unit, "info", info);
    }

    static JSONArray groups() {
        JSONArray all = arr();
        for (String[] plan : PLANS) all.put(plan[0]);
        return arr(obj("name", "Plans", "description", "Unlimited minutes and texts, renewing every 4 weeks",
                "sections", arr(obj("section_name", "Most popular", "is_favourite", true, "plan_ids", arr("PLAN_16")),
                        obj("section_name", "All plans", "is_favourite", false, "plan_ids", all))));
    }

    static final class Offer {
        final String code, name, group, cycle, currency, amount, unit;
        final double charge;
        final int hours;

        Offer(String code, String name, String group, double charge, String cycle, int hours, String currency,
              String amount, String unit) {
            this.code = code;
            this.name = name;
            this.group = group;
            this.charge = charge;
            this.cycle = cycle;
            this.hours = hours;
            this.currency = currency;
            this.amount = amount;
            this.unit = unit;
        }

        boolean isBinge() {
            return "Data Binge".equals(group);
        }

        /** When the add-on activated at the given time ends: a recurring one, at the end of the period now running. */
        long end(long activatedAt) {
            long end = activatedAt + hours * HOUR;
            while (cycle != null && end <= System.currentTimeMillis()) end += hours * HOUR;
            return end;
        }

        /** "month", "7 days", "3 hours". */
        String period() {
            if (hours % (30 * 24) == 0) return "month";
            if (hours % 24 == 0) return hours / 24 + (hours == 24 ? " day" : " days");
            return hours + (hours == 1 ? " hour" : " hours");
        }

        /** As models.Bag reads it (on offer: end null) or as models.ActiveBag does (active until end). */
        JSONObject bag(Long end) {
            boolean periodic = cycle != null;
            long renewal = end != null ? end : System.currentTimeMillis() + hours * HOUR;
            return obj("code", code, "name", name, "group", end == null ? group : null, "initial_charge", charge,
                    "periodic_charge", periodic ? charge : 0, "periodic", periodic, "renewal_period", period(),
                    "period_cycle", end == null ? cycle : null, "renewal_date", periodic ? renewal : null,
                    "quotas", arr(obj("currency", currency, "amount", amount, "unit", unit)), "expiry_date", end);
        }

        /** As models.DataBingeBag reads it; disabled while it runs. */
        JSONObject binge(boolean running) {
            return obj("id", code, "name", name, "charge", charge, "duration", period(), "label", "of unlimited data",
                    "disabled", running);
        }
    }
}
