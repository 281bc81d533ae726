/*
 * Fills a vertical list with one text line per account summary, or with a single "empty" line. It
 * draws once from the account service's current accounts when the view is created. It redraws on
 * change callbacks, which arrive only while the screen is resumed, because the listener is added
 * in onResume and removed in onPause.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.AccountSummary;
import com.calrabex.selfcare.models.CheckAccountsResponse;
import com.calrabex.selfcare.utils.AccountUtil;
import com.calrabex.selfcare.utils.AccountWrapper;

/**
 * Home screen: one line (name and balance) for each account summary the account service holds,
 * redrawn whenever the accounts change.
 */
public class AccountsSummaryFragment extends BaseFragment implements AccountUtil.OnAccountsChangedListener {

    /**
     * Container that showAccounts() clears and refills.
     */
    private LinearLayout list;

    public AccountsSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts_summary, container, false);
        list = view.findViewById(R.id.accounts_summary_list);
        setTitleRes(R.string.actionBar_title_accounts);
        removeBackNavigation();
        // Draws at once from what the service already holds, without waiting for a change
        // callback.
        showAccounts(MyApplication.getInstance().getAccountService().getAccounts());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().getAccountService().addOnAccountsChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().getAccountService().removeOnAccountsChangedListener(this);
    }

    @Override
    public void onAccountsChanged(CheckAccountsResponse.ResponseCode responseCode, AccountWrapper accountWrapper) {
        // An ERROR result leaves the list as it was. isAdded() guards getString() and
        // getContext(), which need an attached fragment.
        if (responseCode == CheckAccountsResponse.ResponseCode.OK && isAdded()) {
            showAccounts(accountWrapper);
        }
    }

    private void showAccounts(AccountWrapper accounts) {
        // Clearing first keeps repeated redraws from stacking lines.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A null wrapper and an empty list both produce the single placeholder line.
        if (accounts == null || accounts.getAccountSummaries().isEmpty()) {
            // Inflating against list without attaching gives the line the list's layout params,
            // and addView then attaches it.
            TextView line = (TextView) inflater.inflate(R.layout.item_nav_line, list, false);
            line.setText(R.string.nav_accounts_empty);
            list.addView(line);
            return;
        }
        for (AccountSummary summary : accounts.getAccountSummaries()) {
            TextView line = (TextView) inflater.inflate(R.layout.item_nav_line, list, false);
            // The balance comes from AccountSummary with two decimals, e.g. 12.5 becomes "$12.50".
            line.setText(getString(R.string.nav_account_line, summary.getName(), summary.getFormattedNotRoundedBalance()));
            list.addView(line);
        }
    }
}
