package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.helpers.ReturningAction;

/**
 * Tells the user the credit is too low. "Top up" opens the Top-up tab with a returning action, so
 * that the top-up's success dialog offers the way back to the screen the user came from.
 */
public class NotEnoughMoneyDialogFragment extends ActionDialogFragment {

    /** Bundle key of the returning action: the title resource that tells the add-on screen to reopen. */
    public static final String KEY_FRAGMENT_TITLE = "fragmentTitle";

    private ReturningAction.ReturningActionType returningActionType;
    private int titleRes;

    public NotEnoughMoneyDialogFragment() {
    }

    /**
     * returningNavigationInMore is not needed: the returning action's type names the screen to
     * reopen and titleRes its mode.
     */
    public NotEnoughMoneyDialogFragment(int messageRes, ReturningAction.ReturningActionType returningActionType,
                                        int returningNavigationInMore, int titleRes) {
        super(R.drawable.ic_alert, titleRes, messageRes, R.string.not_enough_money_topup, R.string.button_cancel);
        this.returningActionType = returningActionType;
        this.titleRes = titleRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        setConfirmButtonClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_FRAGMENT_TITLE, titleRes);
            getMainActivity().navigateWithReturningAction(R.id.action_topup,
                    new ReturningAction(returningActionType, bundle));
            dismiss();
        });
        return dialogView;
    }
}
