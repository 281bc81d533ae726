/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the payment details the card form reports with its transaction.
 */
package com.bambora.nativepayment.models;

import org.json.JSONObject;

public class PaymentSettings {
    public int amount;
    public String comment;
    public String currency;
    public PaymentType.PaymentTypeEnum paymentType;
    public JSONObject paymentJsonData;
}
