/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the result listener of the card form's transaction.
 */
package com.bambora.nativepayment.interfaces;

import com.bambora.nativepayment.network.RequestError;

import java.util.Map;

public interface ITransactionExtListener {
    void onTransactionSuccess(Map<String, String> response);

    void onTransactionError(RequestError error);
}
