/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the error type of the card form's result listener (the plain form reports none).
 */
package com.bambora.nativepayment.network;

public class RequestError {
}
