package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.AccountSummary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriber's accounts from the last accounts check.
 */
public class AccountWrapper {

    private final List<AccountSummary> accountSummaries = new ArrayList<>();

    public AccountWrapper(JSONArray accounts) {
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null) accountSummaries.add(new AccountSummary(account));
        }
    }

    public List<AccountSummary> getAccountSummaries() {
        return accountSummaries;
    }

    /**
     * The main balance: the account of type "MAIN", else the first one; null when there is none.
     */
    public AccountSummary getMonetarySummary() {
        for (AccountSummary summary : accountSummaries) {
            if ("MAIN".equals(summary.getType())) return summary;
        }
        return accountSummaries.isEmpty() ? null : accountSummaries.get(0);
    }
}
