/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the card typed into the form, with a local opaque token instead of a real tokenised card.
 */
package com.bambora.nativepayment.models.creditcard;

public class CreditCard {
    private final String creditCardToken;
    private final String truncatedCardNumber;
    private final String paymentType;
    private final String cardHolderName;
    private final Integer expiryMonth;
    private final Integer expiryYear;

    public CreditCard(String creditCardToken, String truncatedCardNumber, String paymentType,
                      String cardHolderName, Integer expiryMonth, Integer expiryYear) {
        this.creditCardToken = creditCardToken;
        this.truncatedCardNumber = truncatedCardNumber;
        this.paymentType = paymentType;
        this.cardHolderName = cardHolderName;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    public String getCreditCardToken() {
        return creditCardToken;
    }

    public String getTruncatedCardNumber() {
        return truncatedCardNumber;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }
}
