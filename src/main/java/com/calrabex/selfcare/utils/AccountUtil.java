package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.CheckAccountsResponse;
import com.calrabex.selfcare.models.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the subscriber's accounts and tells the registered listeners when a check answers.
 * <p>
 * Server operation: {@code account/check_accounts {} -> {"accounts": [{"name", "type" ("MAIN" for the
 * main balance), "balance" (dollars), "expiry_date" (epoch millis, optional)}, …]}}
 */
public class AccountUtil {

    private static AccountUtil instance;

    private final List<OnAccountsChangedListener> listeners = new ArrayList<>();
    private CheckAccountsResponse.ResponseCode lastResponseCode;
    private AccountWrapper accounts;

    public static AccountUtil getInstance() {
        if (instance == null) instance = new AccountUtil();
        return instance;
    }

    /**
     * Checks the accounts once. Every listener registered when the answer arrives hears of it,
     * whatever the result; a failed check keeps the accounts of the last good one.
     */
    public void initializeAndStop() {
        new HttpGUIUtil(response -> {
            CheckAccountsResponse result = new CheckAccountsResponse(response);
            lastResponseCode = result.getResponseCode();
            if (result.getAccounts() != null) accounts = result.getAccounts();
            for (OnAccountsChangedListener listener : new ArrayList<>(listeners)) {
                listener.onAccountsChanged(lastResponseCode, accounts);
            }
        }).execute(new Request("account", "check_accounts"));
    }

    public void addOnAccountsChangedListener(OnAccountsChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnAccountsChangedListener(OnAccountsChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The result of the last check, null before the first answer.
     */
    public CheckAccountsResponse.ResponseCode getLastResponseCode() {
        return lastResponseCode;
    }

    public AccountWrapper getAccounts() {
        return accounts;
    }

    public interface OnAccountsChangedListener {
        void onAccountsChanged(CheckAccountsResponse.ResponseCode responseCode, AccountWrapper wrapper);
    }
}
