/*
 * Reduces a top-up response string to a ResponseCode and an optional message. isAccepted adds the
 * TOPUP_ACCEPTED case, which EftposHelper treats like OK.
 */
package com.calrabex.selfcare.models;

import org.json.JSONException;

public class PaymentTopupResponse extends Response {

    private ResponseCode code;

    private String message;

    public PaymentTopupResponse(String response) {
        super(response);
        // This default is kept for a null response or when reading the code throws.
        code = ResponseCode.ERROR;
        if(response != null) {
            try {
                // When a JSON code is present, it decides the code. Otherwise the whole trimmed
                // text must equal FINISHED to count as OK.
                code = isJson() && has("code") ?
                        ResponseCode.forCode(getString("code")) :
                        "FINISHED".equals(response.trim()) ? ResponseCode.OK : ResponseCode.ERROR;

                message = isJson() && has("message") ?
                        getString("message") : null;

                // A message of FINISHED, in any case, overrides the parsed code, so code ERROR
                // with message "Finished" becomes OK.
                code = "FINISHED".equalsIgnoreCase(message) ? ResponseCode.OK : code;

            } catch (JSONException ignored) { }
        }
    }

    @Override
    public ResponseCode getResponseCode() {
        return code;
    }

    public boolean isAccepted() {
        return getResponseCode() == ResponseCode.TOPUP_ACCEPTED;
    }

    public boolean isSuccess() {
        return getResponseCode() == ResponseCode.OK;
    }

    public boolean isPinBad() {
        return getResponseCode() == ResponseCode.BAD_PIN;
    }

    public boolean isTimeout() {
        return getResponseCode() == ResponseCode.TIMEOUT;
    }

    public boolean isDeclined() {
        return getResponseCode() == ResponseCode.PAYMENT_DECLINED;
    }

    public String getMessage() {
        return message;
    }
}
