/*
 * Shows the outcome of an EFTPOS top-up as a result dialog, with the outcome chosen by the
 * DialogType passed to the constructor. onCreateDialog first lets the base ActionDialogFragment
 * build the view. It then clears the stored EFTPOS transaction id, result and countdown in
 * PreferencesUtil, and fills in the text, image and buttons for the chosen outcome. A success
 * leads home and sets MainActivity's review flag, an invalid format only closes, and the other
 * failures offer a retry on the top-up tab or a cancel.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.utils.PreferencesUtil;

public class EftposDialogFragment extends ActionDialogFragment {

    public static final String TAG = "EftposDialogFragment";

    /**
     * Every string lookup goes through this context, and the switch reads dialogType; both are set
     * only by the two argument constructors, and the no-argument constructor leaves them null.
     */
    private Context context;
    private DialogType dialogType;
    /**
     * Used only by INVALID_FORMAT, where it is shown as the additional message under the title.
     */
    private String bulletMessage;

    public EftposDialogFragment() {

    }

    public EftposDialogFragment(Context context, DialogType dialogType) {
        this.context = context;
        this.dialogType = dialogType;
    }

    public EftposDialogFragment(Context context, DialogType dialogType, String bulletMessageString) {
        this.context = context;
        this.dialogType = dialogType;
        this.bulletMessage = bulletMessageString;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Returning here, before the preference reset, leaves the stored EFTPOS data untouched
        // when the base class asks for an early dismissal.
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }

        //reset EFTPOS transaction data
        PreferencesUtil.getInstance().setEftposTransactionId(null);
        // Clearing happens before any outcome is drawn, so a success and every failure alike end
        // the stored transaction; the countdown goes back to 0.
        PreferencesUtil.getInstance().setEftposResult(null);
        PreferencesUtil.getInstance().setEftposCountDown(0L);

        String resultTitle;
        String resultMessage;
        switch (dialogType) {
            case SUCCESS:
                resultTitle = context.getString(R.string.topup_dialog_success);
                resultMessage = context.getString(R.string.topup_dialog_success_desc);
                setImage(R.drawable.ic_success);
                showResult(resultTitle, resultMessage);
                setHomeButton();
                getMainActivity().isSuccessEventForReview = true;
                break;
            case INVALID_FORMAT:
                resultTitle = context.getString(R.string.topup_bank_dialog_failure_invalid_format_desc);
                setImage(R.drawable.ic_alert);
                showResult(resultTitle);
                setAdditionalMessageText(bulletMessage);
                setConfirmButtonText(R.string.button_try_again);
                setConfirmButtonClickListener(v -> dismiss());
                break;
            // DECLINED, EXPIRED and ERROR land here and share one title, image and button pair;
            // only the description differs.
            default:
                resultTitle = context.getString(R.string.topup_bank_dialog_failure_title);
                switch (dialogType) {
                    case DECLINED:
                        resultMessage = context.getString(R.string.topup_bank_dialog_failure_declined_desc);
                        break;
                    case EXPIRED:
                        resultMessage = context.getString(R.string.topup_bank_dialog_failure_expired_desc);
                        break;
                    // Any constant not matched above, ERROR included, gets the generic error
                    // description.
                    default: // ERROR
                        resultMessage = context.getString(R.string.topup_bank_dialog_failure_error_desc);
                        break;
                }
                setImage(R.drawable.ic_alert);
                showResult(resultTitle, resultMessage);
                setConfirmButtonText(R.string.button_try_again);
                setCancelButtonText(R.string.button_cancel);
                // Try again closes this dialog and switches the bottom menu to the top-up screen,
                // so the user can start the payment over.
                setConfirmButtonClickListener(v -> {
                    dismiss();
                    getMainActivity().navigateBottomMenuView(R.id.action_topup);
                });
                setCancelButtonClickListener(v -> {
                    dismiss();
                    // Cancel moves to the dashboard only when the selected nav item is not the home
                    // screen. Otherwise it just closes.
                    if (getMainActivity().getSelectedNavItem() != MainActivity.NAV_HOME) {
			getMainActivity().navigateBottomMenuView(R.id.action_dashboard);
                    }
                });
                break;
        }

        return dialogView;
    }

    public enum DialogType {
        SUCCESS, DECLINED, EXPIRED, INVALID_FORMAT, ERROR
    }
}
