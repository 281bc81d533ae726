/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * logs the merchant settings the app configures. Nothing is sent anywhere.
 */
package com.bambora.nativepayment.handlers;

import android.content.Context;
import android.util.Log;

public class BNPaymentHandler {
    public static void setupBNPayments(BNPaymentBuilder builder) {
        Log.d("BNPaymentHandler", "setup " + builder.merchantAccount + " " + builder.baseUrl + " debug=" + builder.debug);
    }

    public static class BNPaymentBuilder {
        private String merchantAccount;
        private boolean debug;
        private String baseUrl;

        public BNPaymentBuilder(Context context) {
        }

        public BNPaymentBuilder merchantAccount(String merchantAccount) {
            this.merchantAccount = merchantAccount;
            return this;
        }

        public BNPaymentBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public BNPaymentBuilder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }
}
