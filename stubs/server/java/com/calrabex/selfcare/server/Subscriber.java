package com.calrabex.selfcare.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.calrabex.selfcare.server.StubServer.arr;
import static com.calrabex.selfcare.server.StubServer.obj;

/**
 * One subscriber's state in the server stand-in. A new subscriber has $12.50, an expiry a year
 * away, the $16 plan renewing in 28 days, a Visa card with PIN 1234 and no add-ons; tests may
 * change any public field.
 */
public class Subscriber {

    public final String msisdn;
    public final String id;
    public float balance = 12.5f;
    /** Epoch millis; a top-up moves it to a year after the top-up. */
    public long expiryDate = yearFromNow();
    /** Plan id of Catalogue.PLANS, or null for standard rates (no tariff plan). */
    public String plan = "PLAN_16";
    public long nextRenewal = System.currentTimeMillis() + Catalogue.PLAN_PERIOD;
    /** Whether the plan lets the card top up automatically at renewal (set and forget). */
    public boolean setForgetSupported = true;
    /** The registered card, masked like "411111******1111", or null when none. */
    public String card = "411111******1111";
    public String oppId = "opp-1";
    public String pin = "1234";
    public boolean setAndForget;
    /** Whether the card tops the balance up automatically (payment/get_profile auto_topup). */
    public boolean autoTopup;
    /** When set, every card payment is declined with this reason, e.g. "INSUFFICIENT_FUNDS". */
    public String declineReason;
    /** When set, Data Binge answers this code, e.g. "094" (on Wi-Fi) or "093" (location). */
    public String dataBingeRefusal;
    /** Active add-ons: code to activation time (epoch millis). */
    public final Map<String, Long> activeBags = new LinkedHashMap<>();
    /** Charges taken, the month's spend: the plan's for the period now running, then each add-on activated. */
    public final List<Charge> charges = new ArrayList<>();
    /**
     * Usage a month, by type and month ("DATA 2026-07"; DATA in GB, VOICE in minutes, SMS in texts):
     * {within the plan, additional paid, additional free}.
     */
    public final Map<String, double[]> usage = new HashMap<>();

    final Set<Integer> deletedNotifications = new HashSet<>();
    /** Data Binge promos bought: each is offered only until then. */
    final Set<String> promosBought = new HashSet<>();
    int voucherFailures;

    Subscriber(String msisdn) {
        this.msisdn = msisdn;
        this.id = "S" + msisdn;
        charges.add(new Charge(nextRenewal - Catalogue.PLAN_PERIOD, Double.parseDouble(Catalogue.plan(plan)[2]), true));
    }

    /** An amount charged at a time (epoch millis), for the plan or for an add-on. */
    public static final class Charge {
        public final long date;
        public final double amount;
        public final boolean plan;

        public Charge(long date, double amount, boolean plan) {
            this.date = date;
            this.amount = amount;
            this.plan = plan;
        }
    }

    private static long yearFromNow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 12);
        return calendar.getTimeInMillis();
    }

    void topUp(float amount) {
        balance += amount;
        expiryDate = Math.max(expiryDate, yearFromNow());
    }

    /** Keeps a card from its type or issuer ("Visa", "MasterCard", "Amex") and last four digits. */
    void saveCard(String type, String lastDigits, String newPin) {
        String lower = type == null ? "" : type.toLowerCase();
        String first = lower.startsWith("v") ? "4" : lower.startsWith("m") ? "5" : lower.startsWith("a") ? "3" : "*";
        card = first + "*****" + "******" + lastDigits;
        oppId = "opp-" + UUID.randomUUID();
        pin = newPin;
    }

    JSONObject tariffInfo() {
        return obj("tariff_plan", plan != null, "next_renewal", plan != null ? nextRenewal : null);
    }

    JSONObject profile() {
        return obj("msisdn", msisdn, "expiry_date", expiryDate, "tariff_info", tariffInfo());
    }

    /** Drops the one-off add-ons that have run out. */
    void prune() {
        activeBags.entrySet().removeIf(bag -> Catalogue.offer(bag.getKey()) == null
                || Catalogue.offer(bag.getKey()).end(bag.getValue()) <= System.currentTimeMillis());
    }

    JSONArray activeBagsJson() {
        prune();
        JSONArray items = arr();
        for (Map.Entry<String, Long> bag : activeBags.entrySet()) {
            Catalogue.Offer offer = Catalogue.offer(bag.getKey());
            items.put(offer.bag(offer.end(bag.getValue())));
        }
        return items;
    }
}
