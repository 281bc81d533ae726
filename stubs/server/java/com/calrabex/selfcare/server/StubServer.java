/*
 * Stand-in for the operator's server (sign-in, account and billing service), not the real one: a small
 * HTTP server on 127.0.0.1 that keeps each subscriber's state (Subscriber) in memory and answers the app's
 * requests from it. POST /m takes the {"service", "operation", ...} envelope and answers {"code", "message"?,
 * ...}, codes of models.ResponseCode. Tests and the start example run it in-process and point
 * utils.Constants.SERVER_URL at url(). Every /m operation but signup needs "Authorization: Bearer <token>",
 * else HTTP 401. Operations, as the utils' javadocs give them (request -> answer; failure codes):
 *   /oauth/token {grant_type "code", msisdn, code | "refresh_token", refresh_token} -> {access_token,
 *       refresh_token, expires_in}; 005.  initialization/signup {msisdn, device_type} -> {validation_type
 *       "SMS"|"CallMe"}; 004, 020.  initialization/signin {msisdn} -> {subscriber_id, profile, app_info,
 *       currencies, friend_get_friend, transfer_rules, ads}; 020
 *   account/check_accounts -> {accounts}; tariff/get_tariff_info {subscriber_id of sign-in} -> {expiry_date, tariff_info}
 *       (020, 003); profile/get_profile -> {profile}; plans/get_plans -> {active_plan?, plans, groups}
 *   payment/ get_profile -> {cards, auto_topup, set_forget}; topup {amount, pin, transfer_id?}, topup_voucher
 *       {voucher_code}, topup_new_card {..., card_token, truncated_card, save_card, pin?, amount} -> {} (010,
 *       011, 001 + voucher error); topup_eftpos {bank, banking_id, amount} -> {transaction_id} (003);
 *       eftpos_status {transaction_id} -> {status: WAITING at the first poll, then AUTHORISED|DECLINED, or
 *       EXPIRED once 4 minutes have passed};
 *       register_card, update_card {..., payment_type, card_token, truncated_card, pin} -> {};
 *       register_card_web, update_card_web {pin}, topup_web {amount} -> {transaction_id, payment_url} (a page
 *       never served: submitPayment finishes it); payment_status {transaction_id} -> {} when paid (012 open,
 *       011 declined); update_save_card {transaction_id, save_card, pin?, timestamp}; verify_pin {pin};
 *       delete_card {pin}; set_and_forget {set_and_forget, pin?, opp_id} -> {} (003, 010)
 *   bundles/ get_available, get_available_intl -> {header?, items}; data_binge -> {extra_header, promo_items
 *       (each promo until bought), header, items} (093/094); get_activated -> {items}; change {bundle_code, action} -> {} (003, 006)
 *   notifications/delete {server_id} -> {} (003); usage/summary -> {active_plan, usage_and_spend} (the
 *       past 12 months' records: Subscriber.usage, by DATA, VOICE, SMS and any other type recorded;
 *       Subscriber.charges)
 */
package com.calrabex.selfcare.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    static final String OK = "000", ERROR = "001", INVALID_REQUEST = "003", INVALID_MSISDN = "004",
            INVALID_CODE = "005", NOT_ENOUGH_CREDIT = "006", BAD_PIN = "010", DECLINED = "011",
            ACCEPTED = "012", DIRECT_USER = "020";
    private static final List<String> BANKS = Arrays.asList("ASB", "COOPERATIVE", "HEARTLAND", "WESTPAC");

    /** Numbers validated by a phone call instead of an SMS. */
    public final Set<String> callMeNumbers = Collections.synchronizedSet(new HashSet<>());
    /** Numbers of the direct channel, which the app may not serve. */
    public final Set<String> directNumbers = Collections.synchronizedSet(new HashSet<>());
    /** EFTPOS banking ids whose payments end DECLINED, or EXPIRED. */
    public final Set<String> declinedBankingIds = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> expiredBankingIds = Collections.synchronizedSet(new HashSet<>());
    /** Every request received, as "service/operation" ("oauth/code", "oauth/refresh_token" for tokens). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The released app version and its update priority that sign-in reports (app_info). */
    public volatile String appVersion = "2.17.1";
    public volatile int updatePriority;
    /** The last EFTPOS or payment-page transaction opened. */
    public volatile String lastTransactionId;

    private final HttpServer http;
    private final Map<String, Subscriber> subscribers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Float> vouchers = new HashMap<>();
    private final Set<String> usedVouchers = new HashSet<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Random random = new Random();

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/m", this::handle);
        http.createContext("/oauth/token", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The subscriber's state, created with the defaults when new. */
    public synchronized Subscriber subscriber(String msisdn) {
        Subscriber subscriber = subscribers.get(msisdn);
        if (subscriber == null) subscribers.put(msisdn, subscriber = new Subscriber(msisdn));
        return subscriber;
    }

    /** The code of the number's last signup until it is traded for tokens, else null. */
    public synchronized String codeFor(String msisdn) {
        return codes.get(msisdn);
    }

    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** A new voucher worth the amount, good for one top-up; returns its code. */
    public synchronized String issueVoucher(float amount) {
        String code = String.format(Locale.US, "%06d%06d", random.nextInt(1000000), random.nextInt(1000000));
        vouchers.put(code, amount);
        return code;
    }

    /**
     * What the payment page does when the user submits it: pays the transaction (declined when the
     * subscriber has a declineReason), tops up its amount and keeps the card typed on it (issuer, last four
     * digits) when asked to.
     */
    public synchronized void submitPayment(String transactionId, String issuer, String lastDigits) {
        Payment page = payments.get(transactionId);
        if (page == null || "eftpos".equals(page.kind) || page.status != null)
            throw new IllegalArgumentException("No open payment page " + transactionId);
        Subscriber s = page.subscriber;
        page.status = s.declineReason != null ? s.declineReason : "PAID";
        if (s.declineReason != null) return;
        if (page.amount > 0) s.topUp(page.amount);
        if (page.saveCard) s.saveCard(issuer, lastDigits, page.pin != null ? page.pin : s.pin);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            boolean token = exchange.getRequestURI().getPath().startsWith("/oauth/token");
            String operation = token ? "oauth/" + request.optString("grant_type")
                    : request.optString("service") + "/" + request.optString("operation");
            requests.add(operation);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                Subscriber subscriber = auth.startsWith("Bearer ") ? subscribers.get(accessTokens.get(auth.substring(7))) : null;
                if (token) {
                    answer = token(request);
                } else if (subscriber == null && !"initialization/signup".equals(operation)) {
                    status = 401;
                    answer = fail(ERROR, "Unauthorized");
                } else {
                    answer = answer(operation, request, subscriber);
                }
            }
        } catch (Exception e) {
            answer = fail(ERROR, String.valueOf(e));
        }
        // The app reads the body as ISO-8859-1, so other characters go as escapes
        StringBuilder text = new StringBuilder();
        for (char c : answer.toString().toCharArray()) text.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        byte[] body = text.toString().getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String operation, JSONObject r, Subscriber s) throws JSONException {
        switch (operation) {
            case "initialization/signup": return signup(r.optString("msisdn"));
            case "initialization/signin": return signin(s);
            case "account/check_accounts":
                return ok("accounts", arr(obj("name", "Main balance", "type", "MAIN", "balance", money(s.balance),
                        "expiry_date", s.expiryDate)));
            case "tariff/get_tariff_info":
                if (directNumbers.contains(s.msisdn)) return fail(DIRECT_USER, null);
                if (!r.optString("subscriber_id").equals(s.id)) return fail(INVALID_REQUEST, "Unknown subscriber");
                return ok("expiry_date", s.expiryDate, "tariff_info", s.tariffInfo());
            case "profile/get_profile": return ok("profile", s.profile());
            case "plans/get_plans": return plans(s);
            case "payment/get_profile":
                return ok("cards", s.card == null ? arr() : arr(obj("card_number", s.card,
                        "truncated_card", s.card.substring(s.card.length() - 4), "opp_id", s.oppId)),
                        "auto_topup", s.autoTopup, "set_forget", s.setAndForget);
            case "payment/topup":
                if (s.card == null) return fail(INVALID_REQUEST, "No registered card");
                return s.pin.equals(r.optString("pin")) ? charge(s, (float) r.optDouble("amount")) : fail(BAD_PIN, null);
            case "payment/topup_voucher": return topupVoucher(s, r.optString("voucher_code"));
            case "payment/topup_new_card": return topupNewCard(s, r);
            case "payment/topup_eftpos":
                return topupEftpos(s, r.optString("bank"), r.optString("banking_id").trim(), r.optInt("amount"));
            case "payment/eftpos_status": return eftposStatus(s, payment(s, r, "eftpos"));
            case "payment/register_card":
            case "payment/update_card": return registerCard(s, r, operation.endsWith("update_card"));
            case "payment/register_card_web":
            case "payment/update_card_web": return openPage(s, 0, r.optString("pin", null), operation.endsWith("update_card_web"));
            case "payment/topup_web": return openPage(s, r.optInt("amount"), null, false);
            case "payment/payment_status":
                Payment page = payment(s, r, null);
                if (page == null) return fail(INVALID_REQUEST, "Unknown transaction");
                return page.status == null ? fail(ACCEPTED, null) : "PAID".equals(page.status) ? ok() : fail(DECLINED, page.status);
            case "payment/update_save_card":
                return updateSaveCard(s, payment(s, r, "topup"), "true".equals(r.optString("save_card")), r.optString("pin", null));
            case "payment/verify_pin": return s.pin.equals(r.optString("pin")) ? ok() : fail(BAD_PIN, null);
            case "payment/delete_card":
                if (s.card == null) return fail(INVALID_REQUEST, "No registered card");
                if (!s.pin.equals(r.optString("pin"))) return fail(BAD_PIN, null);
                s.card = s.oppId = null;
                s.setAndForget = false;
                return ok();
            case "payment/set_and_forget":
                return setAndForget(s, r.optBoolean("set_and_forget"), r.optString("pin"), r.optString("opp_id"));
            case "bundles/get_available": return available(false);
            case "bundles/get_available_intl": return available(true);
            case "bundles/data_binge": return dataBinge(s);
            case "bundles/get_activated": return ok("items", s.activeBagsJson());
            case "bundles/change": return change(s, Catalogue.offer(r.optString("bundle_code")), r.optString("action"));
            case "notifications/delete":
                int id = r.optInt("server_id");
                return id > 0 && s.deletedNotifications.add(id) ? ok() : fail(INVALID_REQUEST, "Unknown notification");
            case "usage/summary":
                return ok("active_plan", Catalogue.planJson(Catalogue.plan(s.plan), s.nextRenewal),
                        "usage_and_spend", usageAndSpend(s));
            default: return fail(ERROR, "Unknown operation " + operation);
        }
    }

    private JSONObject token(JSONObject r) {
        String msisdn, refreshToken;
        if ("code".equals(r.optString("grant_type"))) {
            msisdn = r.optString("msisdn");
            if (!r.optString("code").equals(codes.get(msisdn))) return fail(INVALID_CODE, "Invalid code");
            codes.remove(msisdn);
            refreshTokens.put(refreshToken = UUID.randomUUID().toString(), msisdn);
        } else {
            msisdn = refreshTokens.get(refreshToken = r.optString("refresh_token"));
            if (msisdn == null) return fail(INVALID_CODE, "Invalid refresh token");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, msisdn);
        return ok("access_token", accessToken, "refresh_token", refreshToken, "expires_in", 3600);
    }

    private JSONObject signup(String msisdn) {
        if (directNumbers.contains(msisdn)) return fail(DIRECT_USER, null);
        if (!msisdn.matches("642\\d{7,9}")) return fail(INVALID_MSISDN, null);
        subscriber(msisdn);
        codes.put(msisdn, String.format(Locale.US, "%06d", random.nextInt(1000000)));
        return ok("validation_type", callMeNumbers.contains(msisdn) ? "CallMe" : "SMS");
    }

    private JSONObject signin(Subscriber s) {
        if (directNumbers.contains(s.msisdn)) return fail(DIRECT_USER, null);
        JSONArray images = arr();
        for (int i = 1; i <= 3; i++) {
            images.put(obj("template_path", "influencer_" + i + ".png", "hidden", i == 3, "text_x", 0.1,
                    "text_y", 0.9, "text_size", 0.08, "text_color", "#FFFFFF"));
        }
        return ok("subscriber_id", s.id, "profile", s.profile(),
                "app_info", obj("current_version", appVersion, "update_priority", updatePriority),
                "currencies", obj("NZ Data", "DATA", "NZ Minutes", "VOICE", "NZ Texts", "SMS", "Roaming Data", "DATA",
                        "International Minutes", "VOICE"),
                "friend_get_friend", obj("referral", obj("referral_code", "BUDDY" + s.msisdn.substring(s.msisdn.length() - 4)),
                        "brandplay", obj("images", images)),
                "transfer_rules", obj(), "ads", obj());
    }

    private JSONObject plans(Subscriber s) throws JSONException {
        JSONObject plans = new JSONObject();
        for (String[] plan : Catalogue.PLANS) plans.put(plan[0], Catalogue.planJson(plan, 0));
        JSONObject active = s.plan == null ? null
                : Catalogue.planJson(Catalogue.plan(s.plan), s.nextRenewal).put("set_forget_supported", s.setForgetSupported);
        return ok("active_plan", active, "plans", plans, "groups", Catalogue.groups());
    }

    /** Null for an amount of 5 to 150 dollars, else the refusal. */
    private static JSONObject badAmount(double amount) {
        return amount >= 5 && amount <= 150 ? null : fail(INVALID_REQUEST, "The amount must be $5 to $150");
    }

    /** A PIN that registers a card: null for any 4 digits without a card, or for the card's PIN. */
    private static JSONObject badNewPin(Subscriber s, String pin) {
        if (pin == null || !pin.matches("\\d{4}")) return fail(INVALID_REQUEST, "The PIN must be 4 digits");
        return s.card != null && !s.pin.equals(pin) ? fail(BAD_PIN, null) : null;
    }

    /** Takes a card payment and tops the balance up. */
    private static JSONObject charge(Subscriber s, float amount) {
        if (badAmount(amount) != null) return badAmount(amount);
        if (s.declineReason != null) return fail(DECLINED, s.declineReason);
        s.topUp(amount);
        return ok();
    }

    private JSONObject topupVoucher(Subscriber s, String code) {
        if (s.voucherFailures >= 3) return fail(ERROR, "BlockedDueToFraudDetection");
        if (usedVouchers.contains(code)) return fail(ERROR, "VoucherAlreadyUsedUp");
        Float amount = vouchers.remove(code);
        if (amount == null) {
            s.voucherFailures++;
            return fail(ERROR, "VoucherInvalid");
        }
        usedVouchers.add(code);
        s.topUp(amount);
        return ok();
    }

    private static JSONObject topupNewCard(Subscriber s, JSONObject r) {
        if (r.optString("card_token").isEmpty()) return fail(INVALID_REQUEST, "No card token");
        boolean save = r.optBoolean("save_card");
        String pin = r.optString("pin", null);
        if (save && badNewPin(s, pin) != null) return badNewPin(s, pin);
        JSONObject result = charge(s, (float) r.optDouble("amount"));
        if (save && OK.equals(result.optString("code"))) s.saveCard(r.optString("issuer"), r.optString("truncated_card"), pin);
        return result;
    }

    private JSONObject topupEftpos(Subscriber s, String bank, String bankingId, int amount) {
        if (!BANKS.contains(bank)) return fail(INVALID_REQUEST, "Unknown bank " + bank);
        if (bankingId.isEmpty()) return fail(INVALID_REQUEST, "Enter your banking id");
        if (bank.matches("ASB|HEARTLAND") && !bankingId.matches("\\d+")) return fail(INVALID_REQUEST, "A customer number has digits only");
        if (badAmount(amount) != null) return badAmount(amount);
        Payment payment = open(s, "eftpos", amount);
        payment.bankingId = bankingId;
        payment.status = "WAITING";
        return ok("transaction_id", payment.id);
    }

    /**
     * The first poll finds it WAITING, the second settles it; for an expired banking id the bank never
     * answers and it stays WAITING until the 4-minute window has passed.
     */
    private JSONObject eftposStatus(Subscriber s, Payment p) {
        if (p == null) return fail(INVALID_REQUEST, "Unknown transaction");
        if ("WAITING".equals(p.status) && expiredBankingIds.contains(p.bankingId)) {
            if (System.currentTimeMillis() - p.opened >= 240000) p.status = "EXPIRED";
        } else if ("WAITING".equals(p.status) && ++p.polls >= 2) {
            p.status = declinedBankingIds.contains(p.bankingId) ? "DECLINED" : "AUTHORISED";
            if ("AUTHORISED".equals(p.status)) s.topUp(p.amount);
        }
        return ok("status", p.status);
    }

    private static JSONObject registerCard(Subscriber s, JSONObject r, boolean update) {
        String pin = r.optString("pin", null);
        if (update && s.card == null) return fail(INVALID_REQUEST, "No registered card");
        if (badNewPin(s, pin) != null) return badNewPin(s, pin);
        if (r.optString("card_token").isEmpty() || r.optString("truncated_card").isEmpty())
            return fail(INVALID_REQUEST, "No card details");
        s.saveCard(r.optString("payment_type"), r.optString("truncated_card"), pin);
        return ok();
    }

    /** A payment page registering a card (amount 0, with the PIN) or topping up. */
    private JSONObject openPage(Subscriber s, int amount, String pin, boolean update) {
        if (update && s.card == null) return fail(INVALID_REQUEST, "No registered card");
        JSONObject refused = amount == 0 ? badNewPin(s, pin) : badAmount(amount);
        if (refused != null) return refused;
        Payment page = open(s, amount > 0 ? "topup" : "card", amount);
        page.pin = pin;
        page.saveCard = amount == 0;
        return ok("transaction_id", page.id, "payment_url", "https://pay.carrier.example/pay/" + page.id);
    }

    private static JSONObject updateSaveCard(Subscriber s, Payment page, boolean save, String pin) {
        if (page == null || page.status != null) return fail(INVALID_REQUEST, "Unknown or finished transaction");
        if (save && badNewPin(s, pin) != null) return badNewPin(s, pin);
        page.saveCard = save;
        page.pin = save ? pin : null;
        return ok();
    }

    private static JSONObject setAndForget(Subscriber s, boolean on, String pin, String oppId) {
        if (s.card == null || !s.oppId.equals(oppId)) return fail(INVALID_REQUEST, "Unknown card");
        if (on && !s.pin.equals(pin)) return fail(BAD_PIN, null);
        if (on && (s.plan == null || !s.setForgetSupported)) return fail(INVALID_REQUEST, "The plan has no set and forget");
        s.setAndForget = on;
        return ok();
    }

    private static JSONObject available(boolean intl) {
        JSONArray items = arr();
        for (Catalogue.Offer offer : Catalogue.OFFERS) {
            if (!offer.isBinge() && offer.group.matches("ROAMING|INTERNATIONAL") == intl) items.put(offer.bag(null));
        }
        return ok("header", intl ? "Add-ons for calls and data overseas" : null, "items", items);
    }

    private static JSONObject dataBinge(Subscriber s) {
        if (s.dataBingeRefusal != null) return fail(s.dataBingeRefusal, "Data Binge is not available");
        s.prune();
        JSONArray promo = arr(), items = arr();
        for (Catalogue.Offer offer : Catalogue.OFFERS) {
            if (offer.isBinge() && !s.promosBought.contains(offer.code))
                (offer.code.contains("PROMO") ? promo : items).put(offer.binge(s.activeBags.containsKey(offer.code)));
        }
        return ok("extra_header", "Try it for $1", "promo_items", promo, "header", "Unlimited data for a while", "items", items);
    }

    private static JSONObject change(Subscriber s, Catalogue.Offer offer, String action) {
        if (offer == null) return fail(INVALID_REQUEST, "Unknown add-on");
        if (offer.isBinge() && s.dataBingeRefusal != null) return fail(s.dataBingeRefusal, "Data Binge is not available");
        s.prune();
        if ("DEACTIVATE".equals(action))
            return s.activeBags.remove(offer.code) != null ? ok() : fail(INVALID_REQUEST, "The add-on is not active");
        if (!"ACTIVATE".equals(action)) return fail(INVALID_REQUEST, "Unknown action " + action);
        if (s.activeBags.containsKey(offer.code)) return fail(INVALID_REQUEST, "The add-on is already active");
        if (s.balance < offer.charge) return fail(NOT_ENOUGH_CREDIT, "Not enough credit");
        s.balance -= offer.charge;
        s.activeBags.put(offer.code, System.currentTimeMillis());
        if (offer.code.contains("PROMO")) s.promosBought.add(offer.code);
        s.charges.add(new Subscriber.Charge(System.currentTimeMillis(), offer.charge, false));
        return ok();
    }

    /**
     * The twelve months ending with this one, from the subscriber's records: usage from its usage, spend
     * from the charges taken. A month with no record is left out; averages are over the months given.
     */
    private static JSONObject usageAndSpend(Subscriber s) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.US);
        List<String> months = new ArrayList<>();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -11);
        for (int m = 0; m < 12; m++, month.add(Calendar.MONTH, 1)) months.add(format.format(month.getTime()));
        JSONArray usage = arr();
        Set<String> types = new LinkedHashSet<>(Arrays.asList("DATA", "VOICE", "SMS"));
        for (String key : s.usage.keySet()) types.add(key.split(" ")[0]);
        for (String type : types) {
            JSONArray monthly = arr();
            double total = 0;
            for (String m : months) {
                double[] used = s.usage.get(type + " " + m);
                if (used == null) continue;
                double sum = used[0] + used[1] + used[2];
                total += sum;
                monthly.put(obj("month_date", m + "-01", "total", money(sum),
                        "plan_included", used[0], "additional_paid", used[1], "additional_free", used[2]));
            }
            usage.put(obj("type", type, "avg", money(total / Math.max(1, monthly.length())), "total", money(total),
                    "monthly", monthly));
        }
        JSONArray spendMonths = arr();
        double spendTotal = 0;
        for (String m : months) {
            double planCost = 0, extra = 0;
            boolean charged = false;
            for (Subscriber.Charge charge : s.charges) {
                if (!format.format(charge.date).equals(m)) continue;
                charged = true;
                if (charge.plan) planCost += charge.amount; else extra += charge.amount;
            }
            if (!charged) continue;
            spendTotal += planCost + extra;
            spendMonths.put(obj("month_date", m + "-01", "total", money(planCost + extra), "plan_cost", money(planCost),
                    "additional_cost", money(extra)));
        }
        return obj("usage", usage, "spend", obj("avg", money(spendTotal / Math.max(1, spendMonths.length())),
                "total", money(spendTotal), "monthly", spendMonths));
    }

    private Payment open(Subscriber s, String kind, float amount) {
        Payment payment = new Payment();
        payment.subscriber = s;
        payment.kind = kind;
        payment.amount = amount;
        payments.put(lastTransactionId = payment.id, payment);
        return payment;
    }

    /** The subscriber's transaction named in the request, of the kind (null: a payment page). */
    private Payment payment(Subscriber s, JSONObject r, String kind) {
        Payment p = payments.get(r.optString("transaction_id"));
        boolean matches = p != null && p.subscriber == s && (kind == null ? !"eftpos".equals(p.kind) : kind.equals(p.kind));
        return matches ? p : null;
    }

    /** An EFTPOS payment or a payment page (kind "topup" or "card"). */
    private static final class Payment {
        final String id = UUID.randomUUID().toString();
        final long opened = System.currentTimeMillis();
        Subscriber subscriber;
        String kind, bankingId, pin;
        /** EFTPOS: WAITING then the result; page: null while open, then PAID or the decline reason. */
        String status;
        float amount;
        boolean saveCard;
        int polls;
    }

    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** An object of name, value pairs; null values are left out. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    static JSONObject ok(Object... pairs) {
        Object[] all = Arrays.copyOf(pairs, pairs.length + 2);
        all[pairs.length] = "code";
        all[pairs.length + 1] = OK;
        return obj(all);
    }

    static JSONObject fail(String code, String message) {
        return obj("code", code, "message", message);
    }
}
