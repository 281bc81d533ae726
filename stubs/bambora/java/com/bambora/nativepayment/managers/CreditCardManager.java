/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * holds only the listener told about a card the form saved.
 */
package com.bambora.nativepayment.managers;

import com.bambora.nativepayment.models.creditcard.CreditCard;

public class CreditCardManager {

    public interface IOnCreditCardSaved {
        void onCreditCardSaved(CreditCard creditCard);
    }
}
