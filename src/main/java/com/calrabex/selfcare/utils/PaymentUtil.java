package com.calrabex.selfcare.utils;

import android.content.Context;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.MngPaymentResponse;
import com.calrabex.selfcare.models.PaymentProfileResponse;
import com.calrabex.selfcare.models.PaymentTopupResponse;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.topup.models.PaymentResponse;

import org.json.JSONException;

/**
 * Payment profile, top-ups and card management. Operations, service "payment" (each answer is
 * {"code", "message" (optional: decline reason or voucher error)} plus the fields shown; amounts in
 * dollars; "?" marks fields left out when null):
 * <pre>
 * get_profile {} -> {cards: [{card_number, truncated_card, opp_id}], auto_topup, set_forget}
 * topup {amount, pin, transfer_id?} -> {}
 * topup_voucher {voucher_code} -> {}
 * topup_new_card {expiry_month?, expiry_year?, holder_name, issuer, card_token, truncated_card, save_card,
 *                 pin?, amount} -> {}
 * topup_eftpos {bank, banking_id, amount} -> {transaction_id}
 * eftpos_status {transaction_id} -> {status: WAITING|AUTHORISED|DECLINED|EXPIRED}
 * register_card {expiry_month?, expiry_year?, holder_name, payment_type, card_token, truncated_card, pin} -> {}
 * update_card {same as register_card} -> {}   (replaces the registered card)
 * register_card_web {pin} -> {transaction_id, payment_url}   (card entered on the payment page)
 * update_card_web {pin} -> {transaction_id, payment_url}     (same, replacing the registered card)
 * topup_web {amount} -> {transaction_id, payment_url}         (top-up paid on the payment page)
 * payment_status {transaction_id} -> {}   (OK once the page's payment is done, else its failure code)
 * update_save_card {transaction_id?, save_card: "true"|"false", pin?, timestamp} -> {}
 * verify_pin {pin} -> {}
 * delete_card {pin} -> {}
 * set_and_forget {set_and_forget, pin?, opp_id} -> {}
 * </pre>
 * A null answer (no connection) reaches the callbacks as an ERROR response.
 */
public class PaymentUtil {

    private static final String SERVICE = "payment";

    private static PaymentUtil instance;

    private PaymentProfileResponse profile;

    public interface OnPaymentResponseListener {
        void onProfileReceived(PaymentProfileResponse profileResponse);
    }

    public interface OnTopupResponse {
        void onResponse(PaymentTopupResponse response);
    }

    public interface OnMngPaymentResponse {
        void onResponse(MngPaymentResponse response);
    }

    public interface OnPaymentResponse {
        void onResponse(PaymentResponse response);
    }

    public static PaymentUtil getInstance() {
        if (instance == null) {
            instance = new PaymentUtil();
        }
        return instance;
    }

    /**
     * Answers from the kept profile when there is one.
     */
    public void getProfile(OnPaymentResponseListener listener) {
        getProfile(listener, false);
    }

    public void getProfile(OnPaymentResponseListener listener, boolean forceRefresh) {
        if (profile != null && !forceRefresh) {
            listener.onProfileReceived(profile);
            return;
        }
        new HttpGUIUtil(response -> {
            PaymentProfileResponse received = new PaymentProfileResponse(body(response));
            if (received.getResponseCode() == ResponseCode.OK) {
                profile = received;
            }
            listener.onProfileReceived(received);
        }).execute(request("get_profile"));
    }

    /**
     * Drops the kept profile, so the next getProfile asks the server.
     */
    public void updateData() {
        profile = null;
    }

    /**
     * The last four digits of a card behind dots, e.g. "•••• 1234".
     */
    public static CharSequence getFormattedCardNumber(Context context, String truncatedCard) {
        String digits = truncatedCard == null ? "" : truncatedCard.substring(Math.max(0, truncatedCard.length() - 4));
        return context.getString(R.string.data_card_number_format, digits);
    }

    /**
     * The brand picture for a card number: 4 is Visa, 2 and 5 are Mastercard.
     */
    public static int getCardImage(String cardNumber) {
        char first = cardNumber == null || cardNumber.isEmpty() ? ' ' : cardNumber.charAt(0);
        if (first == '4') return R.drawable.ic_card_visa;
        if (first == '5' || first == '2') return R.drawable.ic_card_mastercard;
        return R.drawable.ic_card_other;
    }

    public void topup(float amount, String pin, String transferId, OnTopupResponse listener) {
        sendTopup(request("topup", "amount", amount, "pin", pin, "transfer_id", transferId), listener);
    }

    public void topupVoucher(String voucherCode, OnTopupResponse listener) {
        sendTopup(request("topup_voucher", "voucher_code", voucherCode), listener);
    }

    public void topupWithNewCard(Integer expiryMonth, Integer expiryYear, String holderName, String issuer,
                                 String token, String truncatedNumber, boolean save, String pin,
                                 float amount, OnTopupResponse listener) {
        sendTopup(request("topup_new_card", "expiry_month", expiryMonth, "expiry_year", expiryYear,
                "holder_name", holderName, "issuer", issuer, "card_token", token,
                "truncated_card", truncatedNumber, "save_card", save, "pin", pin, "amount", amount), listener);
    }

    public void topupEftpos(String bank, String bankingId, int amount, OnTopupResponse listener) {
        sendTopup(request("topup_eftpos", "bank", bank, "banking_id", bankingId, "amount", amount), listener);
    }

    public void checkEftposStatus(String transactionId, OnTopupResponse listener) {
        sendTopup(request("eftpos_status", "transaction_id", transactionId), listener);
    }

    public void registerNewCard(Integer expiryMonth, Integer expiryYear, String cardHolderName, String paymentType,
                                String cardToken, String truncatedCardNumber, String pin,
                                OnMngPaymentResponse listener) {
        sendMng(cardRequest("register_card", expiryMonth, expiryYear, cardHolderName, paymentType, cardToken,
                truncatedCardNumber, pin), listener);
    }

    public void registerNewCard(String pin, OnPaymentResponse listener) {
        sendPayment(request("register_card_web", "pin", pin), listener);
    }

    public void updateCard(Integer expiryMonth, Integer expiryYear, String cardHolderName, String paymentType,
                           String cardToken, String truncatedCardNumber, String pin,
                           OnMngPaymentResponse listener) {
        sendMng(cardRequest("update_card", expiryMonth, expiryYear, cardHolderName, paymentType, cardToken,
                truncatedCardNumber, pin), listener);
    }

    public void updateCard(String pin, OnPaymentResponse listener) {
        sendPayment(request("update_card_web", "pin", pin), listener);
    }

    public void topupNewCard(int amount, OnPaymentResponse listener) {
        sendPayment(request("topup_web", "amount", amount), listener);
    }

    public void checkPaymentStatus(String transactionId, OnPaymentResponse listener) {
        sendPayment(request("payment_status", "transaction_id", transactionId), listener);
    }

    public void updateSaveCard(String transactionId, String saveCard, String pin, long timestamp,
                               OnPaymentResponse listener) {
        sendPayment(request("update_save_card", "transaction_id", transactionId, "save_card", saveCard,
                "pin", pin, "timestamp", timestamp), listener);
    }

    public void verifyPin(String pin, OnMngPaymentResponse listener) {
        sendMng(request("verify_pin", "pin", pin), listener);
    }

    public void deleteCard(String pin, OnMngPaymentResponse listener) {
        sendMng(request("delete_card", "pin", pin), listener);
    }

    public void updateSetAndForget(boolean setAndForget, String pin, String oppId, OnMngPaymentResponse listener) {
        sendMng(request("set_and_forget", "set_and_forget", setAndForget, "pin", pin, "opp_id", oppId), listener);
    }

    private static Request cardRequest(String operation, Integer expiryMonth, Integer expiryYear, String holderName,
                                       String paymentType, String cardToken, String truncatedCard, String pin) {
        return request(operation, "expiry_month", expiryMonth, "expiry_year", expiryYear, "holder_name", holderName,
                "payment_type", paymentType, "card_token", cardToken, "truncated_card", truncatedCard, "pin", pin);
    }

    /**
     * A request of this service with parameters given as name, value pairs; null values are left
     * out.
     */
    private static Request request(String operation, Object... parameters) {
        Request request = new Request(SERVICE, operation);
        try {
            for (int i = 0; i < parameters.length; i += 2) {
                Object value = parameters[i + 1];
                // A float goes as its decimal text (12.3, not 12.300000190734863)
                request.put((String) parameters[i], value instanceof Float ? Double.valueOf(value.toString()) : value);
            }
        } catch (JSONException ignored) {
        }
        return request;
    }

    private static String body(Response response) {
        return response == null ? null : response.getBody();
    }

    private static void sendTopup(Request request, OnTopupResponse listener) {
        new HttpGUIUtil(response -> listener.onResponse(new PaymentTopupResponse(body(response)))).execute(request);
    }

    private static void sendPayment(Request request, OnPaymentResponse listener) {
        new HttpGUIUtil(response -> listener.onResponse(new PaymentResponse(body(response)))).execute(request);
    }

    private static void sendMng(Request request, OnMngPaymentResponse listener) {
        new HttpGUIUtil(response -> listener.onResponse(new MngPaymentResponse(body(response)))).execute(request);
    }
}
