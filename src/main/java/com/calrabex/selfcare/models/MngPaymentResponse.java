/*
 * Turns a raw payment response string into a ResponseCode and an optional message, with checks for
 * OK, bad PIN, timeout and declined.
 */
package com.calrabex.selfcare.models;

import com.calrabex.selfcare.topup.models.PaymentResponse;

import org.json.JSONException;

public class MngPaymentResponse extends PaymentResponse {

    private ResponseCode code;

    private String message;

    public MngPaymentResponse(String response) {
        super(response);
        // ERROR stays when the response is null or the code lookup throws.
        code = ResponseCode.ERROR;
        if(response != null) {
            try {
                // A JSON code field is mapped through ResponseCode.forCode. Plain text counts as
                // OK only if it is exactly FINISHED after trimming.
                code = isJson() && has("code") ?
                        ResponseCode.forCode(getString("code")) :
                        "FINISHED".equals(response.trim()) ? ResponseCode.OK : ResponseCode.ERROR;

                message = isJson() && has("message") ?
                        getString("message") : null;

                // A message of FINISHED in any letter case forces OK; for example, code ERROR with
                // message "finished" ends as OK.
                code = "FINISHED".equalsIgnoreCase(message) ? ResponseCode.OK : code;

            } catch (JSONException ignored) { }
        }
    }

    @Override
    public ResponseCode getResponseCode() {
        return code;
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
