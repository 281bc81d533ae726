/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the kind of transaction the card form runs.
 */
package com.bambora.nativepayment.models;

public class PaymentType {

    public enum PaymentTypeEnum {
        PreAuthCard
    }
}
