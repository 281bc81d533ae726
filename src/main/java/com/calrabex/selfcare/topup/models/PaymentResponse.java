package com.calrabex.selfcare.topup.models;

import com.calrabex.selfcare.models.PaymentTopupResponse;

/**
 * Answer of the web-payment and card operations. Same code and message rules as
 * PaymentTopupResponse; models.MngPaymentResponse extends it.
 */
public class PaymentResponse extends PaymentTopupResponse {

    public PaymentResponse(String response) {
        super(response);
    }

    /**
     * The payment was taken on but is not complete yet (TOPUP_ACCEPTED), same as isAccepted().
     */
    public boolean isTopupAccepted() {
        return isAccepted();
    }
}
