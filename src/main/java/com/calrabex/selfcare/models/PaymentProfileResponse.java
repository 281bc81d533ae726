/*
 * Parses the payment profile answer: the saved cards are read once in the constructor, and the two
 * flags are read on each call.
 */
package com.calrabex.selfcare.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of payment/get_profile: {"code", "cards": [RegisteredCreditCard], "auto_topup": boolean,
 * "set_forget": boolean}. A null body gives ERROR and no cards.
 */
public class PaymentProfileResponse extends Response {

    private final List<RegisteredCreditCard> creditCards = new ArrayList<>();

    public PaymentProfileResponse(String body) {
        super(body);
        // The keys live on this object through Response. With a null or non-JSON body, cards is
        // null and the list stays empty; non-object entries are skipped.
        JSONArray cards = optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null) creditCards.add(new RegisteredCreditCard(card));
        }
    }

    public List<RegisteredCreditCard> getCreditCards() {
        return creditCards;
    }

    public boolean hasAutoTopup() {
        // False when the key is absent or the body was not JSON.
        return optBoolean("auto_topup");
    }

    public boolean hasSetForget() {
        return optBoolean("set_forget");
    }
}
