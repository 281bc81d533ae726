/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the error the card form reports when the typed card cannot be used.
 */
package com.bambora.nativepayment.network;

public class RequestError {
    private final String message;

    public RequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
