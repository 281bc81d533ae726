package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * A card of the payment profile: {"card_number": masked number with its first six and last four
 * digits, e.g. "411111******1111", "truncated_card": last four digits, "opp_id": the card's id at
 * the payment provider}.
 */
public class RegisteredCreditCard {

    private final String cardNumber;
    private final String truncatedCard;
    private final String oppId;

    public RegisteredCreditCard(JSONObject json) {
        cardNumber = json.optString("card_number");
        truncatedCard = json.optString("truncated_card");
        oppId = json.optString("opp_id");
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getTruncatedCard() {
        return truncatedCard;
    }

    public String getOppId() {
        return oppId;
    }
}
