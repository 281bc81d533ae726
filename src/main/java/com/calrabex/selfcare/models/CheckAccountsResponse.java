package com.calrabex.selfcare.models;

import com.calrabex.selfcare.utils.AccountWrapper;

/**
 * The answer to an accounts check: its result and, when OK, the accounts.
 */
public class CheckAccountsResponse {

    public enum ResponseCode {
        OK, ERROR
    }

    private final ResponseCode responseCode;
    private final AccountWrapper accounts;

    /**
     * @param response the server's answer, null when none arrived
     */
    public CheckAccountsResponse(Response response) {
        boolean ok = response != null && response.getResponseCode() == com.calrabex.selfcare.models.ResponseCode.OK;
        responseCode = ok ? ResponseCode.OK : ResponseCode.ERROR;
        accounts = ok ? new AccountWrapper(response.optJSONArray("accounts")) : null;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public AccountWrapper getAccounts() {
        return accounts;
    }
}
